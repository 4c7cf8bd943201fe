/*
 * Declares suspend calls for applicant records, each returning its result through a Continuation:
 * uploads from a File, InputStream or byte array, applicant and document metadata updates, state,
 * status, flow and step queries, and flow actions. The two stream and file uploads have
 * default-argument entry points. uploadFileRecord$default and uploadStreamRecord$default fill
 * left-out parameters before calling the abstract method and reject super calls.
 */
package com.ixrevan.sns.internal.core.data.source.applicant;

import com.ixrevan.sns.internal.core.data.model.DocumentType;
import com.ixrevan.sns.internal.core.data.model.IdentitySide;
import com.ixrevan.sns.internal.core.data.model.UserApiMapper;
import com.ixrevan.sns.internal.core.data.model.remote.RemoteMetadataItem;
import com.ixrevan.sns.internal.core.data.model.remote.UploadedDocument;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.ActionRequest;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.ActionResponse;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.DocumentStatus;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.FlowActionRequest;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.FlowInfo;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.FlowStatus;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.RemoteStateResponse;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.StateResponse;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

public interface ApplicantUploadService {
    Object updateApplicantRecord(String str, ActionRequest actionRequest, Continuation<? super ActionResponse> continuation);

    /**
     * Unlike the file uploads in ApplicantRemoteDataSource, this takes no progress listener.
     */
    Object uploadFileRecord(String str, String str2, File file, String str3, IdentitySide identitySide, Map<String, String> map, DocumentType documentType, Continuation<? super UploadedDocument> continuation);

    /**
     * Parameters count from zero at str, so bit 16 marks identitySide (cleared to null), 32 marks
     * map (set to empty) and 64 marks documentType (cleared to null). For example, mask 96 keeps
     * identitySide and defaults map and documentType.
     */
    static Object uploadFileRecord$default(ApplicantUploadService applicantUploadService, String str, String str2, File file, String str3, IdentitySide identitySide, Map map, DocumentType documentType, Continuation continuation, int mask, Object marker) {
        if (marker == null) {
            if ((mask & 16) != 0) {
                identitySide = null;
            }
            if ((mask & 32) != 0) {
                map = MapsKt.emptyMap();
            }
            // The strings, file and continuation are passed through unchanged.
            return applicantUploadService.uploadFileRecord(str, str2, file, str3, identitySide, map, (mask & 64) != 0 ? null : documentType, continuation);
        }
        // A non-null marker signals a super call with default arguments, which is rejected.
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: uploadFile");
    }

    Object fetchRemoteStateRecord(String str, String str2, String str3, String str4, List<String> list, Continuation<? super RemoteStateResponse> continuation);

    Object uploadStreamRecord(String str, String str2, InputStream inputStream, String str3, IdentitySide identitySide, Map<String, String> map, DocumentType documentType, Continuation<? super UploadedDocument> continuation);

    /**
     * Only bit 32, the map, gets a default here. identitySide and documentType are passed as given
     * whatever the mask holds, so mask 112 still only empties the map.
     */
    static Object uploadStreamRecord$default(ApplicantUploadService applicantUploadService, String str, String str2, InputStream inputStream, String str3, IdentitySide identitySide, Map map, DocumentType documentType, Continuation continuation, int mask, Object marker) {
        if (marker == null) {
            if ((mask & 32) != 0) {
                map = MapsKt.emptyMap();
            }
            return applicantUploadService.uploadStreamRecord(str, str2, inputStream, str3, identitySide, map, documentType, continuation);
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: uploadFile");
    }

    Object updateApplicantInfoRecord(String str, String str2, String str3, List<RemoteMetadataItem> list, List<String> list2, Continuation<? super UserApiMapper> continuation);

    /**
     * Returns a UserApiMapper.Info, the same result type as submitDocumentMetadata in
     * ApplicantRemoteDataSource.
     */
    Object submitDocumentMetadataRecord(String str, Map<String, ? extends Object> map, List<String> list, Continuation<? super UserApiMapper.Info> continuation);

    Object getDocumentStatusRecord(String str, Continuation<? super DocumentStatus> continuation);

    Object getFlowStatusRecord(String str, Continuation<? super FlowStatus> continuation);

    Object getFlowsRecord(Continuation<? super List<FlowInfo>> continuation);

    Object getApplicantStateRecord(String str, Continuation<? super StateResponse> continuation);

    Object getStepMetadataRecord(String str, Continuation<? super Map<String, ? extends Object>> continuation);

    /**
     * Takes a string and an int index and completes with Unit.
     */
    Object setStepIndex(String str, int i, Continuation<? super Unit> continuation);

    /**
     * Sends a raw byte array and gets back a map from String to values of any type.
     */
    Object uploadBytesRecord(String str, byte[] bArr, Continuation<? super Map<String, ? extends Object>> continuation);

    Object submitFlowActionRecord(String str, String str2, FlowActionRequest flowActionRequest, Continuation<? super ActionResponse> continuation);
}

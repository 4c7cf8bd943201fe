/*
 * Declares suspend operations for an applicant data source, each taking a Continuation: session
 * token and token provider, session state, progress index, form and record submission, upload
 * confirmation and file upload. Only uploadFile has a default-argument entry point,
 * uploadFile$default, which fills left-out parameters before calling the abstract method.
 */
package com.ixrevan.sns.internal.core.data.source.applicant;

import com.ixrevan.sns.core.data.model.SNSException;
import com.ixrevan.sns.internal.core.data.model.ApplicantModel;
import com.ixrevan.sns.internal.core.data.model.DocumentType;
import com.ixrevan.sns.internal.core.data.model.IdentitySide;
import com.ixrevan.sns.internal.core.data.model.UserApiMapper;
import com.ixrevan.sns.internal.core.data.model.remote.UploadedDocument;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.Form;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.StateResponse;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.VerificationRequest;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.VerificationResponse;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.utils.UploadBody;

import kotlin.jvm.functions.Function1;

import java.io.File;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

public interface ApplicantLocalDataSource {
    Object clearProgress(String str, Continuation<? super Unit> continuation);

    /**
     * Declared to throw SNSException.Unknown, as is submitFormRecord.
     */
    Object confirmUpload(String str, String str2, Continuation<? super VerificationResponse> continuation) throws SNSException.Unknown;

    Object createApplicantRecord(ApplicantModel applicantModel, Continuation<? super UserApiMapper> continuation);

    Object getSessionToken(Continuation<? super String> continuation);

    /**
     * The provider is a function from String to String, delivered through the continuation.
     */
    Object getTokenProvider(Continuation<? super Function1<? super String, String>> continuation);

    Object isSessionActive(Continuation<? super Boolean> continuation);

    Object setProgressIndex(int i, Continuation<? super Unit> continuation);

    Object submitFormData(Form form, Continuation<? super StateResponse> continuation);

    Object submitFormRecord(VerificationRequest verificationRequest, Continuation<? super VerificationResponse> continuation) throws SNSException.Unknown;

    Object uploadFile(String str, File file, String str2, IdentitySide identitySide, Map<String, String> map, DocumentType documentType, UploadBody.ProgressListener progressListener, Continuation<? super UploadedDocument> continuation);

    /**
     * Each set bit in mask marks a left-out parameter, counting parameters from zero at str: 8
     * clears identitySide to null, 16 sets map to an empty map and 32 clears documentType. For
     * example, mask 48 keeps identitySide and defaults the other two. The strings, file, progress
     * listener and continuation are always passed as given.
     */
    static Object uploadFile$default(ApplicantLocalDataSource applicantLocalDataSource, String str, File file, String str2, IdentitySide identitySide, Map map, DocumentType documentType, UploadBody.ProgressListener progressListener, Continuation continuation, int mask, Object marker) {
        if (marker == null) {
            if ((mask & 8) != 0) {
                identitySide = null;
            }
            if ((mask & 16) != 0) {
                map = MapsKt.emptyMap();
            }
            return applicantLocalDataSource.uploadFile(str, file, str2, identitySide, map, (mask & 32) != 0 ? null : documentType, progressListener, continuation);
        }
        // A non-null marker means a super call with default arguments, which is rejected.
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: uploadFile");
    }
}

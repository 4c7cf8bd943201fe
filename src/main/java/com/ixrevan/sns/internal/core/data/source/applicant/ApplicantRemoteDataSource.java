/*
 * Declares the suspend calls of a remote applicant data source: applicant fetch, refresh and
 * updates, document uploads from a File, InputStream or byte array, verification steps, flows,
 * forms, reviews and server messages. Each default method here either forwards to a static helper
 * that throws UnsupportedOperationException or throws itself. An implementation that does not
 * override such a method therefore fails when it is called. Every suspend method returns its
 * result through the Continuation, with the Object return carrying either the value or the
 * suspension marker.
 */
package com.ixrevan.sns.internal.core.data.source.applicant;

import com.ixrevan.sns.internal.core.ValueProvider;
import com.ixrevan.sns.internal.core.data.model.ApplicantModel;
import com.ixrevan.sns.internal.core.data.model.DocumentType;
import com.ixrevan.sns.internal.core.data.model.IdentitySide;
import com.ixrevan.sns.internal.core.data.model.SNSMessage;
import com.ixrevan.sns.internal.core.data.model.UserApiMapper;
import com.ixrevan.sns.internal.core.data.model.remote.RemoteMetadataItem;
import com.ixrevan.sns.internal.core.data.model.remote.UploadedDocument;
import com.ixrevan.sns.internal.core.data.model.remote.response.ApplicantResponse;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.ActionRequest;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.ActionResponse;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.DocumentStatus;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.FlowActionRequest;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.FlowInfo;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.FlowStatus;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.Form;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.RemoteStateResponse;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.ReviewRequest;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.StateResponse;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.VerificationRequest;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.VerificationResponse;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.utils.UploadBody;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ApplicantRemoteDataSource {
    /**
     * Forwards to the static helper below with this as the data source. The helper ignores its
     * arguments and throws, so implementations must override this to return a UserApiMapper.Info.
     */
    default Object submitDocumentMetadata(String str, Map<String, ? extends Object> map, List<String> list, Continuation<? super UserApiMapper.Info> continuation) {
        return submitDocumentMetadata(this, str, map, list, continuation);
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    static Object submitDocumentMetadata(ApplicantRemoteDataSource dataSource, String str, Map map, List list, Continuation continuation) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes the same arguments as uploadDocumentFile, and both take a progress listener, unlike
     * the stream variant.
     */
    Object uploadDocumentFileRetry(String str, String str2, File file, String str3, IdentitySide identitySide, Map<String, String> map, DocumentType documentType, UploadBody.ProgressListener progressListener, Continuation<? super UploadedDocument> continuation);

    /**
     * Reads the document from an InputStream instead of a File and takes no progress listener.
     */
    Object uploadDocumentStream(String str, String str2, InputStream inputStream, String str3, IdentitySide identitySide, Map<String, String> map, DocumentType documentType, Continuation<? super UploadedDocument> continuation);

    Object uploadDocumentFile(String str, String str2, File file, String str3, IdentitySide identitySide, Map<String, String> map, DocumentType documentType, UploadBody.ProgressListener progressListener, Continuation<? super UploadedDocument> continuation);

    Object confirmStep(String str, String str2, String str3, Continuation<? super VerificationResponse> continuation);

    Object submitStep(String str, String str2, String str3, Continuation<? super VerificationResponse> continuation);

    Object deleteStep(String str, String str2, Continuation<? super Unit> continuation);

    Object fetchRemoteState(String str, String str2, String str3, String str4, List<String> list, Continuation<? super RemoteStateResponse> continuation);

    /**
     * Same forwarding as submitDocumentMetadata: without an override the call throws.
     */
    default Object getApplicant(String str, Continuation<? super ApplicantResponse.Data.Applicant> continuation) {
        return getApplicant(this, str, continuation);
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    static Object getApplicant(ApplicantRemoteDataSource dataSource, String str, Continuation continuation) {
        throw new UnsupportedOperationException();
    }

    Object getApplicantState(String str, Continuation<? super StateResponse> continuation);

    Object getDocumentStatus(String str, Continuation<? super DocumentStatus> continuation);

    Object getFlowStatus(String str, Continuation<? super FlowStatus> continuation);

    Object getFlows(Continuation<? super List<FlowInfo>> continuation);

    /**
     * The metadata arrives as a map from String to values of any type.
     */
    Object getStepMetadata(String str, Continuation<? super Map<String, ? extends Object>> continuation);

    /**
     * Without an override this throws rather than returning false.
     */
    default Object isStepCompleted(String str, Continuation<? super Boolean> continuation) {
        return isStepCompleted(this, str, continuation);
    }

    static Object isStepCompleted(ApplicantRemoteDataSource dataSource, String str, Continuation continuation) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws at call time, before any Flow is returned, so no messages can be collected from an
     * implementation that keeps this default.
     */
    default kotlinx.coroutines.flow.Flow<SNSMessage.ServerMessage> observeMessages(ValueProvider<String> valueProvider) {
        throw new UnsupportedOperationException();
    }

    Object refreshApplicant(String str, ApplicantModel applicantModel, Continuation<? super UserApiMapper> continuation);

    /**
     * resetStepStatus and setStepStatus share this shape, a string and an int, and both throw
     * unless overridden.
     */
    default Object resetStepStatus(String str, int i, Continuation<? super Unit> continuation) {
        return resetStepStatus(this, str, i, continuation);
    }

    static Object resetStepStatus(ApplicantRemoteDataSource dataSource, String str, int i, Continuation continuation) {
        throw new UnsupportedOperationException();
    }

    default Object setStepStatus(String str, int i, Continuation<? super Unit> continuation) {
        return setStepStatus(this, str, i, continuation);
    }

    static Object setStepStatus(ApplicantRemoteDataSource dataSource, String str, int i, Continuation continuation) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns an ActionResponse, as createVerificationStep does.
     */
    Object submitFlowAction(String str, String str2, FlowActionRequest flowActionRequest, Continuation<? super ActionResponse> continuation);

    Object submitForm(Form form, Continuation<? super StateResponse> continuation);

    Object submitReview(ReviewRequest reviewRequest, Continuation<? super StateResponse> continuation);

    Object submitVerification(String str, VerificationRequest verificationRequest, Continuation<? super VerificationResponse> continuation);

    /**
     * Sends a raw byte array and gets back a map from String to values of any type.
     */
    Object uploadBytes(String str, byte[] bArr, Continuation<? super Map<String, ? extends Object>> continuation);

    Object createVerificationStep(String str, ActionRequest actionRequest, Continuation<? super ActionResponse> continuation);

    /**
     * Forwards to the throwing static helper, so an implementation must override this to return
     * the updated UserApiMapper.
     */
    default Object updateApplicantInfo(String str, String str2, String str3, List<RemoteMetadataItem> list, List<String> list2, Continuation<? super UserApiMapper> continuation) {
        return updateApplicantInfo(this, str, str2, str3, list, list2, continuation);
    }

    static Object updateApplicantInfo(ApplicantRemoteDataSource dataSource, String str, String str2, String str3, List list, List list2, Continuation continuation) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the applicant as a UserApiMapper, like refreshApplicant.
     */
    Object updateApplicantModel(String str, ApplicantModel applicantModel, Continuation<? super UserApiMapper> continuation);

    /**
     * Takes the same arguments and returns the same result type as submitVerification.
     */
    Object resubmitVerification(String str, VerificationRequest verificationRequest, Continuation<? super VerificationResponse> continuation);
}

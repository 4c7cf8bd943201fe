// Stand-in for the identity-check vendor SDK's state model (part of the SDK's entry classes, which
// can't be had here): the states that the SDK reports to the app while and after it runs.
package com.ixrevan.sns.core.data.model

sealed class SNSSDKState {
    object Ready : SNSSDKState()
    object Initial : SNSSDKState()
    object Incomplete : SNSSDKState()
    object Pending : SNSSDKState()
    object Approved : SNSSDKState()
    object FinallyRejected : SNSSDKState()
    object TemporarilyDeclined : SNSSDKState()
    data class ActionCompleted(val actionId: String, val type: String, val answer: String?, val payload: Map<String, Any>) : SNSSDKState()

    sealed class Failed(val message: String, val exception: Throwable? = null) : SNSSDKState() {
        class ApplicantNotFound(message: String) : Failed(message)
        class ApplicantMisconfigured(message: String) : Failed(message)
        class InitialLoadingFailed(exception: Throwable?) : Failed("Initial loading failed", exception)
        class InvalidParameters(message: String) : Failed(message)
        class NetworkError(message: String, exception: Throwable?) : Failed(message, exception)
        class Unauthorized(exception: Throwable?) : Failed("Unauthorized", exception)
        class Unknown(exception: Throwable?) : Failed("Unknown error", exception)
    }

    override fun toString(): String = javaClass.simpleName
}

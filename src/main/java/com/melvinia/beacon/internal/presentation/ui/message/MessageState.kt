package com.melvinia.beacon.internal.presentation.ui.message

import model.BeaconContext

/** The contact form's state; a Submission is the form the customer sends. */
sealed class MessageState {
    data class Submission(val context: BeaconContext) : MessageState()
}

sealed class MessageResult {
    data class Success(val isChatAvailable: Boolean) : MessageResult()
    data class Error(val throwable: Throwable) : MessageResult()
}

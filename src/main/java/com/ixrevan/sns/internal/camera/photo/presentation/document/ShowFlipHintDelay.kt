/*
 * Logs a message, waits three seconds, runs the optional callback if one was given, then clears
 * the view model's waiting-for-flip flag.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ShowFlipHintDelay(val callback: (() -> Unit)?, val viewModel: SNSPhotoDocumentPickerViewModel) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        DocumentLogger.d("DocCapture", "waiting for doc flip ... ")
        delay(3000)
        callback?.invoke()
        // Reset comes after the delay and the callback, so the flag stays set for the whole wait.
        viewModel.isWaitingForFlip = false
    }
}

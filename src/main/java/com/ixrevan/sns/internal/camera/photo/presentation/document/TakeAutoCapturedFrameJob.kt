/*
 * Processes one auto-captured frame and then signals completion on the cancel channel.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import android.content.Context
import android.graphics.Rect
import kotlinx.coroutines.channels.Channel

private suspend fun SNSPhotoDocumentPickerViewModel.takeAutoCapturedFrameJob(
    context: Context,
    frame: SNSPhotoDocumentPickerViewModel.AutoCaptureFrame,
    cameraRect: Rect,
    cancel: Channel<Unit>,
){

    // Frame analysis is switched off before processing and is not switched back on in this
    // function.
    setFrameAnalysisEnabled(false)
    val bitmap = frame.bitmap
    // The frame's prediction is passed to processFrame as its rotation argument.
    val rotation = frame.prediction
    processFrame(context, bitmap, cameraRect, rotation)
    // trySend does not suspend, so if the channel cannot accept the value, the signal is dropped.
    cancel.trySend(Unit)
}

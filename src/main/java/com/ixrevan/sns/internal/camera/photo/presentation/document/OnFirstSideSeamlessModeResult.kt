/*
 * Answers a first-side seamless-mode result by starting document capture.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

internal suspend fun SNSPhotoDocumentPickerViewModel.onFirstSideSeamlessModeResult() {
    startDocumentCapture()
}

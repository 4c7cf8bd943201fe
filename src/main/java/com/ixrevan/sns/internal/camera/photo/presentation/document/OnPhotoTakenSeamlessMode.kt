/*
 * Answers a photo taken in seamless mode by completing the seamless capture.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

internal suspend fun SNSPhotoDocumentPickerViewModel.onPhotoTakenSeamlessMode() {
    completeSeamlessCapture()
}

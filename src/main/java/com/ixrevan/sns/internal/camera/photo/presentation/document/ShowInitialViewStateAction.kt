/*
 * Builds the initial view by starting document capture, the same call the first-side seamless
 * handler makes.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

internal suspend fun SNSPhotoDocumentPickerViewModel.showInitialViewStateAction() {
    startDocumentCapture()
}

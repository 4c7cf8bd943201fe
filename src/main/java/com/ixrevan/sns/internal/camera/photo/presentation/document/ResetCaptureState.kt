/*
 * Returns a copy of the camera state with shouldCaptureManually cleared, while canTakeManually
 * keeps its value.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import com.ixrevan.sns.internal.camera.state.CameraState

private fun SNSPhotoDocumentPickerViewModel.resetCaptureState(state: CameraState): CameraState {
    return state.copy(
        shouldCaptureManually = false
    )
}

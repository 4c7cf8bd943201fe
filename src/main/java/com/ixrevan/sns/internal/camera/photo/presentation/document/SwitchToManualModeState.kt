/*
 * Returns a copy of the camera state with both manual flags set, the exact inverse of the
 * auto-mode copy.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import com.ixrevan.sns.internal.camera.state.CameraState

private fun SNSPhotoDocumentPickerViewModel.switchToManualModeState(state: CameraState): CameraState {
    return state.copy(
        canTakeManually = true,
        shouldCaptureManually = true
    )
}

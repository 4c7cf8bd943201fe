/*
 * Returns a copy of the camera state with both manual flags cleared, so manual taking and manual
 * capture are both off.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import com.ixrevan.sns.internal.camera.state.CameraState

private fun SNSPhotoDocumentPickerViewModel.switchToAutoModeState(state: CameraState): CameraState {
    return state.copy(
        canTakeManually = false,
        shouldCaptureManually = false
    )
}

/*
 * Returns a copy of the camera state with canTakeManually turned off and every other field
 * unchanged.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import com.ixrevan.sns.internal.camera.state.CameraState

private fun SNSPhotoDocumentPickerViewModel.onPictureTakenState(state: CameraState): CameraState {
    return state.copy(
        canTakeManually = false
    )
}

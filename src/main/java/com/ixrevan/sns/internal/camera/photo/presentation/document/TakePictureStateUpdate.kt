/*
 * Copies the camera state with the taking-photo flag set to true and the hint cleared, leaving
 * other fields unchanged.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import com.ixrevan.sns.internal.camera.state.CameraState

class TakePictureStateUpdate : suspend (CameraState) -> CameraState {

    override suspend operator fun invoke(state: CameraState): CameraState = state.copy(
        isTakingPhoto = true,
        hint = null
    )
}

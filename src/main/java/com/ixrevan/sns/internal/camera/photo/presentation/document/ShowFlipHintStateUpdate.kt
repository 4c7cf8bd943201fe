/*
 * Gives a copy of the camera state with oval drawing switched off and no hint, keeping the other
 * fields.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import com.ixrevan.sns.internal.camera.state.CameraState

class ShowFlipHintStateUpdate : suspend (CameraState) -> CameraState {

    override suspend operator fun invoke(state: CameraState): CameraState = state.copy(
        drawOvals = false,
        hint = null
    )
}

/*
 * Turns oval detection and drawing on, clears the taking-photo flag and removes the hint in a
 * copied camera state.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import com.ixrevan.sns.internal.camera.state.CameraState

class RequestFlipStateUpdate: suspend (CameraState) -> CameraState {
    override suspend fun invoke(state: CameraState) = state.copy(detectOvals = true,  drawOvals = true, isTakingPhoto = false, hint = null)
}

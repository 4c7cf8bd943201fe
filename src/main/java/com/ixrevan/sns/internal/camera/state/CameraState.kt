package com.ixrevan.sns.internal.camera.state

/** What the document camera screen shows and allows at a moment. */
data class CameraState(
    val drawOvals: Boolean = false,
    val detectOvals: Boolean = false,
    val hint: CharSequence? = null,
    val isTakingPhoto: Boolean = false,
    val canTakeManually: Boolean = false,
    val shouldCaptureManually: Boolean = false
)

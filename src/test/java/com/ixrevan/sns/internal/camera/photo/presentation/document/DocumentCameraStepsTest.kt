/*
 * Applies each document-camera state step to a fixed CameraState and compares the result with a
 * copy changed only in the expected fields. It then checks that the picture sender puts one Unit
 * on the view model's take-picture channel. Capturing must start with the initial view state and
 * stop once a seamless-mode photo is taken.
 */
package com.ixrevan.sns.internal.camera.photo.presentation.document

import com.ixrevan.sns.internal.camera.state.CameraState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DocumentCameraStepsTest {

    private val shown = CameraState(drawOvals = true, detectOvals = false, hint = "Hold still", isTakingPhoto = false, canTakeManually = true, shouldCaptureManually = true)

    @Test
    fun stepsMoveTheStateAsTheirNamesSay() = runBlocking {
        assertEquals(shown.copy(isTakingPhoto = true, hint = null), TakePictureStateUpdate()(shown))
        val taking = shown.copy(isTakingPhoto = true, drawOvals = false)
        assertEquals(taking.copy(detectOvals = true, drawOvals = true, isTakingPhoto = false, hint = null), RequestFlipStateUpdate()(taking))
        assertEquals(shown.copy(drawOvals = false, hint = null), ShowFlipHintStateUpdate()(shown))
        assertEquals(shown.copy(drawOvals = false, hint = null), FinishResultsStateUpdate()(shown))

        val viewModel = SNSPhotoDocumentPickerViewModel()
        TakePictureChannelSender(viewModel)(this)
        // tryReceive does not suspend, so getOrNull gives Unit only if the sender had already sent
        // before returning.
        assertEquals(Unit, viewModel.takePictureChannel.tryReceive().getOrNull())
        viewModel.showInitialViewStateAction()
        assertTrue(viewModel.isCapturing)
        viewModel.onPhotoTakenSeamlessMode()
        assertEquals(false, viewModel.isCapturing)
    }
}

package com.ixrevan.sns.internal.camera.photo.presentation.document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import kotlinx.coroutines.channels.Channel

/**
 * The document camera's view model, with the members its capture steps call: the captured
 * results, the flip wait, the take-picture signal and frame analysis.
 */
class SNSPhotoDocumentPickerViewModel {

    /** A camera frame that auto capture picked, with the detector's value for it. */
    class AutoCaptureFrame(val bitmap: Bitmap, val prediction: Int)

    var results: List<Bitmap>? = null
        private set
    var isWaitingForFlip = false
    val takePictureChannel = Channel<Unit>(Channel.CONFLATED)
    var isFrameAnalysisEnabled = true
        private set
    var isCapturing = false
        private set

    fun setResults(results: List<Bitmap>?) {
        this.results = results
    }

    fun setFrameAnalysisEnabled(enabled: Boolean) {
        isFrameAnalysisEnabled = enabled
    }

    suspend fun prepareDocuments() {
        results = emptyList()
    }

    suspend fun startDocumentCapture() {
        isCapturing = true
    }

    suspend fun completeSeamlessCapture() {
        isCapturing = false
    }

    suspend fun processFrame(context: Context, bitmap: Bitmap, cameraRect: Rect, rotation: Int) {
        results = listOf(bitmap)
    }
}

/** The document camera's log. */
internal object DocumentLogger {
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }
}

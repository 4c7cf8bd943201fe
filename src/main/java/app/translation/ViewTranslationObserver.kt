/*
 * Abstract observer of lifecycle and view attach state whose translation entry points each throw
 * NullPointerException as soon as they are called. None of them reads its arguments or touches any
 * state before throwing, so none of them can be called successfully on any subclass that inherits
 * them unchanged.
 */
package app.translation

import android.util.LongSparseArray
import android.view.View
import android.view.translation.ViewTranslationRequest
import android.view.translation.ViewTranslationResponse
import androidx.lifecycle.DefaultLifecycleObserver
import java.util.function.Consumer

abstract class ViewTranslationObserver : DefaultLifecycleObserver, View.OnAttachStateChangeListener {

    fun startTranslation() {
        throw NullPointerException()
    }

    fun provideTranslationRequests(
        virtualIds: LongArray?,
        supportedFormats: IntArray?,
        requestsCollector: Consumer<ViewTranslationRequest>
    ) {
        throw NullPointerException()
    }

    fun pauseTranslation() {
        throw NullPointerException()
    }

    fun resumeTranslation() {
        throw NullPointerException()
    }

    fun cancelTranslation() {
        throw NullPointerException()
    }

    fun onTranslationResponse(
        contentCaptureManager: ViewTranslationObserver,
        response: LongSparseArray<ViewTranslationResponse>
    ) {
        throw NullPointerException()
    }
}

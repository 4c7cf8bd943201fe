package app.beacon.ui

import P2.a_2
import R2.q_2
import com.bumptech.glide.request.target.j_2
import h3.h_2

class ImageLoadListener(
    private val onLoadSuccess: () -> Unit,
    private val onLoadFailed: (() -> Unit)? = null,
    onStart: (() -> Unit)? = null
) : h_2<Any> {

    /**
     * onStart runs once, when the listener is constructed, not at the start of each load.
     */
    init {
        onStart?.invoke()
    }

    override fun a(
        resource: Any?,
        model: Any?,
        target: j_2<Any>?,
        dataSource: a_2,
        isFirstResource: Boolean
    ): Boolean {
        onLoadSuccess()
        return false
    }

    override fun b(
        e: q_2?,
        model: Any?,
        target: j_2<Any>?,
        isFirstResource: Boolean
    ): Boolean {
        onLoadFailed?.invoke()
        return false
    }
}

package app.beacon.ui

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Adapts Glide request callbacks to plain lambdas. onStart runs once, at construction. Both
 * callbacks return false, so Glide still applies its default handling to the target.
 */
class ImageLoadListener<T : Any>(
    private val onLoadSuccess: () -> Unit,
    private val onLoadFailed: (() -> Unit)? = null,
    onStart: (() -> Unit)? = null
) : RequestListener<T> {

    init {
        onStart?.invoke()
    }

    override fun onResourceReady(
        resource: T,
        model: Any,
        target: Target<T>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        onLoadSuccess()
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<T>,
        isFirstResource: Boolean
    ): Boolean {
        onLoadFailed?.invoke()
        return false
    }
}

/*
 * Loads images and GIFs into one ImageView through Glide, cropping each to a circle and showing a
 * placeholder while it loads. The URI loaders report only success. The URL loaders wrap the string
 * in TrimmedUrl and also pass optional start and failure callbacks to ImageLoadListener.
 * downloadBitmap stands apart: it fetches a centre-cropped Bitmap synchronously without the shared
 * options.
 */
package app.beacon.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import app.logging.AppLog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvinia.beacon.ui.R

class ImageLoader(private val target: ImageView) {

    /**
     * Built once and applied to all four loaders, so changing it changes every load into target.
     */
    private val options = RequestOptions()
        .circleCrop()
        .apply(RequestOptions.placeholderOf(R.drawable.placeholder))

    fun loadUri(uri: Uri, onSuccess: () -> Unit) {
        // Glide.with ties the request to the view's context, and into(target) replaces any earlier
        // request on the same view.
        Glide.with(target.context)
            .load(uri)
            .apply(options)
            .listener(ImageLoadListener(onLoadSuccess = onSuccess))
            .into(target)
    }

    fun loadImageUrl(
        url: String,
        onSuccess: () -> Unit,
        onEmpty: (() -> Unit)? = null,
        onFailure: (() -> Unit)? = null,
        onStart: (() -> Unit)? = null
    ) {
        if (url.isBlank()) onEmpty?.invoke()

        Glide.with(target.context)
            .load(TrimmedUrl(url))
            .apply(options)
            .listener(
                ImageLoadListener(
                    onLoadSuccess = onSuccess,
                    onLoadFailed = onFailure,
                    onStart = onStart
                )
            )
            .into(target)
    }

    fun loadGifFromUri(
        uri: Uri,
        onSuccess: () -> Unit
    ) {
        // asGif makes Glide decode the source as an animated GIF rather than a still image.
        Glide.with(target.context)
            .asGif()
            .load(uri)
            .apply(options)
            .listener(ImageLoadListener(onLoadSuccess = onSuccess))
            .into(target)
    }

    fun loadGifFromUrl(
        url: String,
        onSuccess: () -> Unit,
        onEmpty: (() -> Unit)? = null,
        onFailure: (() -> Unit)? = null,
        onStart: (() -> Unit)? = null
    ) {
        if (url.isBlank()) onEmpty?.invoke()

        Glide.with(target.context)
            .asGif()
            .load(TrimmedUrl(url))
            .apply(options)
            .listener(
                ImageLoadListener(
                    onLoadSuccess = onSuccess,
                    onLoadFailed = onFailure,
                    onStart = onStart
                )
            )
            .into(target)
    }

    companion object {
        fun downloadBitmap(context: Context, url: String): Bitmap? {
            if (url.isBlank()) return null

            // submit().get() blocks the calling thread until the image is ready, so this must run
            // off the main thread. Any Throwable is logged and turns into null, and the URL is
            // passed raw rather than through TrimmedUrl.
            return try {
                Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .centerCrop()
                    .submit()
                    .get()
            } catch (t: Throwable) {
                AppLog.error(t, "Error downloading image with url: $url")
                null
            }
        }
    }
}

/*
 * Supplies the images of Html-parsed text. Each source gets a placeholder drawable at once while
 * Glide fetches the picture; the placeholder then takes the picture over, and the text is set
 * again so the layout measures the new size.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/** Loads the images of an HTML text with Glide; the text is laid out again as each image arrives. */
class GlideImageGetter(private val view: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        // The holder starts with no image and empty bounds, so it takes no space until its picture
        // has loaded.
        val holder = ImageHolder()
        Glide.with(view).load(source).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                resource.setBounds(0, 0, resource.intrinsicWidth, resource.intrinsicHeight)
                holder.image = resource
                holder.bounds = resource.bounds
                // Setting the same text again makes the TextView lay out its spans anew with the
                // holder's new bounds.
                view.text = view.text
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // Once Glide clears the resource, the holder draws nothing.
                holder.image = null
            }
        })
        return holder
    }

    /** Stands in the text for an image until it has loaded. */
    private class ImageHolder : Drawable() {
        var image: Drawable? = null

        override fun draw(canvas: Canvas) {
            image?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) = Unit

        override fun setColorFilter(colorFilter: ColorFilter?) = Unit

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}

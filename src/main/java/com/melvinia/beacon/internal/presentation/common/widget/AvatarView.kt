/*
 * Draws a person's avatar as initials text underneath and, when a photo URL is given, a
 * circle-cropped Glide image on top that covers the initials once it has loaded.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/** A person's round picture, or their initials when there is no picture. */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val image = ImageView(context)
    private val initials = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        addView(initials, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added second, so the image is drawn over the initials.
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun renderInitials(text: String?) {
        // Clearing the image lets the initials show through; a null text shows nothing.
        image.setImageDrawable(null)
        initials.text = text.orEmpty()
    }

    fun renderAvatarOrInitials(text: String?, photo: String?) {
        renderInitials(text)
        // A null or blank photo leaves only the initials.
        if (!photo.isNullOrBlank()) {
            Glide.with(context).load(photo).apply(RequestOptions.circleCropTransform()).into(image)
        }
    }
}

// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, served only from JitPack): an ImageView
// that keeps a zoom scale between its minimum and maximum and shows it by scaling the view.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    var minimumScale = 1f
    var maximumScale = 3f
    private var currentScale = 1f

    fun getScale(): Float = currentScale

    fun setScale(scale: Float, animate: Boolean) {
        currentScale = scale.coerceIn(minimumScale, maximumScale)
        if (animate) {
            animate().scaleX(currentScale).scaleY(currentScale).start()
        } else {
            scaleX = currentScale
            scaleY = currentScale
        }
    }
}

// Stand-in for StfalconImageViewer (com.github.stfalcon-studio:StfalconImageViewer, served only from JitPack): shows
// the first image full screen in a dialog, the image loaded by the caller's loader.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.widget.ImageView

class StfalconImageViewer<T> private constructor(private val dialog: Dialog) {

    fun interface ImageLoader<T> {
        fun loadImage(imageView: ImageView, image: T)
    }

    fun dismiss() = dialog.dismiss()

    class Builder<T>(private val context: Context, private val images: List<T>, private val loader: ImageLoader<T>) {
        fun show(): StfalconImageViewer<T> {
            val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            dialog.setContentView(imageView)
            images.firstOrNull()?.let { loader.loadImage(imageView, it) }
            dialog.show()
            return StfalconImageViewer(dialog)
        }
    }
}

package com.pribeza.finsamobile

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/** The one loading spinner the screens show while a request runs; showing it again replaces the last. */
object LoadingDialogs {
    private var dialog: Dialog? = null

    @JvmStatic
    val instance: LoadingDialogs get() = this

    @JvmStatic
    fun show(context: Context) {
        hide()
        dialog = Dialog(context).apply {
            setContentView(ProgressBar(context))
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }
    }

    @JvmStatic
    fun hide() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }

    @JvmStatic
    fun dismiss() = hide()

    @JvmStatic
    fun showLoading(context: Context) = show(context)

    @JvmStatic
    fun hideLoading() = hide()
}

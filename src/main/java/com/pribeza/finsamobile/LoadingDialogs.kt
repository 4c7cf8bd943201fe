package com.pribeza.finsamobile

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar

/** The one loading spinner the screens show while a request runs; showing it again replaces the last. Calls from
 * request callbacks are carried over to the main thread. */
object LoadingDialogs {
    private var dialog: Dialog? = null

    @JvmStatic
    val instance: LoadingDialogs get() = this

    @JvmStatic
    fun show(context: Context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { show(context) }
            return
        }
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
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { hide() }
            return
        }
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

/*
 * Wraps a Toast so that showing one can cancel the toast shown before it. The last wrapper shown
 * is tracked in a static weak reference. The factory methods build the Toast, and show or
 * showReplacing updates the tracked wrapper.
 */
package com.pribeza.finsamobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class ToastWrapper {
    /**
     * Weak, so a finished wrapper can be garbage collected, after which getCurrent gives null and
     * nothing is cancelled; volatile, so other threads see a new reference.
     */
    private volatile static WeakReference<ToastWrapper> currentToast;
    private Toast toast;

    /**
     * Rejects null so that cancel and show can always dereference toast.
     */
    private ToastWrapper(Toast toast) {
        if (toast == null) {
            throw new NullPointerException("Boast.Boast(Toast) requires a non-null parameter.");
        }
        this.toast = toast;
    }

    private static ToastWrapper getCurrent() {
        return currentToast == null ? null : currentToast.get();
    }

    @SuppressLint("ShowToast")
    public static ToastWrapper makeTextWithResId(Context context, int i, int i2) throws Resources.NotFoundException {
        return new ToastWrapper(Toast.makeText(context, i, i2));
    }

    @SuppressLint("ShowToast")
    public static ToastWrapper makeText(Context context, CharSequence charSequence) {
        return new ToastWrapper(Toast.makeText(context, charSequence, Toast.LENGTH_SHORT));
    }

    @SuppressLint("ShowToast")
    public static ToastWrapper makeTextWithDuration(Context context, CharSequence charSequence, int i) {
        return new ToastWrapper(Toast.makeText(context, charSequence, i));
    }

    private static void setCurrent(ToastWrapper toast) {
        currentToast = new WeakReference<>(toast);
    }

    public void cancel() {
        toast.cancel();
    }

    public void show() {
        showReplacing(true);
    }

    /**
     * When replace is false, the previous toast stays up, yet this wrapper still becomes current,
     * so the next replacing show cancels only this one.
     */
    public void showReplacing(boolean replace) {
        if (replace) {
            ToastWrapper currentToast = getCurrent();
            if (currentToast != null) {
                currentToast.cancel();
            }
        }

        setCurrent(this);
        toast.show();
    }
}

/*
 * Gives Kotlin call sites extension forms of common view chores: visibility, margins, pixel sizes,
 * colour lightness, keyboard, focus and click throttling. Functions that only forward, such as
 * tint, setAnimatedVector or applyErrorStyle, behave as their Java helper does. The rest do their
 * work inline with Android APIs and keep no state between calls.
 */
package beacon.ui.helpers

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.google.android.material.textfield.TextInputLayout
import app.beacon.ui.ColorResolver
import app.beacon.ui.Throttle

// Kotlin forms of the SDK's view helpers; the Java helpers in this package hold the work they share.

fun View.show() {
    visibility = View.VISIBLE
}

/** Invisible, keeping its place; with [removeFromFlow] gone. */
fun View.hide(removeFromFlow: Boolean = false) {
    visibility = if (removeFromFlow) View.GONE else View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * Hides with GONE, never INVISIBLE, so a hidden view frees its space.
 */
fun View.setVisible(visible: Boolean) = if (visible) show() else gone()

fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // A view whose layout params carry no margins is left unchanged.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    // A null argument keeps that side's current margin, so setMargins(top = 8) changes only the
    // top.
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
    // Assigning the params back requests a new layout, which editing them in place would not do.
    layoutParams = params
}

/**
 * Uses the system display density rather than a context's, and truncates: 3 dp at density 2.625 is
 * 7.875, which gives 7 px.
 */
fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Luminance runs from 0 to 1 and alpha is ignored, so even a fully transparent white counts as
 * light.
 */
fun isLightColor(color: Int): Boolean = ColorUtils.calculateLuminance(color) > 0.5

/**
 * A fully transparent colour is neither light nor dark: with alpha 0 this returns false even for
 * black.
 */
fun isDarkColor(color: Int): Boolean = !isLightColor(color) && Color.alpha(color) > 0

fun resetView(view: ImageView) = view.setImageDrawable(null)

/** Runs [block] on clicks at most once a second. */
fun View.setDebouncedClickListener(block: (View) -> Unit) {
    // Each call creates its own Throttle, so separate views, or repeated calls on one view, are
    // throttled independently.
    val throttle = Throttle()
    setOnClickListener { view -> throttle.throttle { block(view) } }
}

fun Drawable.tint(color: Int) = DrawableTinter.tint(this, color)

fun ImageView.setAnimatedVector(drawableResId: Int, autoLoop: Boolean = false) =
    ImageViewUtils.setAnimatedVector(this, drawableResId, autoLoop)

fun ImageView.stopAnimation(animate: Boolean = false) = ImageViewUtils.stopAnimation(this, animate)

fun ImageView.setTintedDrawable(drawableResId: Int, tintColor: Int) =
    ImageViewUtils.setTintedDrawable(this, drawableResId, tintColor)

fun TextView.bindTextColor(colors: ColorResolver) = BeaconColorBinding.bindTextColor(this, colors)

fun Button.bindButton(colors: ColorResolver) = BeaconColorBinding.bindButton(this, colors)

fun Activity.isLandscape(): Boolean = ActivityUtils.isLandscape(this)

/**
 * Lets callbacks check that the activity is neither finishing nor destroyed before they touch its
 * views.
 */
fun Activity.isAlive(): Boolean = !isFinishing && !isDestroyed

fun View.focus() = requestFocus()

fun View.unfocus() = clearFocus()

fun showKeyboard(view: View) {
    val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT marks the request as one the user did not explicitly ask for, and the system
    // may decline it. The view should normally have focus.
    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun View.showSoftKeyboard() = showKeyboard(this)

fun View.hideSoftKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses this view's window token, so any attached view in the same window can close the
    // keyboard.
    manager.hideSoftInputFromWindow(windowToken, 0)
}

fun TextInputLayout.applyErrorStyle(isError: Boolean, colors: ColorResolver, iconRes: Int? = null) =
    TextViewHelpers.applyErrorState(this, isError, colors, iconRes)

fun EditText.applySimpleTextWatcher(onChanged: (Editable) -> Unit) = EditTextUtils.addChangeListener(this, onChanged)

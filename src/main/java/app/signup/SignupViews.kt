/*
 * Gathers stateless view helpers for sign-up forms. Images load through Glide, a field error shows
 * either as a temporary background colour or as a scroll to the first TextInputLayout with an
 * error, and option groups stay single-choice by unchecking sibling CompoundButtons. Some members
 * only forward to others: loadUrl acts exactly like loadIconInto, and scrollOnFocus acts exactly
 * like scrollToView. The object keeps no state, and its only delayed effect is the colour reset
 * that markInvalid posts to the field.
 */
package app.signup

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.pribeza.finsamobile.R

/**
 * View helpers of the sign-up screens: icons, scrolling to a field, error marks and option groups.
 */
object SignupViews {
    /**
     * Returns the object itself, so callers that expect an instance get the same singleton.
     */
    val helper: SignupViews get() = this

    fun loadIconInto(imageView: ImageView, url: String?) {
        // The Glide request is scoped to the ImageView itself, and a null url is handed to Glide
        // unchanged.
        Glide.with(imageView).load(url).into(imageView)
    }

    fun loadIconOrUrl(context: Context, imageView: ImageView, url: String?) {
        // Unlike loadIconInto, this ties the request to the given Context rather than to the view.
        Glide.with(context).load(url).into(imageView)
    }

    fun loadUrl(imageView: ImageView, url: String?) = loadIconInto(imageView, url)

    /** Shows the image over a plain background of the card's colour. */
    fun loadWithGradient(imageView: ImageView, url: String, colour: Int) {
        // The background is set before the load starts, so the colour shows behind the image while
        // it loads and through any transparent parts.
        imageView.background = GradientDrawable().apply { setColor(colour) }
        loadIconInto(imageView, url)
    }

    /** Marks the field as invalid for [seconds] seconds. */
    fun markInvalid(field: EditText, seconds: Int) {
        field.setBackgroundColor(ContextCompat.getColor(field.context, R.color.input_field_error))
        // Resets to the selected colour, not to whatever background the field had before. For
        // example, seconds = 3 posts the reset 3000 ms later. Each call posts its own reset and
        // none is cancelled, so with overlapping calls the earliest reset ends the mark.
        field.postDelayed({ field.setBackgroundColor(ContextCompat.getColor(field.context, R.color.input_field_selected)) }, seconds * 1000L)
    }

    fun scrollToView(scrollView: ScrollView) {
        // With nothing focused inside the scroll view, no scrolling happens.
        val focused = scrollView.findFocus() ?: return
        val rect = Rect()
        focused.getDrawingRect(rect)
        // The drawing rect is in the focused view's own coordinates, and this maps it into the
        // scroll view's coordinates so that rect.top can serve as a scroll position.
        scrollView.offsetDescendantRectToMyCoords(focused, rect)
        scrollView.smoothScrollTo(0, rect.top)
    }

    fun scrollOnFocus(scrollView: ScrollView) = scrollToView(scrollView)

    /** Scrolls to the first field that shows an error. */
    fun highlightError(scrollView: ScrollView) {
        val withError = findError(scrollView) ?: return
        // withError.top is measured from the error view's direct parent, so the scroll lands
        // exactly on it only when that parent is the scroll view's content.
        scrollView.smoothScrollTo(0, withError.top)
        withError.requestFocus()
    }

    private fun findError(view: View): View? {
        if (view is TextInputLayout && view.error != null) return view
        // The search is depth-first in child order, so the first TextInputLayout with an error in
        // layout order wins. A matching layout is returned without searching inside it.
        if (view is ViewGroup) for (i in 0 until view.childCount) findError(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Forwards to SignupFieldRules.withMaxLines and returns that result.
     */
    fun styleSnackbar(snackbar: Snackbar, lines: Int): Snackbar = SignupFieldRules.withMaxLines(snackbar, lines)

    fun uncheckAllExcept(layout: ViewGroup, button: CompoundButton) {
        for (i in 0 until layout.childCount) {
            val child = layout.getChildAt(i)
            // Only direct children are checked. The identity test leaves button as it is, whatever
            // its state, and children that are not CompoundButtons are skipped.
            if (child is CompoundButton && child !== button) child.isChecked = false
        }
    }

    fun uncheckOptionWithText(layout: ViewGroup, text: String) {
        for (i in 0 until layout.childCount) {
            val child = layout.getChildAt(i)
            // Matches the whole label case-insensitively, so every direct child with that text is
            // unchecked, not just the first.
            if (child is CompoundButton && child.text.toString().equals(text, ignoreCase = true)) child.isChecked = false
        }
    }

    /** The TextInputLayout of [view] itself, or of its first child that is one. */
    fun textInputLayoutOf(view: View): TextInputLayout? {
        if (view is TextInputLayout) return view
        // view itself is checked first and the search is then depth-first, so a layout nested in
        // an earlier child wins over a later direct child.
        if (view is ViewGroup) for (i in 0 until view.childCount) textInputLayoutOf(view.getChildAt(i))?.let { return it }
        return null
    }
}

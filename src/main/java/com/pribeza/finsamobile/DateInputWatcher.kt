/*
 * Masks a date field as DD/MM/YYYY while the user types. Each change is reduced to digits, padded
 * with placeholder letters, given its slashes again, validated and written back with a moved
 * cursor. previousText holds the last masked value. Every change except the bare placeholder ends
 * with a page validation.
 */
package com.pribeza.finsamobile

import android.text.Editable
import android.text.TextWatcher
import androidx.core.content.ContextCompat
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.signup.ValidationRules

class DateInputWatcher(
    private val slice: PrismicContentManager.Slice,
    private val text: TextInputEditText,
    private val activity: OnboardingActivity
) : TextWatcher {

    private var previousText = ""
    private val datePattern = "DDMMYYYY"

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (s.toString() == "DD/MM/YYYY") return

        if (s.toString() != previousText) {
            // Strips every non-digit, including the placeholder letters: "12/MM/YYYY" gives "12".
            var cleanString = s.toString().replace(("[^\\d.]|\\.").toRegex(), "")
            val cleanStringPrev = previousText.replace(("[^\\d.]|\\.").toRegex(), "")

            var dateString = cleanString
            // Adds one for each slash passed: 3 digits put the cursor at 4, 5 digits at 7, and 8
            // digits at 10.
            var selectionPos = dateString.length
            // Move the cursor past the slashes inserted after the day and month
            for (i in 2..cleanString.length step 2) {
                if (i < 6) {
                    selectionPos++
                }
            }
            // When the digits are unchanged, as when a slash is deleted, the cursor moves back
            // one.
            if (cleanString == cleanStringPrev) selectionPos--

            if (dateString.length < 8) dateString += datePattern.substring(dateString.length)
            // "123" is padded to "123MYYYY" and shown as "12/3M/YYYY". A ninth digit is cut off by
            // substring(4, 8).
            val updated = String.format(
                "%s/%s/%s",
                dateString.substring(0, 2),
                dateString.substring(2, 4),
                dateString.substring(4, 8)
            )

            if (selectionPos < 0) selectionPos = 0
            // This is set before setText, so the afterTextChanged call that setText triggers sees
            // no change and only validates the page.
            previousText = updated

            val validator = ValidationRules.validators[slice.primary.fieldName]
            validator?.invoke(updated)?.let { (valid, msg) ->
                val layout = text.parent?.parent
                if (layout is TextInputLayout) {
                    if (valid) {
                        layout.error = null
                        layout.setBoxBackgroundColor(ContextCompat.getColor(layout.context, R.color.green500))
                    } else {
                        layout.error = msg
                        layout.setBoxBackgroundColor(ContextCompat.getColor(layout.context, R.color.red500))
                    }
                }
            }

            text.setText(previousText)
            text.setSelection(if (selectionPos < previousText.length) selectionPos else previousText.length)
        }
        activity.validatePage(activity.sessionToken)
    }
}

/*
 * Watches an email field and, only while it has focus, fires the validation callback after each
 * edit. It then clears the error style on the parent layout once the text is a valid address.
 * Setting the error style is left to validationEvent, since this class only ever clears it.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import di.BeaconKoinComponent
import beacon.ui.helpers.applyErrorStyle
import org.koin.core.component.inject
import app.beacon.ui.ColorResolver
import utils.EmailValidator

internal class FocusBasedEmailTextWatcher(
    private val editText: EditText,
    private val parentInputLayout: TextInputLayout,
    private val validationEvent: () -> Unit
) : TextWatcher, BeaconKoinComponent {

    private val colors: ColorResolver by inject()

    private fun resetIfValid(textValue: Editable, colors: ColorResolver) {
        if (EmailValidator.isValid(textValue.toString())) {
            parentInputLayout.applyErrorStyle(isError = false, colors)
        }
    }

    override fun afterTextChanged(textValue: Editable) {
        // Edits made while the field lacks focus, such as text set from code, trigger no
        // validation.
        if (editText.hasFocus()) {
            validate(textValue)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    private fun validate(textValue: Editable) {
        // The callback runs first, so a valid address ends with the error style cleared even if
        // the callback set it.
        validationEvent()
        resetIfValid(textValue, colors)
    }
}

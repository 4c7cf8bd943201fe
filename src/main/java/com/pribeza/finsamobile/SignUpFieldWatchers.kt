package com.pribeza.finsamobile

import android.text.Editable
import android.text.TextWatcher
import app.signup.StringsManager
import app.signup.ValidationRules
import com.google.android.material.textfield.TextInputLayout

/** Shows the e-mail rule's error on the sign-up e-mail field while it is typed. */
class EmailWatcher(private val layout: TextInputLayout, private val activity: OnboardingActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        layout.error = if (ValidationRules.isValidEmail(s.toString())) null else StringsManager.getMessages()["wrong_email"]
    }
}

/** Shows the password rule's error on the sign-up password field while it is typed. */
class PasswordWatcher(private val layout: TextInputLayout, private val activity: OnboardingActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        layout.error = if (ValidationRules.isStrongPassword(s.toString())) null
        else StringsManager.getMessages()["must_have_number_and_symbol"]
    }
}

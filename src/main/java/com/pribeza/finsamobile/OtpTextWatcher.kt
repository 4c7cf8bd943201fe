/*
 * Watches one of six one-character OTP boxes, moving focus forward as digits are typed and
 * spreading pasted text across the boxes. After each change it reads all six boxes by view id.
 * While the code is incomplete it clears the error state, and once all six boxes are filled it
 * sends the code with the form's telephone and email for verification. The agreedToTerms flag on
 * the activity is shared by all six watchers, and it suppresses their error reset while a failed
 * verification clears the boxes.
 */
package com.pribeza.finsamobile

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import app.signup.SignupFieldRules
import app.signup.SignupViews
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.google.android.material.textfield.TextInputEditText

class OtpTextWatcher(private val index: Int, private val texts: Array<TextInputEditText>, private val activity: OnboardingActivity) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        val source = "$s"
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val source = "$s"
    }

    override fun afterTextChanged(s: Editable?) {
        // A single character means the box is filled, so focus moves to the next box; the last box
        // keeps focus.
        if (s?.length == 1) {
            if (index + 1 < texts.size) {
                texts[index + 1].requestFocus()
            }
        }

        // A six-character paste is spread one character per box. Each setText fires that box's
        // watcher again, and the last box's watcher reads and verifies the full code.
        if (s?.length == 6) {
            texts[0].setText(s[0].toString())
            texts[1].setText(s[1].toString())
            texts[2].setText(s[2].toString())
            texts[3].setText(s[3].toString())
            texts[4].setText(s[4].toString())
            texts[5].setText(s[5].toString())
            return
        } else if (s!!.length > 1) {
            // Typing into a box that already holds a digit leaves two characters there, and they
            // are split between this box and the next. For example, box two holding "4" plus a
            // typed "7" becomes box two "4" and box three "7", with the cursor at the end of box
            // three.
            if (s.length == 2) {
                if (index + 1 < texts.size) {
                    texts[index].setText(s[0].toString())
                    texts[index + 1].setText(s[1].toString())
                    texts[index + 1].setSelection(texts[index + 1].text?.length ?: 0)
                    texts[index + 1].requestFocus()
                }
            } else {
                // Any other length above two that isn't six is rejected by emptying the first box
                // and marking it invalid.
                texts[0].setText("")
                SignupViews.helper.markInvalid(texts[0], 2)
            }
        }

        val textOne = activity.findViewById<TextInputEditText>(R.id.etOTPOne)
        val textTwo = activity.findViewById<TextInputEditText>(R.id.etOTPTwo)
        val textThree = activity.findViewById<TextInputEditText>(R.id.etOTPThree)
        val textFour = activity.findViewById<TextInputEditText>(R.id.etOTPFour)
        val textFive = activity.findViewById<TextInputEditText>(R.id.etOTPFive)
        val textSix = activity.findViewById<TextInputEditText>(R.id.etOTPSix)

        val otpValue = "" +
                textOne.text +
                textTwo.text +
                textThree.text +
                textFour.text +
                textFive.text +
                textSix.text

        if (otpValue.length != 6) {
            // This branch skips the reset while a failed verification is clearing the boxes. Each
            // setText below fires these watchers with an incomplete code, and without the early
            // return they would hide the error message right after it is shown.
            if (!activity.agreedToTerms) {
                activity.setFieldValidity(true, textOne, textTwo, textThree, textFour, textFive, textSix)
                activity.findViewById<TextView>(R.id.tvInvalidOTP).visibility = View.INVISIBLE
            } else return
        } else {
            // Verify OTP
            // Get phone/email from the form data
            val phone = SignupFieldRules.helper.findFieldValue(activity.formData, "telephone")
            val email = SignupFieldRules.helper.findFieldValue(activity.formData, "email")

            // The response callback updates views only through runOnUiThread, since views must be
            // changed on the main thread.
            OnboardingAPI.Companion.verifyOtp(phone, otpValue, email) { response ->
                val responseBodyCopy = response.body?.string()

                // The code is accepted when the body contains "OK" anywhere; a missing body counts
                // as a failure.
                val isResponseValid = responseBodyCopy != null && responseBodyCopy.contains("OK")

                if (!isResponseValid) {
                    // The flag is set before the UI block clears the six boxes, and it is reset
                    // only after the boxes are marked invalid.
                    activity.agreedToTerms = true

                    activity.runOnUiThread {
                        activity.findViewById<TextView>(R.id.tvInvalidOTP).visibility = View.VISIBLE

                        textOne.setText("")
                        textTwo.setText("")
                        textThree.setText("")
                        textFour.setText("")
                        textFive.setText("")
                        textSix.setText("")

                        textOne.requestFocus()

                        activity.setFieldValidity(false, textOne, textTwo, textThree, textFour, textFive, textSix)
                        activity.agreedToTerms = false
                    }
                } else {
                    activity.runOnUiThread {
                        // On success, the form data is collected before the form advances to the
                        // next field.
                        activity.collectFormData()
                        activity.advanceToNextField()
                    }
                }
            }
        }
    }
}

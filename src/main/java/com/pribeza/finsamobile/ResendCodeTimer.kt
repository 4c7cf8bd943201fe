/*
 * Counts down thirty seconds in one-second ticks, showing a translated resend message with the
 * seconds left. When it finishes, it shows the did-not-receive prompt and reveals the send-again
 * button.
 */
package com.pribeza.finsamobile

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

class ResendCodeTimer(
    private val view: TextView,
    private val activity: OnboardingActivity
) : CountDownTimer(30000, 1000) {

    override fun onFinish() {
        view.text = activity.prismicManager.translatedStrings["didNotReceiveText"] ?: "Did not receive?"
        activity.findViewById<TextView>(R.id.send_again_button).visibility = View.VISIBLE
    }

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 29,500 ms remaining shows as 29.
        val seconds = millisUntilFinished / 1000
        val prefix = activity.prismicManager.translatedStrings["didNotReceiveText"] ?: "Did not receive?"
        val resentIn = activity.prismicManager.translatedStrings["resendCodeInText"] ?: "Resend code in"
        view.text = "$prefix $resentIn $seconds"
    }
}

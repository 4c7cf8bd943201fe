/*
 * Wires a sign-up screen's terms checkbox, two action buttons and three social-provider buttons to
 * listeners that the caller supplies. Views are looked up through the given context, which must be
 * a ConnectionAwareActivity. Under TN branding, the checkbox is replaced and all buttons are bound
 * through ActivityViewFinder. Provider clicks forward a fixed connection name to whatever
 * SocialLoginListener is set later.
 */
package com.pribeza.finsamobile

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import sociallogin.SocialLoginListener

class SocialLoginButtons(mContext: Context) {
    private var socialLoginListener: SocialLoginListener? = null
    private val context = mContext

    /**
     * Both buttons are assigned only under TN branding. Otherwise setPrimaryClickListener and
     * setSecondaryClickListener raise UninitializedPropertyAccessException.
     */
    private lateinit var primaryButton: View
    /**
     * This runs before init, so the cast fails with ClassCastException for any other context, even
     * under TN branding, where the value is replaced afterwards.
     */
    private var checkBox: CompoundButton =
        (context as ConnectionAwareActivity).findViewById(R.id.signup_tc)
    private lateinit var secondaryButton: View

    init {
        if (context.getString(R.string.branding) == "TN") {
            primaryButton = ActivityViewFinder.findSecondaryView(context)
            checkBox = ActivityViewFinder.findToggleCheckBox(context)
            secondaryButton = ActivityViewFinder.findSenaryView(context)
            ActivityViewFinder.findTertiaryView(context)
                .setOnClickListener { view -> onGoogleClick(this, view) }
            ActivityViewFinder.findQuaternaryView(context)
                .setOnClickListener { view -> onLinkedInClick(this, view) }
            ActivityViewFinder.findPrimaryView(context)
                .setOnClickListener { view -> onAppleClick(this, view) }
        }
    }

    companion object {
        /**
         * Clicks made before setSocialLoginListener is called are dropped, because the listener is
         * read through a safe call.
         */
        private fun onGoogleClick(socialButtons: SocialLoginButtons?, view: View) {
            socialButtons?.socialLoginListener?.onSocialLogin("google-oauth2")
        }

        private fun onLinkedInClick(socialButtons: SocialLoginButtons?, view: View) {
            socialButtons?.socialLoginListener?.onSocialLogin("custom-linkedin")
        }

        private fun onAppleClick(socialButtons: SocialLoginButtons?, view: View) {
            socialButtons?.socialLoginListener?.onSocialLogin("apple")
        }
    }

    fun isChecked(): Boolean {
        return checkBox.isChecked
    }

    fun setChecked(value: Boolean) {
        checkBox.isChecked = value
    }

    fun setCheckedChangeListener(eventListener: CompoundButton.OnCheckedChangeListener) {
        checkBox.setOnCheckedChangeListener(eventListener)
    }

    fun setPrimaryClickListener(eventListener: View.OnClickListener) {
        primaryButton.setOnClickListener(eventListener)
    }

    fun setSecondaryClickListener(eventListener: View.OnClickListener) {
        secondaryButton.setOnClickListener(eventListener)
    }

    fun setSocialLoginListener(onSocialLoginListener: SocialLoginListener) {
        this.socialLoginListener = onSocialLoginListener
    }
}

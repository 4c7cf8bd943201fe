/*
 * Runs when the splash GIF finishes its single play. If a username is stored, it swaps in the
 * static splash image and opens LoginActivity for a result on SplashActivity. While the login
 * button is still fully transparent, it also slides both buttons up and fades them in. The two
 * steps are independent, so both can run on the same call.
 */
package com.pribeza.finsamobile

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.bumptech.glide.Glide
import com.pribeza.finsamobile.util.PreferencesManager

class SplashAnimationCallback(
    private val activity: SplashActivity,
    private val view: ImageView,
) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        if (PreferencesManager.getUsername().isNotEmpty()) {
            Glide.with(activity)
                .load(R.drawable.splash)
                .override(830, 830)
                .into(view)
            val i = Intent(activity, LoginActivity::class.java)
            i.putExtra("FROM_SPLASH_SCREEN", true)
            // Because this uses SplashActivity's loginRequestCode, the login result goes back to
            // that activity's onActivityResult.
            activity.startActivityForResult(i, activity.loginRequestCode)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        if (SplashActivity.getLoginButton(activity)?.alpha == 0F) {
            // Each button moves from 100 px below its place up to 0 while its alpha goes from 0 to
            // 1, both over 500 ms. Once alpha is above 0, SplashActivity no longer restores it.
            val objectAnimator1 =
                ObjectAnimator.ofFloat(SplashActivity.getLoginButton(activity), "translationY", 100f, 0f)
            val objectAnimator2 = ObjectAnimator.ofFloat(SplashActivity.getLoginButton(activity), "alpha", 0f, 1f)

            val loginButtonToUpSet = AnimatorSet()
            loginButtonToUpSet.duration = 500
            loginButtonToUpSet.playTogether(objectAnimator1, objectAnimator2)
            loginButtonToUpSet.start()

            val objectAnimator3 = ObjectAnimator.ofFloat(SplashActivity.getSignUpButton(activity), "translationY", 100f, 0f)
            val objectAnimator4 = ObjectAnimator.ofFloat(SplashActivity.getSignUpButton(activity), "alpha", 0f, 1f)

            val signupButtonToUpSet = AnimatorSet()
            signupButtonToUpSet.duration = 500
            signupButtonToUpSet.playTogether(objectAnimator3, objectAnimator4)
            signupButtonToUpSet.start()
        }

        super.onAnimationEnd(drawable)
    }
}

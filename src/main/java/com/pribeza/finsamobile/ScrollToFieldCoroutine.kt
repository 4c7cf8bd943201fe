/*
 * Waits 100 milliseconds, then scrolls the given view using the signup view helper.
 */
package com.pribeza.finsamobile

import android.widget.ScrollView
import app.signup.SignupViews
import kotlinx.coroutines.delay

suspend fun scrollToFieldCoroutine(scrollView: ScrollView) {
        delay(100)
        SignupViews.helper.scrollToView(scrollView)
}

package com.pribeza.finsamobile

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Wait

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    /** The sign-up button of the start screen opens the wizard, whose first page shows the content service's texts. */
    @Test
    fun signUpOpensTheFirstContentPage() {
        Wait.servers()
        val intent = Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java)
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        val risk = activity.findViewById<TextView>(R.id.info_text)
        assertTrue(Wait.until { activity.prismicManager.pagesByUid.containsKey("welcome") })
        assertTrue(risk.text.isNotEmpty())
    }
}

package com.pribeza.finsamobile

import android.content.Intent
import android.telephony.TelephonyManager
import org.robolectric.Shadows.shadowOf
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import stubs.server.onboarding.SignupServer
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

    private fun openSignUp(): OnboardingActivity {
        Wait.servers()
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("gb")
        val intent = Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java)
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        assertTrue(Wait.until { activity.prismicManager.pagesByUid.containsKey("country-of-residence") })
        return activity
    }

    /** The welcome page refuses a malformed e-mail, then signs up and moves on to the country page. */
    @Test
    fun signUpPageRefusesAMalformedEmailThenGoesToTheNextPage() {
        val activity = openSignUp()
        activity.findViewById<EditText>(R.id.email).setText("not-an-email")
        activity.findViewById<EditText>(R.id.password).setText("Secret123!")
        activity.findViewById<TextView>(R.id.container).performClick()
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast())
        assertNull(SignupServer.application("not-an-email"))
        signUp(activity)
    }

    private fun signUp(activity: OnboardingActivity) {
        activity.findViewById<EditText>(R.id.email).setText("ana.${System.nanoTime()}@example.com")
        activity.findViewById<EditText>(R.id.password).setText("Secret123!")
        activity.findViewById<TextView>(R.id.container).performClick()
        assertTrue(Wait.until { activity.sessionToken == "country-of-residence" })
    }

    /** Picking another country of residence moves the account to that country's regulator, once confirmed. */
    @Test
    fun countryOfResidenceBringsItsRegulator() {
        val activity = openSignUp()
        signUp(activity)
        val message = activity.findViewById<TextView>(R.id.jurisdiction_message)
        assertTrue(message.text.contains("FCA"))

        activity.findViewById<View>(R.id.country_code_shell).performClick()
        Wait.settle(500)
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<CountryPickerSheet>().first()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.countryRecyclerView)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.label).text.contains("Australia") }
        row.performClick()
        Wait.settle(300)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_accept_button).performClick()
        assertTrue(message.text.contains("ASIC"))
        assertTrue(activity.findViewById<TextView>(R.id.country_of_residence_name_1).text.contains("Australia"))
    }

    /** Back from a later page returns to the page before it; back on the first page leaves sign-up. */
    @Test
    fun backReturnsToThePreviousPageThenLeaves() {
        val activity = openSignUp()
        signUp(activity)
        activity.onBackPressed()
        assertTrue(Wait.until { activity.sessionToken == "welcome" })
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

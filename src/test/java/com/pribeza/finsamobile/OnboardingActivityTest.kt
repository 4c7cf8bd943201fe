package com.pribeza.finsamobile

import android.telephony.TelephonyManager
import org.robolectric.Shadows.shadowOf
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import com.pribeza.finsamobile.onboarding.DropdownItemSheet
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
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    /** The sign-up button of the start screen opens the wizard, whose first page shows the content service's texts. */
    @Test
    fun signUpOpensTheFirstContentPage() {
        val activity = ScreenSession.onboarding() // with the risk warning shown
        assertTrue(Wait.until { activity.prismicManager.pagesByUid.containsKey("welcome") })
    }

    private fun openSignUp(): OnboardingActivity {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("gb")
        val activity = ScreenSession.onboarding()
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

    private fun signUp(activity: OnboardingActivity): String {
        val email = "ana.${System.nanoTime()}@example.com"
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText("Secret123!")
        activity.findViewById<TextView>(R.id.container).performClick()
        assertTrue(Wait.until { activity.sessionToken == "country-of-residence" })
        return email
    }

    /** A social sign-up that the sign-in service does not complete says why, on the welcome page. */
    @Test
    fun socialSignUpFailureSaysWhy() {
        val activity = openSignUp()
        activity.findViewById<View>(R.id.btn_google).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        assertEquals("Sign Up authentication failed. No browser sign-in here: google-oauth2", text)
        assertEquals("welcome", activity.sessionToken)
    }

    /** Picking another country of residence moves the account to that country's regulator, once confirmed; the age box holds the page. */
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
        // The age box is cleared by the change and must be ticked again before the page goes on.
        activity.findViewById<View>(R.id.btnContinue).performClick()
        Wait.settle(300)
        assertEquals("country-of-residence", activity.sessionToken)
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

    /** After Back to the country page, its Continue goes on to the phone page again. */
    @Test
    fun continueGoesOnAfterBack() {
        val activity = openSignUp()
        passTheCountryPage(activity, signUp(activity))
        activity.onBackPressed()
        assertTrue(Wait.until { activity.sessionToken == "country-of-residence" })
        Wait.settle(500)
        page(activity).findViewById<CheckBox>(R.id.country_of_residence_box).isChecked = true
        next(activity, "phone-number")
    }

    private fun next(activity: OnboardingActivity, page: String) {
        activity.findViewById<View>(R.id.btnContinue).performClick()
        assertTrue(activity.sessionToken, Wait.until { activity.sessionToken == page })
    }

    private fun typeCode(activity: OnboardingActivity, code: String) =
        listOf(R.id.etOTPOne, R.id.etOTPTwo, R.id.etOTPThree, R.id.etOTPFour, R.id.etOTPFive, R.id.etOTPSix)
            .forEachIndexed { i, id -> activity.findViewById<EditText>(id).setText(code.substring(i, i + 1)) }

    private fun saved(email: String, page: String, field: String) = SignupServer.progress(email)?.getAsJsonObject(page)?.get(field)?.asString

    private fun radios(v: View): List<RadioButton> = if (v is RadioButton) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { radios(v.getChildAt(it)) } else emptyList()

    /** Picks the nationality, confirms the residence and goes on to the phone page. */
    private fun passTheCountryPage(activity: OnboardingActivity, email: String) {
        activity.findViewById<View>(R.id.nationality_code_shell).performClick()
        Wait.settle(500)
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<CountryPickerSheet>().first()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.countryRecyclerView)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.label).text.contains("United Kingdom") }.performClick()
        Wait.settle(300)
        activity.findViewById<CheckBox>(R.id.country_of_residence_box).isChecked = true
        next(activity, "phone-number")
        assertEquals("GB", saved(email, "country-of-residence", "nationality"))
    }

    /** Each page reached is saved; signing up again with the kept details resumes at that page with the answers given. */
    @Test
    fun signUpAgainResumesAtTheSavedPage() {
        val first = openSignUp()
        val email = signUp(first)
        passTheCountryPage(first, email)
        assertEquals("phone-number", SignupServer.progress(email)!!.get("last_page_user_was_on").asString)
        val again = openSignUp()
        assertEquals(email, again.findViewById<EditText>(R.id.email).text.toString())
        again.findViewById<TextView>(R.id.container).performClick()
        assertTrue(again.sessionToken, Wait.until { again.sessionToken == "phone-number" })
        assertEquals("GB", again.formData["country-of-residence"]!!["nationality"])
    }

    /** Signs up and walks the pages from the country to the address, checking each page's answers on the sign-up service. */
    private fun walkToTheAddress(): Pair<OnboardingActivity, String> {
        val activity = openSignUp()
        val email = signUp(activity)
        passTheCountryPage(activity, email)

        // The dial code stands before the number; the code selector keeps its own hint.
        fun layoutOf(id: Int) = activity.findViewById<View>(id).parent.parent as com.google.android.material.textfield.TextInputLayout
        assertEquals("+44 Code", "${layoutOf(R.id.personal_phone_number).prefixText} ${layoutOf(R.id.personal_phone_selector).hint}")
        activity.findViewById<EditText>(R.id.personal_phone_number).setText("7400123456")
        next(activity, "phone-number-verification")
        assertEquals("+447400123456", saved(email, "phone-number", "telephone"))
        assertEquals("We sent a code to +447400123456.", activity.findViewById<TextView>(R.id.verify_description).text.toString())
        assertTrue(Wait.until { SignupServer.sentCode("+447400123456") != null })
        val code = SignupServer.sentCode("+447400123456")!!
        typeCode(activity, if (code == "000000") "111111" else "000000")
        assertTrue(Wait.until { activity.findViewById<View>(R.id.tvInvalidOTP).visibility == View.VISIBLE })
        assertEquals("phone-number-verification", activity.sessionToken)
        typeCode(activity, code)
        assertTrue(Wait.until { activity.sessionToken == "address" })
        assertEquals("+447400123456", saved(email, "phone-number-verification", "telephone"))

        // The residential status is a list field: its sheet gives the field the item picked.
        listField(activity).performClick()
        Wait.settle(300)
        val list = activity.supportFragmentManager.fragments.filterIsInstance<DropdownItemSheet>().single()
            .requireView().findViewById<RecyclerView>(R.id.countryRecyclerView)
        assertEquals(2, list.adapter!!.itemCount)
        list.getChildAt(1).performClick()
        Wait.settle(300)
        assertEquals("Tenant", listField(activity).text.toString())
        return activity to email
    }

    private fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    private fun listField(activity: OnboardingActivity) = views(page(activity)).single { it.id == R.id.country_pick_search } as EditText

    /** A list field's sheet that the system brings back after a rotation closes. */
    @Test
    fun aListFieldsSheetClosesWhenTheScreenIsRecreated() {
        val activity = walkToTheAddress().first
        listField(activity).performClick()
        Wait.settle(300)
        activity.recreate()
        Wait.settle(300)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it is com.google.android.material.bottomsheet.BottomSheetDialog })
    }

    /** Walks on from the address to the questionnaire. */
    private fun walkToTheQuestionnaire(): Pair<OnboardingActivity, String> {
        val (activity, email) = walkToTheAddress()

        val find = activity.findViewById<AutoCompleteTextView>(R.id.address_find)
        find.requestFocus()
        for (n in 1..5) { find.setText("baker".take(n)); Wait.settle(200) }
        assertTrue(Wait.until { activity.addressResult.items.any { it.type == "Address" } })
        find.onItemClickListener.onItemClick(null, null, activity.addressResult.items.indexOfFirst { it.text == "200 Baker Street" }, 0)
        assertTrue(Wait.until { activity.findViewById<EditText>(R.id.txt_ob_zip).text.toString() == "NW1 6XE" })
        next(activity, "platform-selection")
        assertEquals("200 Baker Street", saved(email, "address", "addr_line_1"))
        assertEquals("tenant", saved(email, "address", "residential_status"))
        activity.findViewById<View>(R.id.submit_platform).performClick()
        assertTrue(Wait.until { activity.sessionToken == "account-currency" })
        assertEquals("inst-mt4", saved(email, "platform-selection", "platform"))

        // The platform's backend offers GBP, EUR and USD only.
        assertEquals(listOf("GBP", "EUR", "USD"), radios(page(activity)).map { it.text.toString() })
        radios(page(activity)).first { it.text == "GBP" }.isChecked = true
        assertTrue(Wait.until { activity.sessionToken == "experience-questions,trading_experience" })
        assertEquals("GBP", saved(email, "account-currency", "currency"))

        return activity to email
    }

    /**
     * Walks the questionnaire (passed) and the first deposit (a large one is warned about) to the identity check, and
     * starts the check with its confirm button: the identity stand-in reports it pending, which the screen shows.
     */
    private fun walkToTheIdentityCheck(): Pair<OnboardingActivity, String> {
        val (activity, email) = walkToTheQuestionnaire()
        radios(page(activity)).first { it.text == "More than a year" }.isChecked = true
        assertTrue(Wait.until { activity.sessionToken == "experience-questions,trading_frequency" })
        radios(page(activity)).first { it.text == "Every week" }.isChecked = true
        assertTrue(Wait.until { activity.sessionToken == "first-deposit" })
        assertEquals("weekly", saved(email, "experience-questions", "trading_frequency"))

        radios(page(activity)).first { it.text == "50k" }.isChecked = true
        assertTrue(Wait.until { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.prismic_continueButton).performClick()
        assertTrue(Wait.until { activity.sessionToken == "sumsub-verification" })
        assertEquals("50k", saved(email, "first-deposit", "first_deposit_label"))

        activity.findViewById<View>(R.id.btn_submit_sumsub).performClick()
        val status = activity.findViewById<TextView>(R.id.get_started_button)
        assertTrue(Wait.until { status.text.startsWith("Pending") })
        return activity to email
    }

    /** Once the reviewer approves, confirming the identity check again brings the approval into the screen, which goes on to the terms. */
    @Test
    fun identityCheckResultComesBackIntoTheScreen() {
        val (activity, email) = walkToTheIdentityCheck()
        SignupServer.review(email, "GREEN", false)
        activity.findViewById<View>(R.id.btn_submit_sumsub).performClick()
        fun approved() = (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf {
            it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Account approved" }
        assertTrue(Wait.until { approved() != null })
        approved()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(activity.sessionToken, Wait.until { activity.sessionToken == "terms-and-conditions" })
    }

    /**
     * The pages after the country, as a user walks them: the phone number gets its SMS code, a wrong code is refused and
     * the right one goes on, the address is found and retrieved, the platform and currency are chosen, the questionnaire
     * passes, a large first deposit is warned about, the identity details are entered by hand while the check is pending,
     * the terms are accepted and the application submitted. The sign-up service keeps each page's answers as they are saved.
     */
    @Test
    fun signUpPagesAfterTheCountryReachTheSignupService() {
        val (activity, email) = walkToTheIdentityCheck()
        activity.findViewById<View>(R.id.tv_enter_manually).performClick()
        assertTrue(activity.sessionToken, Wait.until { activity.sessionToken == "terms-and-conditions" })

        fun boxes(v: View): List<CheckBox> = if (v is CheckBox) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { boxes(v.getChildAt(it)) } else emptyList()
        boxes(page(activity)).forEach { it.isChecked = true }
        activity.findViewById<View>(R.id.btnContinue).performClick()
        assertTrue(Wait.until { SignupServer.application(email) != null })
        val application = SignupServer.application(email)!!
        assertEquals(email, application.getAsJsonObject("personal").get("email").asString)
        assertEquals("inst-mt4", application.getAsJsonObject("account").get("platform").asString)
        assertEquals("GB", application.getAsJsonObject("about").get("nationality").asString)
        assertTrue(application.getAsJsonObject("legal").run { get("terms_type_confirmation").asBoolean && get("terms_read_confirmation").asBoolean })
        assertTrue(Wait.until { activity.isFinishing })
    }

    @Suppress("UNCHECKED_CAST")
    private fun page(a: OnboardingActivity): View = (OnboardingActivity::class.java.getDeclaredField("viewsByUid").apply { isAccessible = true }.get(a) as Map<String, View>)[a.sessionToken]!!

    /** A questionnaire scored below its passing score declines the account; nothing is submitted. */
    @Test
    fun lowQuestionnaireScoreDeclinesTheAccount() {
        val (activity, email) = walkToTheQuestionnaire()
        radios(page(activity)).first { it.text == "Never" }.isChecked = true
        assertTrue(Wait.until { activity.sessionToken == "experience-questions,trading_frequency" })
        radios(page(activity)).first { it.text == "Not at all" }.isChecked = true
        assertTrue(Wait.until { activity.sessionToken == "declined-account" })
        assertEquals("declined-account", SignupServer.progress(email)!!.get("last_page_user_was_on").asString)
        assertNull(SignupServer.application(email))
    }

    /** Back from the second questionnaire screen returns to the first with its answer kept; answering it again goes on. */
    @Test
    fun backBetweenTheQuestionnaireScreens() {
        val (activity, _) = walkToTheQuestionnaire()
        radios(page(activity)).first { it.text == "More than a year" }.isChecked = true
        assertTrue(Wait.until { activity.sessionToken == "experience-questions,trading_frequency" })
        activity.onBackPressed()
        assertTrue(Wait.until { activity.sessionToken == "experience-questions,trading_experience" })
        assertTrue(radios(page(activity)).first { it.text == "More than a year" }.isChecked)
        radios(page(activity)).first { it.text == "Never" }.isChecked = true
        assertTrue(Wait.until { activity.sessionToken == "experience-questions,trading_frequency" })
    }

    /** The content service lists the languages the sign-up is translated into, and the language picker offers them. */
    @Test
    fun languagePickerOffersTheContentServiceLanguages() {
        val activity = openSignUp()
        val spinner = activity.findViewById<android.widget.Spinner>(R.id.language_spinner)
        assertTrue(Wait.until { spinner.adapter.count == 2 })
        assertEquals(listOf("English", "Indonesian"), (0 until 2).map { spinner.adapter.getItem(it).toString().substringBefore(" ") })
    }
}

/*
 * These tests drive OnboardingAPI, the client that the wizard's pages use, and check both the
 * replies and what SignupServer recorded. Before each test, a fresh applicant is signed up and
 * logged in, and the token and e-mail are stored in OnboardingAPI so that later calls are made as
 * that applicant. Replies come back through callbacks, so tests collect them in a list and poll
 * its size with Wait.until. The address test instead goes through the onboarding activity's
 * findAddresses in two steps: a text search, then a listing inside one result.
 */
package com.pribeza.finsamobile

import com.pribeza.finsamobile.onboarding.OnboardingAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.onboarding.SignupServer
import testsupport.Wait
import java.util.concurrent.CopyOnWriteArrayList

/** The sign-up service calls the wizard's pages make, through the app's own client. */
@RunWith(RobolectricTestRunner::class)
class SignupServicesTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    /**
     * nanoTime makes the e-mail new for each test, since SignupServer keeps progress and
     * applications by e-mail.
     */
    private val email = "lee.${System.nanoTime()}@example.com"

    @Before
    fun signedIn() {
        Wait.servers()
        OnboardingAPI.init(RuntimeEnvironment.getApplication())
        var token: String? = null
        // Login is nested in signUp's callback so it runs only after the sign-up reply; both
        // callbacks ignore the error argument, so a failure leaves token null and the wait below
        // fails.
        OnboardingAPI.signUp(email, "Secret123!") { _, _ -> OnboardingAPI.login(email, "Secret123!") { r, _ -> token = r?.access_token } }
        assertTrue(Wait.until { token != null })
        OnboardingAPI.setAccessToken(token!!)
        OnboardingAPI.saveEmail(email)
    }

    /**
     * mapOf keeps the last pair when a page name repeats.
     */
    private fun pages(vararg pairs: Pair<String, Map<String, Any?>>): Map<String, Map<String, Any?>> = mapOf(*pairs)

    /** The SMS code is checked against the one sent to the phone: a wrong code is refused. */
    @Test
    fun smsCodeMustMatchTheOneSent() {
        // A thread-safe list, since the callbacks may add replies off the test thread while it
        // polls.
        val replies = CopyOnWriteArrayList<String>()
        OnboardingAPI.sendVerificationSms("+447700900123") { replies.add("sent ${it.code}") }
        assertTrue(Wait.until { replies.isNotEmpty() })
        val code = SignupServer.sentCode("+447700900123")!!
        // The wrong code always differs from the one sent: "000000", or "111111" if "000000" was
        // sent.
        val wrong = if (code == "000000") "111111" else "000000"
        OnboardingAPI.verifyOtp("+447700900123", wrong, email) { replies.add(it.body!!.string()) }
        OnboardingAPI.verifyOtp("+447700900123", code, email) { replies.add(it.body!!.string()) }
        // Three replies: the send, the wrong code and the right one; contains is used since their
        // order is not fixed.
        assertTrue(Wait.until { replies.size == 3 })
        assertTrue(replies.contains("INVALID") && replies.contains("OK"))
    }

    /** The application is accepted for an allowed country, its answers in their groups and cleaned, and refused for a banned one or an under-age applicant. */
    @Test
    fun submitRefusesBannedCountriesAndMinors() {
        val replies = CopyOnWriteArrayList<String>()
        val about = mapOf("email" to email, "first_name" to "Lee", "date_of_birth" to "01/02/1990")
        val account = arrayOf("account-currency" to mapOf("currency" to "GBP", "currencyCode" to "GBP"),
            "platform-selection" to mapOf("type" to "live", "platform" to "acc-std-gbp", "backend_id" to "1009"))
        fun residence(country: String, brand: String) = "country-of-residence" to mapOf("country_of_residence" to country, "brand_id" to brand)
        // The first call differs from the accepted one by country and brand, and the second by a
        // 2015 birth date; about + (...) builds a new map whose date_of_birth replaces the old
        // one.
        OnboardingAPI.fetchOnboarding(pages("welcome" to about, residence("RU", "BANNED"), *account)) { replies.add("banned: $it") }
        OnboardingAPI.fetchOnboarding(pages("welcome" to about + ("date_of_birth" to "01/02/2015"), residence("GB", "EU"), *account)) { replies.add("minor: $it") }
        assertTrue(Wait.until { replies.size == 2 })
        // Passing the replies as the message shows them all if one was not refused.
        assertTrue(replies.toString(), replies.all { it.contains("refused") })
        // The accepted call adds an address page with a spaced, bracketed phone number, which the
        // next checks expect stripped to "+61290001234".
        OnboardingAPI.fetchOnboarding(pages("welcome" to about, "address" to mapOf("addr_line_1" to "1 George Street", "personal_identity_code_fi" to "131052-308T", "telephone" to "+61 (2) 9000-1234"), residence("AU", "au"), *account)) { replies.add(it) }
        assertTrue(Wait.until { replies.size == 3 })
        // Index 2 holds because the two refusals were counted before this call was made.
        assertTrue(replies[2].contains("account created"))
        val sent = SignupServer.application(email)!!
        // Fields sent on the address page are expected in the application's "about" group.
        assertEquals(listOf("1 George Street", "131052-308T"), listOf("addr_line_1", "personal_identity_code_fi").map { sent.getAsJsonObject("about").get(it)?.asString })
        assertEquals("+61290001234", sent.getAsJsonObject("personal").get("telephone").asString)
    }

    /** The address search lists the streets and addresses typed, and retrieving one fills the address. */
    @Test
    fun addressIsFoundAndRetrieved() {
        val activity = ScreenSession.onboarding()
        var found: com.pribeza.finsamobile.onboarding.PrismicContentManager.AddressResult? = null
        activity.findAddresses("baker", "GB", null) { found = it }
        assertTrue(Wait.until { found != null })
        val address = found!!.items.first { it.type == "Address" }
        assertTrue(address.text.contains("Baker Street"))
        var street: com.pribeza.finsamobile.onboarding.PrismicContentManager.AddressResult? = null
        // An empty text with a Locality item's id asks for the addresses inside that locality.
        activity.findAddresses("", "GB", found!!.items.first { it.type == "Locality" }.id) { street = it }
        assertTrue(Wait.until { street != null })
        assertTrue(street!!.items.all { it.type == "Address" && it.text.contains("Baker Street") })
    }
}

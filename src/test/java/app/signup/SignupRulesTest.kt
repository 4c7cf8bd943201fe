/*
 * Calls the sign-up validators in ValidationRules directly, each a function returning a pair of a
 * pass flag and a message. It also calls the payload mapper and the country-to-regulator lookup,
 * all without an Android runtime. The date-of-birth cases use dates computed from today, so the
 * age boundary holds whatever day the test runs.
 */
package app.signup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import v3.CountryRestrictions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The field rules the sign-up pages validate with, and the regulator rule behind the country page. */
class SignupRulesTest {
    /**
     * Returns the date that many years and one more day before today, formatted as dd/MM/yyyy in
     * the root locale so the digits do not depend on the device; yearsAgo(18) is therefore someone
     * who turned 18 yesterday.
     */
    private fun yearsAgo(years: Int): String {
        val c = Calendar.getInstance().apply { add(Calendar.YEAR, -years); add(Calendar.DAY_OF_MONTH, -1) }
        return SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(c.time)
    }

    @Test
    fun dateOfBirthKeepsTheAgeLimit() {
        val rule = ValidationRules.validators.getValue("date_of_birth")
        assertTrue(rule(yearsAgo(18)).first)
        // Seventeen years and a day is under the limit, and the failure message must be the one
        // StringsManager holds for that key.
        assertEquals(StringsManager.getMessages()["must_be_18_or_over"], rule(yearsAgo(17)).second)
        // 31 February does not exist, so the rule refuses it instead of rolling it into March.
        assertFalse(rule("31/02/2000").first)
    }

    @Test
    fun emailPasswordAndNameRulesRefuseMalformedValues() {
        assertFalse(ValidationRules.isValidEmail("ana@"))
        assertTrue(ValidationRules.isStrongPassword("Secret123!"))
        // Refused for lacking the upper-case letter and the symbol that the accepted password
        // above has.
        assertFalse(ValidationRules.isStrongPassword("secret123"))
        // A digit in a name is refused, while plain letters pass.
        assertFalse(ValidationRules.validators.getValue("first_name")("A1").first)
        assertTrue(ValidationRules.validators.getValue("first_name")("Ana").first)
    }

    /** A valid national id or tax number of each form passes, and a malformed one is refused rather than failing. */
    @Test
    fun nationalIdsAndTaxNumbersPassWhenValid() {
        fun valid(field: String, value: String) = ValidationRules.validators.getValue(field)(value).first
        assertTrue(valid("bulgarian_personal_number", "0442290005")) // born on 29 February 2004
        assertTrue(valid("tax_number_pt", "123456789"))
        assertTrue(valid("nif_code", "A58818501")) // a company's
        assertTrue(valid("nif_code", "Y1234567X")) // a foreigner's
        // A lower-case value with two leading letters still passes for this field.
        assertTrue(valid("nif_code", "es12345678z"))
        assertFalse(valid("nif_code", "T1234567A"))
        assertFalse(valid("national_identification_number_cz", "12345678A"))
    }

    @Test
    fun theQualificationFollowsTheClientsExperienceAnswer() {
        val payload = SignupPayloadMapper.buildSignupPayload(mapOf(
            "country-of-residence" to mutableMapOf("brand_id" to "eu", "country_of_residence" to "DE"),
            "account-currency" to mutableMapOf("currency" to "EUR"),
            "platform-selection" to mutableMapOf("type" to "live"),
            "experience-questions" to mutableMapOf("previous_experience" to "COURSE")))
        // The COURSE answer maps to xp_qualification_2 inside the payload's experience section.
        assertEquals("xp_qualification_2", (payload["experience"] as Map<*, *>)["qualification"])
    }

    @Test
    fun bannedBrandsFallToTheBannedRegulator() {
        val rows = listOf(mapOf("country_of_residence_name" to "Australia", "brand_id" to "au"),
            mapOf("country_of_residence_name" to "Russia", "brand_id" to "BANNED"))
        // au maps to ASIC, while a BANNED brand and a country missing from the rows both give
        // Banned, so an unknown country counts as restricted.
        assertEquals("ASIC", CountryRestrictions.findRegulator("Australia", rows))
        assertEquals("Banned", CountryRestrictions.findRegulator("Russia", rows))
        assertEquals("Banned", CountryRestrictions.findRegulator("Nowhere", rows))
    }
}

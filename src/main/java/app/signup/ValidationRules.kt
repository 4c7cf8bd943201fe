/*
 * Checks signup form input and returns whether each value is acceptable. The companion object
 * offers standalone checks for email, password strength and phone numbers, plus date helpers built
 * around `DateComponents`. The `validators` map links field keys to functions that return a
 * validity flag and an optional message. Most of those functions delegate to `StringsManager`.
 * Postcode checks read the shared `countryCode`, so `setCountryCode` must run before validating
 * "addr_zip"; until then the code is an empty string.
 */
package app.signup

import android.util.Patterns
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

class ValidationRules {

    companion object {
        fun isValidEmail(email: String): Boolean {
            // `matches()` requires the whole string to fit the pattern, so an address with
            // surrounding text or spaces is rejected.
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        fun isStrongPassword(password: String): Boolean {
            // The lookaheads require at least one digit, one lowercase letter, one uppercase
            // letter and one of !@#$%^&*, with at least eight characters in total.
            val passwordRegex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#\$%^&*]).{8,}\$"
            // This matches any character outside ASCII letters, digits and the allowed symbols.
            // Finding one rejects the password, so "Abcdef1!" passes while "Abcdef1! " fails on
            // the space and "Abcdéf1!" fails on the accented letter.
            val specialCharRegex = "[^a-zA-Z0-9!@#\$%^&*]"

            val passwordPattern = Pattern.compile(passwordRegex)
            val specialCharPattern = Pattern.compile(specialCharRegex)

            return passwordPattern.matcher(password).matches() && !specialCharPattern.matcher(password).find()
        }

        fun isValidPhoneNumber(phoneNumber: String, dialCode: String): Boolean {
            val phoneUtil = PhoneNumberUtil.getInstance()

            try {
                // The dial code loses its plus sign and becomes a number, so "+44" becomes 44.
                // Only the first listed region is used. Text that is not a number throws
                // `NumberFormatException`, which the catch below turns into false.
                val regionCode = phoneUtil.getRegionCodesForCountryCode(dialCode.replace("+", "").toInt()).firstOrNull()
                regionCode?.let {
                    // The region serves as the default, so a number written without an
                    // international prefix is read as a number from that region.
                    val number = phoneUtil.parse(phoneNumber, it)
                    return phoneUtil.isValidNumber(number)
                }
            } catch (e: NumberParseException) {
                return false
            } catch (e: NumberFormatException) {
                return false
            }

            // This line is reached when no region is listed for the dial code, because `let` on
            // null skips the block.
            return false
        }

        fun Date?.isNotNull(): Boolean = this != null

        // Compares against the components' own calendar, or the current date when none is set
        fun DateComponents.isToday(): Boolean {
            // The components' calendar takes priority, so a set calendar makes this a plain
            // comparison with that calendar's date.
            val calendar = this.calendar ?: Calendar.getInstance()
            return matchesDate(calendar)
        }

        fun DateComponents.matchesDate(calendar: Calendar): Boolean {
            val date = calendar.time
            // The instant is copied into a new calendar in the default time zone. Fields are
            // therefore read in that zone, not in the zone of the calendar passed in.
            val dateCalendar = Calendar.getInstance().apply { time = date }
            // `Calendar.MONTH` counts from zero, so March reads as 2 and the +1 makes it equal
            // `month` = 3.
            return dateCalendar.get(Calendar.YEAR) == year &&
                    (dateCalendar.get(Calendar.MONTH) + 1) == month &&
                    dateCalendar.get(Calendar.DAY_OF_MONTH) == day
        }

        fun toDate(year: Int, month: Int, day: Int): Date? {
            val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // Year, month and day are zero-padded to match the "yyyy-MM-dd" pattern, so month 3
            // and day 5 become "03" and "05".
            val dateString = String.format("%04d-%02d-%02d", year, month, day)
            // `SimpleDateFormat` is lenient by default, so an out-of-range value such as month 13
            // rolls into January of the next year instead of failing.
            return formatter.parse(dateString)
        }

        /**
         * A null `calendar` makes `isToday` compare against the current date.
         */
        data class DateComponents(val year: Int, val month: Int, val day: Int, val calendar: Calendar?)

        /**
         * This value is shared by every caller of the companion and is read only by the postcode
         * validator.
         */
        private var countryCode = ""

        /**
         * Each key names a form field. Each function returns a pair of validity and message.
         * Several keys share one function, for example "cpr_number" and
         * "personal_identity_code_dk". A key missing from the map gives null on lookup, so callers
         * must handle fields with no validator.
         */
        val validators: Map<String, (String) -> Pair<Boolean, String?>> = mapOf(
            "first_name" to ::validateFirstName,
            "middle_name" to ::validateMiddleName,
            "last_name" to ::validateLastName,
            "friendly_name" to ::validateFriendlyName,
            "source_question_affiliate_referral_name" to ::validateAffiliateReferralName,
            "national_insurance_number" to StringsManager.Companion::validateNiNumber,
            "date_of_birth" to StringsManager.Companion::validateDateOfBirthFormat,
            "mt4_password" to ::validateMt4Password,
            "belgian_national_number" to StringsManager.Companion::validateModulusId,
            "bulgarian_personal_number" to StringsManager.Companion::validateTenDigitChecksum,
            "national_identification_number_cz" to StringsManager.Companion::validateNationalId,
            "personal_number_sk" to StringsManager.Companion::validateNationalId,
            "passport_number" to StringsManager.Companion::validateDigitsRange,
            "personal_identity_code_dk" to StringsManager.Companion::validateDateOfBirth,
            "estonian_personal_code" to StringsManager.Companion::validateElevenDigitId,
            "es_tax_id" to StringsManager.Companion::validateSpanishNif,
            "nif_code" to StringsManager.Companion::validateSpanishNif,
            "dss_investor_share" to StringsManager.Companion::validateAccountNumber,
            "personal_id_hr" to StringsManager.Companion::validateFiscalCode,
            "fiscal_code" to StringsManager.Companion::validateTaxCode,
            "tax_code" to StringsManager.Companion::validateTaxCode,
            "national_identity_card_number_li" to StringsManager.Companion::validateTenDigits,
            "national_identity_card_number_nl" to StringsManager.Companion::validateMod11Digits,
            "personal_code_lt" to StringsManager.Companion::validateCitizenNumber,
            "personal_code_lv" to StringsManager.Companion::validateDateOfBirthId,
            "national_identification_number_mt" to StringsManager.Companion::validateSevenDigitsLetter,
            "personal_id_no" to StringsManager.Companion::validateElevenDigitBirthDate,
            "national_identification_number_pl" to StringsManager.Companion::validateChecksumDigits,
            "tax_number_pl" to StringsManager.Companion::validatePolishTaxNumber,
            "tax_number_pt" to StringsManager.Companion::validatePortugueseTaxNumber,
            "national_identification_number_ro" to StringsManager.Companion::validateThirteenDigitId,
            "personal_identity_number" to StringsManager.Companion::validateDateWithSpaces,
            "personal_identification_number_si" to StringsManager.Companion::validateThirteenDigits,
            "national_passport_number_cy" to StringsManager.Companion::validateLetterPrefixedNumber,
            "national_passport_number_li" to StringsManager.Companion::validateLetterFiveDigits,
            "national_passport_number_nl" to StringsManager.Companion::validateTwoLettersAlphanumericDigit,
            "national_passport_number_lt" to StringsManager.Companion::validateEightOrNineDigits,
            "national_passport_number_mt" to StringsManager.Companion::validateSevenDigits,
            "national_passport_number_pt" to StringsManager.Companion::validateLettersSixDigits,
            "national_passport_number_ro" to StringsManager.Companion::validateEightOrNineDigits,
            "national_passport_number_sk" to StringsManager.Companion::validateTwoLettersSevenDigits,
            "personal_identity_code_fi" to StringsManager.Companion::validatePersonalIdentityCode,
            "personal_identity_code_is" to StringsManager.Companion::validateNumericDate,
            "id_card" to StringsManager.Companion::validateTwoLettersEightDigits,
            "cpf_number" to StringsManager.Companion::validateGroupedDigits,
            "id_card_number" to StringsManager.Companion::validateOptionalThirteenDigits,
            "cpr_number" to StringsManager.Companion::validateDateOfBirth,
            "addr_line_1" to ::validateAddrLine1,
            "addr_line_2" to ::validateAddrLine2,
            "addr_city" to ::validateAddrCity,
            "addr_zip" to ::validateAddrZip,
        )

        fun setCountryCode(countryCode: String) {
            // The code stays in place until the next call, so it applies to every later "addr_zip"
            // check.
            this.countryCode = countryCode
        }

        private fun validateFirstName(value: String): Pair<Boolean, String?> =
            StringsManager.validateName(value, StringsManager.getMessages()["enter_valid_name"] ?: "")

        private fun validateMiddleName(value: String): Pair<Boolean, String?> =
            StringsManager.validateName(value, StringsManager.getMessages()["enter_valid_name"] ?: "", false)

        private fun validateLastName(value: String): Pair<Boolean, String?> =
            StringsManager.validateName(value, StringsManager.getMessages()["enter_valid_name"] ?: "")

        private fun validateFriendlyName(value: String): Pair<Boolean, String?> =
            StringsManager.validateName(value, StringsManager.getMessages()["enter_valid_name"] ?: "")

        private fun validateAffiliateReferralName(value: String): Pair<Boolean, String?> =
            StringsManager.validateName(value, StringsManager.getMessages()["enter_valid_name"] ?: "")

        private fun validateMt4Password(value: String): Pair<Boolean, String> =
            StringsManager.validatePassword(value)

        private fun validateAddrLine1(value: String): Pair<Boolean, String> =
            StringsManager.validateText(value, false, false)

        private fun validateAddrLine2(value: String): Pair<Boolean, String> =
            StringsManager.validateText(value, true, false)

        private fun validateAddrCity(value: String): Pair<Boolean, String> =
            StringsManager.validateText(value, false, true)

        private fun validateAddrZip(value: String): Pair<Boolean, String> =
            StringsManager.validatePostCode(value, countryCode)
    }

}

package app.signup

import android.util.Patterns
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import y5.NumberParseException
import y5.PhoneNumberUtil

class ValidationRules {

    companion object {
        fun isValidEmail(email: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        fun isStrongPassword(password: String): Boolean {
            val passwordRegex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#\$%^&*]).{8,}\$"
            val specialCharRegex = "[^a-zA-Z0-9!@#\$%^&*]"

            val passwordPattern = Pattern.compile(passwordRegex)
            val specialCharPattern = Pattern.compile(specialCharRegex)

            // The first pattern needs at least 8 characters with a digit, a lowercase letter, an
            // uppercase letter and one of !@#$%^&*. The second rejects any other character.
            // "Abcdef1!" passes, but "Abcdef1! " fails on the space.
            return passwordPattern.matcher(password).matches() && !specialCharPattern.matcher(password).find()
        }

        fun isValidPhoneNumber(phoneNumber: String, dialCode: String): Boolean {
            val phoneUtil = PhoneNumberUtil.getInstance()

            try {
                // A dial code such as "+44" becomes 44. An empty or non-numeric code throws
                // NumberFormatException, which is caught below and returns false. Only the first
                // region listed for the code is used to parse the number.
                val regionCode = phoneUtil.getRegionCodesForCountryCode(dialCode.replace("+", "").toInt()).firstOrNull()
                regionCode?.let {
                    val number = phoneUtil.parse(phoneNumber, it)
                    return phoneUtil.isValidNumber(number)
                }
            } catch (e: NumberParseException) {
                return false
            } catch (e: NumberFormatException) {
                return false
            }

            // Reached when no region is known for the dial code.
            return false
        }

        fun Date?.isNotNull(): Boolean = this != null

        // Compares against the components' own calendar, or the current date when none is set
        fun DateComponents.isToday(): Boolean {
            val calendar = this.calendar ?: Calendar.getInstance()
            return matchesDate(calendar)
        }

        fun DateComponents.matchesDate(calendar: Calendar): Boolean {
            val date = calendar.time
            // Reads the fields in the default time zone, not the passed calendar's own zone, so a
            // calendar set to another zone can match a different day.
            val dateCalendar = Calendar.getInstance().apply { time = date }
            // Calendar.MONTH is zero-based, so January reads as 0 and is compared to month 1;
            // DateComponents.month is therefore 1 to 12.
            return dateCalendar.get(Calendar.YEAR) == year &&
                    (dateCalendar.get(Calendar.MONTH) + 1) == month &&
                    dateCalendar.get(Calendar.DAY_OF_MONTH) == day
        }

        fun toDate(year: Int, month: Int, day: Int): Date? {
            // SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of
            // failing: 2023-13-01 parses as 2024-01-01. Text that cannot be parsed throws
            // ParseException, which is not caught here.
            val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val dateString = String.format("%04d-%02d-%02d", year, month, day)
            return formatter.parse(dateString)
        }

        /**
         * month is 1-based, as matchesDate compares it to Calendar.MONTH + 1.
         */
        data class DateComponents(val year: Int, val month: Int, val day: Int, val calendar: Calendar?)

        /**
         * This value is shared by every caller of the companion. It is read each time the addr_zip
         * validator runs, so setCountryCode must be called before validating a zip.
         */
        private var countryCode = ""

        /**
         * Maps a form field key to its validator. A key missing from the map gives null on lookup.
         * Several keys share one check, such as the Czech and Slovak numbers, es_tax_id and
         * nif_code, and fiscal_code and tax_code.
         */
        val validators: Map<String, (String) -> Pair<Boolean, String>> = mapOf(
            "first_name" to ::validateFirstName,
            "middle_name" to ::validateMiddleName,
            "last_name" to ::validateLastName,
            "friendly_name" to ::validateFriendlyName,
            "source_question_affiliate_referral_name" to ::validateAffiliateReferralName,
            "national_insurance_number" to Checks.Companion::nationalInsuranceNumberValidation,
            "date_of_birth" to Checks.Companion::dateOfBirthValidation,
            "mt4_password" to ::validateMt4Password,
            "belgian_national_number" to Checks.Companion::belgianNationalNumberValidation,
            "bulgarian_personal_number" to Checks.Companion::bulgarianPersonalNumberValidation,
            "national_identification_number_cz" to Checks.Companion::nationalIdentificationNumberCzSkValidation,
            "personal_number_sk" to Checks.Companion::nationalIdentificationNumberCzSkValidation,
            "passport_number" to Checks.Companion::passportNumberValidation,
            "personal_identity_code_dk" to Checks.Companion::personalIdentityCodeDkValidation,
            "estonian_personal_code" to Checks.Companion::estonianPersonalCodeValidation,
            "es_tax_id" to Checks.Companion::esTaxIdValidation,
            "nif_code" to Checks.Companion::esTaxIdValidation,
            "dss_investor_share" to Checks.Companion::dssInvestorShareValidation,
            "personal_id_hr" to Checks.Companion::personalIdHrValidation,
            "fiscal_code" to Checks.Companion::fiscalCodeValidation,
            "tax_code" to Checks.Companion::fiscalCodeValidation,
            "national_identity_card_number_li" to Checks.Companion::nationalIdentityCardNumberLiValidation,
            "national_identity_card_number_nl" to Checks.Companion::nationalIdentityCardNumberNlValidation,
            "personal_code_lt" to Checks.Companion::personalCodeLtValidation,
            "personal_code_lv" to Checks.Companion::personalCodeLvValidation,
            "national_identification_number_mt" to Checks.Companion::nationalIdentificationNumberMtValidation,
            "personal_id_no" to Checks.Companion::personalIdNoValidation,
            "national_identification_number_pl" to Checks.Companion::nationalIdentificationNumberPlValidation,
            "tax_number_pl" to Checks.Companion::taxNumberPlValidation,
            "tax_number_pt" to Checks.Companion::taxNumberPtValidation,
            "national_identification_number_ro" to Checks.Companion::nationalIdentificationNumberRoValidation,
            "personal_identity_number" to Checks.Companion::personalIdentityNumberValidation,
            "personal_identification_number_si" to Checks.Companion::personalIdentificationNumberSiValidation,
            "national_passport_number_cy" to Checks.Companion::nationalPassportNumberCyValidation,
            "national_passport_number_li" to Checks.Companion::nationalPassportNumberLiValidation,
            "national_passport_number_nl" to Checks.Companion::nationalPassportNumberNlValidation,
            "national_passport_number_lt" to Checks.Companion::nationalPassportNumberLtValidation,
            "national_passport_number_mt" to Checks.Companion::nationalPassportNumberMtValidation,
            "national_passport_number_pt" to Checks.Companion::nationalPassportNumberPtValidation,
            "national_passport_number_ro" to Checks.Companion::nationalPassportNumberRoValidation,
            "national_passport_number_sk" to Checks.Companion::nationalPassportNumberSkValidation,
            "personal_identity_code_fi" to Checks.Companion::personalIdentityCodeFiValidation,
            "personal_identity_code_is" to Checks.Companion::personalIdentityCodeIsValidation,
            "id_card" to Checks.Companion::idCardValidation,
            "cpf_number" to Checks.Companion::cpfNumberValidation,
            "id_card_number" to Checks.Companion::zaIdCardNumberValidation,
            "cpr_number" to Checks.Companion::denmarkCPRNumber,
            "addr_line_1" to ::validateAddrLine1,
            "addr_line_2" to ::validateAddrLine2,
            "addr_city" to ::validateAddrCity,
            "addr_zip" to ::validateAddrZip,
        )

        fun setCountryCode(countryCode: String) {
            this.countryCode = countryCode
        }

        private fun validateFirstName(value: String): Pair<Boolean, String> =
            Checks.validateName(value, Checks.errorMessages()["enter_valid_name"])

        private fun validateMiddleName(value: String): Pair<Boolean, String> =
            Checks.validateNameOptional(value, Checks.errorMessages()["enter_valid_name"], false)

        private fun validateLastName(value: String): Pair<Boolean, String> =
            Checks.validateName(value, Checks.errorMessages()["enter_valid_name"])

        private fun validateFriendlyName(value: String): Pair<Boolean, String> =
            Checks.validateName(value, Checks.errorMessages()["enter_valid_name"])

        private fun validateAffiliateReferralName(value: String): Pair<Boolean, String> =
            Checks.validateName(value, Checks.errorMessages()["enter_valid_name"])

        private fun validateMt4Password(value: String): Pair<Boolean, String> =
            Checks.validatePassword(value)

        private fun validateAddrLine1(value: String): Pair<Boolean, String> =
            Checks.validateAddress(value, false, false)

        private fun validateAddrLine2(value: String): Pair<Boolean, String> =
            Checks.validateAddress(value, true, false)

        private fun validateAddrCity(value: String): Pair<Boolean, String> =
            Checks.validateAddress(value, false, true)

        /**
         * Uses whatever country code was last set, not one passed per call.
         */
        private fun validateAddrZip(value: String): Pair<Boolean, String> =
            Checks.validateZip(value, countryCode)
    }

}

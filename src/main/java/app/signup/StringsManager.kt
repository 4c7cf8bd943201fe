/*
 * Validates sign-up form input and holds the error texts that the validators return. Everything
 * lives in the companion object. A replaceable message map is read through getMessages each time a
 * validator needs an error string, so a map passed to setMessages changes the text of every later
 * result. Each validator is otherwise stateless and follows much the same path: it returns early
 * on empty input where that is allowed, then strips separators, checks the shape with a regex, and
 * may check an embedded date with ValidationRules.toDate or LocalDate.of and then a checksum.
 * Every validator returns a Pair of success flag and message, and the message is empty on success.
 */
package app.signup

import java.text.SimpleDateFormat
import java.time.DateTimeException
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import app.signup.ValidationRules.Companion.isNotNull
import app.signup.ValidationRules.Companion.isToday

/**
 * Has no instance members; callers reach every member through the companion, as in
 * StringsManager.validateName(...).
 */
class StringsManager {

    companion object {
        /**
         * Active message table that every validator reads through getMessages. It is a var so
         * setMessages can swap the whole map; it starts with the same keys and texts as
         * defaultMessages.
         */
        private var messages: Map<String, String> = mutableMapOf(
            "required_field" to "This field is required",
            "select_an_option" to "Please select one of the options",
            "enter_valid_name" to "No numbers or symbols. Minimum 2 characters",
            "enter_valid_value" to "Please enter a valid value",
            "email_exists" to "User email already exist, please use a new one",
            "wrong_email" to "Wrong email format",
            "new_password_must_be_different" to "New password must be different than current password",
            "must_have_characters" to "Must have at least {min} characters",
            "must_be_between_characters" to "Must be between {min}-{max} characters",
            "must_have_lower_and_upper_case" to "Must contain upper and lower case characters",
            "must_have_number_and_symbol" to "Must contain a number and a symbol (!@#\$%^&*)",
            "must_not_have_special_characters" to "Must not contain special characters (Æ, Ø, Å, Á, etc.)",
            "password_confirmation_does_not_match" to "The password confirmation does not match",
            "enter_valid_phone_number" to "Please enter a valid phone number",
            "invalid_date_format" to "Invalid date format, please use dd/mm/yyyy",
            "invalid_date" to "Invalid date",
            "must_be_18_or_over" to "You must be aged 18 or over",
            "enter_valid_dob" to "Enter a valid date of birth",
            "no_special_characters" to "No special characters allowed",
            "enter_valid_post_code" to "Please enter a valid post code",
            "user_exists" to "The user already exists."
        )

        /**
         * Separate copy of the starting texts, never reassigned here, so the original wording can
         * be restored with setMessages(getDefaultMessages()) after messages has been replaced.
         */
        private val defaultMessages: Map<String, String> = mutableMapOf(
            "required_field" to "This field is required",
            "select_an_option" to "Please select one of the options",
            "enter_valid_name" to "No numbers or symbols. Minimum 2 characters",
            "enter_valid_value" to "Please enter a valid value",
            "email_exists" to "User email already exist, please use a new one",
            "wrong_email" to "Wrong email format",
            "new_password_must_be_different" to "New password must be different than current password",
            "must_have_characters" to "Must have at least {min} characters",
            "must_be_between_characters" to "Must be between {min}-{max} characters",
            "must_have_lower_and_upper_case" to "Must contain upper and lower case characters",
            "must_have_number_and_symbol" to "Must contain a number and a symbol (!@#\$%^&*)",
            "must_not_have_special_characters" to "Must not contain special characters (Æ, Ø, Å, Á, etc.)",
            "password_confirmation_does_not_match" to "The password confirmation does not match",
            "enter_valid_phone_number" to "Please enter a valid phone number",
            "invalid_date_format" to "Invalid date format, please use dd/mm/yyyy",
            "invalid_date" to "Invalid date",
            "must_be_18_or_over" to "You must be aged 18 or over",
            "enter_valid_dob" to "Enter a valid date of birth",
            "no_special_characters" to "No special characters allowed",
            "enter_valid_post_code" to "Please enter a valid post code",
            "user_exists" to "The user already exists."
        )

        fun getDefaultMessages(): Map<String, String> {
            return defaultMessages
        }

        fun getMessages(): Map<String, String> {
            return messages
        }

        /**
         * Replaces the whole map rather than merging it. A key missing from the new map comes back
         * as null from the lookups, so validators that call toString on it return the text "null",
         * and those that return String? return null.
         */
        fun setMessages(map: Map<String, String>) {
            messages = map
        }

        /**
         * Accepts ten digits, optionally mixed with spaces, plus signs, dots or dashes. It
         * requires the first six digits to form a date that ValidationRules.toDate accepts and all
         * ten digits to pass a Luhn sum. Empty input counts as valid.
         */
        fun validateDateWithSpaces(text: String): Pair<Boolean, String> {

            if (text.isEmpty()) {
                return Pair(true, "")
            }

            // Only separators are removed, so letters or other symbols survive and are rejected by
            // the ten-digit regex that follows.
            val numeric = text.replace("[ +.-]".toRegex(), "").trim()

            if (!numeric.matches("^[0-9]{10}$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // Digits 1-2 give the year in the 1900s, digits 3-4 taken modulo 20 give the month,
            // and digits 5-6 give the day; month digits 52, for example, become 12.
            val year = numeric.take(2).toInt() + 1900
            val month = numeric.take(4).takeLast(2).toInt() % 20
            val day = numeric.take(6).takeLast(2).toInt()

            // A false result from isNotNull on the toDate result rejects the value before any
            // checksum work is done.
            if (!ValidationRules.toDate(
                        year,
                        month,
                        day
                    ).isNotNull()
            ) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // Luhn sum: every second digit counted from the right is doubled
            val lastIndex = numeric.length - 1
            // Accumulates the Luhn total; a doubled digit adds its tens part here and its units
            // part through digit.
            var valid = 0
            // Example: for 8112289874 the digits from the right contribute 4, 7→5, 8, 9→9, 8, 2→4,
            // 2, 1→2, 1 and 8→7. They total 50, so the check at the remainder modulo 10 passes.
            for (index in lastIndex downTo 0) {
                var digit = numeric[index].toString().toInt()
                if ((lastIndex - index) % 2 != 0) {
                    val doubled = digit * 2
                    valid += doubled / 10
                    digit = doubled % 10
                }
                valid += digit
            }

            // Any total that is not a multiple of 10 fails, including one with a single transposed
            // digit in most cases.
            if (valid % 10 != 0) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            return Pair(true, "")
        }

        /**
         * Unlike most validators here, empty input is an error. The country code picks between a
         * fixed GB pattern and a generic pattern; the country comparison is exact, so "gb" falls
         * through to the generic rule.
         */
        fun validatePostCode(
            value: String,
            country: String
        ): Pair<Boolean, String> {
            if (value.isEmpty()) {
                return Pair(false, this.getMessages()["enter_valid_post_code"].toString())
            }

            // The GB pattern is case-insensitive, and the space before the final part is optional,
            // so "sw1a1aa" and "SW1A 1AA" both match.
            if (country == "GB") {
                // British post codes
                val regex =
                    "^(([A-Z]{1,2}[0-9][A-Z0-9]?|ASCN|STHL|TDCU|BBND|[BFS]IQQ|PCRN|TKCA) ?[0-9][A-Z]{2}|BFPO ?[0-9]{1,4}|(KY[0-9]|MSR|VG|AI)[ -]?[0-9]{4}|[A-Z]{2} ?[0-9]{2}|GE ?CX|GIR ?0A{2}|SAN ?TA1)$".toRegex(
                        RegexOption.IGNORE_CASE
                    )

                if (!regex.matches(value)) {
                    return Pair(
                        false,
                        this.getMessages()["enter_valid_post_code"].toString()
                    )
                }

                return Pair(true, "")
            }

            // For any other country the value must be 2 to 12 letters or digits. Hyphens and
            // spaces are allowed only inside it, so "1234-AB" passes but "-1234" and the single
            // character "5" do not.
            val regex = "^[a-z0-9][a-z0-9\\- ]{0,10}[a-z0-9]$".toRegex(RegexOption.IGNORE_CASE)
            if (!regex.matches(value)) {
                return Pair(false, this.getMessages()["enter_valid_post_code"].toString())
            }

            return Pair(true, "")
        }

        /**
         * Checks free text for forbidden punctuation. An optional field may be empty; a required
         * field that is empty gets required_field before the character check runs.
         */
        fun validateText(
            text: String,
            optional: Boolean,
            isCityField: Boolean
        ): Pair<Boolean, String> {

            if (optional && text.isEmpty()) {
                return Pair(true, "")
            }

            // The two patterns differ only in '#': it is forbidden when isCityField is true and
            // allowed otherwise. Backslash, square brackets and the double quote are escaped
            // inside the character class.
            val regex =
                (if (isCityField) "[!\$&+#:;=?@|<>^*()%\\[\\]\"/\\\\]" else "[!\$&+:;=?@|<>^*()%\\[\\]\"/\\\\]").toRegex()

            return if (text.isEmpty()) {
                Pair(false, this.getMessages()["required_field"].toString())
            } else if (regex.containsMatchIn(text)) {
                Pair(false, this.getMessages()["no_special_characters"].toString())
            } else {
                Pair(true, "")
            }
        }

        /**
         * Computes whole years between dob and now through the Date year, month and day getters.
         * It first subtracts the year values, then takes one off if this year's birthday is still
         * ahead.
         */
        fun ageOf(dob: Date): Int {
            val now = Calendar.getInstance()
            val today = now.time
            now.time = dob
            var age = today.year - dob.year

            // Example: if today is day 5 of a month and dob is day 10 of the same month, the
            // birthday has not come yet, so a year difference of 30 becomes 29. Months are
            // compared first, then days only when the months are equal.
            if (dob.month > today.month || (dob.month == today.month && dob.date > today.date)) {
                age--
            }

            return age
        }

        /**
         * Parses a dd/MM/yyyy string and then applies an age window. Under 18 gives
         * must_be_18_or_over, over 120 gives enter_valid_dob, and any parse failure gives
         * invalid_date.
         */
        fun validateDateOfBirthFormat(dob: String): Pair<Boolean, String> {
            val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            // With leniency off, an out-of-range field such as day 32 or month 13 throws instead
            // of rolling into the next month, which sends control to the catch block.
            formatter.isLenient = false

            try {
                val date = formatter.parse(dob) ?: return Pair(
                    false,
                    this.getMessages()["enter_valid_dob"].toString()
                )
                val age = ageOf(date)

                // The lower bound is checked first, so a future date, whose age is negative,
                // reports the under-18 message rather than the invalid-date one.
                if (age < 18) {
                    return Pair(false, this.getMessages()["must_be_18_or_over"].toString())
                }

                if (age > 120) {
                    return Pair(false, this.getMessages()["enter_valid_dob"].toString())
                }

                return Pair(true, "")
            } catch (e: Exception) {
                return Pair(false, this.getMessages()["invalid_date"].toString())
            }
        }

        /**
         * Accepts eleven digits grouped 3-3-3-2, each group optionally preceded by one dash, dot
         * or whitespace character. For example, "123 456 789 01", "123.456.789-01" and
         * "12345678901" pass, while a doubled separator such as "123  456" fails.
         */
        fun validateGroupedDigits(text: String): Pair<Boolean, String> {

            if (text.isNotEmpty()) {
                val regex = "^([-\\.\\s]?(\\d{3})){3}[-\\.\\s]?(\\d{2})$".toRegex()
                if (!regex.matches(text)) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }

            return Pair(true, "")
        }

        /**
         * Runs five independent checks, minimum length, maximum length, mixed case, digit plus
         * symbol and allowed characters, and collects one message per failed rule. The default
         * bounds are 6 and 15, so "Abc12!" passes every rule.
         */
        fun validatePassword(
            password: String,
            min: Int = 6,
            max: Int = 15
        ): Pair<Boolean, String> {
            val passwordValidations = mutableListOf(
                this.getMessages()["must_have_characters"]?.replace("{min}", min.toString()),
                this.getMessages()["must_have_lower_and_upper_case"],
                this.getMessages()["must_not_have_special_characters"],
                this.getMessages()["must_have_number_and_symbol"]
            ).filterNotNull()

            val hasMinimumCharacters = password.length >= min
            val isNotTooLong = password.length <= max
            val hasUpperAndLower =
                password.any { it.isUpperCase() } && password.any { it.isLowerCase() }
            // A symbol here is any of !@#$%^&*?_+-,. so "Abcdef1?" satisfies this rule.
            val hasNumbersAndSymbols =
                password.any { it.isDigit() } && password.any { it in "!@#\$%^&*?_+-,." }
            // The star allows zero characters, so an empty password passes this one check; it
            // still fails the length, case and digit checks.
            val hasNoSpecialCharacters = password.matches("^[A-Za-z0-9!@#\$%^&*?_+\\-,.]*\$".toRegex())


            // Messages are added in a fixed order: length, case, digit and symbol, then
            // characters. The caller sees them in that order, one per line.
            val messages = mutableListOf<String>()

            if (!hasMinimumCharacters) {
                messages.add(
                    this.getMessages()["must_have_characters"]?.replace(
                        "{min}", min.toString()
                    ) ?: ""
                )
            }
            if (!hasUpperAndLower) {
                messages.add(this.getMessages()["must_have_lower_and_upper_case"] ?: "")
            }
            if (!hasNumbersAndSymbols) {
                messages.add(this.getMessages()["must_have_number_and_symbol"] ?: "")
            }
            if (!hasNoSpecialCharacters) {
                messages.add(this.getMessages()["must_not_have_special_characters"] ?: "")
            }

            // The too-long message uses the between-characters text with both {min} and {max}
            // filled in, for example "Must be between 6-15 characters".
            var maxMessage = ""
            if (!isNotTooLong) {
                maxMessage = this.getMessages()["must_be_between_characters"]
                    ?.replace("{min}", min.toString())
                    ?.replace("{max}", max.toString()) ?: ""
            }

            // maxMessage is always appended last, after the other failed-rule messages, before the
            // list is joined with newlines.
            val message = (messages + maxMessage).joinToString("\n")

            // Success needs all five checks; the message alone is not used to decide the result.
            val success =
                hasMinimumCharacters && isNotTooLong && hasUpperAndLower && hasNumbersAndSymbols && hasNoSpecialCharacters
            return Pair(success, message)
        }

        /**
         * Accepts exactly eight digits once spaces, dots and dashes are removed, so "12-34-56-78"
         * passes. Empty input is valid.
         */
        fun validateAccountNumber(text: String): Pair<Boolean, String> {
            if (text.isEmpty()) {
                return Pair(true, "")
            }
            val numeric = text.replace("[ .-]".toRegex(), "").trim()
            val regex = "^\\d{8}\$".toRegex()
            if (!regex.matches(numeric)) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Same rule as validateAccountNumber but with exactly seven digits, so "123.45.67" passes.
         */
        fun validateSevenDigits(text: String): Pair<Boolean, String> {
            if (text.isEmpty()) {
                return Pair(true, "")
            }
            val numeric = text.replace("[ .-]".toRegex(), "").trim()
            val regex = "^\\d{7}\$".toRegex()
            if (!regex.matches(numeric)) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * After separators are stripped, the value needs two letters, then six letters or digits,
         * then one digit. The character classes skip the letter O and do not convert case, so
         * lowercase input fails.
         */
        fun validateTwoLettersAlphanumericDigit(text: String): Pair<Boolean, String> {
            if (text.isEmpty()) {
                return Pair(true, "")
            }
            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()
            val regex = "^[A-NP-Z]{2}[A-NP-Z0-9]{6}\\d\$".toRegex()
            if (!regex.matches(cleanedValue)) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Uses isBlank rather than isEmpty, so input made only of whitespace is accepted.
         * Otherwise it needs one or two uppercase letters and then six digits, as in "AB123456".
         */
        fun validateLettersSixDigits(text: String): Pair<Boolean, String> {
            if (!text.isBlank()) {
                val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()
                if (!cleanedValue.matches("^[A-Z]{1,2}\\d{6}\$".toRegex())) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }
            return Pair(true, "")
        }

        /**
         * No separators are removed here, so "123 456 7890" fails and only a bare run of ten
         * digits passes.
         */
        fun validateTenDigits(text: String): Pair<Boolean, String> {
            if (text.isNotEmpty()) {
                val regex = "^\\d{10}\$".toRegex()
                if (!regex.matches(text)) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }
            return Pair(true, "")
        }

        /**
         * Checks eleven digits in which digit 1 chooses a century, digits 2-7 form a date and the
         * last digit is a weighted mod-11 check. Empty input is valid.
         */
        fun validateElevenDigitId(text: String): Pair<Boolean, String> {
            if (text.isEmpty()) {
                return Pair(true, "")
            }

            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()
            val regex = "^[0-9]{11}\$".toRegex()

            if (!regex.matches(cleanedValue)) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // roundToInt rounds halves up. First digits 1 and 2 give 1800, 3 and 4 give 1900, 5
            // and 6 give 2000, and 0 gives 1700; for example, 3 becomes 1.5, which rounds to 2 and
            // gives 2*100+1700.
            val y = (cleanedValue.first().toString().toDouble() / 2).roundToInt() * 100 + 1700
            val yy = cleanedValue.substring(1, 3).toInt()
            val m = cleanedValue.substring(3, 5).toInt()
            val d = cleanedValue.substring(5, 7).toInt()

            // Digits 2-3 add to the century, so first digits 3 and 85 give 1985; month and day
            // come from digits 4-5 and 6-7.
            val year = yy + y
            if (!ValidationRules.toDate(
                        year,
                        m,
                        d
                    ).isNotNull()
            ) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // Both checksums are computed up front; the offset-2 result is only used when the
            // offset-0 result is 10.
            val check0 = computeChecksum(cleanedValue, 0)
            val check2 = computeChecksum(cleanedValue, 2)
            // Example: for the first ten digits 1234567890, offset 0 gives 285 % 11 = 10, so the
            // offset-2 sum of 222 is used. That gives 222 % 11 = 2, so the last digit must be 2.
            val expected = if (check0 == 10) check2 else check0
            val lastDigit = cleanedValue.last().toString()

            // A fallback remainder of 10 is reduced by % 10, so it expects a last digit of 0.
            if (lastDigit != (expected % 10).toString()) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Weights the first ten digits by ((index + offset) % 9) + 1 and returns the sum modulo
         * 11. Offset 0 gives the weights 1..9 then 1; offset 2 gives 3..9 then 1, 2, 3. The result
         * is always in 0..10.
         */
        fun computeChecksum(compactVal: String, offset: Int): Int {
            val digits = compactVal.take(10)
            val sum = digits.mapIndexed { index, char ->
                char.toString()
                    .toInt() * ((index + offset) % 9 + 1)
            }.sum()
            return sum % 11
        }

        /**
         * Takes a date from the first six of eleven digits in day, month, two-digit-year order,
         * fixed to the 1900s. The last five digits are not checked beyond being digits. Empty
         * input is valid.
         */
        fun validateDateOfBirthId(text: String): Pair<Boolean, String> {
            if (text.isEmpty()) {
                return Pair(true, "")
            }

            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()
            val regex = "^[0-9]{11}\$".toRegex()

            if (!regex.matches(cleanedValue)) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            val yearIndicator = cleanedValue.substring(6, 7).toInt()
            val day = cleanedValue.substring(0, 2).toInt()
            val month = cleanedValue.substring(2, 4).toInt()
            val year = cleanedValue.substring(4, 6).toInt() + 1900

            if (!ValidationRules.toDate(
                        year,
                        month,
                        day
                    ).isNotNull()
            ) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            return Pair(true, "")
        }

        /**
         * Same date rule as validateDateOfBirthId, but with no early return, so empty input fails
         * the eleven-digit regex.
         */
        fun validateElevenDigitBirthDate(text: String): Pair<Boolean, String> {
            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()

            if (!cleanedValue.matches("^[0-9]{11}\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            val day = cleanedValue.take(2).toInt()
            val month = cleanedValue.substring(2, 4).toInt()
            val year = cleanedValue.substring(4, 6).toInt() + 1900

            if (!ValidationRules.toDate(
                        year,
                        month,
                        day
                    ).isNotNull()
            ) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            return Pair(true, "")
        }

        /**
         * Uppercases before stripping separators, so "ab 1234 5678" passes. Despite its name, the
         * regex variable holds the cleaned text, which must be two letters and eight digits.
         */
        fun validateTwoLettersEightDigits(text: String): Pair<Boolean, String> {
            if (text.isNotEmpty()) {
                val regex = text.uppercase().replace("[ .-]".toRegex(), "")

                if (!regex.matches("^[A-Z]{2}\\d{8}$".toRegex())) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }
            return Pair(true, "")
        }

        /**
         * After dashes, dots and spaces are removed, requires eleven digits. The first six must
         * form a 1900s date in year-month-day order, and the last two must equal 97 minus the
         * first nine digits modulo 97. Empty input is valid.
         */
        fun validateModulusId(text: String): Pair<Boolean, String> {
            if (text.isNotEmpty()) {
                val cleanedValue = text.replace("[ .-]".toRegex(), "")
                val regex = "^\\d{11}\$".toRegex()

                if (!regex.matches(cleanedValue)) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }

                // LocalDate.of throws DateTimeException for month 0, day 31 in a 30-day month and
                // similar values, and that exception is the only date check used here.
                val yy = cleanedValue.substring(0, 2).toInt() + 1900
                val mm = cleanedValue.substring(2, 4).toInt()
                val dd = cleanedValue.substring(4, 6).toInt()

                try {
                    val birthdate = LocalDate.of(yy, mm, dd)
                } catch (e: DateTimeException) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }

                // Example: the first nine digits 850101001 leave 82 modulo 97, so the last two
                // digits must be 15, and 85010100115 passes.
                val expected =
                    97 - (cleanedValue.substring(0, 9).toInt() % 97)
                if (expected != cleanedValue.substring(9, 11).toInt()) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }

            return Pair(true, "")
        }

        /**
         * Needs one uppercase letter followed by five digits once separators are removed, as in
         * "A12345". Empty input is valid.
         */
        fun validateLetterFiveDigits(text: String): Pair<Boolean, String> {
            val regex = "^[A-Z]\\d{5}\$"
            if (text.isEmpty()) {
                return Pair(true, "")
            }

            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()
            if (!cleanedValue.matches(regex.toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Needs E followed by six digits, or K followed by eight. The digit class is 1-9, so any
         * zero in the number fails, as in "E102345".
         */
        fun validateLetterPrefixedNumber(text: String): Pair<Boolean, String> {
            if (text.isEmpty()) {
                return Pair(true, "")
            }

            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()
            if (!cleanedValue.matches("^(E[1-9]{6}|K[1-9]{8})\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * containsMatchIn behaves like a full match here because the pattern is anchored at both
         * ends. Between 8 and 100 digits pass, with no separators allowed.
         */
        fun validateDigitsRange(text: String): Pair<Boolean, String> {
            if (text.isNotEmpty()) {
                val regex = "^\\d{8,100}\$".toRegex()
                if (!regex.containsMatchIn(text)) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }
            return Pair(true, "")
        }

        /**
         * No separator is stripped, and the pattern only allows optional single spaces between its
         * parts; a dash fails. matches() requires the whole string to fit.
         */
        fun validateDateWithSpacesOrDash(value: String): Pair<Boolean, String> {
            if (value.isEmpty()) {
                return Pair(true, "")
            }
            // The shape is six digits, where the third digit is 0 or 1 and the fifth is 0-3, then
            // four digits, then a 0 or 1 followed by 8, then one digit. For example,
            // "0012150000181" passes, and so does the same value with spaces after the sixth and
            // tenth digits.
            if (!value.matches("(([0-9]{2})(0|1)([0-9])([0-3])([0-9]))([ ]?)(([0-9]{4})([ ]?)([0-1][8]([ ]?)[0-9]))".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Whitespace-only input is valid because of isBlank. Otherwise two uppercase letters and
         * seven digits are needed, as in "AB1234567".
         */
        fun validateTwoLettersSevenDigits(text: String): Pair<Boolean, String> {
            if (text.isBlank()) {
                return Pair(true, "")
            }

            val regex = "^[A-Z]{2}\\d{7}\$"
            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()

            if (!cleanedValue.matches(regex.toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Pads short input with leading zeros to nine digits and then applies a mod-11 test. Input
         * longer than nine digits fails the regex.
         */
        fun validateMod11Digits(text: String): Pair<Boolean, String> {
            if (text.isNotEmpty()) {
                val numeric = text.replace("[ .-]".toRegex(), "")
                // The coerceAtLeast(0) keeps repeat from getting a negative count for inputs
                // longer than nine. Input made only of separators becomes "000000000", whose sum
                // is 0, so it passes.
                val paddedValue = "0".repeat((9 - numeric.length).coerceAtLeast(0)) + numeric

                if (!paddedValue.matches("^\\d{9}\$".toRegex())) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }

                // The first eight digits get the weights 9 down to 2.
                val sum = paddedValue.dropLast(1)
                    .mapIndexed { index, char -> (9 - index) * char.toString().toInt() }
                    .sum()
                // The check digit is subtracted from the weighted sum and the difference must
                // divide by 11. Example: for 123456782 the weighted sum is 156, and 156 - 2 = 154
                // = 14 * 11, so it passes.
                val mod11 = (sum - paddedValue.last().toString().toInt()) % 11

                if (mod11 != 0) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }
            return Pair(true, "")
        }

        /**
         * Needs ten digits whose first six are a date with a month offset and whose last digit
         * matches a weighted sum. Empty input is valid.
         */
        fun validateTenDigitChecksum(text: String): Pair<Boolean, String> {
            if (text.isNotEmpty()) {
                val numeric = text.replace("[ .-]".toRegex(), "")
                val regex = "^\\d{10}\$".toRegex()

                if (!regex.matches(numeric)) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }

                val year = numeric.take(2).toInt() + 1900
                val month = numeric.substring(2, 4).toInt()
                val day = numeric.substring(4, 6).toInt()
                // Months above 40 move the year forward 100 and months above 20 move it back 100.
                // For example, month digits 52 give year + 100 and 32 give year - 100.
                val intYear = when {
                    month > 40 -> year + 100
                    month > 20 -> year - 100
                    else -> year
                }

                // month % 40 % 20 removes either offset, so 52, 32 and 12 all become month 12.
                val parsedDate = ValidationRules.toDate(intYear, month % 40 % 20, day)

                if (parsedDate == null) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }

                val weights = listOf(2, 4, 8, 5, 10, 9, 7, 3, 6)
                val sum = numeric.take(9).mapIndexed { index, char ->
                    weights[index] * char.toString().toInt()
                }.sum()

                // The remainder 10 is reduced to 0, so every sum maps to a single expected digit.
                val expected = sum % 11 % 10

                if (expected != numeric.last().toString().toInt()) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }
            return Pair(true, "")
        }

        /**
         * Whitespace-only input is valid. Otherwise, eight or nine digits after stripping
         * separators.
         */
        fun validateEightOrNineDigits(text: String): Pair<Boolean, String> {
            if (!text.isBlank()) {
                val regex = "^\\d{8,9}\$"
                val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()
                if (!cleanedValue.matches(regex.toRegex())) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }
            return Pair(true, "")
        }

        /**
         * Empty input fails here because there is no early return. The value needs seven digits
         * and one of the letters A, B, G, H, L, M, P or Z, and uppercase is required.
         */
        fun validateSevenDigitsLetter(text: String): Pair<Boolean, String> {
            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()

            if (!cleanedValue.matches("^[0-9]{7}[ABGHLMPZ]\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Needs eleven digits: digits 1-6 form a date checked in the 1900s with the month taken
         * modulo 20, and digit 11 is a weighted check. Empty input fails.
         */
        fun validateChecksumDigits(text: String): Pair<Boolean, String> {
            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()

            if (!cleanedValue.matches("^[0-9]{11}\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            val year = 1900 + cleanedValue.take(2).toInt()
            val month = cleanedValue.substring(2, 4).toInt() % 20
            val day = cleanedValue.substring(4, 6).toInt()

            if (!ValidationRules.toDate(
                        year,
                        month,
                        day
                    ).isNotNull()
            ) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // The ten weights are applied to digits 1-10, and the last digit is checked
            // separately.
            val weights = listOf(1, 3, 7, 9, 1, 3, 7, 9, 1, 3)
            val sum = weights.mapIndexed { index, weight ->
                weight * cleanedValue[index].toString().toInt()
            }.sum()

            // Example: 44051401458 gives a weighted sum of 102, and (10 - 2) % 10 = 8 matches the
            // last digit. The outer % 10 turns a sum ending in 0 into an expected 0 instead of 10.
            val expected = (10 - (sum % 10)) % 10

            if (expected != cleanedValue[10].toString().toInt()) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Needs thirteen digits, where the first is 1-6 or 9. Digits 2-7 form a date whose century
         * comes from the first digit, and digit 13 is a weighted mod-11 check.
         */
        fun validateThirteenDigitId(text: String): Pair<Boolean, String> {
            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()

            if (!cleanedValue.matches("^[1-69]\\d{12}\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // First digit selects the century of the birth year
            val centuries = mapOf(
                "1" to 1900, "2" to 1900, "3" to 1800, "4" to 1800, "5" to 2000, "6" to 2000
            )
            val yy = cleanedValue.substring(1, 3).toInt()
            val month = cleanedValue.substring(3, 5).toInt() % 20
            val day = cleanedValue.substring(5, 7).toInt()
            // A first digit of 9 has no map entry, so it falls back to 1900.
            val century = centuries[cleanedValue.first().toString()] ?: 1900

            if (!ValidationRules.toDate(
                        yy + century,
                        month,
                        day
                    ).isNotNull()
            ) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // Twelve weights cover every digit except the last one.
            val weights = listOf(2, 7, 9, 1, 4, 6, 3, 5, 8, 2, 7, 9)
            val remainder = weights.mapIndexed { index, weight ->
                weight * cleanedValue[index].toString().toInt()
            }.sum() % 11
            // A remainder of 10 expects a last digit of 1; any other remainder must match the last
            // digit exactly.
            val expected = if (remainder == 10) "1" else remainder.toString()

            if (cleanedValue.last().toString() != expected) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Removes separators and an uppercase "PL" wherever it appears, then needs exactly ten
         * digits whose weighted sum is a multiple of 11.
         */
        fun validatePolishTaxNumber(text: String): Pair<Boolean, String> {
            val cleanedValue = text.replace("([ .-]|PL)".toRegex(), "").trim()

            if (!cleanedValue.matches("^\\d{10}\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // The last weight subtracts the check digit from the weighted sum
            val weights = listOf(6, 5, 7, 2, 3, 4, 5, 6, 7, -1)
            val sum = weights.mapIndexed { index, weight ->
                weight * cleanedValue[index].toString().toInt()
            }.sum()

            // Example: for 1234563218 the first nine weighted digits give 118, and subtracting the
            // last digit 8 leaves 110, which divides by 11.
            if (sum % 11 != 0) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Removes separators and an uppercase "PT", then needs nine digits whose last digit
         * matches a check computed from the first eight.
         */
        fun validatePortugueseTaxNumber(text: String): Pair<Boolean, String> {
            val cleanedValue = text.replace("([ .-]|PT)".toRegex(), "").trim()

            if (!cleanedValue.matches("^\\d{9}\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // The weights run from 9 down to 2 over the first eight digits.
            val sum = (0 until cleanedValue.length - 1).map { index ->
                (9 - index) * cleanedValue[index].toString().toInt()
            }.sum()
            // Remainders 0 and 1 both give an expected 0; for example, remainder 1 gives 10 % 11 =
            // 10, then 10 % 10 = 0. Example: for 123456789 the sum is 156, the remainder is 2 and
            // the expected digit is 9.
            val expected = (11 - sum % 11) % 11 % 10

            if (cleanedValue.last().toString() != expected.toString()) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Returns String? because lookups here are not converted with toString, so a key missing
         * from the message map comes back as null. Spaces are ignored when testing for emptiness
         * and length.
         */
        fun validateName(
            text: String,
            customMessage: String = "",
            required: Boolean = true
        ): Pair<Boolean, String?> {
            val withoutSpaces = text.replace(" ", "")

            if (required && withoutSpaces.isEmpty()) {
                return Pair(false, StringsManager.getMessages()["required_field"])
            }

            if (!required && withoutSpaces.isEmpty()) {
                return Pair(true, "")
            }

            // After spaces are removed, exactly one character is rejected, so "A" fails while "Al"
            // and "O'Neil-Smith" pass. Only ASCII letters, whitespace, dot, apostrophe and hyphen
            // are allowed.
            if (withoutSpaces.length != 1 && text.matches("^[a-zA-Z\\s.'-]+\$".toRegex())) {
                return Pair(true, "")
            }

            // A non-empty customMessage replaces the generic enter_valid_value text only for this
            // format failure, not for the required-field case.
            return Pair(
                false,
                if (customMessage.isEmpty()) this.getMessages()["enter_valid_value"] else customMessage
            )
        }

        /**
         * Empty input is an error here, reported as required_field. Whitespace-only input is not
         * caught by that check; it is stripped and then fails the pattern.
         */
        fun validateNiNumber(text: String): Pair<Boolean, String?> {
            if (text.isEmpty()) {
                return Pair(false, this.getMessages()["required_field"])
            }

            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()

            // The (?i) flag makes both letter checks case-insensitive. The letter classes leave
            // out some letters, and the final character must be A-D.
            if (!cleanedValue.matches("(?i)^[A-CEGHJ-TW-Z][A-CEGHJ-NP-TW-Z]\\d{6}[A-D]\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"])
            }

            // Some prefixes pass the letter classes but are still rejected; the comparison ignores
            // case to match the case-insensitive regex.
            val invalidPrefixes = listOf("OO", "CR", "FY", "MW", "NC", "PZ", "TN")
            if (invalidPrefixes.any {
                    it.equals(
                        cleanedValue.substring(
                            0,
                            2
                        ), ignoreCase = true
                    )
                }) {
                return Pair(false, this.getMessages()["enter_valid_value"])
            }

            return Pair(true, "")
        }

        fun validateSpanishNif(text: String): Pair<Boolean, String> {
            // Remove spaces, dots, dashes, and "ES" prefix
            val cleanedValue =
                text.uppercase(Locale.ROOT).replace("[ .-]|ES".toRegex(), "").trim()

            // Check format using regex
            if (!cleanedValue.matches("^[0-9A-Z]\\d{7}[0-9A-Z]\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            val length = cleanedValue.length

            // Numeric part of the identifier, depending on its first character
            val numericValue: Int? = when {
                // For a first letter in KLM, the seven middle digits are used on their own.
                cleanedValue.first() in "KLM" -> cleanedValue.substring(1 until length - 1).toInt()
                cleanedValue.first().isDigit() -> cleanedValue.substring(0 until length - 1).toInt()
                // X, Y and Z map to 0, 1 and 2 in front of the seven middle digits. For example,
                // Y1234567 gives 11234567.
                cleanedValue.first() in "XYZ" -> "XYZ".indexOf(cleanedValue.first()) * 10000000 +
                        cleanedValue.substring(1 until length - 1).toInt()

                else -> null
            }

            // Values that start with one of these letters are checked by the control digit below
            // and never reach the modulus-23 check.
            if (cleanedValue.first() in "ABCDEFGHJNPQRSUVW") {
                // Compute control digit
                val digits = cleanedValue.substring(1 until length - 1) + "0"
                val lastIndex = digits.length - 1
                var control1Index = 0
                for (step in 0..lastIndex) {
                    val position = lastIndex - step
                    var digit = digits[position].toString().toInt()
                    // The position is counted within the eight-character digits string, so the
                    // characters at positions 0, 2, 4 and 6 are doubled and reduced to a digit
                    // sum. The appended 0 at position 7 adds nothing.
                    if (position % 2 == 0) {
                        val doubled = digit * 2
                        digit = doubled % 10 + doubled / 10
                    }
                    control1Index += digit
                }

                // Example: B followed by 1234567 gives a sum of 2+2+6+4+1+6+5+0 = 26, so
                // controlIndex is 4. Either "B12345674" or "B1234567D" is accepted.
                val controlIndex = (10 - control1Index % 10) % 10
                val control1 = "0123456789"[controlIndex]
                val letters = "JABCDEFGHI"
                // The last character may be either the control digit or the matching letter from
                // JABCDEFGHI.
                if (cleanedValue.last() != control1 && cleanedValue.last() != letters[controlIndex]) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
                return Pair(true, "")
            }

            // Final validation based on modulus 23 and DNI letter
            val letters = "TRWAGMYFPDXBNJZSQVHLCKE"
            // A first character with no numericValue, such as T, returns failure right here.
            // Example: 12345678 % 23 = 14, which selects Z, so "12345678Z" passes.
            if (letters[(numericValue ?: return Pair(false, this.getMessages()["enter_valid_value"].toString())) % 23] != cleanedValue.last()) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            return Pair(true, "")
        }

        /**
         * Strips spaces and slashes, not dashes or dots, and then needs exactly thirteen digits.
         * Empty input is valid.
         */
        fun validateThirteenDigits(text: String): Pair<Boolean, String> {
            if (text.isEmpty()) {
                return Pair(true, "")
            }

            val cleanedValue = text.replace("[ /]".toRegex(), "").trim()

            if (!cleanedValue.matches("^\\d{13}\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Removes only hyphens. Spaces are kept and make the pattern fail.
         */
        fun validateNationalNumber(text: String): Pair<Boolean, String> {
            val cleanedValue = text.replace("-", "").trim().uppercase() // Remove hyphens and convert to uppercase

            // Validate format using regex
            if (!cleanedValue.matches("^[01234567]\\d[01]\\d\\d\\d\\d\\d\\d[09]$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // Validate the date part
            val day = cleanedValue.substring(0, 2).toInt() % 40
            val month = cleanedValue.substring(2, 4).toInt()
            val year = cleanedValue.substring(4, 6).toInt()
            // The century depends only on the tenth character, which the regex limits to 0 or 9: 9
            // gives the 1900s and 0 gives the 2000s.
            val fullYear = if (cleanedValue.substring(9..9) == "9") 1900 + year else 2000 + year
            val today = Calendar.getInstance()
            // The date parts are wrapped in DateComponents with the current Calendar, and a false
            // result from isToday rejects the value.
            if (!ValidationRules.Companion.DateComponents(fullYear, month, day, today).isToday()) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // Validate the checksum
            val controlValues = listOf(3, 2, 7, 6, 5, 4, 3, 2, 1, 0)
            // The tenth character has weight 0, so the sum of the other nine weighted digits alone
            // must be a multiple of 11.
            val checksum = controlValues.mapIndexed { index, weight ->
                weight * Character.getNumericValue(cleanedValue[index])
            }.sum()

            if (checksum % 11 != 0) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
            return Pair(true, "")
        }

        /**
         * Needs eleven digits with no early return for empty input. The fields are read in day,
         * month, year order, unlike validateElevenDigitId.
         */
        fun validateCitizenNumber(text: String): Pair<Boolean, String> {
            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()
            if (!cleanedValue.matches("^\\d{11}$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // toInt truncates instead of rounding, so first digits 0-1 give 1700, 2-3 give 1800,
            // 4-5 give 1900 and so on.
            val y = (cleanedValue.first().toString().toDouble() / 2).toInt() * 100 + 1700
            // Day comes from digits 2-3 and month from digits 4-5, and digits 6-7 are added to the
            // century.
            val d = cleanedValue.substring(1, 3).toInt()
            val m = cleanedValue.substring(3, 5).toInt()
            val year = y + cleanedValue.substring(5, 7).toInt()
            try {
                LocalDate.of(year, m, d)
            } catch (e: DateTimeException) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // The first ten digits use the weights ((index + 1) % 9) + 1, which is 2 through 9,
            // then 1 and 2.
            val sum = cleanedValue.dropLast(1).mapIndexed { index, char ->
                char.toString().toInt() * ((index + 1) % 9 + 1)
            }.sum()

            var remainder = sum % 11

            // A remainder of 10 triggers a second pass with the weights shifted to ((index + 3) %
            // 9) + 1. The second result is used even if it is also 10.
            if (remainder == 10) {
                val sum1 = cleanedValue.dropLast(1).mapIndexed { index, char ->
                    char.toString().toInt() * ((index + 3) % 9 + 1)
                }.sum()
                remainder = sum1 % 11
            }

            // A remainder still at 10 is reduced to an expected last digit of 0.
            val expected = remainder % 10

            if (cleanedValue.last().toString().toInt() != expected) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            return Pair(true, "")
        }

        /**
         * Uppercases, then removes separators and "HR" before requiring eleven digits. Empty input
         * is valid.
         */
        fun validateFiscalCode(text: String): Pair<Boolean, String> {
            if (text.isNotEmpty()) {
                val cleanedValue =
                    text.uppercase(Locale.ROOT).replace("([ .-]|HR)".toRegex(), "").trim()

                if (!cleanedValue.matches("^\\d{11}\$".toRegex())) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }

                // The running value always stays in 0..9. Each step doubles the previous value,
                // with 0 replaced by 10, takes that modulo 11, adds the digit and keeps the result
                // modulo 10.
                var checksum = 5

                // Example: starting from 5 with digit 3 gives 10 % 11 + 3 = 13, which becomes 3.
                // Next, digit 4 gives 6 + 4 = 10, which becomes 0. The following step then uses
                // 10, giving 20 % 11 = 9.
                cleanedValue.forEach { char ->
                    checksum = ((checksum.takeIf { it != 0 } ?: 10) * 2 % 11 + char.toString()
                        .toInt()) % 10
                }

                // All eleven digits, including the last, go through the loop, and the final state
                // must be exactly 1.
                if (checksum != 1) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }
            return Pair(true, "")
        }

        /**
         * Only spaces are removed, because the dash is part of the format. The sign character at
         * position 7 picks the century, and the three digits after it must be in 2..899 before the
         * check character is compared.
         */
        fun validatePersonalIdentityCode(text: String): Pair<Boolean, String> {
            val cleanedValue = text.replace(" ", "").trim().uppercase()

            // The shape is two day digits, two month digits, two year digits, one of -, + or A,
            // three digits and a check character from a 31-symbol set. Uppercasing first lets a
            // lowercase 'a' or check letter pass.
            val regex =
                "^[0123]\\d[01]\\d\\d\\d[-+A]\\d\\d\\d[0-9ABCDEFHJKLMNPRSTUVWXY]$".toRegex()
            if (!cleanedValue.matches(regex)) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // The regex allows only these three signs, so the 1900 fallback is never reached for
            // input that has passed it.
            val centuries = mapOf("+" to 1800, "-" to 1900, "A" to 2000)

            val day = cleanedValue.substring(0..1).toInt()
            val month = cleanedValue.substring(2..3).toInt()
            val century = centuries[cleanedValue.substring(6..6)] ?: 1900
            val year = cleanedValue.substring(4..5).toInt() + century
            val number = cleanedValue.substring(7..9).toInt()

            if (!ValidationRules.toDate(
                        year,
                        month,
                        day
                    ).isNotNull()
            ) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // Validate checksum
            if (number in 2..899) {
                // The six date digits and three serial digits are read as one nine-digit number
                // modulo 31. Example: 131052-308T gives 131052308 % 31 = 25, which selects T.
                if ("0123456789ABCDEFHJKLMNPRSTUVWXY"
                    [(cleanedValue.substring(0..5) + cleanedValue.substring(7..9)).toInt() % 31]
                    != cleanedValue[10]
                ) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
                return Pair(true, "")
            }

            // Serial numbers outside 2..899, such as 000 or 900, end here as invalid even when the
            // date and check character are right.
            return Pair(false, this.getMessages()["enter_valid_value"].toString())
        }

        /**
         * Only the regex is applied: day 01-31, month 01-12, two more digits, an optional dash and
         * four digits. It does not check whether the day exists in that month. Empty input is
         * valid.
         */
        fun validateNumericDate(value: String): Pair<Boolean, String> {
            if (value.isEmpty()) {
                return Pair(true, "")
            }

            val regex = "^(0[1-9]|[12]\\d|3[01])(0[1-9]|1[0-2])\\d{2}[-]?\\d{4}$".toRegex()
            return if (value.matches(regex)) {
                Pair(true, "")
            } else {
                Pair(false, this.getMessages()["enter_valid_value"].toString())
            }
        }

        /**
         * Same rule as validateThirteenDigits: spaces and slashes are removed, then thirteen
         * digits are needed. Empty input is valid.
         */
        fun validateOptionalThirteenDigits(text: String): Pair<Boolean, String> {
            if (text.isNotEmpty()) {
                val regex = "^\\d{13}\$".toRegex()
                val cleanedValue = text.replace("[ /]".toRegex(), "").trim()
                if (!cleanedValue.matches(regex)) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }

            return Pair(true, "")
        }

        /**
         * Needs ten digits after separators are removed, with a day, month and two-digit year at
         * the front. The seventh digit selects how the year is completed. Empty input is valid.
         */
        fun validateDateOfBirth(text: String): Pair<Boolean, String> {
            if (text.isNotEmpty()) {
                val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()

                if (!"^\\d{10}$".toRegex().containsMatchIn(cleanedValue)) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }

                val day = cleanedValue.take(2).toInt()
                val month = cleanedValue.substring(2, 4).toInt()
                val year = cleanedValue.substring(4, 6).toInt()
                val centuryDigit = cleanedValue[6].toString()
                // centuryDigit is a one-character string, so in "5678" is true for 5, 6, 7 or 8.
                // For 0-4 and 9, a year below 37 lands in the 2000s and any other year in the
                // 1900s.
                val fullYear = when (centuryDigit) {
                    in "5678" -> if (year >= 58) 1800 + year else year
                    in "0123", "4", "9" -> if (year < 37) 2000 + year else 1900 + year
                    else -> 2000 + year
                }
                // LocalDate.of is used only for its DateTimeException, which rejects, for example,
                // month 13 or day 30 in February.
                try {
                    LocalDate.of(fullYear, month, day)
                } catch (e: DateTimeException) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }
            return Pair(true, "")
        }

        /**
         * Checks a sixteen-character code of letters and digits in fixed positions, ending in a
         * check letter computed from the first fifteen characters. Empty input fails the regex.
         */
        fun validateTaxCode(text: String): Pair<Boolean, String> {
            // Looked up for characters at even 0-based indexes, that is the 1st, 3rd, 5th and so
            // on.
            val checks01 = mapOf(
                '0' to 1, '1' to 0, '2' to 5, '3' to 7, '4' to 9, '5' to 13, '6' to 15,
                '7' to 17, '8' to 19, '9' to 21, 'A' to 1, 'B' to 0, 'C' to 5, 'D' to 7,
                'E' to 9, 'F' to 13, 'G' to 15, 'H' to 17, 'I' to 19, 'J' to 21,
                'K' to 2, 'L' to 4, 'M' to 18, 'N' to 20, 'O' to 11, 'P' to 3,
                'Q' to 6, 'R' to 8, 'S' to 12, 'T' to 14, 'U' to 16, 'V' to 10,
                'W' to 22, 'X' to 25, 'Y' to 24, 'Z' to 23
            )

            // Looked up for characters at odd 0-based indexes.
            val old = mapOf(
                '0' to 0, '1' to 1, '2' to 2, '3' to 3, '4' to 4, '5' to 5, '6' to 6,
                '7' to 7, '8' to 8, '9' to 9, 'A' to 0, 'B' to 1, 'C' to 2, 'D' to 3,
                'E' to 4, 'F' to 5, 'G' to 6, 'H' to 7, 'I' to 8, 'J' to 9,
                'K' to 10, 'L' to 11, 'M' to 12, 'N' to 13, 'O' to 14, 'P' to 15,
                'Q' to 16, 'R' to 17, 'S' to 18, 'T' to 19, 'U' to 20, 'V' to 21,
                'W' to 22, 'X' to 23, 'Y' to 24, 'Z' to 25
            )

            val checksumLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

            // Separators are removed and the text is uppercased before the regex, so lowercase
            // input is accepted.
            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim().uppercase(Locale.ROOT)

            // Validate the basic format with regex
            if (!cleanedValue.matches("^[A-Z]{6}[0-9LMNP-V]{2}[A-EHLMPRST][0-9LMNP-V]{2}[A-Z][0-9LMNP-V]{3}[A-Z]\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // Recalculate checksum
            val tot = cleanedValue
                .dropLast(1)
                .foldIndexed(0) { index, chk, char ->
                    val number =
                        if (index % 2 == 0) checks01[char]
                            ?: 0 else old[char] ?: 0
                    // Example: if the first two characters are A then B, checks01 gives 1 for A
                    // and old gives 1 for B, so the running total is 2 after two steps.
                    chk + number
                }

            // Compare computed checksum with last character
            val checksumChar = checksumLetters[tot % 26]
            // The check letter is the alphabet entry at the total modulo 26; a total of 27 gives
            // B.
            if (checksumChar != cleanedValue.last()) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            return Pair(true, "")
        }

        /**
         * Needs 9 or 10 digits after separators are removed. It decodes a date from the first six
         * digits, with the century depending on the length, and applies a mod-11 check only to
         * 10-digit values.
         */
        fun validateNationalId(text: String): Pair<Boolean, String> {
            val cleanedValue = text.replace("[ .-]".toRegex(), "").trim()
            val length = cleanedValue.length

            // Validate the length of the number (9 or 10 digits)
            if ((length != 9 && length != 10) || !cleanedValue.matches("^\\d+\$".toRegex())) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // Extract date components
            val year = cleanedValue.substring(0, 2).toInt()
            // Month digits above 50 and above 20 are both reduced, so 62 becomes 12 % 20 = 12, and
            // 55 becomes 5.
            val month = cleanedValue.substring(2, 4).toInt() % 50 % 20 // Adjust for special months
            val day = cleanedValue.substring(4, 6).toInt()

            // Determine full year based on the number length
            val fullYear = when (length) {
                // Nine-digit values read two-digit years below 80 as 1900s and the rest as 1800s.
                9 -> if (year < 80) 1900 + year else 1800 + year
                // Ten-digit values read years below 54 as 2000s and the rest as 1900s.
                10 -> if (year < 54) 2000 + year else 1900 + year
                else -> return Pair(
                    false,
                    this.getMessages()["enter_valid_value"].toString()
                )
            }

            // Nine-digit numbers were only issued up to 1953
            if (length == 9 && fullYear > 1953) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            // Check if the date is valid
            try {
                // This rejects impossible dates before the checksum runs, so the LocalDate.of
                // calls at the check-digit comparison cannot throw.
                LocalDate.of(fullYear, month, day)
            } catch (e: DateTimeException) {
                return Pair(false, this.getMessages()["enter_valid_value"].toString())
            }

            if (length == 10) {
                // Compute checksum
                val checksum = cleanedValue.take(length - 1).toInt() % 11
                Calendar.getInstance()

                // Validate the provided checksum
                val validChecksum = cleanedValue.last().toString()
                // For dates before the cutoff date in the code, a remainder of 10 is reduced to 0.
                // From the cutoff on, a remainder of 10 stays as "10" and can never equal the
                // single last digit. Example: 8001010006 has first nine digits 800101000,
                // remainder 6, date 1980-01-01, and passes.
                val t = if (LocalDate.of(fullYear, month, day).isBefore(LocalDate.of(1985, 1, 1))) checksum % 10 else checksum

                // The comparison is between strings, so the remainder is compared as text with the
                // last character.
                if (validChecksum != t.toString()) {
                    return Pair(false, this.getMessages()["enter_valid_value"].toString())
                }
            }

            return Pair(true, "")
        }
    }

}

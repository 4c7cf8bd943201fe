/*
 * Turns signup form data, given as a map of section names to field maps, into one nested payload
 * map. buildSignupPayload reads the platform type, brand and currency straight from named
 * sections. It then fills each field group by searching every section with findValueByKey and
 * passing each string it finds through the matching entry in FIELD_NORMALIZERS. Later steps add
 * the legal flags, question sections, demo overrides and country-specific fields, in a fixed
 * order, and each step reads or overwrites what earlier ones put in the output. Each call builds a
 * fresh output map, but some of its entries are the input's own map objects.
 */
package app.signup

/**
 * Transforms raw signup form data into the per-brand signup payload.
 */
class SignupPayloadMapper {

    /**
     * Holds only read-only lookup tables and stateless functions, so every member is called
     * through the class name and no mapper instance carries state.
     */
    companion object {

        private val EXPERIENCE_QUESTION_KEYS = listOf(
            "initial-experience-questions",
            "experience-questions",
            "knowledge-questions",
            "qualifier-questions",
            "initial-knowledge-questions",
        )

        /**
         * Each group name becomes a top-level key of the output. Each listed key is looked up
         * across all sections of the form and is stored in that group only when a string value is
         * found for it.
         */
        private val FIELD_GROUPS = mapOf(
            "personal" to listOf(
                "email", "first_name", "last_name", "title", "telephone", "za_province",
                "id_card", "au_state", "birth_country", "it_province", "tax_code", "cpr", "gender",
                "nif_code", "cpf_number", "mothers_maiden_name", "personal_identity_code_is",
            ),
            "about" to listOf(
                "date_of_birth", "addr_line_1", "addr_line_2", "addr_city", "addr_zip",
                "national_insurance_number", "belgian_national_number", "bulgarian_personal_number",
                "personal_identity_code_dk", "national_identification_number_cz", "passport_number",
                "personal_identity_code_fi", "personal_identification_code_is",
                "estonian_personal_code", "es_tax_id", "dss_investor_share", "personal_id_hr",
                "fiscal_code", "national_identity_card_number_li", "national_identity_card_number_nl",
                "personal_code_lt", "personal_code_lv", "national_identification_number_mt",
                "personal_id_no", "national_identification_number_pl", "tax_number_pl",
                "tax_number_pt", "national_identification_number_ro", "personal_identity_number",
                "personal_identification_number_si", "personal_number_sk",
                "national_passport_number_1", "national_passport_number_2",
            ),
            "additional" to listOf(
                "employment_status", "employment_occupation", "employment_industry", "funds_annual_income",
                "funds_savings", "funds_source", "source_funds", "approx_annual_income", "approx_asset_value",
            ),
        )

        /**
         * Maps a field key to the function applied to its raw string before storing. Keys with no
         * entry, such as cpf_number, are stored exactly as found.
         */
        private val FIELD_NORMALIZERS: Map<String, (String) -> String> = mapOf(
            "id_card" to ::normalizeIdCard,
            "tax_code" to ::normalizeTaxCode,
            "fiscal_code" to ::normalizeFiscalCode,
            "national_identity_card_number_li" to ::normalizeLiCardNumber,
            "personal_code_lt" to ::normalizeLtPersonalCode,
            "personal_code_lv" to ::normalizeLvPersonalCode,
            "national_identification_number_mt" to ::normalizeMtNationalId,
            "personal_id_no" to ::normalizePersonalIdNo,
            "national_identification_number_pl" to ::normalizePlNationalId,
            "national_identification_number_ro" to ::normalizeRoNationalId,
            "personal_identification_number_si" to ::normalizeSiPersonalNumber,
            "national_passport_number_1" to ::normalizePassportNumber1,
            "national_passport_number_2" to ::normalizePassportNumber2,
            "national_insurance_number" to ::normalizeNationalInsuranceNumber,
            "belgian_national_number" to ::normalizeBelgianNationalNumber,
            "bulgarian_personal_number" to ::normalizeBulgarianPersonalNumber,
            "personal_identity_code_dk" to ::normalizeDanishPersonalCode,
            "personal_number_sk" to ::normalizeSkPersonalNumber,
            "national_identification_number_cz" to ::normalizeCzNationalId,
            "personal_identity_code_is" to ::normalizeIcelandicPersonalCode,
            "estonian_personal_code" to ::normalizeEstonianPersonalCode,
            "personal_identity_code_fi" to ::normalizeFiPersonalCode,
            "nif_code" to ::normalizeNifCode,
            "es_tax_id" to ::normalizeEsTaxId,
            "personal_id_hr" to ::normalizeHrPersonalId,
            "national_identity_card_number_nl" to ::normalizeNlCardNumber,
            "tax_number_pl" to ::normalizePlTaxNumber,
            "tax_number_pt" to ::normalizePtTaxNumber,
            "personal_identity_number" to ::normalizePersonalIdentityNumber,
            "telephone" to ::normalizeTelephone,
        )

        /**
         * Returns the shared constant map itself; the read-only Map type keeps callers from
         * changing the groups.
         */
        fun getFieldGroups(): Map<String, List<String>> = FIELD_GROUPS

        // ── normalizers ───────────────────────────────────────────────────────────

        private fun normalizeIdCard(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        /**
         * Like most normalizers here, this removes every space, dot and hyphen, trims any
         * remaining edge whitespace, then uppercases; for example " ab.12-c " becomes "AB12C".
         */
        private fun normalizeTaxCode(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeSiPersonalNumber(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizePassportNumber1(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizePassportNumber2(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeNationalInsuranceNumber(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeBelgianNationalNumber(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeBulgarianPersonalNumber(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeDanishPersonalCode(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeSkPersonalNumber(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeCzNationalId(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeIcelandicPersonalCode(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeFiscalCode(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeEstonianPersonalCode(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        /**
         * Removes only spaces, so dots and hyphens stay; "010190-123a" becomes "010190-123A".
         */
        private fun normalizeFiPersonalCode(v: String) = v.replace(Regex("[ ]"), "").trim().uppercase()
        /**
         * Uppercases before removing "ES" anywhere in the value, so a lowercase "es" is removed
         * too.
         */
        private fun normalizeNifCode(v: String) = v.uppercase().replace(Regex("[ .-]|ES"), "").trim()
        /**
         * Same rule as normalizeNifCode; "es 1234.5678-z" becomes "12345678Z". "ES" is removed
         * wherever it appears, not only at the start.
         */
        private fun normalizeEsTaxId(v: String) = v.uppercase().replace(Regex("[ .-]|ES"), "").trim()
        /**
         * Uppercases first, then strips separators and every "HR"; "hr 123.45" becomes "12345".
         */
        private fun normalizeHrPersonalId(v: String) = v.uppercase().replace(Regex("[ .-]|HR"), "").trim()
        /**
         * Strips separators, then left-pads with zeros to nine characters without uppercasing;
         * "1234.567" becomes "001234567". Values already nine or more characters long are kept
         * unchanged.
         */
        private fun normalizeNlCardNumber(v: String) = v.replace(Regex("[ .-]"), "").trim().padStart(9, '0')
        /**
         * Has no uppercasing, so only an uppercase "PL" is removed; "PL 123-456" gives "123456",
         * while "pl123" stays "pl123".
         */
        private fun normalizePlTaxNumber(v: String) = v.replace(Regex("[ .-]|PL"), "").trim()
        private fun normalizePtTaxNumber(v: String) = v.replace(Regex("[ .-]|PT"), "").trim()
        /**
         * Also removes '+'; "900101+1234" gives "9001011234" and "19900101-1234" gives
         * "199001011234".
         */
        private fun normalizePersonalIdentityNumber(v: String) = v.replace(Regex("[ +.-]"), "").trim()
        /**
         * Removes parentheses, spaces, dots and hyphens but keeps a leading '+'; "+1 (555)
         * 010-0000" becomes "+15550100000".
         */
        private fun normalizeTelephone(v: String) = v.replace(Regex("[() .-]"), "").trim()
        private fun normalizeLiCardNumber(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeLtPersonalCode(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeLvPersonalCode(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeMtNationalId(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizePersonalIdNo(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizePlNationalId(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()
        private fun normalizeRoNationalId(v: String) = v.replace(Regex("[ .-]"), "").trim().uppercase()

        // ── helpers ───────────────────────────────────────────────────────────────

        @Suppress("UNCHECKED_CAST")
        fun asMap(obj: Any?): MutableMap<String, Any?>? =
            obj as? MutableMap<String, Any?>

        /** Recursively search [data] for the first string value of [targetKey]. */
        @Suppress("UNCHECKED_CAST")
        fun findValueByKey(data: Map<String, Map<String, Any?>>, targetKey: String): String? {
            // Visits sections in the map's iteration order and searches each one depth-first
            // before moving on to the next section.
            for ((key, value) in data) {
                // A direct key in a section wins over its nested maps. A match nested in an
                // earlier section still wins over a direct key in a later one. A non-string value
                // under the key is skipped, and the search goes on.
                if (value.containsKey(targetKey) &&
                    value[targetKey] is String
                ) {
                    return value[targetKey] as String
                }
                for ((nestedKey, nestedValue) in value) {
                    if (nestedValue is MutableMap<*, *>) {
                        // Wraps the nested map in a one-entry map so that it fits the
                        // section-shaped parameter and can be searched the same way.
                        val result = findValueByKey(
                            mapOf(nestedKey to nestedValue as MutableMap<String, Any?>),
                            targetKey,
                        )
                        // The first string found ends the whole search.
                        if (result != null) return result
                    }
                }
            }
            // Reached when no string value exists under targetKey anywhere, which includes an
            // empty data map.
            return null
        }

        // ── main transform ────────────────────────────────────────────────────────

        @Suppress("UNCHECKED_CAST")
        fun buildSignupPayload(signupData: Map<String, Map<String, Any?>>): MutableMap<String, Any?> {
            // These question sections are later copied into the output as the same map objects,
            // not as copies or normalized values.
            val initialExperienceQuestions = signupData["initial-experience-questions"]
            val experienceQuestions = signupData["experience-questions"]
            val knowledgeQuestions = signupData["knowledge-questions"]
            val qualifierQuestions = signupData["qualifier-questions"]
            val initialKnowledgeQuestions = signupData["initial-knowledge-questions"]

            var isDemoAccount = false
            var isSinglePlatformBrand = true
            // If platform-selection is missing or is not a map, the !! throws and the catch keeps
            // the defaults (not demo, single platform). A type that is neither "demo" nor "live",
            // or that is not a String, sets both flags to false.
            try {
                val platformType = (asMap(signupData["platform-selection"])!!["type"] as? String)
                isDemoAccount = platformType == "demo"
                isSinglePlatformBrand = platformType == "live"
            } catch (_: NullPointerException) { }

            val output = mutableMapOf<String, Any?>()
            // Stores a reference to the input map itself, so any later change to signupData also
            // shows up under signup_raw.
            output["signup_raw"] = signupData

            // Unlike platform-selection, a missing country-of-residence or account-currency
            // section throws a NullPointerException out of the method. A non-String brand_id
            // throws a ClassCastException.
            val brand = asMap(signupData["country-of-residence"])!!["brand_id"] as String?
            val defaultCurrency = asMap(signupData["account-currency"])!!["currency"] as String?
            output["brand"] = brand
            // The currency is keyed by brand: brand "eu" with currency "EUR" gives {"eu": "EUR"}.
            output["default_currency"] = mapOf(brand to defaultCurrency)
            // Demo accounts have this replaced with "NEITHER" further down.
            output["previous_experience"] = "ONBOARDING"

            if (isDemoAccount) {
                // For demo accounts, account is the accountType entry or an empty string, not a
                // map.
                output["account"] = signupData["accountType"] ?: ""
            } else {
                // Every non-demo case, including an unknown or missing type, reads
                // platform-selection and account-currency with !!, so a missing section throws
                // here.
                output["account"] = mutableMapOf(
                    "type" to asMap(signupData["platform-selection"])!!["type"],
                    "currency" to asMap(signupData["account-currency"])!!["currency"],
                    "currency_code" to asMap(signupData["account-currency"])!!["currencyCode"],
                    "platform" to asMap(signupData["platform-selection"])!!["platform"],
                )
                // Each of the three optional mt4 values is copied only when non-null.
                // mt4UserGroupName is stored under the renamed key mt4usergroup_name.
                if (signupData["mt4-password"] != null) {
                    signupData["mt4-password"]?.let {
                        val pw = asMap(it)!!["mt4_password"]
                        if (pw != null) asMap(output["account"])!!["mt4_password"] = pw
                    }
                    signupData["mt4-password"]?.let {
                        val at = asMap(it)!!["mt4_account_type"]
                        if (at != null) asMap(output["account"])!!["mt4_account_type"] = at
                    }
                    signupData["mt4-password"]?.let {
                        val gn = asMap(it)!!["mt4UserGroupName"]
                        if (gn != null) asMap(output["account"])!!["mt4usergroup_name"] = gn
                    }
                }
            }

            // Populate each field group by traversing signupData
            for ((groupName, keys) in getFieldGroups()) {
                // Each group starts empty on every call, so fields that are not found are absent
                // from the group, not null.
                output[groupName] = mutableMapOf<String, Any?>()
                for (key in keys) {
                    // A telephone found as "+1 555-0100" is stored as "+15550100"; keys with no
                    // normalizer keep the raw string.
                    findValueByKey(signupData, key)?.let { rawValue ->
                        asMap(output[groupName])!![key] = FIELD_NORMALIZERS[key]?.invoke(rawValue) ?: rawValue
                    }
                }
            }

            // ── personal section ──────────────────────────────────────────────────
            asMap(output["personal"])!!.apply {
                // The country comes straight from its section, not from the search, and can be
                // null.
                put("addr_country", asMap(signupData["country-of-residence"])!!["country_of_residence"] as String?)
                put(
                    "addr_country_full",
                    asMap(signupData["country-of-residence"])!!["country_of_residence_name"] as String?,
                )
                // When no title was found, title defaults to the string "0"; a found title keeps
                // its string value.
                put("title", getOrDefault("title", "0"))
                // au_state and gender become Ints, so "3" becomes 3. A non-numeric value throws a
                // NumberFormatException.
                if (get("au_state") != null) put("au_state", get("au_state").toString().toInt())
                if (get("gender") != null) put("gender", get("gender").toString().toInt())
            }

            // EU: nationality field in about
            if (output["brand"] == "eu") {
                // Adds nationality to the about group, keeping every about field collected above.
                asMap(output["about"])!!["nationality"] =
                    asMap(signupData["country-of-residence"])!!["country_of_residence"] as String?
            }

            // Each copied section is the input's own map, so the qualification written into
            // experience below also appears inside signupData.
            if (experienceQuestions != null) output["experience"] = experienceQuestions
            if (knowledgeQuestions != null) output["knowledge"] = knowledgeQuestions
            if (qualifierQuestions != null) output["qualifier"] = qualifierQuestions

            // ── legal section ─────────────────────────────────────────────────────
            output["legal"] = mutableMapOf<String, Any?>()
            // Brands au, bs and za use confirm/consent/risk-warning flags; any other brand,
            // including null, takes the else branch.
            if (listOf<Any?>("au", "bs", "za").contains(output["brand"])) {
                // For non-demo accounts, a flag is true when any string exists under that key
                // anywhere in the form, so even a value of "false" yields true.
                output["legal"] = if (isDemoAccount) mutableMapOf<String, Any?>(
                    "confirm" to true, "consent" to true, "read_riskwarnings" to true,
                ) else mutableMapOf<String, Any?>(
                    "confirm" to (findValueByKey(signupData, "confirm") != null),
                    "consent" to (findValueByKey(signupData, "consent") != null),
                    "read_riskwarnings" to (findValueByKey(signupData, "read_riskwarnings") != null),
                )
            } else {
                output["legal"] = if (isDemoAccount) mutableMapOf<String, Any?>(
                    "terms_type_confirmation" to true, "terms_read_confirmation" to true,
                ) else mutableMapOf<String, Any?>(
                    "terms_type_confirmation" to (findValueByKey(signupData, "terms_type_confirmation") != null),
                    "terms_read_confirmation" to (findValueByKey(signupData, "terms_read_confirmation") != null),
                )
                // This is set again unconditionally after the branch.
                asMap(output["legal"])!!["personal_information_confirmation"] = true
                // This sets privacy only for brands outside au, bs and za. The statements after
                // the branch decide its final value for demo and live accounts.
                if (isDemoAccount || isSinglePlatformBrand) {
                    asMap(output["legal"])!!["privacy_policy_confirmation"] = true
                }
            }
            // Applies to every brand, so au, bs and za also get personal_information_confirmation
            // set to true.
            asMap(output["legal"])!!["personal_information_confirmation"] = true
            // Runs after the branch, so for demo accounts it replaces the true set above. The
            // check is only whether a top-level privacy_policy_confirmation entry is non-null; it
            // does not search nested sections.
            if (isDemoAccount) {
                asMap(output["legal"])!!["privacy_policy_confirmation"] =
                    signupData["privacy_policy_confirmation"] != null
            }
            // Demo and live cannot both be set, so live accounts on every brand end with
            // privacy_policy_confirmation true.
            if (isSinglePlatformBrand) {
                asMap(output["legal"])!!["privacy_policy_confirmation"] = true
            }

            // ── experience qualification mapping ──────────────────────────────────
            if (output["brand"] == "eu" && output.containsKey("experience")) {
                // Answers with no entry in the map, or a missing answer, give an empty
                // qualification, for example "COURSE" gives "xp_qualification_2".
                val qualificationMap = mapOf(
                    "BOTH" to "xp_qualification_1",
                    "COURSE" to "xp_qualification_2",
                    "PREVIOUS_ROLE" to "xp_qualification_3",
                    "NEITHER" to "xp_qualification_4",
                )
                // Looks up the client's previous_experience answer in qualificationMap. Values with
                // no entry give an empty string.
                asMap(output["experience"])!!["qualification"] =
                    qualificationMap[findValueByKey(signupData, "previous_experience")] ?: ""
            }

            // ── demo override ─────────────────────────────────────────────────────
            if (isDemoAccount) {
                // This overrides the "ONBOARDING" set near the top.
                output["previous_experience"] = "NEITHER"
                asMap(output["personal"])!!.apply {
                    // Fills fixed values by country of residence. Other countries, or a null
                    // country, get no extra values here.
                    when (get("addr_country")) {
                        "ZA" -> { put("za_province", "EC"); put("id_card", "0000000000000") }
                        "ES" -> { put("nif_code", "12345678AB"); put("mothers_maiden_name", "Doe") }
                        "IT" -> {
                            // Replaces any fiscal_code collected into about from the form.
                            asMap(output["about"])!!["fiscal_code"] = "XXXXXX12X12X111X"
                            put("tax_code", "XXXXXX12X12X111X")
                            put("birth_country", "IT")
                            put("it_province", "RM")
                        }
                        "DK" -> { asMap(output["about"])!!["cpr"] = "0000000000" }
                    }
                }
                // Demo payloads drop knowledge and experience but keep qualifier.
                output.remove("knowledge")
                output.remove("experience")
            }

            // ── live clients: tax / national ID fields ────────────────────────────
            val personalForChecks = asMap(output["personal"])!!
            if (isSinglePlatformBrand) {
                val about = asMap(output["about"])!!
                // about only holds nationality when the brand is eu, so these copies happen only
                // for live eu accounts.
                if (personalForChecks["addr_country"] == "IT" && about["nationality"] == "IT") {
                    // Copies the already-normalized tax_code, for example "ABCDEF12G34H567I", over
                    // any fiscal_code collected from the form. It writes null if no tax_code was
                    // found.
                    about["fiscal_code"] = personalForChecks["tax_code"] as String?
                }
                if (personalForChecks["addr_country"] == "ES" && about["nationality"] == "ES") {
                    // Copies nif_code, which normalizeNifCode has already normalized, over the
                    // es_tax_id collected from the form.
                    about["es_tax_id"] = personalForChecks["nif_code"] as String?
                }
                if (personalForChecks["addr_country"] == "BR" && personalForChecks["cpf_number"] != null) {
                    // cpf_number has no normalizer, so it is raw here; removing non-digits turns
                    // "123.456.789-09" into "12345678909". The cast holds because findValueByKey
                    // only returns strings.
                    val cpfRaw = personalForChecks["cpf_number"] as String
                    personalForChecks["cpf"] = Regex("\\D").replace(cpfRaw, "")
                }
            }

            // Uses only a top-level opt_in_marketing entry; it is set for every account type.
            personalForChecks["opt_in"] = signupData["opt_in_marketing"] != null

            // ── australia-specific personal fields ────────────────────────────────
            if (personalForChecks["addr_country"] == "AU" && output["brand"] == "au") {
                // Adds fixed answers, overwriting any existing values under these keys, only when
                // both the country and the brand are Australian.
                personalForChecks.apply {
                    put("day_trading", "same_day")
                    put("read_privacy_policy", true)
                    put("cfd_long_position", "price_increase_profit_increase")
                    put("research_understanding", "yes")
                    put("previous_exp", "yes")
                    put("market_profits", "profit_50")
                }
            }

            (output["legal"] as MutableMap<String, Any?>)["over_18_privacy_accepted"] =
                findValueByKey(signupData, "age_18_plus") != null

            // The returned map shares signupData (under signup_raw) and the copied question maps
            // with the caller's input.
            return output
        }
    }
}

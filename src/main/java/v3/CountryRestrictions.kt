/*
 * Holds fixed lookup tables that tie country keys to regulator keys, regulator keys to brand
 * codes, and regulator keys to display names, and resolves a regulator key from a country name.
 * findRegulator searches a caller-supplied list of residence records by name, reads that record's
 * brand code and maps the code back to a regulator key through brandIds; countryInfos is not read
 * on that path. All three tables are built once, when the object is first touched, and are never
 * changed afterwards, so the getters hand out the same map instances on every call. Any case it
 * cannot resolve falls back to the string "Banned".
 */
package v3

/**
 * A Kotlin object, so the maps below are initialised lazily on first access and shared by every
 * caller in the process.
 */
object CountryRestrictions {

    /**
     * Maps a regulator key to a brand code. findRegulator reads this map in reverse, from value to
     * key, so each value must stay unique and upper-case. A duplicated value would make the first
     * entry in declaration order win, because mapOf keeps insertion order. A lower-case value
     * would never match the upper-cased input. The "Banned" entry lets a brand code of "BANNED"
     * resolve to the same string that the fallback paths return.
     */
    private val brandIds: Map<String, String> = mapOf(
        "BSC" to "BS",
        "FCA" to "EU",
        "ASIC" to "AU",
        "FSA" to "SC",
        "Banned" to "BANNED",
    )

    /**
     * Display names keyed by the same regulator keys as brandIds, except that there is no "Banned"
     * entry. A get on this map with the fallback result of findRegulator therefore returns null,
     * and callers must handle that case.
     */
    private val regulatorNames: Map<String, String> = mapOf(
        "BSC" to "Securities Commission of the Bahamas",
        "FCA" to "Financial Conduct Authority",
        "ASIC" to "Australian Securities and Investments Commission",
        "FSA" to "Financial Services Authority Seychelles",
    )

    /**
     * Country key to CountryInfo, where the second argument is always one of the regulator keys
     * used in brandIds. Most keys are two-letter codes, but lookups use the exact key string, so a
     * key such as "42" only matches that literal text. Since mapOf keeps only the last value for a
     * repeated key, adding an entry whose key is already present silently replaces the earlier one
     * rather than failing.
     */
    private val countryInfos: Map<String, CountryInfo> = mapOf(
        "42" to CountryInfo("Gaza Strip", "FSA"),
        "FI" to CountryInfo("Finland", "BSC"),
        "DK" to CountryInfo("Denmark", "BSC"),
        "NZ" to CountryInfo("New Zealand", "FSA"),
        "SE" to CountryInfo("Sweden", "BSC"),
        "NO" to CountryInfo("Norway", "FSA"),
        "AD" to CountryInfo("Andorra", "BSC"),
        "IS" to CountryInfo("Iceland", "BSC"),
        "SM" to CountryInfo("San Marino", "BSC"),
        "AX" to CountryInfo("Åland Islands", "BSC"),
        "SJ" to CountryInfo("Svalbard and Mayen", "BSC"),
        "TK" to CountryInfo("Tokelau", "BSC"),
        "FO" to CountryInfo("Faroe islands", "BSC"),
        "SG" to CountryInfo("Singapore", "FSA"),
        "GL" to CountryInfo("Greenland", "BSC"),
        "EE" to CountryInfo("Estonia", "BSC"),
        "AU" to CountryInfo("Australia", "ASIC"),
        "UY" to CountryInfo("Uruguay", "FSA"),
        "VA" to CountryInfo("Vatican City State (Holy See)", "BSC"),
        "IE" to CountryInfo("Ireland", "BSC"),
        "DE" to CountryInfo("Germany", "BSC"),
        "NL" to CountryInfo("Netherlands", "BSC"),
        "FR" to CountryInfo("France", "BSC"),
        "CH" to CountryInfo("Switzerland", "BSC"),
        "BM" to CountryInfo("Bermuda", "FSA"),
        "CX" to CountryInfo("Christmas Island", "FSA"),
        "CC" to CountryInfo("Cocos (Keeling) Islands", "FSA"),
        "NF" to CountryInfo("Norfolk Island", "FSA"),
        "PF" to CountryInfo("French Polynesia", "FSA"),
        "GP" to CountryInfo("Guadeloupe", "FSA"),
        "YT" to CountryInfo("Mayotte", "FSA"),
        "NC" to CountryInfo("New Caledonia", "FSA"),
        "BL" to CountryInfo("Saint Barthélemy", "FSA"),
        "MF" to CountryInfo("Saint Martin (French part)", "FSA"),
        "PM" to CountryInfo("Saint Pierre and Miquelon", "FSA"),
        "WF" to CountryInfo("Wallis and Futuna", "FSA"),
        "GF" to CountryInfo("French Guiana", "FSA"),
        "BN" to CountryInfo("Brunei Darussalam", "FSA"),
        "LU" to CountryInfo("Luxembourg", "BSC"),
        "MQ" to CountryInfo("Martinique", "FSA"),
        "RE" to CountryInfo("Réunion", "FSA"),
        "IO" to CountryInfo("British Indian Ocean Territory", "FSA"),
        "FK" to CountryInfo("Falkland Islands (Malvinas)", "FSA"),
        "PN" to CountryInfo("Pitcairn", "FSA"),
        "SH" to CountryInfo("Saint Helena, Ascension and Tristan", "FSA"),
        "GB" to CountryInfo("United Kingdom", "FCA"),
        "LT" to CountryInfo("Lithuania", "BSC"),
        "AT" to CountryInfo("Austria", "BSC"),
        "BE" to CountryInfo("Belgium", "Banned"),
        "BQ" to CountryInfo("Bonaire, Sint Eustatius and Saba", "FSA"),
        "CA" to CountryInfo("Canada", "Banned"),
        "PR" to CountryInfo("Puerto Rico", "Banned"),
        "GG" to CountryInfo("Guernsey", "BSC"),
        "JP" to CountryInfo("Japan", "FSA"),
        "TW" to CountryInfo("Taiwan", "FSA"),
        "LI" to CountryInfo("Liechtenstein", "BSC"),
        "IM" to CountryInfo("Isle Of Man", "BSC"),
        "PT" to CountryInfo("Portugal", "BSC"),
        "KR" to CountryInfo("South Korea", "FSA"),
        "JE" to CountryInfo("Jersey", "BSC"),
        "HK" to CountryInfo("Hong Kong", "FSA"),
        "AS" to CountryInfo("American Samoa", "Banned"),
        "LV" to CountryInfo("Latvia", "BSC"),
        "MP" to CountryInfo("North Mariana Islands", "FSA"),
        "CL" to CountryInfo("Chile", "FSA"),
        "CK" to CountryInfo("Cook Islands", "FSA"),
        "GU" to CountryInfo("Guam", "FSA"),
        "ES" to CountryInfo("Spain", "Banned"),
        "SI" to CountryInfo("Slovenia", "BSC"),
        "CZ" to CountryInfo("Czech Republic", "BSC"),
        "VI" to CountryInfo("United States Virgin Islands", "Banned"),
        "UM" to CountryInfo("United States Minor Outlying Islands", "Banned"),
        "MC" to CountryInfo("Monaco", "BSC"),
        "US" to CountryInfo("United States", "Banned"),
        "NU" to CountryInfo("Niue", "FSA"),
        "NR" to CountryInfo("Nauru", "FSA"),
        "GR" to CountryInfo("Greece", "BSC"),
        "PL" to CountryInfo("Poland", "BSC"),
        "MS" to CountryInfo("Montserrat", "FSA"),
        "IL" to CountryInfo("Israel", "Banned"),
        "BW" to CountryInfo("Botswana", "FSA"),
        "AI" to CountryInfo("Anguilla", "FSA"),
        "QA" to CountryInfo("Qatar", "FSA"),
        "GE" to CountryInfo("Georgia", "BSC"),
        "BT" to CountryInfo("Bhutan", "FSA"),
        "TV" to CountryInfo("Tuvalu", "FSA"),
        "IT" to CountryInfo("Italy", "BSC"),
        "NA" to CountryInfo("Namibia", "FSA"),
        "SK" to CountryInfo("Slovakia", "BSC"),
        "FM" to CountryInfo("Micronesia", "FSA"),
        "FJ" to CountryInfo("Fiji", "FSA"),
        "SC" to CountryInfo("Seychelles", "BSC"),
        "MH" to CountryInfo("Marshall Islands", "FSA"),
        "AG" to CountryInfo("Antigua and Barbuda", "FSA"),
        "WS" to CountryInfo("Samoa", "FSA"),
        "AW" to CountryInfo("Aruba", "FSA"),
        "TC" to CountryInfo("Turks & Caicos", "FSA"),
        "OM" to CountryInfo("Oman", "FSA"),
        "RW" to CountryInfo("Rwanda", "FSA"),
        "VC" to CountryInfo("Saint Vincent and the Grenadines", "FSA"),
        "GQ" to CountryInfo("Equatorial Guinea", "FSA"),
        "MT" to CountryInfo("Malta", "BSC"),
        "CR" to CountryInfo("Costa Rica", "FSA"),
        "BZ" to CountryInfo("Belize", "FSA"),
        "KI" to CountryInfo("Kiribati", "FSA"),
        "MU" to CountryInfo("Mauritius", "FSA"),
        "CY" to CountryInfo("Cyprus", "BSC"),
        "MO" to CountryInfo("Macau", "FSA"),
        "RO" to CountryInfo("Romania", "BSC"),
        "GD" to CountryInfo("Grenada", "FSA"),
        "BS" to CountryInfo("Bahamas", "FSA"),
        "CV" to CountryInfo("Cape Verde", "FSA"),
        "HR" to CountryInfo("Croatia", "BSC"),
        "SA" to CountryInfo("Saudi Arabia", "FSA"),
        "KW" to CountryInfo("Kuwait", "FSA"),
        "CW" to CountryInfo("Curacao", "FSA"),
        "VG" to CountryInfo("British Virgin Islands", "FSA"),
        "BB" to CountryInfo("Barbados", "FSA"),
        "PW" to CountryInfo("Palau", "FSA"),
        "HU" to CountryInfo("Hungary", "BSC"),
        "TL" to CountryInfo("Timor-Leste", "FSA"),
        "BH" to CountryInfo("Bahrain", "FSA"),
        "LC" to CountryInfo("Saint Lucia", "FSA"),
        "AM" to CountryInfo("Armenia", "BSC"),
        "DM" to CountryInfo("Dominica", "FSA"),
        "AE" to CountryInfo("United Arab Emirates", "FSA"),
        "ST" to CountryInfo("Sao Tome and Principe", "FSA"),
        "BG" to CountryInfo("Bulgaria", "BSC"),
        "GM" to CountryInfo("Gambia", "FSA"),
        "MV" to CountryInfo("Maldives", "FSA"),
        "KN" to CountryInfo("Saint Kitts and Nevis", "FSA"),
        "LS" to CountryInfo("Lesotho", "FSA"),
        "MY" to CountryInfo("Malaysia", "FSA"),
        "KZ" to CountryInfo("Kazakhstan", "FSA"),
        "MK" to CountryInfo("North Macedonia", "BSC"),
        "ME" to CountryInfo("Montenegro", "BSC"),
        "MD" to CountryInfo("Moldova", "BSC"),
        "AR" to CountryInfo("Argentina", "FSA"),
        "CN" to CountryInfo("China", "FSA"),
        "TO" to CountryInfo("Tonga", "FSA"),
        "SX" to CountryInfo("St Maarten", "FSA"),
        "GH" to CountryInfo("Ghana", "FSA"),
        "GI" to CountryInfo("Gibraltar", "BSC"),
        "GY" to CountryInfo("Guyana", "FSA"),
        "PE" to CountryInfo("Peru", "FSA"),
        "MW" to CountryInfo("Malawi", "FSA"),
        "CO" to CountryInfo("Colombia", "FSA"),
        "EC" to CountryInfo("Ecuador", "FSA"),
        "SR" to CountryInfo("Suriname", "FSA"),
        "VU" to CountryInfo("Vanuatu", "FSA"),
        "TN" to CountryInfo("Tunisia", "FSA"),
        "DO" to CountryInfo("Dominican Republic", "FSA"),
        "RS" to CountryInfo("Serbia", "FSA"),
        "SV" to CountryInfo("El Salvador", "FSA"),
        "AO" to CountryInfo("Angola", "FSA"),
        "KY" to CountryInfo("Cayman Islands", "FSA"),
        "JO" to CountryInfo("Jordan", "FSA"),
        "MN" to CountryInfo("Mongolia", "FSA"),
        "SB" to CountryInfo("Solomon Islands", "FSA"),
        "PG" to CountryInfo("Papua New Guinea", "FSA"),
        "IN" to CountryInfo("India", "FSA"),
        "BY" to CountryInfo("Belarus", "BSC"),
        "AQ" to CountryInfo("Antarctica", "FSA"),
        "BV" to CountryInfo("Bouvet Island", "FSA"),
        "TF" to CountryInfo("French Southern Territories", "FSA"),
        "HM" to CountryInfo("Heard Island and McDonald Islands", "FSA"),
        "GS" to CountryInfo("South Georgia and the South Sandwich Islands", "FSA"),
        "TT" to CountryInfo("Trinidad and Tobago", "FSA"),
        "GA" to CountryInfo("Gabon", "FSA"),
        "DZ" to CountryInfo("Algeria", "FSA"),
        "ZM" to CountryInfo("Zambia", "FSA"),
        "EG" to CountryInfo("Egypt", "FSA"),
        "UZ" to CountryInfo("Uzbekistan", "FSA"),
        "JM" to CountryInfo("Jamaica", "FSA"),
        "ID" to CountryInfo("Indonesia", "FSA"),
        "CI" to CountryInfo("Cote D'Ivoire", "FSA"),
        "LK" to CountryInfo("Sri Lanka", "FSA"),
        "TG" to CountryInfo("Togo", "FSA"),
        "PY" to CountryInfo("Paraguay", "FSA"),
        "BO" to CountryInfo("Bolivia", "FSA"),
        "MX" to CountryInfo("Mexico", "FSA"),
        "NP" to CountryInfo("Nepal", "FSA"),
        "EH" to CountryInfo("Western Sahara", "FSA"),
        "BR" to CountryInfo("Brazil", "FSA"),
        "CU" to CountryInfo("Cuba", "FSA"),
        "CG" to CountryInfo("Congo (Brazzaville)", "FSA"),
        "MA" to CountryInfo("Morocco", "FSA"),
        "ZA" to CountryInfo("South Africa", "FSA"),
        "GT" to CountryInfo("Guatemala", "FSA"),
        "TH" to CountryInfo("Thailand", "FSA"),
        "LA" to CountryInfo("Laos", "FSA"),
        "UA" to CountryInfo("Ukraine", "BSC"),
        "BJ" to CountryInfo("Benin", "FSA"),
        "ET" to CountryInfo("Ethiopia", "FSA"),
        "KG" to CountryInfo("Kyrgyzstan", "FSA"),
        "BA" to CountryInfo("Bosnia and Herzegovina", "FSA"),
        "DJ" to CountryInfo("Djibouti", "FSA"),
        "TM" to CountryInfo("Turkmenistan", "FSA"),
        "XK" to CountryInfo("Kosovo", "BSC"),
        "BD" to CountryInfo("Bangladesh", "FSA"),
        "VN" to CountryInfo("Vietnam", "FSA"),
        "MR" to CountryInfo("Mauritania", "FSA"),
        "HN" to CountryInfo("Honduras", "FSA"),
        "AZ" to CountryInfo("Azerbaijan", "BSC"),
        "AL" to CountryInfo("Albania", "BSC"),
        "KM" to CountryInfo("Comoros", "FSA"),
        "KE" to CountryInfo("Kenya", "FSA"),
        "NE" to CountryInfo("Niger", "FSA"),
        "TJ" to CountryInfo("Tajikistan", "FSA"),
        "SL" to CountryInfo("Sierra Leone", "FSA"),
        "SZ" to CountryInfo("Eswatini", "FSA"),
        "SN" to CountryInfo("Senegal", "FSA"),
        "BF" to CountryInfo("Burkina Faso", "FSA"),
        "LR" to CountryInfo("Liberia", "FSA"),
        "PS" to CountryInfo("West Bank (Palestinian Territory, Occupied)", "FSA"),
        "PA" to CountryInfo("Panama", "FSA"),
        "PK" to CountryInfo("Pakistan", "FSA"),
        "CF" to CountryInfo("Central African Rep", "Banned"),
        "TD" to CountryInfo("Chad", "FSA"),
        "GN" to CountryInfo("Guinea", "FSA"),
        "TZ" to CountryInfo("Tanzania", "FSA"),
        "SD" to CountryInfo("Sudan", "Banned"),
        "PH" to CountryInfo("Philippines", "FSA"),
        "TR" to CountryInfo("Turkey", "BSC"),
        "MG" to CountryInfo("Madagascar", "FSA"),
        "CM" to CountryInfo("Cameroon", "FSA"),
        "ER" to CountryInfo("Eritrea", "FSA"),
        "ZW" to CountryInfo("Zimbabwe", "FSA"),
        "UG" to CountryInfo("Uganda", "FSA"),
        "KH" to CountryInfo("Cambodia", "FSA"),
        "NI" to CountryInfo("Nicaragua", "FSA"),
        "LB" to CountryInfo("Lebanon", "BSC"),
        "RU" to CountryInfo("Russia", "Banned"),
        "IQ" to CountryInfo("Iraq", "BSC"),
        "NG" to CountryInfo("Nigeria", "FSA"),
        "GW" to CountryInfo("Guinea Bissau", "BSC"),
        "BI" to CountryInfo("Burundi", "FSA"),
        "VE" to CountryInfo("Venezuela", "FSA"),
        "MZ" to CountryInfo("Mozambique", "FSA"),
        "ML" to CountryInfo("Mali", "Banned"),
        "LY" to CountryInfo("Libya", "Banned"),
        "YE" to CountryInfo("Yemen", "Banned"),
        "SS" to CountryInfo("South Sudan", "Banned"),
        "SO" to CountryInfo("Somalia", "Banned"),
        "MM" to CountryInfo("Myanmar", "Banned"),
        "CD" to CountryInfo("Democratic Republic of the Congo", "Banned"),
        "AF" to CountryInfo("Afghanistan", "Banned"),
        "HT" to CountryInfo("Haiti", "Banned"),
        "SY" to CountryInfo("Syria", "Banned"),
        "IR" to CountryInfo("Iran", "Banned"),
        "KP" to CountryInfo("North Korea", "Banned"),
    )

    /**
     * Returns the map itself rather than a copy; its read-only Map type is all that keeps callers
     * from changing it.
     */
    fun getCountryInfos(): Map<String, CountryInfo> = countryInfos

    /**
     * Resolves a regulator key for countryName using only the records passed in, not countryInfos.
     * Each record is expected to carry "country_of_residence_name" and "brand_id". The result is
     * always a key of brandIds, including "Banned". For example, a matching record with brand_id
     * "eu" is upper-cased to "EU" and returns "FCA", while brand_id "XX" matches nothing and
     * returns "Banned".
     */
    fun findRegulator(countryName: String, countriesOfResidence: List<Map<String, Any?>>): String {
        // Takes the first record whose name equals countryName by plain equals. The match is
        // case-sensitive and exact, so "france" does not find "France". Later records with the
        // same name are ignored. An empty list gives null, which leads to "Banned" on the next
        // step.
        val residence = countriesOfResidence.firstOrNull { item ->
            item["country_of_residence_name"] == countryName
        }
        // A missing record, a missing "brand_id" key or a null value all yield null and end the
        // lookup with "Banned". A non-null value that is not a String makes the cast throw
        // ClassCastException instead of falling back.
        val brandId = residence?.get("brand_id") as String?
            ?: return "Banned"

        // Reverse scan of brandIds in declaration order. With only five entries, a linear pass is
        // enough, and no inverted map has to be kept in step with the forward one.
        for ((key, value) in brandIds) {
            // uppercase() in Kotlin ignores the default locale, so the comparison gives the same
            // result on every device; "bs", "Bs" and "BS" all match the "BSC" entry.
            if (value == brandId.uppercase()) {
                // Returns the regulator key, not the brand code; for example, "AU" gives "ASIC".
                return key
            }
        }
        // Reached when the record exists but its brand code matches no value in brandIds, so
        // unknown codes are handled the same way as a missing record.
        return "Banned"
    }

    /**
     * Same instance on every call, with no "Banned" key; see the note on regulatorNames above.
     */
    fun getRegulatorNames(): Map<String, String> = regulatorNames
}

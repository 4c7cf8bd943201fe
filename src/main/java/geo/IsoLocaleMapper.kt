package geo

import geo.iso.localeByScheme
import geo.iso.statusByCode

/** The content locale of a country: the locale of the regulatory scheme that the country falls under. */
object IsoLocaleMapper {
    /** "GB" gives the FCA scheme's locale; a code that no scheme lists gives the default "en-gb". */
    fun toLocaleTag(countryCode: String): String =
        statusByCode[countryCode]?.code?.let { localeByScheme[it] } ?: "en-gb"
}

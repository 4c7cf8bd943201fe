/*
 * Resolves a country code from the device locale and sets the content manager's country and
 * matching locale tag before loading the warning translation. If any step throws, it falls back to
 * the UK country with the en-gb locale and loads the general content instead of the warning
 * translation.
 */
package com.pribeza.finsamobile

import app.logging.AppLog
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import geo.IsoLocaleMapper
import java.util.Locale

suspend fun OnboardingActivity.localize(deviceLocale: String) {
    try {
        // The country is stored uppercased, so a result of "de" becomes "DE", and the locale tag
        // is looked up from that same uppercased code.
        val countryCode = OnboardingAPI.resolveCountryCode(deviceLocale, "uk")

        // Set country using API response - normalize to uppercase
        prismicManager.country = countryCode.uppercase(Locale.ROOT)
        
        val localeString = IsoLocaleMapper.toLocaleTag(countryCode.uppercase(Locale.ROOT))
        prismicManager.locale = localeString

        prismicManager.loadWarningTranslation()

        AppLog.info("Country code: ${prismicManager.country}, Locale: ${prismicManager.locale}")

    } catch (e: Exception) {
        AppLog.error(e, "Error initializing localization")

        // Fall back to the default country and locale
        prismicManager.country = "UK"
        prismicManager.locale = "en-gb"
        prismicManager.loadContent()
    }
}

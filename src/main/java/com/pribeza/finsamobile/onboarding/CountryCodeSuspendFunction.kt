/*
 * Resolves the user's country code for onboarding, trying the server's IP lookup first, then the
 * device locale through OnboardingAPI.countryFromLocale, then defaultCountry. The IP request runs
 * synchronously with execute on whatever thread the caller's coroutine uses.
 */
package com.pribeza.finsamobile.onboarding

import app.logging.AppLog
import okhttp3.Request
import org.json.JSONObject

internal suspend fun countryCodeSuspendFunction(
    deviceLocale: String,
    defaultCountry: String,
): String {

    try {
        val request = Request.Builder()
            .url("${OnboardingAPI.siteUrl}/ip/details")
            .build()

        OnboardingAPI.httpClient.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
            val responseBody = response.body?.string()
            responseBody?.let {
                try {
                    val jsonObject = JSONObject(it)
                    val countryFromIP = jsonObject.optString("cloudfront-viewer-country", "")
                    if (countryFromIP.isNotEmpty()) {
                        AppLog.verbose("Country detected from IP: $countryFromIP")
                        // Returning from inside use still closes the response; only the IP result
                        // is lowercased here, so "DE" becomes "de".
                        return countryFromIP.lowercase()
                    }
                } catch (e: Exception) {
                    AppLog.debug("Failed to parse JSON: ${e.localizedMessage}")
                }
            }
        }
        }

        // If country from IP was not found, fall back to locale or default country
        val fallbackCountry = OnboardingAPI.countryFromLocale(deviceLocale)
        // An empty locale result falls through to defaultCountry.
        return fallbackCountry.takeIf { it.isNotEmpty() } ?: defaultCountry
    } catch (e: Exception) {
        // Network and other errors end here and take the same fallback as a missing IP country.
        AppLog.debug("Error getting country code: ${e.localizedMessage}")

        // Fall back to locale or default country in case of error
        val fallbackCountry = OnboardingAPI.countryFromLocale(deviceLocale)
        return fallbackCountry.takeIf { it.isNotEmpty() } ?: defaultCountry
    }
}

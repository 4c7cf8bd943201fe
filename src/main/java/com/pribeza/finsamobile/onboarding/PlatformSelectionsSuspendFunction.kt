/*
 * Fetches the onboarding configuration for a country and optional affiliate, stores the parsed
 * onboarding data, then hands the same JSON to OnboardingAPI.sendPlatformSelections and suspends
 * until its result arrives. PlatformSelectionsResultCallback saves that result and resumes the
 * coroutine, so the function returns the selections or null. Any exception, including a body that
 * is not JSON, yields null.
 */
package com.pribeza.finsamobile.onboarding

import app.logging.AppLog
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kotlin.coroutines.suspendCoroutine

internal suspend fun platformSelectionsSuspendFunction(
    countryCode: String,
    affID: String,
): OnboardingAPI.PlatformSelectionData? {
    // An empty token is only logged; the request is still sent.
    if (OnboardingAPI.bearerToken.isEmpty()) {
        AppLog.wtf("Token not found")
    }

    AppLog.verbose("backend-by-country country: $countryCode")

    // With countryCode "de" and an empty affID the query is country_code=de&is_onboarding=true; a
    // non-empty affID adds &affiliate_id.
    val url =
        "${OnboardingAPI.siteUrl}/api/backend-by-country?country_code=$countryCode&is_onboarding=true${if (affID.isEmpty()) "" else "&affiliate_id=$affID"}"

    // Create an OkHttpClient instance
    val client = OkHttpClient()

    // Request builder
    val request = Request.Builder()
        .url(url)
        .get()  // Use GET method
        .addHeader("Content-Type", "application/json")
        .addHeader("Authorization", "Bearer ${OnboardingAPI.bearerToken}")
        .build()

    return try {
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body?.string()
            if (responseBody != null) {
                AppLog.verbose(
                    "backend-by-country $responseBody"
                )

                // Parse the entire response into a JSONObject
                val jsonObject = JSONObject(responseBody)

                val onboardingData = OnboardingAPI.parseOnboardingData(
                    jsonObject
                )
                // Onboarding data is saved before platform selections are parsed, so it is kept
                // even if that step yields null.
                OnboardingAPI.saveOnboardingData(onboardingData)

                // Parse platform selections
                suspendCoroutine {
                    OnboardingAPI.sendPlatformSelections(
                        jsonObject.toString().toByteArray()
                    ) { value ->
                        PlatformSelectionsResultCallback(
                            it
                        ).onResult(value)
                    }
                }
            } else {
                null
            }
        } else {
            response.close()
            null
        }
    } catch (e: Exception) {
        AppLog.debug("Network request failed: ${e.message}")
        null
    }
}

/*
 * Fetches platform selections for a country code, then applies them to the activity on the main
 * dispatcher. Any exception from the fetch or the apply is logged, and an error toast is shown on
 * the main dispatcher.
 */
package com.pribeza.finsamobile

import app.logging.AppLog
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun OnboardingActivity.fetchPlatformSelections(countryCode: String) {
    try {
        val data = OnboardingAPI.Companion.fetchPlatformSelection(countryCode)

        withContext(Dispatchers.Main) {
            applyPlatformData(data)
        }
    } catch (e: Exception) {
        AppLog.wtf("Error fetching platform selections: ${e.message}")
        withContext(Dispatchers.Main) {
            showPlatformLoadError()
        }
    }
}

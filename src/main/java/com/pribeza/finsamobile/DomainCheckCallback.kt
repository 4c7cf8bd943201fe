/*
 * Handles the result of a reachability request to a domain. Every outcome (network failure, a
 * non-2xx status, or success) stores the reachable flag in PreferencesManager and then continues
 * onboarding with the host from TradingManager, so onboarding proceeds even when the domain is
 * down. The two unreachable paths also record an exception naming the domain in Crashlytics.
 */
package com.pribeza.finsamobile

import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class DomainCheckCallback(private val domain: String, private val activity: OnboardingActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(Exception("Domain not reachable: $domain"))

        PreferencesManager.setPrimaryDomainReachable(false)

        OnboardingAPI.Companion.continueOnboarding(TradingManager.getServerHost(activity))
    }

    override fun onResponse(call: Call, response: Response) {
        // Only the status matters here, so the body is released at once; isSuccessful reads the
        // status code, which stays available after close. For example, a 503 reply takes the
        // unreachable path below.
        response.close()
        if (!response.isSuccessful) {
            PreferencesManager.setPrimaryDomainReachable(false)
            FirebaseCrashlytics.getInstance().recordException(Exception("Domain not reachable: $domain"))
            OnboardingAPI.Companion.continueOnboarding(TradingManager.getServerHost(activity))
            return
        }

        PreferencesManager.setPrimaryDomainReachable(true)
        OnboardingAPI.Companion.continueOnboarding(TradingManager.getServerHost(activity))
    }
}

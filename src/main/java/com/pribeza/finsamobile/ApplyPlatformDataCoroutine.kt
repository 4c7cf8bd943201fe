/*
 * Passes the data's platform to OnboardingAPI, then stores the whole data on the activity; a null
 * data passes null to both.
 */
package com.pribeza.finsamobile

import com.pribeza.finsamobile.onboarding.OnboardingAPI

fun OnboardingActivity.applyPlatformData(data: OnboardingAPI.PlatformSelectionData?) {
        OnboardingAPI.Companion.setPlatform(data?.platform)
        onboardingData = data
}

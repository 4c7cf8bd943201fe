package com.pribeza.finsamobile.onboarding

import android.graphics.Color
import com.ixrevan.sns.core.data.model.SNSSDKState
import com.ixrevan.sns.core.presentation.helper.ThemeHelper
import com.ixrevan.sns.core.theme.SNSColorElement
import com.ixrevan.sns.core.theme.SNSMetricElement
import com.ixrevan.sns.core.theme.SNSThemeColor
import com.pribeza.finsamobile.ScreenSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Wait

@RunWith(RobolectricTestRunner::class)
class IdentityCheckTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    /**
     * The onboarding's identity step launches the SDK with the app's theme (its colours and card border), and the
     * handed-in documents are pending review. A launch with a token that the vendor refuses renews it through the
     * app's own token handler, and the SDK goes on with the new token to the review.
     */
    @Test
    fun identityStepLaunchesTheSdkWithTheAppThemeAndRenewsARefusedToken() {
        val activity = ScreenSession.onboarding()
        val email = "kyc.${System.nanoTime()}@example.com"
        val states = mutableListOf<SNSSDKState>()
        SumsubAPI.beginOnboarding(activity, "brand-1", email, "en") { states += it }
        assertTrue(Wait.until { SNSSDKState.Pending in states })
        val theme = ThemeHelper.currentTheme()!!
        assertEquals(16, theme.colors.size)
        assertEquals(SNSThemeColor(Color.parseColor("#FC5000")), theme.colors[SNSColorElement.FIELD_TINT])
        assertEquals(SNSThemeColor(Color.parseColor("#a3aab2")), theme.colors[SNSColorElement.CONTENT_WEAK])
        assertEquals(1.0f, theme.metrics[SNSMetricElement.CARD_BORDER_WIDTH])

        states.clear()
        SumsubAPI.startVerification("expired-token", "$email#tn_brand-1", activity, "en") { states += it }
        assertTrue(Wait.until { SNSSDKState.Pending in states })
        assertTrue(states.toString(), states.none { it is SNSSDKState.Failed.Unauthorized })
    }
}

package com.pribeza.finsamobile

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.Wait

@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()


    @Test
    fun withdrawalBelowTheMinimumIsRefusedAndAboveItIsInitiated() {
        ScreenSession.login()
        PreferencesManager.setTnAccessToken(TradingManager.loginResponse!!.token)
        val intent = Intent(RuntimeEnvironment.getApplication(), WithdrawalActivity::class.java)
            .putExtra("trading_account_id", "70001").putExtra("currency", "GBP")
        val activity = Robolectric.buildActivity(WithdrawalActivity::class.java, intent).setup().get()
        val amount = activity.findViewById<EditText>(R.id.amount)
        val error = activity.findViewById<TextView>(R.id.withdrawal_error_view)

        amount.setText("20")
        activity.findViewById<View>(R.id.withdraw).performClick()
        assertEquals("You cannot withdraw less than the minimum (GBP 50) transaction amount.", error.text.toString())

        amount.setText("100")
        activity.findViewById<View>(R.id.withdraw).performClick()
        assertTrue(Wait.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Withdrawal initiated.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun depositPageOpensFromTheSettingsTab() {
        ScreenSession.login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.selectTab(3)
        main.findViewById<View>(R.id.deposit).performClick()
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == GraphActivity::class.java.name }
        val activity = Robolectric.buildActivity(GraphActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // The provider's portal page on the stub, for the signed-in account.
        assertEquals(TradingManager.provider.getDepositUrl() + PreferencesManager.getTnAccountId(), shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)))
        assertTrue(webView.settings.javaScriptEnabled)
    }
}

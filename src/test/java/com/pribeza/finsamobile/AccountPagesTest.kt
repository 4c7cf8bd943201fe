/*
 * Checks two pages reached from the main screen's settings tab after logging in the stub's live
 * account. One is withdrawal, with a minimum amount check and an initiated dialog. The other is a
 * deposit page loaded into a WebView from the API host. settingsTab logs in through LoginActivity
 * and starts MainActivity from the intent it fires, and open clicks an entry and finds the started
 * screen's intent. Wait polls until a condition holds.
 */
package com.pribeza.finsamobile

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pribeza.finsamobile.util.PreferencesManager
import okhttp3.OkHttpClient
import okhttp3.Request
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

    /** Logs the stub's live account in from the log-in screen (remembered) and gives the main screen's settings tab. */
    private fun settingsTab(): MainActivity {
        Wait.servers()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_username).setText("live")
        login.findViewById<EditText>(R.id.et_password).setText("live123")
        login.findViewById<CompoundButton>(R.id.switch_websocket).isChecked = true
        login.findViewById<View>(R.id.trade_row_content).performClick()
        // On a successful log-in LoginActivity finishes, and the intent it started opens
        // MainActivity.
        assertTrue(Wait.until { login.isFinishing })
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        main.selectTab(3)
        return main
    }

    /** Clicks a settings entry, which the live account shows, and gives the screen it starts. */
    private fun open(main: MainActivity, entry: Int, screen: Class<*>): Intent {
        assertEquals(View.VISIBLE, main.findViewById<View>(entry).visibility)
        main.findViewById<View>(entry).performClick()
        // generateSequence pops started intents until one names the wanted screen, skipping any
        // others. It ends at the first null, so first throws if no such intent was started.
        return generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == screen.name }
    }

    @Test
    fun withdrawalBelowTheMinimumIsRefusedAndAboveItIsInitiated() {
        val intent = open(settingsTab(), R.id.withdraw, WithdrawalActivity::class.java)
        val activity = Robolectric.buildActivity(WithdrawalActivity::class.java, intent).setup().get()
        val amount = activity.findViewById<EditText>(R.id.amount)
        val error = activity.findViewById<TextView>(R.id.withdrawal_error_view)

        amount.setText("20")
        activity.findViewById<View>(R.id.withdraw).performClick()
        // An amount of 20 is under the minimum, so the error view shows the message straight away
        // and no dialog opens.
        assertEquals("You cannot withdraw less than the minimum (GBP 50) transaction amount.", error.text.toString())

        amount.setText("100")
        activity.findViewById<View>(R.id.withdraw).performClick()
        // The dialog can appear after the click returns, so the latest dialog is polled until one
        // is showing.
        assertTrue(Wait.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Withdrawal initiated.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun depositPageOpensFromTheSettingsTab() {
        val intent = open(settingsTab(), R.id.deposit, GraphActivity::class.java)
        val activity = Robolectric.buildActivity(GraphActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // The provider's portal page on the stub, for the signed-in account.
        val url = shadowOf(webView).lastLoadedUrl
        // The loaded URL must start with the api_base_url string resource, so the page comes from
        // the same host as the app's API.
        assertTrue(url.startsWith(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)))
        assertTrue(webView.settings.javaScriptEnabled)
        // The page knows the account and takes the session token that the screen puts in the page's storage.
        val page = OkHttpClient().newCall(Request.Builder().url(url + "?access_token=" + PreferencesManager.getTnAccessToken()).build()).execute()
        assertEquals(200, page.code)
    }
}

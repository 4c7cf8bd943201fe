package com.pribeza.finsamobile

import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import com.pribeza.finsamobile.rest.models.Market
import com.pribeza.finsamobile.rest.models.User
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.RealmProvider
import io.realm.Realm
import testsupport.Wait

/** Logs in as the app does and puts markets into watchlists. */
object ScreenSession {
    /** Logs in from the log-in screen and gives the screen it starts. */
    @JvmStatic
    @JvmOverloads
    fun logIn(user: String, password: String, demo: Boolean, remember: Boolean = false): Intent {
        Wait.servers()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_username).setText(user)
        login.findViewById<EditText>(R.id.et_password).setText(password)
        login.findViewById<CompoundButton>(R.id.cb_demo).isChecked = demo
        login.findViewById<CompoundButton>(R.id.switch_websocket).isChecked = remember
        login.findViewById<View>(R.id.trade_row_content).performClick()
        assertTrue(Wait.until { login.isFinishing })
        return Shadows.shadowOf(login).nextStartedActivity
    }

    /** Logs the stub's live account in from the log-in screen and gives the session id that the app keeps. */
    fun login(): String {
        logIn("live", "live123", false)
        return PreferencesManager.getAccessToken()
    }

    /**
     * Opens the sign-up wizard and waits for its risk warning: the content service's pages and that warning load in
     * parallel, and a reply that lands after the test would reach the next test while its application is set up.
     */
    fun onboarding(): OnboardingActivity {
        Wait.servers()
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java, Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java)).setup().get()
        assertTrue(Wait.until { activity.findViewById<TextView>(R.id.info_text).text.isNotEmpty() })
        return activity
    }

    /** Picks the watchlist in the main screen's spinner once its list shows, as a user does (the spinner hides its selected item). */
    @JvmStatic
    fun pickWatchlist(main: MainActivity, name: String) {
        assertTrue(Wait.until { main.watchlistRecycler != null && main.currencySpinner.getItems<String>()?.contains(name) == true })
        if (main.currencySpinner.text == name) return // shown already
        main.currencySpinner.expand()
        val rows = main.currencySpinner.listView
        rows.performItemClick(null, (0 until rows.adapter.count).first { rows.adapter.getItem(it) == name }, 0)
    }

    /** Puts markets into a watchlist on the server and in the app's database, as the watchlist tab stores them. */
    fun watchlist(name: String, vararg marketIds: Long): Realm {
        val realm = Realm.getInstance(RealmProvider.createRealmConfig(RuntimeEnvironment.getApplication()))
        PreferencesManager.setSelectedWatchlist(name)
        marketIds.forEachIndexed { order, id ->
            App.apiClient.service.addWatchlist(PreferencesManager.getAccessToken(), name, id.toString()).execute()
            val market: Market = App.apiClient.service.getMarketDetailsWithMarketID(PreferencesManager.getAccessToken(), id.toString(), "1").execute().body()!!
            realm.executeTransaction {
                market.setOrder(order)
                market.setMarketTradingType(PreferencesManager.getDefaultTrading())
                market.getUsers().add(User("live", order, name))
                it.copyToRealm(market)
            }
        }
        return realm
    }
}

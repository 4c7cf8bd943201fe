package com.pribeza.finsamobile

import org.robolectric.RuntimeEnvironment
import com.pribeza.finsamobile.rest.models.Market
import com.pribeza.finsamobile.rest.models.User
import com.pribeza.finsamobile.rest.models.Provider
import com.google.gson.Gson
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.RealmProvider
import com.pribeza.finsamobile.util.TradingManager
import io.realm.Realm
import testsupport.Wait

/** Logs the stub's live account in through the app's login call and keeps the session as the app does. */
object ScreenSession {
    fun login(): String {
        Wait.servers()
        PreferencesManager.init(RuntimeEnvironment.getApplication())
        val login = App.apiClient.jsonService.login2("live", "live123", "127.0.0.1", "WSM305", "1").execute().body()!! // as LoginRepository logs in
        PreferencesManager.setAccessToken(login.sid)
        PreferencesManager.setUsername("live")
        TradingManager.loginResponse = login
        // As the login repository keeps them: the account's currency lists.
        PreferencesManager.setCurrencies(login.currencyCode)
        PreferencesManager.setCfdCurrencies(login.cfdCurrencyCode)
        // As LoginActivity selects the broker: the first of assets/providers.json.
        val app = RuntimeEnvironment.getApplication()
        val providers = app.assets.open("providers.json").reader().use { Gson().fromJson(it, Array<Provider>::class.java) }
        PreferencesManager.setSelectedProvider(providers.first())
        TradingManager.provider = providers.first()
        return login.sid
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

/*
 * Handles the response to the CFD market details request that BrowseActivity sends when a market
 * tapped as favorite is not stored yet. A successful body is inserted into the activity's realm
 * once. Then, if its MarketID is not 0, the brief at the clicked position is marked favorite, its
 * quote is subscribed, watchlist changes are flagged, the server add runs and the list refreshes.
 * A MarketID of 0 is treated as unavailable, and request failures show a retry message.
 */
package com.pribeza.finsamobile

import android.widget.Toast
import com.pribeza.finsamobile.pricing.PriceConnectionHandler
import com.pribeza.finsamobile.rest.models.Market
import com.pribeza.finsamobile.rest.models.User
import com.pribeza.finsamobile.util.PreferencesManager
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class CfdMarketAddCallback(
    private val activity: BrowseActivity,
    private val position: Int
) : Callback<Market> {

    /**
     * Stores the market with order 99, the default trading type and a user entry for the selected
     * watchlist, but only if no Market with that ID exists yet. ID 0 is never stored.
     */
    private fun insertMarketIfNeeded(market: Market, realm: Realm) {
        if (market.getMarketID() == 0L)
            return

        val marketCount = realm.where(Market::class.java)
            .equalTo("MarketID", market.getMarketID())
            .count()

        if (marketCount == 0L) {
            market.setOrder(99)
            market.setMarketTradingType(PreferencesManager.getDefaultTrading())
            market.getUsers()?.add(User(PreferencesManager.getUsername(), 99, PreferencesManager.getSelectedWatchlist()))

            realm.copyToRealm(market)
        }
    }

    /**
     * Runs inside a transaction because briefs holds Realm-managed rows. The size check covers
     * briefs having been replaced by a shorter list since the tap.
     */
    private fun markMarketAsFavorite(position: Int, realm: Realm) {
        if (activity.briefs!!.size > position)
            activity.briefs!![position]?.isFavorite = 1
    }

    override fun onFailure(call: Call<Market>, t: Throwable) {
        Toast.makeText(
            activity,
            "Error encountered while downloading market. Please try again.",
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onResponse(call: Call<Market>, response: Response<Market>) {
        if (response.isSuccessful) {
            val market = response.body()!!
            try {
                activity.realm!!.executeTransaction {
                    insertMarketIfNeeded(market, it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The finally block runs even when the insert threw, so the outcome here depends
                // only on the market ID.
                if (market.getMarketID() != 0L) {
                    activity.realm!!.executeTransaction {
                        markMarketAsFavorite(
                            position,
                            it
                        )
                    }
                    PriceConnectionHandler.instance?.subscribeQuote(market.getQuoteID().toInt())
                    PreferencesManager.setHasWatchlistChanges(true)
                    if (activity.briefs!!.size > position) {
                        activity.addMarketToWatchlist(activity.briefs!![position]!!.id, PreferencesManager.getSelectedWatchlist())
                        Toast.makeText(
                            activity,
                            activity.briefs!![position]?.n + " has been added to " + PreferencesManager.getSelectedWatchlist() + " Watchlist",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    activity.marketAdapter!!.notifyDataSetChanged()
                } else {
                    Toast.makeText(
                        activity,
                        "Market is not available. Try again later.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else {
            Timber.tag("pribeza").wtf("%s", response.message())
            Toast.makeText(
                activity,
                "Error encountered while downloading market. Please try again.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

/*
 * Walks BrowseActivity from a refreshed catalogue into a group, searches for a market and marks it
 * as a favourite. The change is then checked in the local Realm, on the server's watchlist and in
 * preferences. ScreenSession logs in and sets up a watchlist named Browse, returning the Realm
 * used for the local check.
 */
package com.pribeza.finsamobile

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.rest.models.Market
import com.pribeza.finsamobile.util.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Wait

@RunWith(RobolectricTestRunner::class)
class BrowseActivityTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    @Test
    fun browseAGroupSearchAMarketAndAddItToTheWatchlist() {
        val sid = ScreenSession.login()
        val realm = ScreenSession.watchlist("Browse", 1001)
        val activity = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)

        shadowOf(activity).clickMenuItem(R.id.refresh) // the compressed catalogue
        // Four group entries must load before any row is clicked, and settle gives the list time
        // to lay out so the view holders exist.
        assertTrue(Wait.until { activity.groupInfos.size == 4 })
        Wait.settle(100)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // "Forex" groups
        Wait.settle(100)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // its first group
        // Every brief in the opened group must share the first one's mid, and size > 1 keeps that
        // check from passing on a single brief.
        assertTrue(activity.briefs!!.all { it.mid == activity.briefs!![0]!!.mid } && activity.briefs!!.size > 1)

        val search = activity.findViewById<Toolbar>(R.id.my_toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // Submitting the query narrows the briefs to the single market with id 2002, the one
        // favourited below.
        search.setQuery("gbp/usd", true)
        assertEquals(listOf("2002"), activity.briefs!!.map { it.id })
        Wait.settle(100)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.favoriteIcon).performClick()
        // The favourite is checked in three places: Realm linking market 2002 to the Browse
        // watchlist, the server's watchlist for this session, and the isFavorite flag together
        // with the pending-changes preference.
        assertTrue(Wait.until { realm.where(Market::class.java).equalTo("MarketID", 2002L).equalTo("users.watchlist", "Browse").count() == 1L })
        assertTrue(Wait.until {
            App.apiClient.jsonService.getClientWatchlist(sid, "0").execute().body()!!.any { it.n == "Browse" && it.mid == 2002L }
        })
        assertEquals(1, activity.briefs!![0]!!.isFavorite)
        assertTrue(PreferencesManager.hasWatchlistChanges())
    }
}

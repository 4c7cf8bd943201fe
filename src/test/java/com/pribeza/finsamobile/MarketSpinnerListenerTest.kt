/*
 * Tests the watchlist spinner on MainActivity: the refusal once the watchlist limit is reached,
 * creating a watchlist whose market is picked in BrowseActivity, and unsubscribing prices when the
 * list changes. Each test logs in through ScreenSession.login, builds MainActivity and polls until
 * its watchlists have loaded; server state is changed or checked directly through App.apiClient.
 * Spinner rows are clicked at one less than the label index, because the spinner's list leaves out
 * its selected first item.
 */
package com.pribeza.finsamobile

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import com.pribeza.finsamobile.pricing.PriceConnectionHandler
import com.pribeza.finsamobile.pricing.PriceMessage
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.Wait

@RunWith(RobolectricTestRunner::class)
class MarketSpinnerListenerTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    @Test
    fun aThirteenthWatchlistIsRefused() {
        // Logs in and returns the session id used by the direct watchlist calls below.
        val sid = ScreenSession.login()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertTrue(Wait.until { main.watchlistRecycler != null })
        // Nine more watchlists on the server fill the spinner to twelve labels with the default, popular and add items.
        val names = (1..9).map { "List $it" }
        // Each new list is created holding market 1001.
        names.forEach { App.apiClient.service.addWatchlist(sid, it, "1001").execute() }
        // The finally block removes the nine lists even when an assertion fails, so later tests
        // start with the usual spinner.
        try {
            // Pausing and resuming makes the main screen read its watchlists from the server
            // again.
            controller.pause().resume()
            assertTrue(Wait.until { main.currencySpinner.getItems<String>().size >= 12 })
            // Label count taken before the refused add, to show that it stays the same.
            val labels = TradingManager.currencyLabels.size
            main.currencySpinner.expand()
            // Index size - 2 is the last label, the add item: with 12 labels that is row 10.
            main.currencySpinner.listView.performItemClick(null, main.currencySpinner.getItems<String>().size - 2, 0)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("You have reached the limit"))
            assertEquals(labels, TradingManager.currencyLabels.size)
            // generateSequence drains the started activities until it reaches null; none of them
            // may be BrowseActivity, because a refused add must not go on to pick a market.
            assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.component?.className == BrowseActivity::class.java.name })
        } finally {
            names.forEach { App.apiClient.service.removeWatchlist(sid, it, "1001").execute() }
        }
    }

    @Test
    fun aWatchlistIsCreatedFromTheSpinnerWithTheMarketPickedInBrowse() {
        val sid = ScreenSession.login()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val add = main.getString(R.string.add_watchlist_item)
        // Ready once the recycler exists and the add item is the spinner's last label.
        assertTrue(Wait.until { main.watchlistRecycler != null && main.currencySpinner.getItems<String>()?.lastOrNull() == add })

        // The spinner hides its selected first item, so the last label is one row up in its list.
        main.currencySpinner.expand()
        val rows = main.currencySpinner.listView
        rows.performItemClick(null, main.currencySpinner.getItems<String>().size - 2, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.editTextDialogUserInput)!!.setText("Currencies")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Wait.settle(50)
        // first() fails the test if creating the list started no BrowseActivity.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == BrowseActivity::class.java.name }

        val browse = Robolectric.buildActivity(BrowseActivity::class.java, intent).setup().get()
        val search = browse.findViewById<Toolbar>(R.id.my_toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // Submitting the search lists matching markets; the star on the first row adds that market
        // to the new list.
        search.setQuery("gbp/usd", true)
        Wait.settle(100)
        browse.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<android.view.View>(R.id.favoriteIcon).performClick()
        val type = if (PreferencesManager.getDefaultTrading() == 1) "0" else "1" // as the main screen asks
        // Polls the server until a watchlist named "Currencies" holds market 2002.
        assertTrue(Wait.until {
            App.apiClient.jsonService.getClientWatchlist(sid, type).execute().body()!!.any { it.n == "Currencies" && it.mid == 2002L }
        })

        // Back on the main screen the watchlists are read from the server again: the new one is shown with its market.
        controller.pause().resume()
        assertTrue(Wait.until { main.currencySpinner.text == "Currencies" && main.markets.map { it.getMarketID() } == listOf(2002L) })
    }

    @Test
    fun switchingTheWatchlistUnsubscribesTheMarketsItLeaves() {
        ScreenSession.login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val popular = main.getString(R.string.default_popular_watchlist_name)
        assertTrue(Wait.until { main.watchlistRecycler != null && main.currencySpinner.getItems<String>()?.contains(popular) == true })
        // Quote ids of the markets on the first list; the test waits until all of them are
        // subscribed before switching away.
        val left = main.markets.map { it.getQuoteID() }
        assertTrue(Wait.until { left.isNotEmpty() && subscribedQuotes().containsAll(left) })
        Wait.settle(1500) // the price requests of the first load come back

        main.currencySpinner.expand()
        // The popular list is clicked at its label index minus 1, for the same hidden-first-item
        // reason.
        main.currencySpinner.listView.performItemClick(null, main.currencySpinner.getItems<String>().indexOf(popular) - 1, 0)
        // Quotes of open positions are exempt from the check, since they may stay subscribed after
        // the switch.
        val held = TradingManager.openBets?.values?.map { it.getQuoteID().toLong() }.orEmpty()
        assertTrue(Wait.until { subscribedQuotes().none { it in left && it !in held } })
    }

    /** The quotes that the app's price connection is subscribed to. */
    private fun subscribedQuotes() = (PriceConnectionHandler::class.java.getDeclaredField("quoteSubscriptions")
        .apply { isAccessible = true }.get(PriceConnectionHandler.instance) as ArrayList<*>)
        .toTypedArray().filterIsInstance<PriceMessage>().map { it.quoteId }
}

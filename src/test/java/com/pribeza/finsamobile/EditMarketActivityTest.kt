package com.pribeza.finsamobile

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.rest.models.Market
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
import org.robolectric.shadows.ShadowToast
import testsupport.Wait
import unnamed.MarketAdapter

@RunWith(RobolectricTestRunner::class)
class EditMarketActivityTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    private fun serverWatchlists(sid: String) =
        App.apiClient.jsonService.getClientWatchlist(sid, "0").execute().body()!!.map { it.n to it.mid }

    private fun rename(activity: EditMarketActivity, name: String) {
        shadowOf(activity).clickMenuItem(R.id.edit_market_rename)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.inputWatchListName)!!.setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Wait.settle(50)
    }

    /** The main screen's Home button: the editor of the watchlist it shows. */
    private fun openEditor(main: MainActivity): EditMarketActivity {
        shadowOf(main).clickMenuItem(android.R.id.home)
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == EditMarketActivity::class.java.name }
        return Robolectric.buildActivity(EditMarketActivity::class.java, intent).setup().get()
    }

    @Test
    fun renameRemoveAndReorderAWatchlist() {
        val sid = ScreenSession.login()
        val realm = ScreenSession.watchlist("Indices", 1001, 1002, 1003)
        TradingManager.currencyLabels = arrayListOf("Favourites", "Indices", "FX")
        val activity = Robolectric.buildActivity(EditMarketActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.MarketslistView_edit)
        assertEquals(3, list.adapter!!.itemCount)

        rename(activity, "FX") // the name of another watchlist is refused
        assertEquals(activity.getString(R.string.msg_watchlist_exists), ShadowToast.getTextOfLatestToast())
        rename(activity, "Majors")
        assertTrue(Wait.until { PreferencesManager.getSelectedWatchlist() == "Majors" })
        assertTrue(serverWatchlists(sid).any { it.first == "Majors" } && serverWatchlists(sid).none { it.first == "Indices" })

        // Drag the third market to the top, one row at a time as the touch helper moves it; the order is written back.
        val adapter = list.adapter as MarketAdapter
        adapter.moveItem(2, 1)
        adapter.moveItem(1, 0)
        adapter.persistOrder()
        val ordered = realm.where(Market::class.java).equalTo("users.watchlist", "Majors").sort("Order").findAll().map { it.getMarketID() }
        assertEquals(listOf(1003L, 1001L, 1002L), ordered)

        // Remove mode: tick the first row, then leave remove mode to delete it.
        shadowOf(activity).clickMenuItem(R.id.edit_market_remove)
        Wait.settle(100)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.checkbox).performClick()
        shadowOf(activity).clickMenuItem(R.id.edit_market_save)
        assertEquals(2, adapter.itemCount)
        assertTrue(Wait.until { serverWatchlists(sid).none { it.second == 1003L } })
    }

    @Test
    fun theDefaultWatchlistOffersNoRename() {
        ScreenSession.login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Wait.until { main.watchlistRecycler != null })
        // Home opens the editor for the shown watchlist, the default one (the server's popular markets).
        val activity = openEditor(main)
        Wait.settle(50)
        val menu = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.edit_market_remove).isVisible && !menu.findItem(R.id.edit_market_rename).isVisible)
    }

    @Test
    fun aWatchlistIsDeletedWithItsLastMarket() {
        val sid = ScreenSession.login()
        // On the server before the main screen opens, which asks for the watchlists twice as it opens (replies can cross).
        ScreenSession.watchlist("Commodities", 3002, 3003)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        ScreenSession.pickWatchlist(main, "Commodities")
        assertTrue(Wait.until { main.currencySpinner.text == "Commodities" })

        // Home opens the editor for the shown watchlist; remove mode, tick every market, save.
        val activity = openEditor(main)
        val list = activity.findViewById<RecyclerView>(R.id.MarketslistView_edit)
        shadowOf(activity).clickMenuItem(R.id.edit_market_remove)
        Wait.settle(100)
        for (row in 0 until 2) list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<CheckBox>(R.id.checkbox).performClick()
        shadowOf(activity).clickMenuItem(R.id.edit_market_save)
        val type = if (PreferencesManager.getDefaultTrading() == 1) "0" else "1" // as the main screen asks
        assertTrue(Wait.until { App.apiClient.jsonService.getClientWatchlist(sid, type).execute().body()!!.none { it.n == "Commodities" } })

        // Back on the main screen the watchlist is gone from the spinner and another one is shown.
        controller.pause().resume()
        assertTrue(Wait.until { !main.currencySpinner.getItems<String>().contains("Commodities") && main.currencySpinner.text != "Commodities" })
    }
}

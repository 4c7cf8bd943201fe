package com.pribeza.finsamobile

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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

    @Test
    fun aThirteenthWatchlistIsRefused() {
        ScreenSession.login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Wait.until { main.watchlistRecycler != null })
        TradingManager.currencyLabels = ArrayList((1..12).map { "List $it" })

        MarketSpinnerListener(main).onItemSelected(main.currencySpinner, 11, 0, main.getString(R.string.add_watchlist_item))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("You have reached the limit"))
        assertEquals(12, TradingManager.currencyLabels.size)
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.component?.className == BrowseActivity::class.java.name })
    }
}

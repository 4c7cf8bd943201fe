/*
 * These tests follow a trading signal from the signal feed to an order ticket, either by tapping
 * it in the main screen's list or by opening the main screen with a signal link. After
 * ScreenSession logs in, each test builds MainActivity and waits until the feed has filled
 * signalRecycler and TradingManager.signalMarkets. Robolectric only queues the intents that
 * activities start, so each test takes the next screen's intent from that queue and builds the
 * screen by hand. assertSellOrder checks the ticket that both ordering paths open, and
 * openADealFromASignal then places the order and polls the server's open orders until it appears.
 */
package com.pribeza.finsamobile

import android.webkit.WebView
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.pribeza.finsamobile.util.PreferencesManager
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import com.pribeza.finsamobile.util.TradingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Wait

@RunWith(RobolectricTestRunner::class)
class SignalDetailActivityTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    @Test
    fun openASignalFromTheSignalsTabAndItsChart() {
        // Logging in first leaves a session id in PreferencesManager before the main screen is
        // built; login returns that id.
        ScreenSession.login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The signals tab's list is filled by SignalLoadCallback from the signal feed.
        assertTrue(Wait.until { (main.signalRecycler?.adapter?.itemCount ?: 0) > 0 })
        // The tab's daily report (GetDailyReport) is shown in its WebView.
        val report = main.findViewById<WebView>(R.id.report_daily_localstore)
        // The null-safe chain yields null, not false, until the WebView has loaded data, hence the
        // comparison with true.
        assertTrue(Wait.until { shadowOf(report).lastLoadDataWithBaseURL?.data?.contains("Signals") == true })
        main.selectTab(5)
        // The settle lets the tab switch lay out the list; findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        Wait.settle(100)
        main.signalRecycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // nextStartedActivity removes one queued intent per call, so this skips intents started
        // earlier until it reaches SignalDetailActivity's; if the queue empties first, the
        // sequence ends and first throws NoSuchElementException.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == SignalDetailActivity::class.java.name }

        val detail = Robolectric.buildActivity(SignalDetailActivity::class.java, intent).setup().get()
        // This assumes that row 0 of the list shows the first market of the feed.
        val signal = TradingManager.signalMarkets[0]
        assertEquals(signal.product.name, detail.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(signal.report.stop, detail.findViewById<TextView>(R.id.tv_stop).text.toString())
        // The chart image comes from the stub, cropped by TopRightCropTransformation.
        assertTrue(Wait.until { detail.findViewById<ImageView>(R.id.iv_chart).drawable != null })
    }

    /** Opens the main screen and waits for the signal feed; the index of its first sell signal. */
    private fun sellSignal(): Pair<MainActivity, Int> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Wait.until { (main.signalRecycler?.adapter?.itemCount ?: 0) > 0 })
        // This returns -1 if no signal's direction is "1", and the callers' signalMarkets[index]
        // then throws.
        return main to TradingManager.signalMarkets.indexOfFirst { it.report.direction == "1" }
    }

    /** The ticket opened with a signal's sell order: the entry level, the sell side, limit and stop attached. */
    private fun assertSellOrder(ticket: MarketDetailActivity, entry: String) {
        val level = ticket.findViewById<EditText>(R.id.price_input)
        // The price field is compared as text, so the ticket must show the report's entry string
        // exactly as the feed gives it.
        assertTrue(Wait.until { level.text.toString() == entry })
        assertEquals(1, ticket.orderType)
        assertTrue(MarketDetailActivity.getLimitSwitch(ticket).isChecked && MarketDetailActivity.getStopLossSwitch(ticket).isChecked)
    }

    @Test
    fun openADealFromASignal() {
        val sid = ScreenSession.login()
        val (main, index) = sellSignal()
        val report = TradingManager.signalMarkets[index].report
        main.selectTab(5)
        // Scrolling and settling lays out the row at index, which may start off-screen; without it
        // the view holder lookup below is null.
        main.signalRecycler.scrollToPosition(index)
        Wait.settle(100)
        main.signalRecycler.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == SignalDetailActivity::class.java.name }
        val detail = Robolectric.buildActivity(SignalDetailActivity::class.java, intent).setup().get()

        // Children are cast to Button one by one until the text matches, so a non-Button child
        // before the match throws ClassCastException.
        detail.findViewById<LinearLayout>(R.id.ll_buttons).children.first { (it as Button).text == "Add Signal to Order Ticket" }.performClick()
        val ticket = Robolectric.buildActivity(MarketDetailActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        assertSellOrder(ticket, report.sellEntryTarget1)
        ticket.findViewById<EditText>(R.id.amount_input).setText("2")
        ticket.findViewById<android.view.View>(R.id.market_detail_action_button).performClick()
        Wait.settle(200)
        // The confirm dialog is treated as optional: its positive button is clicked only if the
        // latest dialog is a showing AlertDialog.
        if (ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The server holds a sell order at the signal's entry, its stop and first target attached (to the whole point).
        val order = { App.apiClient.service.getOpenOrders(sid, "GBP", "1").execute().body()!!.openingOrder.orEmpty()
            .firstOrNull { it.marketID == report.marketId && it.limitOrderPrice == report.sellEntryTarget1 } }
        // order is a lambda, so each poll fetches the open orders again; it finds the order by
        // market id and by a limit price equal to the entry string.
        assertTrue(Wait.until { order() != null })
        assertEquals("Sell", order()!!.direction)
        // Both sides are parsed to Double and compared within 0.0001, so "1.2" and "1.20" match.
        assertEquals(report.stop.toDouble(), order()!!.getIDOStopOrderPrice().toDouble(), 0.0001)
        assertEquals(report.sellTarget1.toDouble(), order()!!.getIDOLimitOrderPrice().toDouble(), 0.0001)
    }

    @Test
    fun aSignalLinkOpensTheTicketWithTheSignalsOrder() {
        ScreenSession.login()
        val (_, index) = sellSignal()
        val report = TradingManager.signalMarkets[index].report
        // The link's signal id is the hashed id the feed names the signal's chart by.
        val hashed = report.piaChart.removePrefix("signal-").removeSuffix(".png")
        val link = android.net.Uri.parse("https://app.example/landing-dp?em=live&acctid=${TradingManager.loginResponse!!.clientLoginInfo.alphaCode}&signal_id=$hashed&bta=k1")
        val main = Robolectric.buildActivity(MainActivity::class.java, android.content.Intent(android.content.Intent.ACTION_VIEW, link)).setup().get()
        var opened: android.content.Intent? = null
        // Each poll removes one queued intent, so intents for other screens are dropped; opened
        // keeps the ticket's intent once found.
        assertTrue(Wait.until { opened = shadowOf(main).nextStartedActivity; opened?.component?.className == MarketDetailActivity::class.java.name })
        assertTrue(opened!!.getBooleanExtra("signaldp_order", false))
        assertSellOrder(Robolectric.buildActivity(MarketDetailActivity::class.java, opened).setup().get(), report.sellEntryTarget1)
    }
}

/*
 * This test drives price alerts from the watchlist. Each market row opens its ticket, and the
 * ticket's edit action opens ManageAlertActivity for that market. openAlerts pauses the main
 * screen before it builds the ticket, and the loop resumes it after each market, in the same order
 * a user going back would. The last market's alert screen then has an empty price level refused,
 * gets an alert 2% above the ask, and has that alert deleted through its context menu.
 * Notification permission is granted first.
 */
package com.pribeza.finsamobile

import android.Manifest
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import testsupport.Wait
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ManageAlertActivityTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    /** Opens the price alerts of the watchlist's row as a user does: the row opens the ticket, its toolbar action the alerts. */
    private fun openAlerts(main: ActivityController<MainActivity>, watchlist: RecyclerView, row: Int): ManageAlertActivity {
        // Scrolling first lets the row get a view holder, which the poll below reads.
        watchlist.scrollToPosition(row)
        // A row is tapped once it shows its prices.
        assertTrue(Wait.until {
            // A row that is missing or has a price that is not a number counts as 0, so polling
            // goes on until a positive bid shows.
            val price = watchlist.findViewHolderForAdapterPosition(row)?.itemView?.findViewById<TextView>(R.id.market_list_desc_buyTv)
            (price?.text?.toString()?.toDoubleOrNull() ?: 0.0) > 0
        })
        watchlist.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // The row's tap started the ticket. Its intent is taken from the main screen's shadow.
        val ticketIntent = shadowOf(main.get()).nextStartedActivity
        main.pause()
        val ticket = Robolectric.buildActivity(MarketDetailActivity::class.java, ticketIntent).setup().get()
        assertTrue(Wait.until { ticket.buyManualMode }) // the ticket has the market's details from the server
        // The edit action is clicked only after the ticket has its details, and the intent it
        // starts is used to build the alert screen.
        shadowOf(ticket).clickMenuItem(R.id.action_edit)
        return Robolectric.buildActivity(ManageAlertActivity::class.java, shadowOf(ticket).nextStartedActivity).setup().get()
    }

    @Test
    fun createListAndDeleteAPriceAlertFromTheTicket() {
        // Notification permission is granted before any alert screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = Robolectric.buildActivity(MainActivity::class.java, ScreenSession.logIn("live", "live123", false)).setup()
        val watchlist = main.get().findViewById<RecyclerView>(R.id.watchlist)
        assertTrue(Wait.until { (watchlist.adapter?.itemCount ?: 0) >= 3 })
        // Each market of the watchlist opens its alerts with its prices.
        lateinit var activity: ManageAlertActivity
        // Every row of the watchlist is opened. The variable keeps the last market's alert screen
        // for the steps after the loop.
        for (row in 0 until watchlist.adapter!!.itemCount) {
            activity = openAlerts(main, watchlist, row)
            assertTrue(activity.findViewById<TextView>(R.id.buy_price).text.toString().toDouble() > 0)
            main.resume() // back on the main screen
        }
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val input = activity.findViewById<EditText>(R.id.price_level_input)

        activity.findViewById<android.view.View>(R.id.buy_layout).performClick()
        // The buy side is picked and the level is left empty. Submitting must be refused with a
        // toast.
        input.setText("")
        activity.findViewById<android.view.View>(R.id.new_alert_button).performClick()
        assertEquals("Invalid Price Level Input", ShadowToast.getTextOfLatestToast())

        val ask = activity.findViewById<TextView>(R.id.buy_price).text.toString().toDouble()
        // The level is 2% above the ask, for example an ask of 1.25000 gives 1.27500. The US
        // locale keeps a decimal point in the text.
        input.setText(String.format(Locale.US, "%.5f", ask * 1.02))
        activity.findViewById<android.view.View>(R.id.new_alert_button).performClick()
        assertTrue(Wait.until { list.adapter!!.itemCount == 1 })
        // The one new alert must be listed with the status Active.
        assertEquals("Active", activity.getAlertAdapter()!!.getItem(0)!!.alertStatus)

        // A long press picks the alert and opens its context menu; "Delete Alert" deletes it.
        Wait.settle(100)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        activity.onContextItemSelected(RoboMenuItem().apply { title = "Delete Alert" })
        // After the delete action, the test waits until the list is empty again.
        assertTrue(Wait.until { list.adapter!!.itemCount == 0 })
    }
}

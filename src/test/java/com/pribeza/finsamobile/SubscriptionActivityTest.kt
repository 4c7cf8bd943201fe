package com.pribeza.finsamobile

import android.content.DialogInterface
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.util.TradingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.trading.TradingServer
import testsupport.Wait

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    private fun subscribe(activity: SubscriptionActivity): AlertDialog {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        Wait.settle(100)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.subscribeButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled) // until the terms are accepted
        dialog.findViewById<CheckBox>(R.id.checkbox)!!.performClick()
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return dialog
    }

    @Test
    fun plansAreListedAndAnUnpaidPlanIsNotSubscribed() {
        val sid = ScreenSession.login()
        // The gate: a market whose data needs a plan opens the plans instead of its ticket.
        // The watchlist is on the server before the main screen opens: the screen asks for the watchlists twice as it opens,
        // and a reply from before a change can land after the later one.
        ScreenSession.watchlist("Shares", 4001)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ScreenSession.pickWatchlist(main, "Shares")
        assertTrue(Wait.until { main.currencySpinner.text == "Shares" && main.watchlistRecycler.findViewHolderForAdapterPosition(0) != null })
        main.watchlistRecycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val plans = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className != null }
        assertEquals(SubscriptionActivity::class.java.name, plans.component!!.className)
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java, plans).setup().get()
        assertTrue(Wait.until { activity.planAdapter?.itemCount == 2 })
        assertEquals("Shares Live Data - Monthly", activity.planAdapter!!.getPlan(0)!!.name)

        val asked = subscribe(activity)
        assertTrue(Wait.until { ShadowToast.getTextOfLatestToast()?.startsWith("Payment for this plan has not been received") == true })
        // The gate stays shut: a fresh login still has no subscribed super group.
        assertTrue(ScreenSession.login().let { TradingManager.loginResponse!!.subscriptionSuperGroupID.isNullOrEmpty() })

        // Only the test's own call marks the plan paid; then the same confirmation is approved.
        TradingServer.markPlanPaid("live", 1)
        subscribe(activity)
        assertTrue(Wait.until { ShadowDialog.getLatestDialog().let { it !== asked && it.isShowing && it is AlertDialog && it.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "Re-login Now" } })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Wait.settle(50)
        assertTrue(activity.isFinishing)
        assertTrue(org.robolectric.Shadows.shadowOf(activity).resultIntent.getBooleanExtra("has_logout", false))
        assertTrue(sid.isNotEmpty())
    }
}

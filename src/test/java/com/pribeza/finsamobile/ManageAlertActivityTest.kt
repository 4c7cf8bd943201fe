package com.pribeza.finsamobile

import android.Manifest
import android.content.Intent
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import testsupport.Wait
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ManageAlertActivityTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    @Test
    fun createListAndDeleteAPriceAlert() {
        ScreenSession.login()
        ScreenSession.watchlist("Alerts", 2001)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val intent = Intent(RuntimeEnvironment.getApplication(), ManageAlertActivity::class.java).putExtra("selected_market", 2001L)
        val activity = Robolectric.buildActivity(ManageAlertActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val input = activity.findViewById<EditText>(R.id.price_level_input)

        activity.findViewById<android.view.View>(R.id.buy_layout).performClick()
        input.setText("")
        activity.findViewById<android.view.View>(R.id.new_alert_button).performClick()
        assertEquals("Invalid Price Level Input", ShadowToast.getTextOfLatestToast())

        val ask = activity.findViewById<TextView>(R.id.buy_price).text.toString().toDouble()
        input.setText(String.format(Locale.US, "%.5f", ask * 1.02))
        activity.findViewById<android.view.View>(R.id.new_alert_button).performClick()
        assertTrue(Wait.until { list.adapter!!.itemCount == 1 })
        assertEquals("Active", activity.getAlertAdapter()!!.getItem(0)!!.alertStatus)

        // A long press picks the alert and opens its context menu; "Delete Alert" deletes it.
        Wait.settle(100)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        activity.onContextItemSelected(RoboMenuItem().apply { title = "Delete Alert" })
        assertTrue(Wait.until { list.adapter!!.itemCount == 0 })
    }
}

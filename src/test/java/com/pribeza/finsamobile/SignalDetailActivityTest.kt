package com.pribeza.finsamobile

import android.webkit.WebView
import android.widget.ImageView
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

    @Test
    fun openASignalFromTheSignalsTabAndItsChart() {
        ScreenSession.login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The signals tab's list is filled by SignalLoadCallback from the signal feed.
        assertTrue(Wait.until { (main.signalRecycler?.adapter?.itemCount ?: 0) > 0 })
        // The tab's daily report (GetDailyReport) is shown in its WebView.
        val report = main.findViewById<WebView>(R.id.report_daily_localstore)
        assertTrue(Wait.until { shadowOf(report).lastLoadDataWithBaseURL?.data?.contains("Signals") == true })
        main.selectTab(5)
        Wait.settle(100)
        main.signalRecycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == SignalDetailActivity::class.java.name }

        val detail = Robolectric.buildActivity(SignalDetailActivity::class.java, intent).setup().get()
        val signal = TradingManager.signalMarkets[0]
        assertEquals(signal.product.name, detail.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(signal.report.stop, detail.findViewById<TextView>(R.id.tv_stop).text.toString())
        // The chart image comes from the stub, cropped by TopRightCropTransformation.
        assertTrue(Wait.until { detail.findViewById<ImageView>(R.id.iv_chart).drawable != null })
    }
}

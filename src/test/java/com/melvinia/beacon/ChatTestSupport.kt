package com.melvinia.beacon

import android.app.Activity
import android.os.Looper
import android.widget.Button
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.junit.Assert.assertTrue
import org.koin.java.KoinJavaComponent
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers

/** Starts the stub servers and identifies the customer, as Settings > Support does before the chat. */
internal fun identifyCustomer(email: String = "jane@example.com") {
    StubServers.startAll()
    Beacon.Builder().e(false).d("beacon-1").c()
    Beacon.h(email, "Jane Doe")
}

/** Idles the main looper until [done] holds, for at most [seconds]. */
internal fun waitFor(what: String, seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    assertTrue("timed out waiting for $what", done())
}

internal inline fun <reified T : Any> koin(): T = KoinJavaComponent.get(T::class.java)

/** Settings > Support, as SettingsPresenter.openSupport starts the SDK: the SDK's home screen. */
internal fun openSupport(email: String = "jane@example.com"): HomeActivity {
    identifyCustomer(email)
    Beacon.e("appversion", "v1.0")
    Beacon.e("accountid", "ABC123")
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    BeaconActivity.A(host)
    val beacon = Robolectric.buildActivity(BeaconActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    val home = shadowOf(beacon).nextStartedActivity
    assertEquals(HomeActivity::class.java.name, home.component!!.className)
    return Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
}

/** The home screen's chat button, once the router has found agents: the chat screen. */
internal fun openChat(home: HomeActivity = openSupport()): ChatActivity {
    home.findViewById<Button>(R.id.homeChatButton).performClick()
    var started: android.content.Intent? = null
    waitFor("the chat screen to open") { shadowOf(home).nextStartedActivity?.also { started = it } != null }
    return Robolectric.buildActivity(ChatActivity::class.java, started).setup().get()
}

package com.melvinia.beacon

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.chat.ChatEventCache
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import settings.BeaconSettings

@RunWith(RobolectricTestRunner::class)
class BeaconEntryTest {
    private val settings get() = get<BeaconSettings>(BeaconSettings::class.java)

    /** Settings > Support, as SettingsPresenter.openSupport starts the SDK. */
    private fun openSupport(host: Activity): Activity {
        Beacon.Builder().e(false).d("YOUR_SC_BEACON_ID").c()
        Beacon.h("jane@example.com", "Jane Doe")
        Beacon.e("appversion", "v1.0")
        Beacon.e("accountid", "ABC123")
        BeaconActivity.A(host)
        val entry = shadowOf(host).nextStartedActivity
        val beacon = Robolectric.buildActivity(BeaconActivity::class.java, entry).setup().get()
        val home = shadowOf(beacon).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        return Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
    }

    @Test
    fun supportOpensTheHomeScreenForTheIdentifiedUser() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val home = openSupport(host)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("How can we help?", home.findViewById<TextView>(R.id.homeTitle).text.toString())
        assertEquals("jane@example.com", settings.email)
        assertEquals("Jane Doe", settings.name)
        assertEquals("YOUR_SC_BEACON_ID", settings.beaconId)
        assertEquals(mapOf("appversion" to "v1.0", "accountid" to "ABC123"), settings.sessionAttributes)
    }

    @Test
    fun attributesOverTheValidatorsLimitsAreRefused() {
        Beacon.e("k".repeat(201), "too long a key")
        Beacon.e("notes", "v".repeat(10_001))
        Beacon.e("k".repeat(200), "kept")
        assertEquals(setOf("k".repeat(200)), settings.sessionAttributes.keys)
    }

    @Test
    fun logoutAndExitClearTheIdentityAndTheChatCache() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        openSupport(host)
        get<ChatEventCache>(ChatEventCache::class.java).setChatId("chat-1")
        val events = get<ChatEventDao>(ChatEventDao::class.java)
        events.upsert(ChatEventDB("e1", "hello", "", ChatEventType.message, ChatEventStatus.SENT, null))

        // as SettingsPresenter's logout and MainActivity's exit do
        Beacon.g()
        Beacon.j()
        Beacon.f()

        assertEquals("", settings.email)
        assertEquals(null, settings.name)
        assertTrue(settings.sessionAttributes.isEmpty())
        assertTrue(settings.isVisitor)
        assertEquals("", get<ChatEventCache>(ChatEventCache::class.java).chatId)
        assertEquals(0, events.countWithId("e1"))
    }
}

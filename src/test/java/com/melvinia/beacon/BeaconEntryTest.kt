package com.melvinia.beacon

import android.os.Looper
import android.widget.TextView
import app.chat.ChatEventCache
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import settings.BeaconSettings

@RunWith(RobolectricTestRunner::class)
class BeaconEntryTest {
    private val settings get() = get<BeaconSettings>(BeaconSettings::class.java)

    @Test
    fun supportOpensTheHomeScreenForTheIdentifiedUser() {
        val home = openSupport()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("How can we help?", home.findViewById<TextView>(R.id.homeTitle).text.toString())
        assertEquals("jane@example.com", settings.email)
        assertEquals("Jane Doe", settings.name)
        assertEquals("beacon-1", settings.beaconId)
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
        openSupport()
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

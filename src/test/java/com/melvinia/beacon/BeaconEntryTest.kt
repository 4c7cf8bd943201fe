/*
 * Exercises the Beacon SDK's entry points under Robolectric, resolving its collaborators from the
 * Koin container through KoinJavaComponent.get. One test probes length limits on entries that end
 * up in BeaconSettings.sessionAttributes. One checks that the calls made on logout and exit reset
 * identity, attributes and the cached chat. One captures the User-Agent header that the SDK's
 * OkHttp stack sends. The PausesScreens rule wraps each test.
 */
package com.melvinia.beacon

import app.chat.ChatEventCache
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import settings.BeaconSettings
import app.http.interceptors.UserAgentInterceptor
import beacon.config.BeaconPreferences
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.internal.core.util.SDKInformation
import android.content.Context
import android.os.Build
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class BeaconEntryTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    /**
     * This is a getter, not a stored value, so each read resolves the instance from Koin anew
     * instead of capturing one when the test class is built.
     */
    private val settings get() = get<BeaconSettings>(BeaconSettings::class.java)

    @Test
    fun attributesOverTheValidatorsLimitsAreRefused() {
        // A 201-character key and a 10,001-character value each leave no entry, while a
        // 200-character key is kept, so the set ends with exactly that one key.
        Beacon.e("k".repeat(201), "too long a key")
        Beacon.e("notes", "v".repeat(10_001))
        Beacon.e("k".repeat(200), "kept")
        assertEquals(setOf("k".repeat(200)), settings.sessionAttributes.keys)
    }

    @Test
    fun logoutAndExitClearTheIdentityAndTheChatCache() {
        // openSupport runs start-up through to the home screen, so there is identity, attribute
        // and chat state for the three calls below to clear.
        openSupport()
        get<ChatEventCache>(ChatEventCache::class.java).setChatId("chat-1")
        val events = get<ChatEventDao>(ChatEventDao::class.java)
        // A single stored event with id e1 is counted again at the end to show the row itself is
        // gone.
        events.upsert(ChatEventDB("e1", "hello", "", ChatEventType.message, ChatEventStatus.SENT, null))

        // as SettingsPresenter's logout and MainActivity's exit do
        Beacon.g()
        Beacon.j()
        Beacon.f()

        // After the reset the email is the empty string while the name is null, and the customer
        // counts as a visitor again.
        assertEquals("", settings.email)
        assertEquals(null, settings.name)
        assertTrue(settings.sessionAttributes.isEmpty())
        assertTrue(settings.isVisitor)
        assertEquals("", get<ChatEventCache>(ChatEventCache::class.java).chatId)
        assertEquals(0, events.countWithId("e1"))
    }

    @Test
    fun theSdksRequestsNameTheSdkTheDeviceAndTheApp() {
        identifyCustomer()
        var agent: String? = null
        // The interceptor records the header and answers with an empty 204 itself, so no request
        // leaves the process and the loopback URL needs no server.
        val capture = Interceptor { chain ->
            agent = chain.request().header("User-Agent")
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("")
                .body("".toResponseBody()).build()
        }
        // newBuilder copies the SDK's own client, including its interceptors, and addInterceptor
        // appends the capture after them, so it sees the header those interceptors have already
        // set.
        val client = (get<Retrofit>(Retrofit::class.java).callFactory() as OkHttpClient).newBuilder()
        client.addInterceptor(capture).build().newCall(Request.Builder().url("http://127.0.0.1/").build()).execute()
        // The device part comes from Build fields that Robolectric fills, so the expectation
        // follows whatever the test runtime reports.
        val device = "Android/5.2.1 (${Build.BRAND}; ${Build.MODEL}; Android ${Build.VERSION.RELEASE})"
        assertEquals("Beacon-Android $device TN", agent)

        // accents are dropped from the app's name; with none the suffix is empty (OkHttp trims the space)
        val prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("ua", Context.MODE_PRIVATE)
        for ((name, suffix) in listOf("Café Trader" to "Cafe Trader", null to "")) {
            // Fresh UserAgentInterceptor instances outside the Koin graph let hostAppName vary per
            // case. The capture is added after it so it reads the header this interceptor wrote.
            val named = UserAgentInterceptor(BeaconPreferences(prefs, hostAppName = name), DeviceInformation(), SDKInformation())
            OkHttpClient.Builder().addInterceptor(named).addInterceptor(capture).build()
                .newCall(Request.Builder().url("http://127.0.0.1/").build()).execute()
            assertEquals("Beacon-Android $device $suffix".trim(), agent)
        }
    }
}

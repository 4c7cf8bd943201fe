package com.melvinia.beacon

import app.chat3.ChatCacheReset
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import settings.BeaconSettings

/**
 * The SDK's public entry: set up with [Builder], then identify the user and add attributes before
 * opening the support screen. Java and the app call the short names.
 */
object Beacon : KoinComponent {

    private val settings: BeaconSettings get() = get()

    class Builder {
        private var logsEnabled = false
        private var beaconId: String? = null

        /** Turns the SDK's logs on or off. */
        fun e(enabled: Boolean) = apply { logsEnabled = enabled }

        /** The beacon to show. */
        fun d(id: String) = apply { beaconId = id }

        /** Stores the settings; a new beacon id drops the cached config and agents. */
        fun c() {
            settings.setLogsEnabled(logsEnabled)
            settings.beaconId = beaconId
        }
    }

    /** Identifies the user by email and name. */
    @JvmStatic
    fun h(email: String, name: String) = settings.identify(email, name)

    /** Adds one session attribute; one that fails validation is dropped. */
    @JvmStatic
    fun e(key: String, value: String) {
        settings.sessionAttributes = settings.sessionAttributes + (key to value)
    }

    /** Clears the chat: its database rows, state and attachment files. */
    @JvmStatic
    fun f() = runBlocking { get<ChatCacheReset>().clearAll() }

    /** Clears the session attributes. */
    @JvmStatic
    fun g() = settings.clearSessionAttributes()

    /** Logs the user out: identity, attributes, push token and drafts are cleared. */
    @JvmStatic
    fun j() = settings.reset()
}

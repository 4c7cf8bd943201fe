package com.pribeza.finsamobile

import android.app.Application
import android.util.Log
import app.network.ApiClient
import di.beaconModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The application: holds what the screens share (the API client, analytics).
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // One-off tasks (the main screen's watchlist check) remember in preferences that they ran.
        jonathanfinerty.once.Once.initialise(this)
        // The support-chat SDK's parts; a new App (as each Robolectric test makes) replaces the last one's.
        stopKoin()
        startKoin {
            androidContext(this@App)
            modules(beaconModule)
        }
    }

    /** A demo log-in talks to the demo server: its client is built on the api_base_url_demo setting. */
    fun switchToAltStrings() {
        client = ApiClient(getString(R.string.api_base_url_demo))
    }

    /** Back to the live server after a demo log-in. */
    fun resetStrings() {
        client = ApiClient(getString(R.string.api_base_url))
    }

    companion object {
        @JvmStatic
        lateinit var instance: App
            private set

        private var client: ApiClient? = null

        /** The trading web service client, at the base URL that the string api_base_url names. */
        @JvmStatic
        val apiClient: ApiClient
            get() = client ?: ApiClient(instance.getString(R.string.api_base_url)).also { client = it }

        /** Analytics: there is no analytics service here, so the event is written to the log. */
        @JvmStatic
        fun trackEvent(name: String, properties: Map<String, String>) {
            Log.d("Analytics", "$name $properties")
        }

        /** Firebase Analytics (its stand-in writes to the log). */
        @JvmStatic
        val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(instance) }

        /** An analytics event with its parameters, logged like trackEvent. */
        @JvmStatic
        fun trackCustomEvent(name: String, params: Map<String, Any?>?) {
            Log.d("Analytics", "$name $params")
        }
    }
}

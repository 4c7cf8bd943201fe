package com.pribeza.finsamobile

import android.app.Application

/**
 * The application: holds what the screens share (the API client, analytics).
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        @JvmStatic
        lateinit var instance: App
            private set

        /** An analytics event with its parameters; there is no analytics service here, so it is logged. */
        @JvmStatic
        fun trackCustomEvent(name: String, params: Map<String, Any?>?) {
            android.util.Log.i("Analytics", "$name $params")
        }
    }
}

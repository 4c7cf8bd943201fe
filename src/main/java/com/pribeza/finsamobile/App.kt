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
    }
}

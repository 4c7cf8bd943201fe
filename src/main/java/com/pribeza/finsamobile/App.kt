package com.pribeza.finsamobile

import android.app.Application
import di.beaconModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * The application: holds what the screens share (the API client, analytics).
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The support-chat SDK's parts; a new App (as each Robolectric test makes) replaces the last one's.
        stopKoin()
        startKoin {
            androidContext(this@App)
            modules(beaconModule)
        }
    }

    companion object {
        @JvmStatic
        lateinit var instance: App
            private set
    }
}

package koin

import di.koin.KoinApp

object KoinHolder {
    private var koinApplication: KoinApp? = null
    
    /**
     * Reading this before koinApplication is set throws instead of returning null.
     */
    val koinApp: KoinApp
        get() = koinApplication ?: throw IllegalStateException("KoinApplication has not been started")

    /** Called by KoinStarter.startKoin, so that koinApp returns the started app. */
    fun register(koin: KoinApp) {
        koinApplication = koin
    }
}

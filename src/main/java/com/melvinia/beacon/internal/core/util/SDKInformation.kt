package com.melvinia.beacon.internal.core.util

/** The SDK's own version, as BeaconPreferences' upgrade check names it. */
class SDKInformation {
    fun versionName(): String = "5.2.1"
}

package com.melvinia.beacon.internal.core.util

import android.os.Build

/** The device that the SDK runs on, as the User-Agent of its requests names it. */
class DeviceInformation {
    fun brand(): String = Build.BRAND

    fun model(): String = Build.MODEL

    fun osVersion(): String = Build.VERSION.RELEASE
}

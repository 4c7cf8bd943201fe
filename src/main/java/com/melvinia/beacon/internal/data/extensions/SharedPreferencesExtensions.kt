/*
 * Reads a string preference, giving the default instead of null.
 */
package com.melvinia.beacon.internal.data.extensions

import android.content.SharedPreferences

fun SharedPreferences.getStringOrEmpty(key: String, default: String = ""): String =
    getString(key, default) ?: default

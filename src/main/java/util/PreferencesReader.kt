package util

import android.content.SharedPreferences

object PreferencesReader {
    /** The stored string, or [default] when the key is missing or null. */
    @JvmStatic
    @JvmOverloads
    fun getString(preferences: SharedPreferences, key: String, default: String = ""): String =
        preferences.getString(key, default) ?: default
}

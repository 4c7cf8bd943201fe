// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (JitPack only): persistent cookies kept in a
// SharedPreferences file, one entry per cookie as its Set-Cookie text and the URL it came for.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class SharedPrefsCookiePersistor(context: Context) {
    private val prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> = prefs.all.mapNotNull { (_, value) ->
        val text = value as? String ?: return@mapNotNull null
        val url = text.substringBefore(' ').toHttpUrlOrNull() ?: return@mapNotNull null
        Cookie.parse(url, text.substringAfter(' '))
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        for (cookie in cookies) {
            val scheme = if (cookie.secure) "https" else "http"
            editor.putString(key(cookie), "$scheme://${cookie.domain}${cookie.path} $cookie")
        }
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        for (cookie in cookies) editor.remove(key(cookie))
        editor.apply()
    }

    private fun key(cookie: Cookie) = cookie.name + "|" + cookie.domain + "|" + cookie.path
}

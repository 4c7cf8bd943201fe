// Stand-in for PersistentCookieJar's SetCookieCache (JitPack only): cookies keyed by name, domain and path, a newer
// cookie replacing an older one with the same key.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        for (cookie in newCookies) cookies[key(cookie)] = cookie
    }

    fun removeAll(old: Collection<Cookie>) {
        for (cookie in old) cookies.remove(key(cookie))
    }

    fun clear() = cookies.clear()

    override fun iterator(): Iterator<Cookie> = ArrayList(cookies.values).iterator()

    private fun key(cookie: Cookie) = cookie.name + "|" + cookie.domain + "|" + cookie.path
}

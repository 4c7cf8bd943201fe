/*
 * Rewrites URLs on the cookie compliance host onto a configured host override and uses the result
 * as a map key.
 */
package cookie

import settings.BeaconSettings
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class CookieUrlRewriter(
    private val settings: BeaconSettings
) {

    private val hostOverride: String
        get() = settings.hostOverride ?: ""

    private fun HttpUrl.isComplianceHost(): Boolean = host == "cookie-compliance-url.com"

    private fun HttpUrl.isComplianceUrl(): Boolean = toString() == "https://cookie-compliance-url.com/"

    // Compliance host URLs are moved to the host override; without one they resolve to nothing
    fun rewrite(url: String): String? {
        // Unparsable input gives null.
        val httpUrl = url.toHttpUrlOrNull() ?: return null

        return when {
            // The bare compliance root gives null even when an override is set, because it is
            // checked first.
            httpUrl.isComplianceUrl() -> {
                null
            }
            httpUrl.isComplianceHost() && hostOverride.isNotBlank() -> {
                httpUrl.newBuilder()
                    .host(hostOverride)
                    .build()
                    .toString()
            }
            httpUrl.isComplianceHost() -> {
                null
            }
            else -> {
                // Other hosts keep the caller's exact string rather than the parsed form.
                url
            }
        }
    }

    fun lookupRewritten(url: String, map: Map<String, String>): String? {
        // Keys by the rewritten URL, falling back to the original when rewrite yields null, so an
        // unparsable URL is still looked up as given.
        return map[rewrite(url) ?: url]
    }

    companion object
}

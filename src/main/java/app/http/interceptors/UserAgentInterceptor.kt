/*
 * Builds a User-Agent header from a configured prefix, a device description fixed at construction,
 * and an ASCII-only app name, and sets it on each request.
 */
package app.http.interceptors

import settings.BeaconSettings
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.internal.core.util.SDKInformation
import java.text.Normalizer
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(
    private val settings: BeaconSettings,
    deviceInformation: DeviceInformation,
    sdkInformation: SDKInformation
) :
    Interceptor {
    /**
     * Built once at construction; only the prefix and app name are read per request.
     */
    private val deviceAgent: String = "Android/${sdkInformation.versionName()} (" +
        "${deviceInformation.brand()}; " +
        "${deviceInformation.model()}; " +
        "Android ${deviceInformation.osVersion()})"

    private fun asciiAppName(): String {
        val name = settings.appName() ?: return ""

        // NFD splits accented letters into a base letter plus a combining mark, so stripping
        // non-ASCII keeps the base: "Café" becomes "Cafe".
        val string = Normalizer.normalize(name, Normalizer.Form.NFD)

        return string.replace("[^\\x00-\\x7F]".toRegex(), "")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val appName = asciiAppName()

        val userAgent = "${settings.userAgentPrefix()} $deviceAgent $appName"

        val request =
            original.newBuilder().header("User-Agent", userAgent).build()

        return chain.proceed(request)
    }

    companion object
}

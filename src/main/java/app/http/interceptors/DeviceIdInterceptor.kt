/*
 * Adds the device identifier from settings as a header on every request passing through the OkHttp
 * chain.
 */
package app.http.interceptors

import settings.BeaconSettings
import okhttp3.Interceptor
import okhttp3.Response

class DeviceIdInterceptor(private val settings: BeaconSettings) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // header() replaces any earlier value for this name.
        val request =
            original.newBuilder().header("Beacon-Device-ID", settings.deviceId()).build()

        return chain.proceed(request)
    }

    companion object
}

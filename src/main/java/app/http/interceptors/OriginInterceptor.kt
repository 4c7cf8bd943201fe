/*
 * Stamps each request with a fixed origin header and the SDK version name, then hands the rebuilt
 * request to the next interceptor.
 */
package app.http.interceptors

import com.melvinia.beacon.internal.core.util.SDKInformation
import okhttp3.Interceptor
import okhttp3.Response

class OriginInterceptor(private val sdkInfo: SDKInformation) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // Both headers overwrite any value set earlier in the chain.
        val request =
            original
                .newBuilder()
                .header("Melvinia-Origin", "Beacon-Android")
                .header("Melvinia-Release", sdkInfo.versionName())
                .build()

        return chain.proceed(request)
    }

    companion object
}

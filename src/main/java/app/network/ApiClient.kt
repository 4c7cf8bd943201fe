/*
 * Builds three Retrofit service proxies for one base URL, all sharing a single OkHttpClient and so
 * its 30-second timeouts, redirect handling, interceptor and connection pool. The services differ
 * only in how bodies are converted: ApiService uses non-strict SimpleXml, ApiJsonService uses
 * Gson, and ApiCompressService uses CompressConverterFactory. All three deliver callbacks through
 * the same main-looper executor, and everything is built in the constructor, so the services are
 * ready once an instance exists.
 */
package app.network

import app.logging.http.SanitizingHttpLogger
import com.pribeza.finsamobile.rest.services.ApiCompressService
import com.pribeza.finsamobile.rest.services.ApiJsonService
import com.pribeza.finsamobile.rest.services.ApiService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

class ApiClient(
    baseUrl: String
) {
    companion object

    val service: ApiService
    val jsonService: ApiJsonService
    val compressService: ApiCompressService

    // Replies reach the callbacks on the main thread, as Retrofit does on a device.
    private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    init {
        val loggingInterceptor = HttpLoggingInterceptor(SanitizingHttpLogger()).apply {
            // At level NONE the interceptor passes requests through without logging, so
            // SanitizingHttpLogger receives no lines unless this level is raised.
            level = HttpLoggingInterceptor.Level.NONE
        }

        val client = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()

        // Non-strict SimpleXml lets responses carry elements the ApiService models do not declare
        // without failing the parse.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .callbackExecutor(mainThread)
            .addConverterFactory(SimpleXmlConverterFactory.createNonStrict())
            .build()

        // This sets a process-wide JVM property, so it reaches any code in the process that reads
        // it, not only this client.
        System.setProperty("http.keepAlive", "false")

        service = retrofit.create(ApiService::class.java)
        jsonService = Retrofit.Builder()
            .client(client)
            .callbackExecutor(mainThread)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiJsonService::class.java)
        compressService = Retrofit.Builder()
            .client(client)
            .callbackExecutor(mainThread)
            .baseUrl(baseUrl)
            .addConverterFactory(CompressConverterFactory.create())
            .build()
            .create(ApiCompressService::class.java)
    }
}

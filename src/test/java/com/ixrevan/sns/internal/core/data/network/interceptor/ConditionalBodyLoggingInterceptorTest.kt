/*
 * Runs requests through an OkHttp client whose first interceptor is
 * ConditionalBodyLoggingInterceptor wrapping a body-level HttpLoggingInterceptor. Its second
 * interceptor answers every call itself, so no socket is opened. Logged lines are collected in a
 * list to check which bodies and headers appear. The wrapped logger's level is read after each
 * call to confirm it is back at BODY.
 */
package com.ixrevan.sns.internal.core.data.network.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConditionalBodyLoggingInterceptorTest {

    private val lines = mutableListOf<String>()
    private val logging = HttpLoggingInterceptor { lines += it }.setLevel(HttpLoggingInterceptor.Level.BODY)
    /**
     * Ends the chain: /broken throws IOException, and every other path returns a 200 text reply,
     * so the logger has both a request and a response body to show.
     */
    private val answer = Interceptor { chain ->
        if (chain.request().url.encodedPath == "/broken") throw IOException("connection reset")
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body("reply-body".toResponseBody("text/plain".toMediaType())).build()
    }
    private val client = OkHttpClient.Builder()
        .addInterceptor(ConditionalBodyLoggingInterceptor(logging, listOf(Regex("/resources/.*/upload"), Regex("/broken"))))
        .addInterceptor(answer)
        .build()

    private fun post(path: String, token: String = "t0ken") = client.newCall(
        Request.Builder().url("http://127.0.0.1:18083$path").header("X-Access-Token", token)
            .post("secret-body".toRequestBody("text/plain".toMediaType())).build()
    )

    @Test
    fun logsBodiesOnlyForUrlsNoPatternMatches() {
        post("/resources/applicants/upload").execute().close()
        assertFalse(lines.any { "secret-body" in it || "reply-body" in it })
        // The level reads BODY again after the call, so suppressing bodies for one URL does not
        // leave the shared logger lowered.
        assertEquals(HttpLoggingInterceptor.Level.BODY, logging.level)

        lines.clear()
        post("/resources/applicants/info").execute().close()
        assertTrue(lines.any { "secret-body" in it })
        // The access token header is logged with its value masked, and the raw token shows up in
        // no line.
        assertTrue(lines.any { it == "X-Access-Token: ██" })
        assertFalse(lines.any { "t0ken" in it })
    }

    @Test
    fun aFailedHeadersOnlyRequestLeavesTheBodyLevel() {
        assertThrows(IOException::class.java) { post("/broken").execute() }
        // The level is restored even when the call ends in an exception.
        assertEquals(HttpLoggingInterceptor.Level.BODY, logging.level)
    }
}

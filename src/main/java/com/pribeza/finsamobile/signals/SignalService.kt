/*
 * Fetches the signal list with a GET through a client owned by each service instance, and reports
 * the outcome to a `SignalListener`. A transport failure or a non-2xx status goes to `onError`. A
 * successful body is parsed by Gson into SignalMarket objects and passed to `onSignalsLoaded`.
 */
package com.pribeza.finsamobile.signals

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pribeza.finsamobile.App
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.signals.models.SignalMarket
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Loads the trading signals (a JSON list) from the address that the string signals_url names.
 * The listener is called on OkHttp's thread.
 */
class SignalService {

    interface SignalListener {
        fun onError(error: String)
        fun onSignalsLoaded(signalMarkets: List<SignalMarket>)
    }

    private val client = OkHttpClient()

    fun loadSignals(listener: SignalListener) {
        val request = Request.Builder().url(App.instance.getString(R.string.signals_url)).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onError(e.message ?: e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                // `use` closes the response on every path, including the early return after an
                // error status.
                response.use {
                    if (!it.isSuccessful) {
                        listener.onError("HTTP ${it.code}")
                        return
                    }
                    // TypeToken keeps the List element type that erasure would drop; a null result
                    // from Gson becomes an empty list.
                    val type = object : TypeToken<List<SignalMarket>>() {}.type
                    listener.onSignalsLoaded(Gson().fromJson(it.body!!.charStream(), type) ?: emptyList())
                }
            }
        })
    }
}

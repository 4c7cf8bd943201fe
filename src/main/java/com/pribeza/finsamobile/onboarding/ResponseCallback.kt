package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * The callback sees only responses that arrived. It is never called on a network error.
 */
class ResponseCallback(private val callback: (Response?) -> Unit) :
    Callback {

    // Failures are not forwarded to the callback
    override fun onFailure(call: Call, e: IOException) {}

    override fun onResponse(call: Call, response: Response) {
        callback(response)
    }
}

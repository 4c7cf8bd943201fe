package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * The callback gets the response that arrived, or null on a network error.
 */
class ResponseCallback(private val callback: (Response?) -> Unit) :
    Callback {

    override fun onFailure(call: Call, e: IOException) {
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        callback(response)
    }
}

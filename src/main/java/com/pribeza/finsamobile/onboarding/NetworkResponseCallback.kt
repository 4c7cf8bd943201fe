/*
 * Hands every OkHttp outcome to one callback as a Response, so callers handle network and HTTP
 * errors the same way.
 */
package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Protocol
import okhttp3.Response
import java.io.IOException

class NetworkResponseCallback(private val callback: (Response) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // A transport failure becomes a built 500 response on the original request, carrying the
        // exception text as its message, with no body set.
        callback(
            Response.Builder()
                .request(call.request())
                .protocol(Protocol.HTTP_1_1)
                .code(500)
                .message("Network request failed: ${e.localizedMessage}")
                .build()
        )
    }

    override fun onResponse(call: Call, response: Response) {
        callback(response)
    }
}

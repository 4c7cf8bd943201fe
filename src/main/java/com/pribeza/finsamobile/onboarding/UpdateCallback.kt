/*
 * Reduces an update response to a status string for the callback. It gives "success" only when a
 * 2xx body is exactly "update success", "failed" for any other 2xx body, "response failed" for a
 * non-2xx status and "connection failed" when the request never completes.
 */
package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class UpdateCallback(private val callback: (Any?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback("connection failed")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                callback("response failed")
                return
            }

            val responseBody =
                response.body?.string()

            if (responseBody == "update success") {
                callback("success")
            } else {
                callback("failed")
            }
        }
    }
}

/*
 * Reads the "ref" string from the first object of the JSON "refs" array and passes it to the
 * callback. The callback gets null on network failure, a non-2xx status, an absent body or
 * unparsable JSON.
 */
package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class RefCallback(private val callback: (String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        println("Network request failed: ${e.message}")
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            println("Error fetching REF: ${response.message}")
            // The body is not read on this path, so the response is closed explicitly before
            // returning.
            response.close()
            callback(null)
            return
        }

        val responseData = response.body?.string()
        if (responseData == null) {
            println("No data received")
            callback(null)
            return
        }

        try {
            val refObject = JSONObject(responseData).optJSONArray("refs")?.optJSONObject(0)
            // This is null only when "refs" or its first object is missing; a first object without
            // "ref" yields optString's empty default, which is passed on.
            val refValue = refObject?.optString("ref")
            if (refValue != null) {
                callback(refValue)
            } else {
                println("Invalid JSON format")
                callback(null)
            }
        } catch (e: Exception) {
            println("JSON parsing error: $e")
            callback(null)
        }
    }
}

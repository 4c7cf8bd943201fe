/*
 * Gets the first entry's "ref" value from the "refs" array of a successful JSON response and
 * delivers it. Any network, status, empty-body or parsing problem delivers null.
 */
package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class RefFetchCallback(private val callback: (String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        println("Network request failed: ${e.message}")
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            println("Error fetching REF: ${response.message}")
            // Closing here releases the unread body before the early return.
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

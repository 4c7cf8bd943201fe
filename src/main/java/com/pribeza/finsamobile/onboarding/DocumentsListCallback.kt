/*
 * Maps each element of a successful response's "results" array to a map through the manager's
 * jsonToMap and delivers the list. Every other outcome, including network failure, a non-2xx
 * status, a null body or malformed JSON, prints a message and delivers null.
 */
package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class DocumentsListCallback(
    private val callback: (List<Any?>?) -> Unit,
    private val manager: PrismicContentManager
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        println("Error fetching documents: ${e.message}")
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        val data = response.body?.string()
        if (response.isSuccessful && data != null) {
            try {
                val root = JSONObject(data)
                // A missing "results" key or a non-object element throws and sends null for the
                // whole batch, while an empty array still produces an empty list.
                val results = root.getJSONArray("results")
                val list = mutableListOf<Any>()
                for (i in 0 until results.length()) {
                    list.add(manager.jsonToMap(results.getJSONObject(i)))
                }
                callback(list)
            } catch (e: Exception) {
                println("JSON parsing error: $e")
                callback(null)
            }
        } else {
            println("Error fetching documents: ${response.message}")
            callback(null)
        }
    }
}

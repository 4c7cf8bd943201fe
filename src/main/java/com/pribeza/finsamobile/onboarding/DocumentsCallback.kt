/*
 * Turns a successful OkHttp response into a list of maps, one per element of the JSON "results"
 * array, each built by the manager's jsonToMap, and hands the list to the callback. A network
 * error, a non-2xx status, a missing body or bad JSON all call the callback with null instead,
 * after a printed message.
 */
package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class DocumentsCallback(
    private val callback: (List<Any?>?) -> Unit,
    private val manager: PrismicContentManager
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        println("Network request failed: ${e.message}")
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

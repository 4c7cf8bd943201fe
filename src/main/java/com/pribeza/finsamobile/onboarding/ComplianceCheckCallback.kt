/*
 * Turns an HTTP compliance check into a Pair whose first element is "pass" or "failed". On success
 * the second element is the whole parsed JSONObject; on failure it is the server's fail_reason or
 * null. Every path, including network errors and bad JSON, ends in exactly one callback call.
 */
package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class ComplianceCheckCallback(private val callback: (result: Pair<String, Any?>) -> Unit) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(Pair("failed", null))
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                callback(Pair("failed", null))
                return
            }

            val responseBody = response.body?.string()
            if (responseBody != null) {
                val jsonResponse = try {
                    JSONObject(responseBody)
                } catch (e: JSONException) {
                    callback(Pair("failed", null))
                    return
                }
                // A missing or non-boolean "pass" field counts as a failure.
                val pass = jsonResponse.optBoolean("pass", false)
                if (!pass) {
                    val failReason = jsonResponse.optString("fail_reason", null)
                    callback(Pair("failed", failReason))
                } else {
                    callback(Pair("pass", jsonResponse))
                }
            } else {
                callback(Pair("failed", null))
            }
        }
    }
}

/*
 * Handles the login HTTP response: a successful body is checked for an "error" key, then mapped
 * with Gson onto OnboardingAPI.LoginResponse. The callback gets either a response with a null
 * message or null with a message describing the network, server or parsing problem.
 */
package com.pribeza.finsamobile.onboarding

import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class LoginCallback(private val callback: (OnboardingAPI.LoginResponse?, String?) -> Unit) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(
            null,
            "Network error: ${e.localizedMessage}"
        )
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // The body is read once here; the run block below fires only when there is no body.
            response.body?.string()?.let { data ->
                try {
                    val jsonObject = JSONObject(data)
                    // A successful status can still carry an error object; its error_description
                    // becomes the message, and a missing error_description throws JSONException
                    // into the catch below.
                    if (jsonObject.has("error")) {
                        callback(
                            null,
                            jsonObject.getString("error_description")
                        )
                    } else {
                        val loginResponse =
                            Gson().fromJson(
                                data,
                                OnboardingAPI.LoginResponse::class.java
                            )
                        callback(loginResponse, null)
                    }
                } catch (e: JSONException) {
                    callback(
                        null,
                        "Error parsing JSON: ${e.message}"
                    )
                }
            } ?: run {
                callback(
                    null,
                    "Response body is null"
                )
            }
        } else {
            response.close()
            callback(
                null,
                "Unsuccessful: ${response.message}"
            )
        }
    }
}

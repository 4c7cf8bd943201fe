/*
 * Reduces a sign-up response to a single string for the caller: "success", a string starting with
 * "failed", or a user-facing message when the account already exists. The string is the only
 * result, so any change to these texts reaches whatever compares them.
 */
package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class SignUpCallback(private val callback: (String) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback("failed")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    try {
                        val jsonResponse = JSONObject(responseBody)

                        val message = jsonResponse.optString(
                            "msg", ""
                        )

                        // Only these two exact msg values count as existing accounts; any other
                        // msg, including a missing one read as an empty string, is treated as
                        // success.
                        when (message) {
                            "already finished signup" -> {
                                callback("User already exists. Please log in to continue.")
                            }

                            "User already exists using a different sign up method" -> {
                                callback("User already exists using a different sign up method")
                            }

                            else -> {
                                callback("success")
                            }
                        }
                    } catch (e: Exception) {
                        callback("failed: ${e.message}")
                    }
                } else {
                    callback("failed")
                }
            } else {
                callback("failed")
            }
        }
    }

}

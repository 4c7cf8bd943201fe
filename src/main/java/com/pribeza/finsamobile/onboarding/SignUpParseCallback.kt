package com.pribeza.finsamobile.onboarding

import com.google.gson.Gson
import com.google.gson.JsonParseException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Exactly one argument of the pair is non-null on every path that returns normally.
 */
class SignUpParseCallback(private val callback: (OnboardingAPI.SignUpResponse?, String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(null, "Network error: ${e.localizedMessage}")
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            response.close()
            callback(null, "Unsuccessful: ${response.message}")
            return
        }

        // A 2xx response with a body goes straight to Gson. Its result is passed on only if it parses.
        val responseBody = response.body?.string()
        if (responseBody != null) {
            // Directly parse the response body into the SignUpResponse object
            val signUpResponse = try {
                Gson().fromJson(responseBody, OnboardingAPI.SignUpResponse::class.java)
            } catch (e: JsonParseException) {
                null
            }
            if (signUpResponse != null) {
                callback(signUpResponse, null)
            } else {
                callback(null, "Invalid response body")
            }
        } else {
            callback(null, "Response body is null")
        }
    }
}

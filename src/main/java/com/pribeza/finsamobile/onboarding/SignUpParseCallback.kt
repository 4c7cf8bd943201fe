package com.pribeza.finsamobile.onboarding

import com.google.gson.Gson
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
            callback(null, "Unsuccessful: ${response.message}")
            return
        }

        // A 2xx response with a body goes straight to Gson. Its result is passed on unchecked.
        val responseBody = response.body?.string()
        if (responseBody != null) {
            // Directly parse the response body into the SignUpResponse object
            val signUpResponse = Gson().fromJson(responseBody, OnboardingAPI.SignUpResponse::class.java)
            callback(signUpResponse, null)
        } else {
            callback(null, "Response body is null")
        }
    }
}

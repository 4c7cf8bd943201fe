/*
 * Handles the sign-up request's response and reduces it to one message string for the callback.
 * Success and failure both arrive as plain strings, so callers must tell them apart by content.
 * Failures are a non-2xx status or a 2xx body without "account created". For those, the raw
 * signupData is logged to Crashlytics as a custom key plus a recorded exception, and an "M Sign Up
 * Failed" event is tracked.
 */
package com.pribeza.finsamobile.onboarding

import com.pribeza.finsamobile.App
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import app.signup.SignupFieldRules
import java.io.IOException

class SignUpCallback2(private val callback: (String) -> Unit, private val signupData: String) :
    Callback {

    override fun onFailure(call: Call, e: IOException) {
        callback("Connection failed: ${e.localizedMessage}")
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early return in the error branch.
        response.use {
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: "No response body available"

                try {
                    val jsonResponse = JSONObject(errorBody)
                    // A JSON error body such as {"message":"Email taken"} yields "Email taken". A
                    // JSON body without "message" yields the fallback text. A non-JSON body falls
                    // to the catch and is passed on raw.
                    val message = jsonResponse.optString(
                        "message",
                        "Error while creating new account. Please contact support."
                    )
                    callback(message)
                } catch (e: JSONException) {
                    callback("Error parsing response: $errorBody")
                }
                // This logging runs after the callback has already fired, so the caller is not
                // held up by it.
                val signupDataString = SignupFieldRules.helper.toLogString(signupData)
                val crashlytics = FirebaseCrashlytics.getInstance()
                // setCustomKey overwrites earlier values under the same key, so Crashlytics keeps
                // only the latest failed attempt's data with the next report.
                crashlytics.setCustomKey("signup_data", signupDataString)
                crashlytics.setCustomKey("error_message", errorBody)

                val exception = Exception("Onboarding Creation Failed Exception")
                crashlytics.recordException(exception)
                App.trackCustomEvent(
                    "M Sign Up Failed", mapOf(
                        "signup_data" to signupDataString,
                        "message" to errorBody
                    )
                )
                return
            }

            val responseBody = response.body?.string()

            if (responseBody != null) {
                // Success is decided by substring match on the body, not by parsing it, so any 2xx
                // body containing "account created" counts.
                if (responseBody.contains("account created")) {
                    App.trackCustomEvent("M Sign Up Success", mapOf("message" to responseBody))
                    callback(responseBody)
                } else {
                    val signupDataString = SignupFieldRules.helper.toLogString(signupData)
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.setCustomKey("signup_data", signupDataString)
                    crashlytics.setCustomKey("error_message", responseBody)
                    val exception = Exception("Onboarding Creation Failed Exception")
                    crashlytics.recordException(exception)
                    App.trackCustomEvent(
                        "M Sign Up Failed", mapOf(
                            "signup_data" to signupDataString,
                            "message" to responseBody
                        )
                    )
                    // The "failed: " prefix lets callers separate this case from the success body,
                    // which is passed on unchanged.
                    callback("failed: $responseBody")
                }
            } else {
                callback("Response body is null")
            }
        }
    }
}

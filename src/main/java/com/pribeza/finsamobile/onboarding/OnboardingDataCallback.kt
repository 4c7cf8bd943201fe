/*
 * Reads saved onboarding progress from the server and flattens the JSON into a map of sections,
 * each a map of field names to values, with at most one further level of nesting. The second
 * callback argument carries two meanings: on failure it is an error text with a null map, on
 * success it is the page the user should resume on. Every path closes the response through use.
 */
package com.pribeza.finsamobile.onboarding

import app.logging.AppLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class OnboardingDataCallback(private val callback: (Map<String, Map<String, Any>>?, String?) -> Unit) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(
            null,
            "Connection failed: ${e.localizedMessage}"
        )
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                // The body is read only in this branch, so the success path below can still read
                // it. An error body like {"message":"Invalid token"} yields that text; a body that
                // is not JSON or lacks message yields the parse fallback.
                val errorMessage = response.body?.string().takeIf { !it.isNullOrEmpty() }
                    ?.let {
                        try {
                            JSONObject(it).getString("message")
                        } catch (e: JSONException) {
                            "Failed to parse error message"
                        }
                    } ?: "No detailed message available"
                callback(
                    null,
                    "Response failed: Code: ${response.code}, Message: $errorMessage"
                )
                return
            }

            val json = response.body?.string()

            if (json != null) {
                AppLog.debug("incomplete data: $json")

                val jsonObject = try {
                    JSONObject(json)
                } catch (e: JSONException) {
                    callback(null, "Failed to parse response")
                    return
                }

                val outerMap = mutableMapOf<String, Map<String, Any>>()

                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val outerKey = keys.next()

                    // Only top-level values that are JSON objects become sections; scalars such as
                    // last_page_user_was_on are skipped here.
                    val outerValue = jsonObject[outerKey]

                    if (outerValue is JSONObject) {
                        // If it's a JSON object, convert it to a nested map
                        val innerMap = mutableMapOf<String, Any>()
                        val innerKeys = outerValue.keys()
                        while (innerKeys.hasNext()) {
                            val innerKey = innerKeys.next()
                            val innerValue = outerValue[innerKey]

                            if (innerValue is JSONObject) {
                                // Handle nested JSON object one level deeper
                                val deepMap = mutableMapOf<String, Any>()
                                val deepKeys = innerValue.keys()
                                while (deepKeys.hasNext()) {
                                    val deepKey = deepKeys.next()
                                    // Values are taken through OnboardingAPI.optValue and left out
                                    // when it yields null; anything nested below this level is
                                    // whatever optValue returns for it.
                                    OnboardingAPI.optValue(innerValue, deepKey)?.let {
                                        deepMap[deepKey] = it
                                    }
                                }
                                innerMap[innerKey] = deepMap
                            } else {
                                // Handle normal values inside the inner JSONObject
                                OnboardingAPI.optValue(outerValue, innerKey)?.let {
                                    innerMap[innerKey] = it
                                }
                            }
                        }
                        // Add the inner map to the outer map
                        outerMap[outerKey] = innerMap
                    }
                }

                // Optionally extract 'last_page_user_was_on' if it exists at the top-level
                val lastPage = jsonObject.optString("last_page_user_was_on")

                // For {"kyc":{"name":"A","address":{"city":"B"}},"last_page_user_was_on":"kyc"}
                // the map holds kyc with a name entry and an address map of city, and "kyc" is the
                // page; without the key, optString gives an empty string and "welcome" is used.
                if (lastPage.isNotEmpty()) {
                    AppLog.debug("Last Page: $lastPage")
                    callback(
                        outerMap,
                        lastPage
                    )
                } else {
                    AppLog.debug(
                        "No value found for key 'last_page_user_was_on'"
                    )
                    callback(
                        outerMap,
                        "welcome"
                    )
                }
            } else {
                // If response body is null, send failure callback
                callback(null, "failed")
            }
        }
    }
}

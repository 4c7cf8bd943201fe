package com.pribeza.finsamobile.onboarding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Reports true only when the first entry of app_metadata.clients has a usable client_profile_id.
 * Every other outcome reports false, including a network error, a non-2xx status or a body that
 * doesn't parse.
 */
class ClientProfileCheckCallback(private val callback: (Boolean) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    try {
                        val json = JSONObject(responseBody)
                        val appMetadata = json.optJSONObject("app_metadata")
                        val clientsArray = appMetadata?.optJSONArray("clients")

                        // Check if clientsArray is not empty and first client has valid client_profile_id
                        if (clientsArray != null && clientsArray.length() > 0) {
                            // Only the first client is checked, and later entries are ignored.
                            val firstClient = clientsArray.getJSONObject(0)
                            val clientProfileId =
                                firstClient.optInt("client_profile_id", -1)

                            // optInt returns -1 when the key is missing or not numeric, so -1
                            // means no profile.
                            if (clientProfileId != -1) {
                                callback(true)  // User has a valid client profile
                                // The return skips the false callback below, so the callback fires
                                // exactly once.
                                return
                            }
                        }
                    } catch (e: Exception) {
                        // If parsing fails, assume user doesn't have a profile
                    }
                }
                callback(false)  // User does not have a valid client profile or the response body is null
            } else {
                callback(false)  // If response is not successful, assume user doesn't have a profile
            }
        }
    }
}

/*
 * Parses a country list response with Gson into a list of string-keyed maps and reports it through
 * a callback as either data with a null error or null data with an error message.
 */
package com.pribeza.finsamobile.onboarding

import com.google.gson.Gson
import com.google.gson.JsonParseException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class FetchCountriesCallback(private val callback: (List<Map<String, Any?>>?, String?) -> Unit) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(null, "Network error: ${e.localizedMessage}")
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val data = response.body?.string()
            if (data != null) {
                val countryListType = CountryListTypeToken().type
                val countryList: List<Map<String, Any?>>? = try {
                    // Gson returns null for an empty body, so the callback can then receive null
                    // for both arguments.
                    Gson().fromJson(data, countryListType)
                } catch (e: JsonParseException) {
                    callback(null, "Invalid response: ${e.localizedMessage}")
                    return
                }
                callback(countryList, null)
            } else {
                callback(null, "Response body is null")
            }
        } else {
            // The status message stays readable after close.
            response.close()
            callback(null, "Unsuccessful: ${response.message}")
        }
    }
}

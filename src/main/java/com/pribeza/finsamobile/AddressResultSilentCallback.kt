package com.pribeza.finsamobile

import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class AddressResultSilentCallback(private val resultHandler: (PrismicContentManager.AddressResult) -> Unit) : Callback {
    /**
     * Failures are dropped silently; the handler only runs on a parsed response.
     */
    override fun onFailure(call: Call, e: IOException) {

    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string()
        // A body with this marker skips the handler. A null body throws here.
        if (body!!.contains("Text or Container Required")) return

        // Convert JSON to a class and pass it to the handler
        val returnedData = Gson().fromJson(body, PrismicContentManager.AddressResult::class.java)

        // Call the handler with the result
        resultHandler(returnedData)
    }
}

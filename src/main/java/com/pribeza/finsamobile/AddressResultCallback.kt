package com.pribeza.finsamobile

import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class AddressResultCallback(private val resultHandler: (PrismicContentManager.AddressResult) -> Unit): Callback {
    /**
     * The handler is never invoked on a network failure; the error is only printed.
     */
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string()
        // A body that contains this marker ends the call without invoking the handler. A null body
        // throws here.
        if (body!!.contains("Text or Container Required")) return

        // Convert JSON to a class and pass it to the handler
        val returnedData = Gson().fromJson(body, PrismicContentManager.AddressResult::class.java)

        // Call the handler with the result
        resultHandler(returnedData)
    }
}

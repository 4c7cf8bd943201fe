/*
 * Keeps a price stream alive over HTTP by polling. connect() builds an OkHttp client and posts a
 * handshake. A reply with "cid" stores the connection id, marks the client ready and starts
 * pollLoop, which fetches "<url>/<id>" and re-posts itself on the main looper one second after
 * each reply until close() clears open. The open, ready and requestPending flags are shared
 * between the caller, OkHttp callback threads and main-looper callbacks, and each step checks them
 * before acting. Replies become calls on the listeners held by PricingClient, each tagged with
 * mode, while sendOptions and sendSubscription reuse the stored connection id and the same client.
 */
package com.pribeza.finsamobile.pricing

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class PollingPricingClient(previousConnectionId: String?, mainUrl: String, private val loginId: String, private val tradingAccountType: String) :
    PricingClient() {
    companion object

    private val pollingUrl: String
    /**
     * Replaced on every connect(). pollLoop compares its captured client with this field, so only
     * the loop of the latest connect keeps rescheduling.
     */
    private var httpClient: OkHttpClient? = null
    /**
     * open means connect() has run and neither close() nor a network failure has happened since;
     * ready means a handshake returned a cid.
     */
    private var open = false
    private var ready = false
    /**
     * True while a handshake request is in flight. It blocks both a second handshake and a second
     * connect().
     */
    private var requestPending = false

    @Throws(JSONException::class)
    private fun requestConnection(url: String) {
        // Runs only for an open, not yet ready client with no handshake in flight, so repeated
        // calls post at most one handshake at a time.
        if (open && !ready && !requestPending) {
            requestPending = true
            // token is read each time a request is built, so a token changed on PricingClient
            // applies from the next request.
            val authorization = "Bearer $token"
            val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = JSONObject()
            requestBody.put("subscriptions", JSONArray())
            // Sends the stored id, which holds the constructor's previousConnectionId or the cid
            // of an earlier handshake, so the server can resume that connection; subscriptions
            // start empty here.
            requestBody.put("previousConnectionId", connectionId)

            val body = requestBody.toString().toRequestBody(mediaType);

            val request: Request = Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("loginId", loginId)
                .addHeader("Authorization", authorization)
                .addHeader("TradingAccountType", tradingAccountType)
                .post(body)
                .build()

            // httpClient is set by connect() before this runs, and the callbacks below run on
            // OkHttp's threads, not the main thread.
            val call = httpClient?.newCall(request)
            call?.enqueue(object : Callback {
                // A network failure clears open, so a later connect() can start over.
                override fun onFailure(call: Call, e: IOException) {
                    requestPending = false
                    open = false
                    if (failedToConnectListener != null) {
                        failedToConnectListener?.onError(mode, Exception("Could not connect"))
                    }
                    e.printStackTrace()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Cleared first, so every branch below allows a new handshake.
                    requestPending = false
                    if (response.isSuccessful) {
                        // A missing body becomes an empty string. That fails to parse and is
                        // logged, so the client stays not ready.
                        val responseText: String = response.body?.string() ?: ""
                        log("Success _connectLoop: $responseText")
                        try {
                            val responseJson = JSONObject(responseText)
                            if (responseJson.has("cid")) {
                                connectionId = responseJson.getString("cid")
                                // If close() ran while the handshake was in flight, the new cid is
                                // kept for resuming but no polling starts.
                                if (!open) {
                                    return
                                }
                                ready = true
                                if (connectedListener != null) {
                                    connectedListener?.onConnected(mode, connectionId)
                                }
                                // This first pollLoop call runs on the OkHttp thread; later passes
                                // come from the main looper.
                                pollLoop(url, connectionId)
                            } else {
                                // A successful reply without cid drops the stored id, so the next
                                // handshake sends no id to resume.
                                ready = false
                                connectionId = ""
                                if (disconnectedListener != null) {
                                    disconnectedListener?.onDisconnected(mode, "Could not connect")

                                }
                            }

                        } catch (jsonException: JSONException) {
                            log("Failed processing: " + jsonException.message)
                        }
                    } else {
                        log("Failure _connectLoop: " + response.body?.string())
                        // Unlike onFailure, an HTTP error leaves open true, so connect() returns
                        // at once until close() runs.
                        ready = false
                        connectionId = ""
                        // Status 401 goes to the authentication listener; any other error status
                        // goes to the failed-to-connect listener.
                        if (response.code == 401) {
                            if (authenticationFailListener != null) {
                                authenticationFailListener?.onAuthenticationFail(mode)
                            }
                        } else {
                            if (failedToConnectListener != null) {
                                failedToConnectListener?.onError(mode, Exception("Could not connect"))
                            }
                        }

                    }

                    // Reached after every reply that leaves the client open but not ready. This
                    // includes the HTTP error branches and the no-cid branch, which has already
                    // sent its own disconnected event. For example, a 2xx reply with an empty body
                    // fails to parse above and then is reported here as "Connection terminated".
                    if (!ready && open) {
                        if (disconnectedListener != null) {
                            disconnectedListener?.onDisconnected(mode, "Connection terminated")
                        }
                    }

                }
            })
        }
    }

    private fun log(msg: String) {
        // Logging is disabled in this client.
    }

    /**
     * Each pass issues one GET for the connection id and, whatever the reply, schedules the next
     * pass one second after it arrives, so passes of one loop never overlap.
     */
    private fun pollLoop(url: String, id: String) {
        log("Polling loop started")
        // Stops once close() or a failure has cleared open or ready; a pass already posted on the
        // main looper ends here.
        if (!open || !ready) {
            log("Polling loop stopped")
            return
        }
        // While paused is true, no request is made. The check repeats on the main thread every
        // 1000 ms.
        if (paused) {
            val h = Handler(Looper.getMainLooper())
            h.postDelayed({ pollLoop(url, id) }, 1000)
            return
        }

        val authorization = "Bearer $token"
        val request: Request = Request.Builder()
            .url("$url/$id")
            .addHeader("Content-Type", "application/json")
            .addHeader("loginId", loginId)
            .addHeader("Authorization", authorization)
            .addHeader("TradingAccountType", tradingAccountType)
            .get()
            .build()

        // Captured so the rescheduled pass can tell whether connect() has since replaced
        // httpClient.
        val client = httpClient
        val call = client?.newCall(request)
        call?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                log("Failed processing: " + e.message)
                e.printStackTrace()
                // No next pass is scheduled after a network failure, and clearing open lets
                // connect() start again.
                open = false
                ready = false
                if (failedToConnectListener != null) {
                    failedToConnectListener?.onError(mode, Exception("Could not connect"))
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseBody: String = response.body?.string() ?: ""
                    log("Polling response: $responseBody")
                    try {
                        val responseJson = JSONObject(responseBody)
                        // Each array element is passed on as one raw string. "gp", "sp" and "dp"
                        // are tagged "Grouped", "Sampled" and "Delayed", in that order; for
                        // example, {"sp":["a","b"]} gives two calls tagged "Sampled".
                        if (responseJson.has("gp")) {
                            val messages: JSONArray = responseJson.getJSONArray("gp")
                            val length: Int = messages.length()
                            for (i in 0 until length) {
                                val priceUpdate: String = messages.getString(i)
                                if (priceListener != null) {
                                    priceListener?.onMessage(mode, priceUpdate, "Grouped")
                                }
                            }
                        }
                        if (responseJson.has("sp")) {
                            val messages: JSONArray = responseJson.getJSONArray("sp")
                            val length: Int = messages.length()
                            for (i in 0 until length) {
                                val priceUpdate: String = messages.getString(i)
                                if (priceListener != null) {
                                    priceListener?.onMessage(mode, priceUpdate, "Sampled")
                                }
                            }
                        }
                        if (responseJson.has("dp")) {
                            val messages: JSONArray = responseJson.getJSONArray("dp")
                            val length: Int = messages.length()
                            for (i in 0 until length) {
                                val priceUpdate: String = messages.getString(i)
                                if (priceListener != null) {
                                    priceListener?.onMessage(mode, priceUpdate, "Delayed")
                                }
                            }
                        }
                        // Account summary and details arrive as single strings, after all price
                        // messages of the same reply.
                        if (responseJson.has("accs")) {
                            val accountSummary: String = responseJson.getString("accs")
                            if (accountSummaryListener != null) {
                                accountSummaryListener?.onAccountSummary(mode, accountSummary);
                            }
                        }

                        if (responseJson.has("dets")) {
                            val accountDetails: String = responseJson.getString("dets")
                            if (accountDetailsListener != null) {
                                accountDetailsListener?.onAccountDetails(mode, accountDetails);
                            }
                        }
                    } catch (jsonException: JSONException) {
                        log("Failed processing: " + jsonException.message)
                    }
                } else {
                    // HTTP errors do not stop polling; the next pass follows a second later.
                    log("Failed processing: " + response.body?.string())
                }

                if (!open) {
                    return
                }
                val h = Handler(Looper.getMainLooper())
                // The identity check ends a loop whose client was replaced, for example by close()
                // then connect() within the one-second delay, so the old loop stops instead of
                // running beside the new one.
                h.postDelayed({ if (client === httpClient) pollLoop(url, id) }, 1000)

            }
        })
    }


    override fun close() {
        log("Closing connection")
        // Stops further polling. connectionId is kept, so the next handshake resumes it.
        open = false;
        // Calls already in flight are not cancelled; their callbacks see open false and stop at
        // the next check.
        ready = false
    }

    override fun isConnected(): Boolean {
        // True only from a handshake that returned a cid until close(), a network failure or a
        // failed handshake clears it.
        return ready
    }


    override fun connect() {
        // Ignored while open or while a handshake is pending, so calls cannot stack handshakes.
        if (open || requestPending) {
            return
        }

        open = true
        // With a 30-second read timeout, a request whose reply sends no data for 30 seconds fails
        // through onFailure.
        httpClient = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()

        try {
            requestConnection(pollingUrl)
        } catch (e: JSONException) {
            // JSON errors from building the handshake body are rethrown unchecked to the caller.
            throw RuntimeException(e)
        }
    }

    override fun sendOptions(msg: HashMap<String, Any>?) {
        // Both senders need a connection id, from the constructor or a handshake, but not a ready
        // client. Without an id the message is dropped.
        if (connectionId.isEmpty()) {
            return
        }
        if (msg == null) {
            return
        }

        // Drops null keys and values, which a Java caller can place in the map despite the
        // non-null types.
        val msgWithValues: Map<String, Any> = msg.filterKeys { it != null }.filterValues { it != null }
        val authorization = "Bearer $token"
        val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()


        val requestbody = JSONObject(msgWithValues).toString().toRequestBody(mediaType)

        // Posted to "<pollingUrl>/<connectionId>/options".
        val request: Request = Request.Builder()
            .url("$pollingUrl/$connectionId/options")
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", authorization)
            .addHeader("TradingAccountType", tradingAccountType)
            .post(requestbody)
            .build()
        val call = httpClient?.newCall(request)
        call?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Account details and summary in the reply go to the same listeners as the polled
                // "dets" and "accs", with details first here.
                if (response.isSuccessful) {
                    val resp: String = response.body?.string() ?: ""
                    log("Success sendOptions: $resp")
                    try {
                        val responseJson = JSONObject(resp)
                        if (responseJson.has("accountDetails")) {
                            val accountDetails: String = responseJson.getString("accountDetails")
                            if (accountDetailsListener != null) {
                                accountDetailsListener?.onAccountDetails(mode, accountDetails);
                            }
                        }
                        if (responseJson.has("accountSummary")) {
                            val accountSummary: String = responseJson.getString("accountSummary")
                            if (accountSummaryListener != null) {
                                accountSummaryListener?.onAccountSummary(mode, accountSummary);
                            }
                        }
                    } catch (jsonException: JSONException) {
                        log("Failed processing: " + jsonException.message)
                    }
                } else {
                    log("Failure sendOptions: " + response.body?.string())
                }

            }
        })

    }

    override fun sendSubscription(msg: PriceMessage?) {
        if (connectionId.isEmpty() || msg == null) {
            return
        }

        val authorization = "Bearer $token"
        val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()
        val pricingGroup: String = msg.priceGrouping
        val quoteId: String = msg.quoteId.toString()
        var action = "POST"
        // Only the exact action "unsubscribe" maps to DELETE; any other value sends POST. For
        // example, quoteId 42 with grouping G goes to "<pollingUrl>/<id>/subscriptions/G/42".
        if (msg.action.equals("unsubscribe")) {
            action = "DELETE";
        }

        // The subscription is fully described by the URL, so the body is empty.
        val requestBody = "".toRequestBody(mediaType)
        val request: Request = Request.Builder()
            .url("$pollingUrl/$connectionId/subscriptions/$pricingGroup/$quoteId")
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", authorization)
            .addHeader("TradingAccountType", tradingAccountType)
            .method(action, requestBody)
            .build()
        val call = httpClient?.newCall(request)
        call?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val resp: String = response.body?.string() ?: ""
                    log("Success sendSubscription: $resp")
                    // A blank reply carries no prices and is skipped before parsing.
                    if (!resp.isBlank()) {
                        try {
                            val responseJson = JSONObject(resp)
                            // Prices in the reply are delivered at once with the priceType the
                            // server names, and both keys must be present.
                            if (responseJson.has("priceType") && responseJson.has("prices")) {
                                val priceType: String = responseJson.getString("priceType")
                                val prices: JSONArray = responseJson.getJSONArray("prices")
                                val length: Int = prices.length()
                                for (i in 0 until length) {
                                    val priceUpdate: String = prices.getString(i)
                                    if (priceListener != null) {
                                        priceListener?.onMessage(mode, priceUpdate, priceType)
                                    }
                                }
                            }
                        } catch (jsonException: JSONException) {
                            log("Failed processing: " + jsonException.message)
                        }
                    }
                } else {
                    log("Failure sendSubscription: " + response.body?.string())
                }

            }
        })

    }

    /**
     * Runs after the property initializers. mode tags every listener call from this client.
     */
    init {
        connectionId = previousConnectionId ?: ""
        pollingUrl = "$mainUrl/api/polling"
        mode = "bufferedPolling"
    }
}

/*
 * Streams prices over a websocket. connect() builds a WebSocketPricingClient and routes its
 * callbacks to companion handlers, which receive this client as an argument. The server then
 * drives a handshake. connectResponse makes the client send an authentication request.
 * authenticationResponse either sends a reconnect request carrying the held connection id or
 * reports the client as connected; reconnectResponse then reports connected. Afterwards, "p" and
 * subscribeResponse frames fan symbols out to priceListener with a grouping label, heartbeats are
 * echoed back with timestamps, and account frames go to their listeners. connectionId is shared
 * state: it is seeded from the constructor, replaced by each authenticated cid and handed to the
 * disconnect listener.
 */
package com.pribeza.finsamobile.pricing

import android.util.Log
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class PriceStreamClient(previousConnectionId: String?, private val webSocketUrl: String, private val loginId: String, private val tradingAccountType: String) : PricingClient() {

    /**
     * Holds only the latest socket and stays null until connect() runs. Until then, sendOptions
     * and sendSubscription send nothing because of the safe call.
     */
    private var socket: WebSocketPricingClient? = null

    init {
        // An empty id makes authenticationResponse report connected directly instead of asking the
        // server to resume an earlier connection.
        connectionId = previousConnectionId ?: ""
        mode = "websocket"
    }

    override fun close() {
        socket?.close()
    }

    override fun isConnected(): Boolean {
        return socket?.isOpen ?: false
    }

    override fun connect() {
        try {
            // The field keeps a single reference, so the previous socket is closed before it is
            // replaced.
            if (socket != null) socket?.close()

            val socketClient = WebSocketPricingClient(webSocketUrl, 3, 10000)
            socket = socketClient

            // The companion handlers are static and read client state through the passed-in
            // client; onOpen is the only one that does not receive it.
            socketClient.setOpenListener({ mode, details -> onOpen(mode, details) })
            socketClient.setMessageListener({ mode, message, contentType ->
                onMessage(this, mode, message, contentType)
            })
            socketClient.setDisconnectedListener({ mode, reason ->
                onClose(this, mode, reason)
            })
            socketClient.setErrorListener({ mode, exception ->
                onError(this, mode, exception)
            })

            socketClient.connect()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure while building or connecting is reported to failedToConnectListener rather
            // than thrown to the caller.
            failedToConnectListener?.onError(mode, e)
        }
    }

    override fun sendOptions(msg: HashMap<String, Any>?) {
        if (msg == null) return
        try {
            // The map is serialized to a string and stored as the string value of "data". The
            // server gets roughly {"data":"{\"k\":1}","action":"options"}, not a nested object.
            val optionsData = Gson().toJson(msg)
            Log.d(mode, "Sending options: $optionsData")
            val jsonObj =
                JSONObject()
            jsonObj.put("data", optionsData)
            jsonObj.put("action", "options")
            socket?.send(jsonObj.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun sendSubscription(msg: PriceMessage?) {
        if (msg == null) return
        try {
            // The JSON keys are whatever Gson produces from the PriceMessage fields; parsing into
            // JSONObject makes a malformed result fail before anything is sent.
            val m = JSONObject(Gson().toJson(msg))
            socket?.send(m.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private fun onOpen(message: String?, contentType: String?) {
            Log.d(message ?: "websocket", "Connected")
        }

        private fun onMessage(
            client: PriceStreamClient,
            mode: String?,
            message: String?,
            contentType: String?
        ) {
            // An unparseable frame escapes the message callback as a RuntimeException.
            val json: JSONObject? = try {
                JSONObject(message)
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }

            try {
                // Every frame must carry a "d" object, a "t" string and a "cid" string. If any is
                // missing, getX throws and the exception is rethrown below, even for types that
                // never use cid.
                val data = json!!.getJSONObject("d")
                val messageType = json.getString("t")
                val cid = json.getString("cid")

                // Frame types with no matching branch are ignored.
                when (messageType) {
                    "heartbeat" -> {
                        // Both timestamps get the same current time with milliseconds and a
                        // numeric zone offset, and the server's own heartbeat payload is sent back
                        // with them.
                        val millisToISO = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK)
                        val currTime = millisToISO.format(
                            Date()
                        )
                        data.put("ReceivedByClient", currTime)
                        data.put("SentByClient", currTime)
                        data.put("action", "heartbeat")
                        client.socket!!.send(data.toString())
                    }
                    "p" -> {  // Multiple symbol updates
                        // Each of the gp, sp and dp arrays is optional. Every symbol in it is
                        // passed to priceListener with the fixed label Grouped, Sampled or
                        // Delayed.
                        if (data.has("gp") && !data.isNull("gp")) {
                            val symbols = data.getJSONArray("gp")
                            for (i in 0 until symbols.length()) {
                                val symbol = symbols.getString(i)
                                if (null != symbol) {
                                    client.priceListener?.onMessage(client.mode, symbol, "Grouped")
                                }
                            }
                        }
                        if (data.has("sp") && !data.isNull("sp")) {
                            val symbols = data.getJSONArray("sp")
                            for (i in 0 until symbols.length()) {
                                val symbol = symbols.getString(i)
                                if (null != symbol) {
                                    client.priceListener?.onMessage(client.mode, symbol, "Sampled")
                                }
                            }
                        }
                        if (data.has("dp") && !data.isNull("dp")) {
                            val symbols = data.getJSONArray("dp")
                            for (i in 0 until symbols.length()) {
                                val symbol = symbols.getString(i)
                                if (null != symbol) {
                                    client.priceListener?.onMessage(client.mode, symbol, "Delayed")
                                }
                            }
                        }
                    }
                    "subscribeResponse" -> {
                        // Returning here leaves onMessage for this frame; the Error text is only
                        // logged.
                        if (data.has("Error") && !data.isNull("Error")) {
                            Log.d(client.mode ?: "websocket", data.getString("Error"))
                            return
                        }
                        if (data.has("Current") && !data.isNull("Current")) {
                            // PriceGrouping is read only when Current is present, and a missing
                            // PriceGrouping then throws.
                            val group = data.getString("PriceGrouping")
                            val symbols = data.getJSONArray("Current")
                            for (i in 0 until symbols.length()) {
                                val symbol = symbols.getString(i)
                                if (null != symbol) {
                                    client.priceListener?.onMessage(client.mode, symbol, group)
                                }
                            }
                        }
                    }
                    "connectResponse" -> {
                        if (data.has("Error") && !data.isNull("Error")) {
                            Log.d(client.mode ?: "websocket", data.getString("Error"))
                            return
                        }

                        val authReq = JSONObject()
                        authReq.put("action", "authentication")
                        authReq.put("loginId", client.loginId)
                        authReq.put("tradingAccountType", client.tradingAccountType)
                        // token is inherited state and must be set before the server's
                        // connectResponse arrives.
                        authReq.put("token", client.token)
                        client.socket!!.send(authReq.toString())

                    }
                    "reconnectResponse" -> {
                        if (data.has("Error") && !data.isNull("Error")) {
                            Log.d(client.mode ?: "websocket", data.getString("Error"))
                            return
                        }
                        client.connectedListener?.onConnected("websocket", cid)
                    }
                    "authenticationResponse" -> {
                        if (data.has("Result") && !data.isNull("Result")) {
                            // When an id is held, onConnected is deferred until the server's
                            // reconnectResponse. For example, with a held id "A" and a new cid
                            // "B", "A" is sent and "B" is then stored.
                            if (client.connectionId.isNotEmpty()) {
                                val reconnectReq = JSONObject()
                                reconnectReq.put("action", "reconnect")
                                reconnectReq.put("originalConnectionId", client.connectionId)
                                client.socket!!.send(reconnectReq.toString())
                            } else {
                                client.connectedListener?.onConnected("websocket", cid)
                            }
                            // Stored after the reconnect request is built, so that request carries
                            // the old id while later disconnects report the new one.
                            client.connectionId = cid
                        } else {
                            client.failedToConnectListener?.onError(
                                client.mode,
                                Exception("Failed to authenticate")
                            )
                        }
                    }
                    "accountSummary" -> {
                        client.accountSummaryListener?.onAccountSummary(
                            client.mode!!, data.toString()
                        )
                    }
                    "accountDetails" -> {
                        client.accountDetailsListener?.onAccountDetails(
                            client.mode!!, data.toString()
                        )
                    }
                    "optionsResponse" -> {
                        // With org.json, getString also turns a nested object into its JSON text,
                        // so listeners receive a string either way.
                        if (data.has("AccountSummary") && !data.isNull("AccountSummary")) {
                            client.accountSummaryListener?.onAccountSummary(
                                client.mode!!,
                                data.getString("AccountSummary")
                            )
                        }
                        if (data.has("AccountDetails") && !data.isNull("AccountDetails")) {
                            client.accountDetailsListener?.onAccountDetails(
                                client.mode!!,
                                data.getString("AccountDetails")
                            )
                        }
                    }
                }
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        }

        private fun onClose(client: PriceStreamClient, message: String?, contentType: String?) {
            Log.d(message ?: "websocket", "Socket is closed.")
            // The listener receives the current connectionId, which can be passed to a later
            // PriceStreamClient as previousConnectionId.
            client.disconnectedListener?.onDisconnected(message, client.connectionId)
        }

        private fun onError(client: PriceStreamClient, message: String?, contentType: Exception?) {
            Log.d(message ?: "websocket", "Failed to connect: ${contentType?.message}")
            // Socket errors share failedToConnectListener with connect-time and authentication
            // failures.
            client.failedToConnectListener?.onError(message, contentType!!)
        }
    }
}

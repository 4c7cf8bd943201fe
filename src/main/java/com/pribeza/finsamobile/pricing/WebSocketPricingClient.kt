/*
 * Wraps the Java-WebSocket client and turns its open, close, error and text-message events into
 * calls on the listeners set here, each tagged "websocket". connect() first closes any current
 * socket and cancels its timer, then arms a new timer for timeout milliseconds and opens the
 * socket.
 */
package com.pribeza.finsamobile.pricing

import android.util.Log
import org.java_websocket.handshake.ServerHandshake
import java.net.URI
import java.util.Timer
import java.util.TimerTask

class WebSocketPricingClient(webSocketUrl: String, private val maxRetries: Int, private val timeout: Long) :
    org.java_websocket.client.WebSocketClient(URI(webSocketUrl)) {
    companion object

    private val uri: URI = URI(webSocketUrl)
    private var openListener: ConnectedListener? = null
    private var disconnectedListener: DisconnectedListener? = null
    private var errorListener: ErrorListener? = null

    fun setDisconnectedListener(onWSDisconnectedListener: DisconnectedListener) {
        disconnectedListener = onWSDisconnectedListener
    }

    fun setErrorListener(onWSErrorListener: ErrorListener) {
        errorListener = onWSErrorListener
    }

    private var messageListener: MessageListener? = null

    fun setMessageListener(onWSMessageReceivedListener: MessageListener) {
        messageListener = onWSMessageReceivedListener
    }

    private var timer: Timer? = null
    /**
     * Counts connect() calls on this instance and appears in the log line.
     */
    private var retryCount = 0

    fun setOpenListener(onWSOpenListener: ConnectedListener) {
        this.openListener = onWSOpenListener
    }

    /**
     * Cancelling the timer here keeps a ReconnectTask scheduled by an earlier connect() from
     * firing after the socket is closed.
     */
    override fun close() {
        super.close()
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    override fun connect() {
        close()
        retryCount++
        log("Connecting... Retries: $retryCount")
        timer = Timer()
        timer!!.schedule(ReconnectTask(), timeout)
        try {
            // The library allows connect() once per instance and throws IllegalStateException
            // after that, so later calls fall back to reconnect().
            super.connect()
        } catch (e: IllegalStateException) {
            super.reconnect()
        }
    }


    fun log(message: String) {
        Log.d("websocket", message)
    }


    override fun onClose(code: Int, reason: String, remote: Boolean) {
        log("Websocket disconnected from " + uri + " code: " + code + ". remote=" + remote + " reason=" + reason)
        if (disconnectedListener != null) {
            disconnectedListener?.onDisconnected("websocket", reason)
        }
    }


    override fun onError(ex: Exception?) {
        log("Websocket error: " + ex!!.message)
        if (errorListener != null) {
            errorListener?.onError("websocket", ex)
        }
    }

    /**
     * Every text frame is passed through unparsed and tagged "Sampled".
     */
    override fun onMessage(message: String) {
        if (messageListener != null) {
            messageListener?.onMessage("websocket", message, "Sampled")
        }
    }

    override fun onOpen(handshakedata: ServerHandshake?) {
        log("Websocket connected")
        if (openListener != null) {
            // Connected events carry an empty connection id for this transport.
            openListener!!.onConnected("websocket", "")
        }
    }

    override fun send(msg: String?) {
        // Messages sent while the socket is not open are dropped without error.
        if (isOpen) {
            super.send(msg)
        }
    }

    class ReconnectTask : TimerTask() {
        override fun run() {

        }
    }

    init {
        // The library checks for a lost connection every 20 seconds.
        setConnectionLostTimeout(20)
    }
}

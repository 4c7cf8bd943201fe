package com.pribeza.finsamobile.pricing

/** A price line or a socket frame, with the mode of the client and the price group or content type. */
fun interface MessageListener {
    fun onMessage(mode: String?, message: String?, type: String?)
}

fun interface ConnectedListener {
    fun onConnected(mode: String?, connectionId: String?)
}

fun interface DisconnectedListener {
    fun onDisconnected(mode: String?, reason: String?)
}

fun interface ErrorListener {
    fun onError(mode: String?, exception: Exception)
}

fun interface AccountSummaryListener {
    fun onAccountSummary(mode: String?, json: String?)
}

fun interface AccountDetailsListener {
    fun onAccountDetails(mode: String?, json: String?)
}

fun interface AuthenticationFailListener {
    fun onAuthenticationFail(mode: String?)
}

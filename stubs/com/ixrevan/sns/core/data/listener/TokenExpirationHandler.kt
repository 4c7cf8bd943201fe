// Stand-in for the identity-check vendor SDK's token callback (part of the SDK's entry classes).
package com.ixrevan.sns.core.data.listener

fun interface TokenExpirationHandler {
    /** Returns a fresh access token, or null when none can be had now. */
    fun onTokenExpired(): String?
}

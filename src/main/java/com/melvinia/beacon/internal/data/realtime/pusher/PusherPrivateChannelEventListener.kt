/*
 * Forwards every non-null private-channel event to the RealtimeEventHandler. authError is set on
 * an authentication failure and cleared by the next delivered event, and PusherService reads and
 * resets it.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import app.logging.AppLog

internal class PusherPrivateChannelEventListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {

    /**
     * Kept public and mutable so PusherService can clear it on disconnect.
     */
    var authError: Boolean = false

    override fun onAuthenticationFailure(
        message: String?,
        e: Exception?
    ) {
        AppLog.error(e, "private onAuthenticationFailure $message")
        authError = true
    }

    override fun onEvent(event: PusherEvent?) {
        event?.let {
            AppLog.debug("private onEvent: ${event.eventName}, ${event.channelName}")
            realtimeEventHandler.handle(event.eventName, event.data)
            authError = false
        }
    }

    override fun onSubscriptionSucceeded(channelName: String?) {
        AppLog.debug("private onSubscriptionSucceeded $channelName")
    }
}

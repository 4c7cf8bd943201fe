/*
 * Forwards every non-null Pusher event on a presence channel to the RealtimeEventHandler, and
 * tracks whether authentication for the channel has failed. authError is set on an authentication
 * failure and cleared by the next delivered event. PusherService reads the flag to decide whether
 * to re-authorize and resets it on disconnect. The member join, leave and list callbacks do
 * nothing.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import app.logging.AppLog

internal class PusherPresenceChannelEventListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PresenceChannelEventListener {

    var authError: Boolean = false

    override fun onUsersInformationReceived(
        channelName: String?,
        users: MutableSet<User>?
    ) {
    }

    override fun userSubscribed(channelName: String?, user: User?) {
    }

    override fun userUnsubscribed(channelName: String?, user: User?) {
    }

    override fun onAuthenticationFailure(
        message: String?,
        e: Exception?
    ) {
        AppLog.error(e, "Presence onAuthenticationFailure $message")
        authError = true
    }

    override fun onEvent(event: PusherEvent?) {
        event?.let {
            AppLog.debug("Presence onEvent: ${event.eventName}, ${event.channelName}")
            realtimeEventHandler.handle(event.eventName, event.data)
            // A delivered event means the channel is working again, so the failure flag no longer
            // asks PusherService for a refresh.
            authError = false
        }
    }

    override fun onSubscriptionSucceeded(channelName: String?) {
        AppLog.debug("Presence onSubscriptionSucceeded $channelName")
    }
}

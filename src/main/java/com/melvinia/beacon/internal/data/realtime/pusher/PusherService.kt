/*
 * Manages one Pusher connection for the current chat. connect registers a listener for all
 * connection states, and each move to CONNECTED loads the cached chat envelope on a background IO
 * scope and subscribes to its presence and private channels with fixed event lists. Incoming
 * events go through the two channel listeners. refreshConnectionIfNeeded combines the auth
 * failures recorded by the authorizer and both listeners, then resubscribes if connected or
 * reconnects otherwise. disconnect clears the channel names and every error flag. sendUserTyping
 * publishes typing events on the presence channel.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.realtime.EventType
import com.melvinia.beacon.internal.data.realtime.RealTimeEventUserWrapper
import com.melvinia.beacon.internal.data.realtime.RealTimeEventWithUserApiWrapper
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import fetch.FetchSource
import json.BeaconStorage
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.logging.AppLog
import app.beacon.ui.Throttle

internal class PusherService(
    private val chatRepository: ChatRepository,
    private val presenceListener: PusherPresenceChannelEventListener,
    private val privateListener: PusherPrivateChannelEventListener,
    private val pusherAuthorizer: PusherAuthorizer,
    private val pusher: Pusher,
    parser: BeaconStorage,
    ioContext: CoroutineContext = Dispatchers.IO,
    job: Job = SupervisorJob(),
    private val triggerThrottler: Throttle = Throttle(100)
) {
    private val realTimeUserParser =
        parser.adapter(RealTimeEventWithUserApiWrapper::class.java)

    /**
     * Logs exceptions from background coroutines instead of letting them crash. With the default
     * SupervisorJob, one failed launch does not cancel later ones.
     */
    private val logExceptionHandler = CoroutineExceptionHandler { _, exception ->
        AppLog.error(exception, "PusherService CoroutineExceptionHandler Caught $exception")
    }

    private val backgroundScope =
        CoroutineScope(ioContext + logExceptionHandler + job)

    /**
     * Stays empty until a cached chat is loaded after connecting, and is emptied again by
     * disconnect. isPresenceChannelsReady treats empty as not ready.
     */
    internal var presenceChannelName: String = ""
    private var privateChannelName: String = ""

    /**
     * Only these names are bound when subscribing the private channel, so an event type left out
     * here never reaches privateListener.
     */
    private val privateChatEvents = arrayOf(
        EventType.MESSAGE_ADDED.toString(),
        EventType.MESSAGE_UPDATED.toString(),
        EventType.EVENT_ADDED.toString(),
        EventType.CHAT_ENDED.toString(),
        EventType.CHAT_ENDED_INACTIVE.toString(),
        EventType.CUSTOMER_INACTIVE.toString()
    )

    /**
     * Presence bindings, covering the same typing events that sendUserTyping triggers.
     */
    private val presenceChatEvents = arrayOf(
        EventType.AGENT_JOINED.toString(),
        EventType.USER_TYPING.toString(),
        EventType.USER_STOPPED_TYPING.toString()
    )

    private val connectionEventListener = object : ConnectionEventListener {
        override fun onConnectionStateChange(connectionStateChange: ConnectionStateChange) {
            AppLog.debug(
                "State changed to " + connectionStateChange.currentState +
                    " from " + connectionStateChange.previousState
            )

            // Only CONNECTED starts subscription, so every reconnect runs it again; other states
            // are only logged.
            when (connectionStateChange.currentState) {
                ConnectionState.CONNECTED -> onConnected()
                ConnectionState.DISCONNECTED -> AppLog.debug("Pusher Disconnected")
                else -> AppLog.debug("Pusher IN_FLIGHT")
            }
        }

        override fun onError(
            message: String,
            code: String,
            e: Exception
        ) {
            AppLog.wtfThrowable(e, "There was a problem connecting! $code : $message")
        }
    }

    private fun isConnected() = pusher.connection.state == ConnectionState.CONNECTED

    private fun onConnected() {
        AppLog.info("Pusher Connected. Next: authenticate and subscribe to private and presence channels")

        requestAuthTokensAndSubscribe()
    }

    private fun requestAuthTokensAndSubscribe() {
        backgroundScope.launch {
            (chatRepository.getChat(FetchSource.CACHE) as ChatEnvelopeDB?)?.let {
                presenceChannelName = it.pusherPresence
                privateChannelName = it.pusherPrivate
                subscribeToPresenceChannel(presenceChannelName)
                subscribeToPrivateChannel(privateChannelName)
            }
        }
    }

    private fun resetAuthAndListenerErrors() {
        pusherAuthorizer.resetAuthErrorFlags()
        presenceListener.authError = false
        privateListener.authError = false
    }

    private fun subscribeToPresenceChannel(presenceChannelName: String) {
        val presenceChannel = pusher.getPresenceChannel(presenceChannelName)
        // Subscribes only when the library has no channel object for this name. An existing one is
        // just logged, so repeated connects or refreshes do not subscribe twice.
        if (presenceChannel == null) {
            pusher.subscribePresence(
                presenceChannelName,
                presenceListener,
                *presenceChatEvents
            )
        } else {
            AppLog.debug("presenceChannel $presenceChannelName isSubscribed? ${presenceChannel.isSubscribed}")
        }
    }

    private fun subscribeToPrivateChannel(privateChannelName: String) {
        val privateChannel = pusher.getPrivateChannel(privateChannelName)
        // Same rule as the presence channel: an existing channel object is only logged, never
        // subscribed again.
        if (privateChannel == null) {
            pusher.subscribePrivate(
                privateChannelName,
                privateListener,
                *privateChatEvents
            )
        } else {
            AppLog.debug("privateChannel $privateChannelName isSubscribed? ${privateChannel.isSubscribed}")
        }
    }

    fun connect() {
        pusher.connect(connectionEventListener, ConnectionState.ALL)
    }

    /**
     * Clearing the names and flags lets the next connect start without stale auth errors or old
     * channels.
     */
    fun disconnect() {
        pusher.disconnect()
        presenceChannelName = ""
        privateChannelName = ""
        resetAuthAndListenerErrors()
    }

    fun isPresenceChannelsReady(): Boolean {
        // Ready needs all three: a non-empty name, a subscribed presence channel and a CONNECTED
        // socket.
        return presenceChannelName.isNotEmpty() &&
            pusher.getPresenceChannel(presenceChannelName) != null &&
            pusher.getPresenceChannel(presenceChannelName).isSubscribed && isConnected()
    }

    internal fun refreshConnectionIfNeeded() {
        // Any one flag is enough. For example, if the authorizer recorded a failed channel while
        // the socket is still connected, tokens are requested and channels subscribed again
        // without reconnecting.
        val needsRefresh = pusherAuthorizer.hasAuthErrorOccurred() ||
            presenceListener.authError ||
            privateListener.authError

        if (!needsRefresh) return

        AppLog.debug("Re-Auth Pusher due to auth error")
        if (isConnected()) {
            requestAuthTokensAndSubscribe()
        } else {
            connect()
        }
    }

    fun sendUserTyping(customer: UserApi, isTyping: Boolean) {
        // The trigger runs inside triggerThrottler (created with 100 by default), so how often
        // typing events go out depends on that Throttle.
        triggerThrottler.throttle {
            val presenceChannel = pusher.getPresenceChannel(presenceChannelName)
            // The customer is wrapped twice and serialized with the adapter built for
            // RealTimeEventWithUserApiWrapper.
            val realTimeEventWrapper = RealTimeEventUserWrapper(customer)
            val wrapper = RealTimeEventWithUserApiWrapper(realTimeEventWrapper)
            val payload = realTimeUserParser.toJson(wrapper)

            val event = if (isTyping) {
                EventType.USER_TYPING
            } else {
                EventType.USER_STOPPED_TYPING
            }

            // The event name follows the flag: USER_TYPING when typing, USER_STOPPED_TYPING
            // otherwise.
            presenceChannel.trigger(event.eventName, payload)
        }
    }
}

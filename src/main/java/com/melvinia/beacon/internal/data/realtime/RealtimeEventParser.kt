/*
 * Turns a named realtime event and its JSON payload into a RealtimeEventData result. parse maps
 * the event name to an EventType and hands the payload to a helper for that type. The helpers
 * decode it with one of three JSON adapters, built once from the BeaconStorage when the parser is
 * constructed, and check the fields that event needs. A helper returns ParsingError when a
 * required field is null or empty, and parse catches any exception thrown while decoding, logs it
 * and also returns ParsingError. Event types with no branch become Unsupported.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.realtime.EventAction.AGENT_DISCONNECTED
import com.melvinia.beacon.internal.data.realtime.EventType.AGENT_JOINED
import com.melvinia.beacon.internal.data.realtime.EventType.CHAT_ENDED
import com.melvinia.beacon.internal.data.realtime.EventType.CHAT_ENDED_INACTIVE
import com.melvinia.beacon.internal.data.realtime.EventType.CUSTOMER_INACTIVE
import com.melvinia.beacon.internal.data.realtime.EventType.EVENT_ADDED
import com.melvinia.beacon.internal.data.realtime.EventType.MESSAGE_ADDED
import com.melvinia.beacon.internal.data.realtime.EventType.MESSAGE_UPDATED
import com.melvinia.beacon.internal.data.realtime.EventType.USER_STOPPED_TYPING
import com.melvinia.beacon.internal.data.realtime.EventType.USER_TYPING
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AddMessage
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentJoined
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentLeft
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentTyping
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentTypingStopped
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.EndChat
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.InactivityCustomer
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.ParsingError
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.Unsupported
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.UpdateMessage
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import json.BeaconStorage
import app.logging.AppLog
import app.chat3.ChatModel

class RealtimeEventParser(parser: BeaconStorage) {

    /**
     * Shared by message, event-added and chat-ended parsing, which all read their ids from the
     * wrapper's nested data object.
     */
    private val realTimeEventParser =
        parser.adapter(RealTimeEventApiWrapper::class.java)

    private val userApiParser =
        parser.adapter(UserApi::class.java)

    private val realTimeTypingEventParser =
        parser.adapter(RealTimeTypingEvent::class.java)

    /**
     * Example: a USER_STOPPED_TYPING name whose payload has a user gives AgentTypingStopped. If
     * the adapter throws on a malformed payload, the catch below turns it into ParsingError
     * instead of letting it escape.
     */
    fun parse(eventName: String, data: String): RealtimeEventData {
        return try {
            val eventType = EventType.fromEventName(eventName)
            when (eventType) {
                MESSAGE_ADDED -> parseMessage(data, eventType)
                MESSAGE_UPDATED -> parseMessage(data, eventType)
                AGENT_JOINED -> parseAgentJoined(data)
                EVENT_ADDED -> parseEventAdded(data)
                // The payload is not read for this type, so even an unreadable payload still
                // yields InactivityCustomer.
                CUSTOMER_INACTIVE -> InactivityCustomer
                CHAT_ENDED,
                CHAT_ENDED_INACTIVE -> parseChatEnded(data, eventType)
                USER_TYPING -> parseTypingEvent(data, true)
                USER_STOPPED_TYPING -> parseTypingEvent(data, false)
                else -> Unsupported
            }
        } catch (e: Exception) {
            AppLog.warn(null, "Error parsing the JSON from realtime event ${e.message}")
            ParsingError
        }
    }

    private fun parseChatEnded(
        data: String,
        eventType: EventType
    ): RealtimeEventData {
        val eventChatId = parseRealTimeEventForChatId(data)

        // Both end-of-chat types need a non-empty chat id and differ only in the finish reason.
        // CHAT_ENDED_INACTIVE gives STALE_USER_ACTIVITY and anything else that reaches here gives
        // AGENT_END_CHAT.
        return if (eventChatId != null && eventChatId.isNotEmpty()) {
            val finishReason: ChatModel.FinishReason = if (eventType == CHAT_ENDED_INACTIVE) {
                ChatModel.FinishReason.STALE_USER_ACTIVITY
            } else {
                ChatModel.FinishReason.AGENT_END_CHAT
            }

            EndChat(
                eventChatId,
                finishReason
            )
        } else {
            ParsingError
        }
    }

    private fun parseAgentJoined(data: String): RealtimeEventData {
        // Only a non-null id is required; the whole decoded user is passed on in AgentJoined.
        val user = userApiParser.fromJson(data) as UserApi?
        user?.id?.let {
            return AgentJoined(user)
        }
        return ParsingError
    }

    private fun parseMessage(data: String, eventType: EventType): RealtimeEventData {
        val event = (realTimeEventParser.fromJson(data) as RealTimeEventApiWrapper?)
        val messageId = event?.data?.eventId
        val eventChatId = event?.data?.chatId

        // Both ids must be non-null and non-empty. For example, eventId "m1" with chatId "" gives
        // ParsingError.
        return if (messageId != null &&
            messageId.isNotEmpty() &&
            eventChatId != null &&
            eventChatId.isNotEmpty()
        ) {
            // parse only sends MESSAGE_ADDED or MESSAGE_UPDATED here, so the else branch exists to
            // keep the when exhaustive.
            when (eventType) {
                MESSAGE_ADDED -> {
                    AddMessage(eventChatId, messageId)
                }
                MESSAGE_UPDATED -> {
                    UpdateMessage(eventChatId, messageId)
                }
                else -> Unsupported
            }
        } else {
            ParsingError
        }
    }

    private fun parseEventAdded(data: String): RealtimeEventData {
        val event = realTimeEventParser.fromJson(data) as RealTimeEventApiWrapper?
        val eventAction = event?.data?.action
        val eventChatId = event?.data?.chatId

        // Unlike the other helpers, an empty chat id is accepted here and only a null gives
        // ParsingError. Any action that does not resolve to AGENT_DISCONNECTED becomes
        // Unsupported.
        return if (eventAction != null && eventChatId != null) {
            when (EventAction.fromActionName(eventAction)) {
                AGENT_DISCONNECTED -> AgentLeft(eventChatId)
                else -> Unsupported
            }
        } else {
            ParsingError
        }
    }

    private fun parseRealTimeEventForChatId(data: String): String? {
        val event = realTimeEventParser.fromJson(data) as RealTimeEventApiWrapper?
        return event?.data?.chatId
    }

    private fun parseTypingEvent(
        data: String,
        isTyping: Boolean
    ): RealtimeEventData {
        // The nested user only has to be non-null and its fields are not read. A missing isNote
        // counts as false, and the isTyping flag from parse chooses between the two typing
        // results.
        val user = realTimeTypingEventParser.fromJson(data) as RealTimeTypingEvent?
        val isNote = user?.isNote ?: false

        return user?.user?.let {
            when (isTyping) {
                true -> AgentTyping(isNote)
                else -> AgentTypingStopped(isNote)
            }
        } ?: ParsingError
    }
}

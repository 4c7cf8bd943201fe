/*
 * Lists the wire names of the chat's channel events and actions, with lookups from a name back to
 * its constant, and the sealed RealtimeEventData that a parsed event becomes. The remaining data
 * classes hold payload fields, most of them nullable with null defaults.
 */
package com.melvinia.beacon.internal.data.realtime

import app.chat3.ChatModel
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/** The realtime events of a chat, by their name on the channel; client events carry "client-". */
enum class EventType(val eventName: String) {
    MESSAGE_ADDED("message-added"),
    MESSAGE_UPDATED("message-updated"),
    EVENT_ADDED("event-added"),
    CHAT_ENDED("chat-ended"),
    CHAT_ENDED_INACTIVE("chat-ended-inactive"),
    CUSTOMER_INACTIVE("customer-inactive"),
    AGENT_JOINED("agent-joined"),
    USER_TYPING("client-user-typing"),
    USER_STOPPED_TYPING("client-user-stopped-typing");

    /**
     * Returns the wire name rather than the constant name, for example "agent-joined" for
     * AGENT_JOINED.
     */
    override fun toString() = eventName

    companion object {
        /**
         * A linear scan by wire name; an unknown name gives null rather than throwing.
         */
        fun fromEventName(name: String): EventType? = values().firstOrNull { it.eventName == name }
    }
}

enum class EventAction(val actionName: String) {
    AGENT_DISCONNECTED("agent-disconnected");

    companion object {
        /**
         * Null for any name but "agent-disconnected".
         */
        fun fromActionName(name: String): EventAction? = values().firstOrNull { it.actionName == name }
    }
}

/**
 * The objects stand for events that carry nothing to act on. The handler's when acts only on
 * AddMessage, UpdateMessage, AgentJoined, the two typing events and EndChat.
 */
sealed class RealtimeEventData {
    data class AddMessage(val chatId: String, val messageId: String) : RealtimeEventData()
    data class UpdateMessage(val chatId: String, val messageId: String) : RealtimeEventData()
    data class AgentJoined(val user: UserApi) : RealtimeEventData()
    data class AgentLeft(val chatId: String) : RealtimeEventData()
    data class AgentTyping(val isNote: Boolean) : RealtimeEventData()
    data class AgentTypingStopped(val isNote: Boolean) : RealtimeEventData()
    data class EndChat(val chatId: String, val reason: ChatModel.FinishReason) : RealtimeEventData()
    object InactivityCustomer : RealtimeEventData()
    object ParsingError : RealtimeEventData()
    object Unsupported : RealtimeEventData()
}

data class RealTimeEventApiWrapper(val data: RealTimeEventApi? = null)

data class RealTimeEventApi(val eventId: String? = null, val chatId: String? = null, val action: String? = null)

data class RealTimeTypingEvent(val user: UserApi? = null, val isNote: Boolean? = null)

data class RealTimeEventUserWrapper(val user: UserApi)

data class RealTimeEventWithUserApiWrapper(val data: RealTimeEventUserWrapper)

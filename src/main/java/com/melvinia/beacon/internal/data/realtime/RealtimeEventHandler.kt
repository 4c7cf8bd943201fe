/*
 * Parses a named realtime event, then acts on it in a coroutine. A new or changed message is
 * fetched again by id, and a new one also clears the agent's typing flag. A joined agent is synced
 * and handed to the chat model. Typing events that are not notes set or clear the flag, and an end
 * is passed on with its reason. Message and end events for a chat the cache does not hold are
 * dropped, as are all other event kinds.
 */
package com.melvinia.beacon.internal.data.realtime

import app.chat.ChatEventCache
import app.chat.ChatEventRepository
import app.chat.ChatRepository
import app.chat3.ChatModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import typing.AgentTypingUseCase

/** Applies each realtime event of the live chat to the chat store and the chat's state. */
internal class RealtimeEventHandler(
    private val parser: RealtimeEventParser,
    private val cache: ChatEventCache,
    private val events: ChatEventRepository,
    private val chats: ChatRepository,
    private val typing: AgentTypingUseCase,
    private val chatModel: ChatModel,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) {
    /**
     * Parsing happens on the caller's thread. The SupervisorJob keeps one failed launch from
     * cancelling the scope.
     */
    fun handle(eventName: String, data: String) {
        val event = parser.parse(eventName, data)
        scope.launch {
            when (event) {
                is RealtimeEventData.AddMessage -> if (cache.hasChatId(event.chatId)) {
                    typing.setTyping(false)
                    events.fetchEvent(event.messageId)
                }
                is RealtimeEventData.UpdateMessage -> if (cache.hasChatId(event.chatId)) events.fetchEvent(event.messageId)
                is RealtimeEventData.AgentJoined -> {
                    chats.syncAgent(event.user)
                    chatModel.agentJoined(event.user)
                }
                is RealtimeEventData.AgentTyping -> if (!event.isNote) typing.setTyping(true)
                is RealtimeEventData.AgentTypingStopped -> if (!event.isNote) typing.setTyping(false)
                is RealtimeEventData.EndChat -> if (cache.hasChatId(event.chatId)) chatModel.end(event.reason)
                else -> Unit
            }
        }
    }
}

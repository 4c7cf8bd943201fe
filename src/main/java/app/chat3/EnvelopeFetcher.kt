package app.chat3

import app.chat.ChatEventCache
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi

/** Sends the timeline of the chat just created and gets the chat back with its channels. */
internal class EnvelopeFetcher(private val api: ChatApiClient, private val cache: ChatEventCache) {
    suspend fun fetch(events: List<String>, conversationId: String?): ChatEnvelopeApi =
        api.startChat(cache.chatId, events, conversationId)
}

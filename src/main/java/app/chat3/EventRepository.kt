package app.chat3

import app.chat.ChatEventRepository
import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

/** Stores text the customer typed as an event of the chat, from the customer. */
internal class EventRepository(private val events: ChatEventRepository, private val chats: ChatRepository) {
    suspend fun saveLocalEvent(message: String, status: ChatEventStatus) =
        events.handleEvent(ChatEventApi(body = message, author = chats.getCustomerApi()), status)
}

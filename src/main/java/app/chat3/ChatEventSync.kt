/*
 * Marks stored message events written by someone other than the current customer as RECEIVED, by
 * reading every stored event, fetching the customer and handling each match again through the
 * event store.
 */
package app.chat3

import app.chat.ChatEventRepository
import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatApiThrowable
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class ChatEventSync(
    private val remoteSource: ChatRepository,
    private val eventStore: ChatEventRepository,
    private val errorHandler: ChatErrorHandler
) {
    suspend fun syncEvents() {
        try {
            val events = eventStore.fetchAllChatEvents()
            val customer = remoteSource.getCustomer()
            events
                .filter { it.isMessageFromOther(customer?.id) }
                .forEach { eventStore.handleEvent(it, ChatEventStatus.RECEIVED) }
        } catch(error: ChatApiThrowable) {
            throw error
        } catch(genericError: Throwable) {
            errorHandler.handleError(genericError)
        }
    }

    private fun ChatEventApi.isMessageFromOther(authorId: Long?): Boolean {
        // With customer id 42, an author id of "42" is excluded and "7" is included. With a null
        // customer, only author ids that parse as numbers pass.
        return type == ChatEventType.message &&
                !isAuthorAnonymous &&
                author?.id?.toLongOrNull() != authorId
    }
}

/*
 * Joins the remote chat API, the local chat table and the user store, keyed by the chat id held in
 * the session cache. getChat reads the cached row or fetches from the network. A fetched chat
 * passes through storeChat, which records its id, saves its users and inserts the mapped row.
 * Agent and customer lookups read the cached row first and then resolve its user ids through the
 * user store.
 */
package app.chat

import fetch.FetchSource
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDAO
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi

internal class ChatRepository(
    private val api: ChatApiClient,
    private val session: ChatEventCache,
    private val dao: ChatEnvelopeDAO,
    private val userSource: UserDataSource,
    private val userMapper: UserMapper
) {

    private fun loadLocalChat(chatId: String): ChatEnvelopeDB? {
        return dao.loadChatDB(chatId)
    }

    private suspend fun fetchChat(): ChatEnvelopeDB {
        // The session's current id selects the chat, so an id must already be set before a network
        // fetch.
        val result = api.getChat(session.chatId)
        return storeChat(result)
    }

    suspend fun storeChat(result: ChatEnvelopeApi): ChatEnvelopeDB {
        // The id is saved before the users and the row, so the session already points at this chat
        // even if a later step throws.
        session.setChatId(result.id)
        userSource.saveUser(result.customer)
        result.agent?.let {
            userSource.saveUser(it)
        }
        val chatToStore = userMapper.toChatEnvelopeDB(result)
        dao.insert(chatToStore)
        return chatToStore
    }

    suspend fun syncAgent(user: UserApi) {
        // A user without an id is neither saved nor linked to the chat.
        user.id?.let {
            userSource.saveUser(user)
            dao.updateAgent(it.toLong(), session.chatId)
        }
    }

    suspend fun getChat(source: FetchSource): ChatEnvelopeDB? {
        // Any source other than CACHE goes to the network. The cache path gives null when no row
        // exists for the session id.
        return if (source == FetchSource.CACHE) {
            loadLocalChat(session.chatId)
        } else {
            fetchChat()
        }
    }

    suspend fun getAgent(): UserDB? {
        return loadLocalChat(session.chatId)?.agentId?.let {
            userSource.getUser(it)
        }
    }

    suspend fun getCustomer(): UserDB? {
        // With no cached chat a placeholder customer comes back, but a cached chat whose customer
        // is missing from the user store can still yield null.
        val chat = loadLocalChat(session.chatId) ?: return DefaultUsers.PLACEHOLDER_CUSTOMER_DB
        return userSource.getUser(chat.customerId)
    }

    suspend fun getCustomerApi(): UserApi {
        // A null from the mapper falls back to the API placeholder, so this never returns null.
        return userMapper.toUserApi(getCustomer(), false) ?: DefaultUsers.PLACEHOLDER_CUSTOMER_API
    }

}

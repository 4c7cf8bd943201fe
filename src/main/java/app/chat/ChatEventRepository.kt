/*
 * Keeps the local chat store in step with the chat API. Events are mapped by the mapper into the
 * event, attachment and unfurled-media DAOs, with any author saved first. processEvent does this
 * storing and is shared by the fetch, receive and send paths; attachment and media rows are keyed
 * by the event id, after which that event's last-modified value is touched. Outgoing events with
 * status TO_UPLOAD or FAILED are sent by handleEvent. A failed send marks the event FAILED and
 * rethrows, and resendEventById can send it again from the stored row.
 */
package app.chat

import androidx.lifecycle.distinctUntilChanged
import app.logging.AppLog
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiThrowable
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi

internal class ChatEventRepository(
    private val apiClient: ChatApiClient,
    private val idProvider: ChatEventCache,
    private val chatEventDao: ChatEventDao,
    private val attachmentDao: AttachmentDao,
    private val unfurledMediaDao: UnfurledMediaDao,
    private val userRepository: UserDataSource,
    private val mapper: UserMapper
) {

    suspend fun loadWaitingChatEvents(): List<ChatEventDB> {
        return chatEventDao.loadChatEventsByStatus(ChatEventStatus.WAITING_CHAT_CREATION)
    }

    suspend fun fetchEvent(eventId: String) {
        val event = apiClient.getChatEvent(eventId)
        processEvent(event, ChatEventStatus.RECEIVED)
    }

    suspend fun fetchAllChatEvents() = apiClient.getAllChatEvents()

    /**
     * distinctUntilChanged drops an emission equal to the previous one, so observers are not
     * notified again when a write leaves the joined rows unchanged.
     */
    fun observeChatEvents() = chatEventDao.observeChatEventsWithAuthor()
        .distinctUntilChanged()

    suspend fun processEvent(event: ChatEventApi, status: ChatEventStatus) {
        // An event without an author skips this, and only the event row is written.
        event.author?.let { author ->
            userRepository.saveUser(author)
        }
        val chatEventDb = mapper.toChatEventDb(event, status)
        chatEventDao.upsert(chatEventDb)
        // Typing-indicator events are stored as rows but never get attachment or unfurled-media
        // rows.
        if (event.type == ChatEventType.isTypingMessage) return

        handleAttachments(event)
        handleUnfurledMedia(event)
    }

    private suspend fun handleAttachments(event: ChatEventApi) {
        if (!event.attachments.isNullOrEmpty()) {
            insertAttachments(event.attachments, event.id)
        }
    }

    private suspend fun insertAttachments(
        attachments: List<ChatAttachmentApi>,
        messageId: String
    ) {
        // Attachments are inserted one at a time, and the message's last-modified value is updated
        // once, after all of them.
        attachments.map {
            mapper.toAttachmentDb(messageId, it)
        }.forEach { db -> attachmentDao.insertAttachment(db) }
        updateLastModified(messageId)
    }

    suspend fun updateLastModified(messageId: String) {
        chatEventDao.updateLastModified(messageId)
    }

    private suspend fun handleUnfurledMedia(event: ChatEventApi) {
        if (!event.unfurledMedia.isNullOrEmpty()) {
            AppLog.debug("saving unfurledMedia contains ${event.unfurledMedia?.size}")
            insertUnfurledMedia(
                event.unfurledMedia,
                event.id
            )
        }
    }

    private suspend fun insertUnfurledMedia(
        unfurledMedia: List<UnfurledMediaApi>,
        messageId: String
    ) {
        // Media rows are upserted, while attachments above are inserted, so handling the same
        // media again goes to the DAO's upsert rather than a plain insert.
        unfurledMedia.map {
            mapper.toUnfurledMediaDb(messageId, it)
        }.forEach { db ->
            unfurledMediaDao.upsert(db)
        }
        updateLastModified(messageId)
    }

    /**
     * If addAttachment throws, no local row has been deleted yet. On success, the local attachment
     * row and event row are removed and the server's event is stored as SENT. The first returned
     * attachment then gets the original localUri back, so the file already on the device stays
     * linked to it.
     */
    private suspend fun uploadAttachment(eventId: String, attachment: ChatAttachmentApi) {
        val conversationId = this.idProvider.getConversationId()
        val result = this.apiClient.addAttachment(conversationId, attachment)

        attachmentDao.delete(attachment.id)

        // Replace the local event with the one returned by the server
        chatEventDao.deleteEvent(eventId)
        processEvent(result, ChatEventStatus.SENT)

        result.attachments?.firstOrNull()?.let {
            this.attachmentDao.updateLocalUri(it.id, attachment.localUri)
        }
    }

    /**
     * Only TO_UPLOAD and FAILED cause a send; every other status is stored without one.
     */
    private fun needsRetry(status: ChatEventStatus): Boolean =
        when (status) {
            ChatEventStatus.TO_UPLOAD -> true
            ChatEventStatus.FAILED -> true
            else -> false
        }

    private suspend fun sendMessage(event: ChatEventApi) {
        try {
            // Only the first attachment is uploaded. With one, the server's event replaces the
            // local one; without one, the body is posted under the same event id and the local
            // status becomes SENT.
            val attachment = event.attachments?.firstOrNull()

            if (attachment != null) {
                uploadAttachment(event.id, attachment)
            } else {
                val conversationId = idProvider.getConversationId()
                apiClient.addMessage(conversationId, event.id, event.body)
                chatEventDao.updateStatus(event.id, ChatEventStatus.SENT)
            }
        } catch (e: Throwable) {
            // Throwable is caught, so cancellation also marks the event FAILED; rethrowing lets
            // the caller still see the error.
            chatEventDao.updateStatus(event.id, ChatEventStatus.FAILED)
            throw e
        }
    }

    suspend fun resendEventById(messageId: String) {
        val eventDb = chatEventDao.getEventWithAuthor(messageId)
        // The API model is rebuilt from the stored row, so a resend uses the saved body and
        // attachment.
        val eventApi: ChatEventApi = mapper.toChatEventApi(eventDb)
        sendMessage(eventApi)
    }

    suspend fun getFirstSubjectEvent(): ChatEventDB? {
        val subjectList = chatEventDao.loadChatEventsByStatus(ChatEventStatus.SUBJECT)
        return subjectList.firstOrNull()
    }

    suspend fun handleEvent(event: ChatEventApi, status: ChatEventStatus) {
        // The event is stored before sending, so a failed send leaves a row for sendMessage to
        // mark FAILED.
        processEvent(event, status)

        if (needsRetry(status)) {
            sendMessage(event)
        }
    }

    suspend fun deleteAllEvents() = chatEventDao.deleteAllRows()

    suspend fun countRemoteMessageEvents(): Int {
        return this.chatEventDao.countRemoteMessageEvents()
    }

    suspend fun hasEvent(eventId: String): Boolean {
        return chatEventDao.countWithId(eventId) > 0
    }

    suspend fun updateAuthor(messageId: String, date: Long) =
        chatEventDao.updateAuthor(messageId, date)

    suspend fun deleteEvent(messageId:String) {
        chatEventDao.deleteEvent(messageId)
    }

    @Throws(ChatApiThrowable::class)
    suspend fun notifyBeaconClosed() {
        apiClient.sendBeaconClosedEvent()
    }

    /**
     * Unlike processEvent, this calls updateIsTypingEvent with the given isTyping value instead of
     * upserting, saves no author and handles no unfurled media.
     */
    suspend fun saveEvent(event: ChatEventApi, status: ChatEventStatus, isTyping:String) {
        mapper.toChatEventDb(
            event,
            status
        ).also {
            chatEventDao.updateIsTypingEvent(
                it.id,
                it.body,
                it.createdAt,
                it.type,
                it.status,
                isTyping,
            )
        }.also {
            handleAttachments(event)
        }
    }


}

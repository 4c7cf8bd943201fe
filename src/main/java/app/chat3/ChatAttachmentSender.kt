/*
 * Turns a picked file and its content Uri into a message event with one attachment and hands it to
 * the event store with status TO_UPLOAD. uploadAttachment runs three steps in order:
 * buildAttachment reads the name, length and MIME type from the file, buildEvent wraps the
 * attachment with the current customer as author, and queueUpload stores the event. Only the store
 * step has its failures routed to the error handler.
 */
package app.chat3

import android.net.Uri
import app.chat.ChatEventRepository
import app.chat.ChatRepository
import app.chat.ConversationSource
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl
import documentfile.DocumentFileCompat as AttachmentFile

internal class ChatAttachmentSender(
    private val conversationSource: ConversationSource,
    private val eventStore: ChatEventRepository,
    private val remoteSource: ChatRepository,
    private val errorHandler: ChatErrorHandler
) {

    suspend fun uploadAttachment(uri: Uri, file: AttachmentFile) {
        val attachment = buildAttachment(uri, file)
        val event = buildEvent(attachment)
        queueUpload(event)
    }

    /**
     * Name, size and content type come straight from the file, and the conversation id is read
     * from conversationSource on each call.
     */
    private fun buildAttachment(uri: Uri, file: AttachmentFile): ChatAttachmentApi {
        return ChatAttachmentApi(
            conversationId = conversationSource.conversationId,
            name = file.name,
            url = "",
            size = file.length,
            contentType = file.mimeType,
            thumbnailUri = ThumbnailUrl(),
            contentUri = uri
        )
    }

    /**
     * A failure in getCustomerApi escapes uploadAttachment, because only queueUpload catches errors.
     */
    private suspend fun buildEvent(attachment: ChatAttachmentApi): ChatEventApi {
        return ChatEventApi(
            type = ChatEventType.message,
            author = remoteSource.getCustomerApi(),
            attachments = listOf(attachment)
        )
    }

    private suspend fun queueUpload(api: ChatEventApi) {
        try {
            eventStore.handleEvent(api, ChatEventStatus.TO_UPLOAD)
        } catch (t: Throwable) {
            // The failure is passed on and not rethrown, so uploadAttachment returns normally even
            // when nothing was queued.
            errorHandler.handleChatMissingOrIgnore(t)
        }
    }
}

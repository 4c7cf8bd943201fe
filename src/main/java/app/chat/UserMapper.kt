/*
 * Converts chat data in both directions between the API classes and the database rows. Ids arrive
 * from the API as strings and are stored as Long, and any of them that isn't numeric is replaced
 * by a fallback. The reverse path takes a row already joined with its author and attachments and
 * rebuilds the event from it.
 */
package app.chat

import android.net.Uri
import com.melvinia.beacon.internal.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventWithAuthor
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/** Maps chat data between the API's shapes and the store's rows. */
internal class UserMapper {
    /**
     * An author id such as "17" is stored as 17; a missing or non-numeric id stores a null author
     * reference.
     */
    fun toChatEventDb(event: ChatEventApi, status: ChatEventStatus) = ChatEventDB(
        event.id, event.body, event.createdAt, event.type, status, event.author?.id?.toLongOrNull(),
    )

    /**
     * eventId links the attachment row to its event; the thumbnail's url and the local Uri are
     * stored as plain strings.
     */
    fun toAttachmentDb(eventId: String, attachment: ChatAttachmentApi) = AttachmentDB(
        attachment.id, eventId, attachment.name, attachment.url, attachment.size, attachment.contentType,
        attachment.thumbnailUri.url, attachment.localUri?.toString(),
    )

    fun toUnfurledMediaDb(eventId: String, media: UnfurledMediaApi) =
        UnfurledMediaDB(media.id, eventId, media.url, media.title, media.description)

    /**
     * A customer id "42" gives 42, and a missing or non-numeric one gives -1; the agent id falls
     * back to null instead.
     */
    fun toChatEnvelopeDB(chat: ChatEnvelopeApi) = ChatEnvelopeDB(
        chat.id, chat.customer.id?.toLongOrNull() ?: -1, chat.agent?.id?.toLongOrNull(),
        chat.pusherPresence, chat.pusherPrivate,
    )

    @Suppress("UNUSED_PARAMETER")
    fun toUserApi(user: UserDB?, isAgent: Boolean): UserApi? =
        user?.let { UserApi(it.id.toString(), it.type, it.displayName, it.initials, it.photo) }

    fun toChatEventApi(row: ChatEventWithAuthor) = ChatEventApi(
        id = row.event.id,
        type = row.event.type,
        body = row.event.body,
        author = toUserApi(row.author, false),
        attachments = row.attachments.map {
            ChatAttachmentApi(
                name = it.name, url = it.url, size = it.size, contentType = it.mimeType,
                thumbnailUri = ThumbnailUrl(it.thumbnailUrl), contentUri = it.localUri?.let(Uri::parse), id = it.id,
            )
        }.ifEmpty { null },
        createdAt = row.event.createdAt,
    )
}

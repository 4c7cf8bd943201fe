/*
 * Row models for the chat tables, with fields in column order, and the combined event that
 * ChatDatabase publishes. DefaultUsers holds fixed users with reserved ids.
 */
package com.melvinia.beacon.internal.data.local.db

import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/**
 * type is stored by its enum name and read back with valueOf.
 */
data class UserDB(
    val id: Long,
    val type: AuthorType,
    val displayName: String?,
    val initials: String?,
    val photo: String?,
)

data class ChatEnvelopeDB(
    val id: String,
    val customerId: Long,
    val agentId: Long?,
    val pusherPresence: String,
    val pusherPrivate: String,
)

/**
 * isTyping is a string, "false" unless set. body and createdAt are kept as given, not parsed.
 */
data class ChatEventDB(
    val id: String,
    val body: String,
    val createdAt: String,
    val type: ChatEventType,
    val status: ChatEventStatus,
    val authorId: Long?,
    val isTyping: String = "false",
)

/**
 * status is Finished when not passed.
 */
data class AttachmentDB(
    val id: String,
    val eventId: String,
    val name: String,
    val url: String,
    val size: Long,
    val mimeType: String,
    val thumbnailUrl: String?,
    val localUri: String?,
    val status: ChatAttachmentStatus = ChatAttachmentStatus.Finished,
)

data class UnfurledMediaDB(
    val id: String,
    val eventId: String,
    val url: String,
    val title: String?,
    val description: String?,
)

/** An event row with what the chat screen shows beside it. */
data class ChatEventWithAuthor(
    val event: ChatEventDB,
    val author: UserDB?,
    val attachments: List<AttachmentDB>,
    val unfurledMedia: List<UnfurledMediaDB>,
)

/**
 * The customer user has id -1 in both forms, as a Long in the database model and as a String in
 * the API model. The system author uses "0".
 */
object DefaultUsers {
    @JvmField
    val PLACEHOLDER_CUSTOMER_DB = UserDB(-1, AuthorType.customer, null, null, null)

    @JvmField
    val PLACEHOLDER_CUSTOMER_API = UserApi("-1", AuthorType.customer)

    @JvmField
    val SYSTEM_AUTHOR_API = UserApi("0", AuthorType.system)
}

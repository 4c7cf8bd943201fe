package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri
import java.util.UUID

@Suppress("EnumEntryName")
enum class AuthorType { customer, agent, system }

@Suppress("EnumEntryName")
enum class ChatEventType { message, lineItem, isTypingMessage, attachment, unfurledMedia }

enum class ChatEventStatus { WAITING_CHAT_CREATION, RECEIVED, TO_UPLOAD, FAILED, SENT, SUBJECT, LOCAL_ONLY }

enum class ChatAttachmentStatus { Finished, Downloading }

/** A chat participant; the server sends ids as strings of digits. */
data class UserApi(
    val id: String? = null,
    val type: AuthorType = AuthorType.customer,
    val displayName: String? = null,
    val initials: String? = null,
    val photo: String? = null,
)

data class ThumbnailUrl(val url: String? = null)

/** A file in a chat message. The picked file's Uri stays on the device and is never sent. */
data class ChatAttachmentApi(
    val conversationId: String? = null,
    val name: String = "",
    val url: String = "",
    val size: Long = 0,
    val contentType: String = "",
    val thumbnailUri: ThumbnailUrl = ThumbnailUrl(),
    @Transient val contentUri: Uri? = null,
    val id: String = UUID.randomUUID().toString(),
) {
    val localUri: Uri? get() = contentUri
}

data class UnfurledMediaApi(
    val id: String = "",
    val url: String = "",
    val title: String? = null,
    val description: String? = null,
)

/** One event of a chat: a message, a line such as "agent joined", or a typing row. */
data class ChatEventApi(
    val id: String = UUID.randomUUID().toString(),
    val type: ChatEventType = ChatEventType.message,
    val body: String = "",
    val author: UserApi? = null,
    val attachments: List<ChatAttachmentApi>? = null,
    val unfurledMedia: List<UnfurledMediaApi>? = null,
    val isAuthorAnonymous: Boolean = false,
    val createdAt: String = "",
)

/** A chat with its customer, its agent once one is assigned, and its realtime channels. */
data class ChatEnvelopeApi(
    val id: String,
    val customer: UserApi,
    val agent: UserApi? = null,
    val pusherPresence: String = "",
    val pusherPrivate: String = "",
)

/** A chat request the server refused, e.g. a chat that no longer exists. */
class ChatApiThrowable(message: String?, val code: Int = 0) : Exception(message)

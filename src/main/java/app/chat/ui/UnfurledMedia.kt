package app.chat.ui

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/** A preview of a link sent in a chat message: its page's title and description. */
class UnfurledMedia(
    eventId: String,
    status: ChatEventStatus,
    author: AuthorUi,
    val title: String?,
    val description: String?,
    isPreviousMessageFromSameAuthor: Boolean = false,
    isNextMessageFromSameAuthor: Boolean = false,
) : BaseChatEventUi(
    eventId, ChatEventType.unfurledMedia, status, author, false, isPreviousMessageFromSameAuthor, isNextMessageFromSameAuthor,
)

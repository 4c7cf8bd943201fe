/*
 * Chat list item for a text event that adds the body, the creation time and a previous-line-item
 * flag, and hands its remaining fields to BaseChatEventUi.
 */
package app.chat.ui

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

data class ChatEventUi(
    private val eventId: String,
    private val eventType: ChatEventType,
    private val eventStatus: ChatEventStatus,
    val body: String,
    private val createdAt: String,
    private val eventIsPreviousMessageFromSameAuthor: Boolean,
    private val eventIsNextMessageFromSameAuthor: Boolean,
    val isPreviousMessageLineItem: Boolean,
    private val eventAuthor: AuthorUi,
    private val eventIsUpdatingATypingMessage: Boolean
) : BaseChatEventUi(
    eventId,
    eventType,
    eventStatus,
    eventAuthor,
    eventIsUpdatingATypingMessage,
    eventIsPreviousMessageFromSameAuthor,
    eventIsNextMessageFromSameAuthor
) {
    /**
     * Gives the same value as the base isNextMessageFromSameAuthor, because the same flag is
     * passed to the base constructor.
     */
    fun hasNextMessageFromSameAuthor() = eventIsNextMessageFromSameAuthor
}

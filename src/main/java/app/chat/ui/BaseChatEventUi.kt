/*
 * Serializable base for chat list items that holds an event's id, type, status, author and the
 * same-author grouping flags and exposes them through getters. Subclasses pass their own fields up
 * through the constructor, and isSameContentAs compares two items by content, which subclasses may
 * extend.
 */
package app.chat.ui

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import java.io.Serializable

abstract class BaseChatEventUi(
    private val eventId: String,
    private val eventType: ChatEventType,
    private val eventStatus2: ChatEventStatus,
    val author: AuthorUi,
    private val isUpdatingTypingMessage: Boolean = false,
    private val isPreviousMessageFromSameAuthor: Boolean = false,
    private val isNextMessageFromSameAuthor: Boolean = false
) : Serializable {

    fun getEventId(): String = eventId

    fun getEventType(): ChatEventType = eventType

    fun getEventStatus(): ChatEventStatus = eventStatus2

    fun isTypingMessage(): Boolean = eventType == ChatEventType.isTypingMessage

    fun isNextMessageFromSameAuthor(): Boolean = isNextMessageFromSameAuthor

    fun isPreviousMessageFromSameAuthor(): Boolean = isPreviousMessageFromSameAuthor

    fun isUpdatingTypingMessage(): Boolean = isUpdatingTypingMessage

    /**
     * True when the id, status, author id and next-from-same-author flag all match. Type, the
     * previous-author flag and the typing-update flag are not compared, so items that differ only
     * there count as the same. Authors are compared by id only, not as whole objects.
     */
    open fun isSameContentAs(other: BaseChatEventUi): Boolean {
        return this.eventId == other.eventId && this.eventStatus2 == other.eventStatus2 &&
                this.author.id == other.author.id && this.isNextMessageFromSameAuthor == other.isNextMessageFromSameAuthor
    }
}

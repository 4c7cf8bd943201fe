/*
 * Flattens stored chat events into chat rows. Each event gives an optional text row, then one row
 * for each attachment and one for each unfurled link. Every row is marked with whether the rows
 * before and after it come from the same author.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import app.chat.ui.AuthorUi
import app.chat.ui.BaseChatEventUi
import app.chat.ui.ChatEventUi
import app.chat.ui.ChatMediaUi
import app.chat.ui.UnfurledMedia
import com.melvinia.beacon.internal.data.local.db.ChatEventWithAuthor
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.extensions.isImage

/** Turns the stored chat events into the rows of the chat screen, in order. */
internal object ChatEventsMapper {
    /**
     * An event with no stored author is shown under a system author that carries the event's
     * authorId.
     */
    private fun author(row: ChatEventWithAuthor) = row.author?.let {
        AuthorUi(it.id, it.type, it.displayName, it.initials, it.photo)
    } ?: AuthorUi(row.event.authorId, AuthorType.system, null, null, null)

    fun map(rows: List<ChatEventWithAuthor>): List<BaseChatEventUi> {
        val authors = rows.map { author(it) }
        val items = mutableListOf<BaseChatEventUi>()
        rows.forEachIndexed { i, row ->
            val event = row.event
            val author = authors[i]
            val previous = rows.getOrNull(i - 1)
            val previousIsLine = previous?.event?.type == ChatEventType.lineItem
            // A line item breaks the run. For example, with the rows [line, customer A, customer
            // A, agent B], the first A has sameAsPrevious false (it follows a line) and sameAsNext
            // true; the second A has true and false.
            val sameAsPrevious = previous != null && !previousIsLine && authors[i - 1].id == author.id
            val sameAsNext = rows.getOrNull(i + 1)?.let { it.event.type != ChatEventType.lineItem && authors[i + 1].id == author.id } ?: false
            // A text row appears when the event has body text or has no attachment at all. So an
            // attachment-only event yields only its media rows, and an empty event still gets a
            // text row.
            if (event.body.isNotEmpty() || row.attachments.isEmpty()) {
                items += ChatEventUi(
                    event.id, event.type, event.status, event.body, event.createdAt, sameAsPrevious, sameAsNext,
                    previousIsLine, author, false,
                )
            }
            // Media rows carry the parent event's id and status. An image without a thumbnail URL
            // uses its own URL as its thumbnail.
            row.attachments.forEach { a ->
                items += ChatMediaUi(
                    attachmentId = a.id, eventId = event.id, mediaStatus = event.status, attachmentAuthorUi = author,
                    name = a.name, url = a.url, size = a.size, mime = a.mimeType,
                    thumbnail_url = a.thumbnailUrl ?: a.url.takeIf { a.mimeType.isImage() },
                    attachmentIsPreviousMessageFromSameAuthor = sameAsPrevious,
                    attachmentIsNextMessageFromSameAuthor = sameAsNext,
                    localUri = a.localUri?.let(Uri::parse), attachmentStatus = a.status, isFromUnfurling = false,
                )
            }
            row.unfurledMedia.forEach { m ->
                items += UnfurledMedia(m.id, event.status, author, m.title, m.description, sameAsPrevious, sameAsNext)
            }
        }
        return items
    }
}

/*
 * Chat list item for an attachment, carrying its name, URL, size, MIME type, optional thumbnail
 * URL, local Uri and attachment status. Its attachment id becomes the base event id and its event
 * type is always attachment, while the id of the event that contains it is kept separately. Image
 * and GIF checks are derived from the MIME type.
 */
package app.chat.ui

import android.net.Uri
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.extensions.isGif
import com.melvinia.beacon.internal.presentation.extensions.isImage

data class ChatMediaUi(
    val attachmentId: String,
    private val eventId: String,
    private val mediaStatus: ChatEventStatus,
    private val attachmentAuthorUi: AuthorUi,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnail_url: String?,
    private val attachmentIsPreviousMessageFromSameAuthor: Boolean = false,
    private val attachmentIsNextMessageFromSameAuthor: Boolean = false,
    val localUri: Uri?,
    val attachmentStatus: ChatAttachmentStatus = ChatAttachmentStatus.Finished,
    val isFromUnfurling: Boolean
) : BaseChatEventUi(
    attachmentId,
    ChatEventType.attachment,
    mediaStatus,
    attachmentAuthorUi,
    false,
    attachmentIsPreviousMessageFromSameAuthor,
    attachmentIsNextMessageFromSameAuthor
) {

    /**
     * Id of the containing event; getEventId returns attachmentId instead.
     */
    fun getParentEventId() = eventId

    fun isAttachmentNextFromSameAuthor(): Boolean = attachmentIsNextMessageFromSameAuthor

    fun isGif(): Boolean = mime.isGif()

    fun isImage(): Boolean = mime.isImage()

    /**
     * Also requires the other item to be a ChatMediaUi with the same attachment status, so a
     * change of status alone makes the content differ.
     */
    override fun isSameContentAs(other: BaseChatEventUi): Boolean {
        return super.isSameContentAs(other) &&
                other is ChatMediaUi && this.attachmentStatus == other.attachmentStatus
    }

}

/*
 * Tells ListAdapter which chat items are the same row and whether that row's content changed.
 */
package chat.viewholder

import androidx.recyclerview.widget.DiffUtil
import app.chat.ui.BaseChatEventUi

internal val diffCallback =
    object : DiffUtil.ItemCallback<BaseChatEventUi>() {
        override fun areContentsTheSame(
            oldItem: BaseChatEventUi,
            newItem: BaseChatEventUi,
        ): Boolean = oldItem.isSameContentAs(newItem)

        // Rows match on equal event ids, and also when a typing placeholder meets an updating
        // typing message, so the row updates in place.
        override fun areItemsTheSame(
            oldItem: BaseChatEventUi,
            newItem: BaseChatEventUi,
        ): Boolean =
            oldItem.getEventId() == newItem.getEventId() ||
                (oldItem.isTypingMessage() && newItem.isUpdatingTypingMessage())
    }

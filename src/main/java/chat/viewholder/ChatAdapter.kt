/*
 * Shows chat events in a RecyclerView through ListAdapter, which diffs each submitted list with
 * diffCallback. ChatViewHolderFactory maps each item to a view type and builds the matching holder
 * with the click callbacks. onBindViewHolder then routes the item by its class to that holder's
 * bind. Text holders that are recycled have their typing animation stopped.
 */
package chat.viewholder

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.BaseChatEventUi
import app.chat.ui.ChatEventUi
import app.chat.ui.ChatMediaUi
import app.chat.ui.UnfurledMedia

internal class ChatAdapter(
    private val typeFactory: ChatViewHolderFactory = ChatViewHolderFactory(),
    private val onMessageClick: (ChatEventUi) -> Unit,
    private val onAgentClick: (ChatMediaUi) -> Unit,
    private val onDownloadClick: (ChatMediaUi) -> Unit,
    private val onFileClick: (String, View) -> Unit,
) : ListAdapter<BaseChatEventUi, RecyclerView.ViewHolder>(diffCallback) {
    /**
     * Reads currentList, the list that ListAdapter last committed after diffing.
     */
    override fun getItemCount(): Int = currentList.size

    override fun getItemViewType(position: Int): Int {
        val item = currentList[position]
        return typeFactory.viewTypeFor(item)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // An item that matches none of these three classes is not bound, and the row keeps what it
        // showed before.
        when (val item = currentList[position]) {
            is ChatEventUi -> bindChatMessage(holder, item)
            is ChatMediaUi -> bindAttachment(holder, item)
            is UnfurledMedia -> bindSummary(holder, item)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder =
        typeFactory.createViewHolder(
            parent,
            viewType,
            onMessageClick,
            onAgentClick,
            onDownloadClick,
            onFileClick,
        )

    /**
     * A recycled text holder may still be animating typing dots, so the animation is stopped
     * before the holder is reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if (holder is TextMessageHolder) {
            holder.stopTypingAnimation()
        }
    }

    fun submitItems(items: List<BaseChatEventUi>) {
        // toList makes a copy, so later changes to the caller's list cannot alter what ListAdapter
        // diffs against, and ListAdapter never ignores the submission as the same list instance.
        submitList(items.toList())
    }

    private fun bindChatMessage(
        holder: RecyclerView.ViewHolder,
        message: ChatEventUi,
    ) {
        // For a ChatEventUi, the factory must have built one of these holder classes; any other
        // holder throws IllegalArgumentException.
        when (holder) {
            is TextMessageHolder -> holder.bind(message)
            is LinkMessageViewHolder -> holder.bind(message)
            is ChatLineItemViewHolder -> holder.bind(message)
            else -> throw IllegalArgumentException("Unsupported View Holder")
        }
    }

    private fun bindAttachment(
        holder: RecyclerView.ViewHolder,
        attachment: ChatMediaUi,
    ) {
        when (holder) {
            is ImageAttachmentHolder -> holder.bind(attachment)
            is AgentMessageHolder -> holder.bind(attachment)
            is CustomerMessageViewHolder -> holder.bind(attachment)
            is ImageMessageViewHolder -> holder.bind(attachment)
            else -> throw IllegalArgumentException("Unsupported View Holder")
        }
    }

    private fun bindSummary(
        holder: RecyclerView.ViewHolder,
        summary: UnfurledMedia,
    ) {
        // Unlike the two routes above, a holder that matches neither class is skipped without
        // throwing.
        when (holder) {
            is InfoMessageHolder -> holder.bind(summary)
            is ChatUnfurledViewHolder -> holder.bind(summary)
        }
    }
}

/*
 * Renders an unfurled media summary as a bubble with a title and a description. The bubble
 * background depends on the neighbouring messages: the initial background when the previous author
 * differs, otherwise the middle or normal background depending on whether the next message shares
 * the author.
 */
package chat.viewholder

import android.view.View
import androidx.core.content.ContextCompat
import app.chat.ui.UnfurledMedia
import beacon.ui.databinding.InfoMessageBinding
import com.melvinia.beacon.ui.R

internal class InfoMessageHolder(
    private val view: View,
) : BaseChatViewHolder(view) {
    private val binding = InfoMessageBinding.bind(view)

    fun bind(item: UnfurledMedia) {
        with(binding) {
            chatPostTitle.text = item.title
            chatPostText.text = item.description

            bindActions(item.isPreviousMessageFromSameAuthor(), item.isNextMessageFromSameAuthor())
        }
    }

    private fun bindActions(
        isPreviousMessageFromSameAuthor: Boolean,
        isNextMessageFromSameAuthor: Boolean,
    ) {
        // When the previous author differs, this branch uses the initial background without
        // checking the next message.
        binding.chatPostLayout.setupViewDependingOnPreviousMessage(
            isPreviousMessageFromSameAuthor,
            onPreviousSameAuthor = { applyBubble(isNextMessageFromSameAuthor) },
            onPreviousDifferentAuthor = {
                binding.chatPostContainer.background =
                    ContextCompat.getDrawable(
                        binding.chatPostLayout.context,
                        R.drawable.hs_beacon_agent_chat_initial_bubble_bg,
                    )
            },
        )
    }

    /**
     * Example: with the previous and next messages both from the same author, the middle
     * background is used; with the previous from the same author and the next from a different
     * one, the normal background is used.
     */
    private fun applyBubble(isNextMessageFromSameAuthor: Boolean) {
        val resId =
            if (isNextMessageFromSameAuthor) {
                R.drawable.hs_beacon_agent_chat_middle_bubble_bg
            } else {
                R.drawable.hs_beacon_agent_chat_normal_bubble_bg
            }

        binding.chatPostContainer.background = ContextCompat.getDrawable(binding.chatPostLayout.context, resId)
    }
}

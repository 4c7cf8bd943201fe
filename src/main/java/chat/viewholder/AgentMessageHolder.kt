/*
 * Renders an agent's file attachment row. bind sets the attachment name and click handler,
 * switches between a loading look and an idle look from the attachment status, and then picks the
 * bubble background and avatar from the neighbouring messages. Clicks pass through the Throttle
 * before they reach the adapter's onClick callback. The bubble choice goes through the inherited
 * setupViewDependingOnPreviousMessage, which also sets the row's top margin.
 */
package chat.viewholder

import android.view.View
import androidx.core.content.ContextCompat
import app.beacon.ui.Throttle
import app.chat.ui.ChatMediaUi
import di.BeaconKoinComponent
import beacon.ui.databinding.AgentMessageBinding
import beacon.ui.helpers.gone
import beacon.ui.helpers.hide
import beacon.ui.helpers.show
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.ui.R

internal class AgentMessageHolder(
    private val view: View,
    private val onClick: (ChatMediaUi) -> Unit,
    private val actionHandler: Throttle = Throttle(),
) : BaseChatViewHolder(view),
    BeaconKoinComponent {
    private val binding = AgentMessageBinding.bind(view)

    fun bind(message: ChatMediaUi) {
        // The listener is set again on every bind because it captures message, so a reused holder
        // opens the message it currently shows.
        binding.attachment.chatAttachment.apply {
            text = message.name

            setOnClickListener { onItemClick(message) }
        }

        showAttachmentStatus(message.attachmentStatus)
        setupAvatar(message)
    }

    private fun showAttachmentStatus(attachmentStatus: ChatAttachmentStatus) {
        // Only Downloading disables the row and shows progress; every other status gets the idle
        // look with the download view shown.
        when (attachmentStatus) {
            ChatAttachmentStatus.Downloading -> showLoadingState()
            else -> showIdleState()
        }
    }

    /**
     * Each state sets all three views, so a reused holder never keeps part of the previous
     * message's state.
     */
    private fun showLoadingState() {
        binding.attachment.chatAttachment.isEnabled = false
        binding.attachment.chatDownload.hide()
        binding.attachment.chatProgress.show()
    }

    private fun showIdleState() {
        binding.attachment.chatAttachment.isEnabled = true
        binding.attachment.chatDownload.show()
        binding.attachment.chatProgress.gone()
    }

    private fun onItemClick(message: ChatMediaUi) {
        actionHandler.throttle { onClick.invoke(message) }
    }

    private fun setupAvatar(message: ChatMediaUi) {
        binding.chatPostLayout.setupViewDependingOnPreviousMessage(
            isPreviousMessageFromSameAuthor = message.isPreviousMessageFromSameAuthor(),
            onPreviousSameAuthor = { applyBubble(message.isAttachmentNextFromSameAuthor()) },
            onPreviousDifferentAuthor = {
                binding.chatBubble.background = ContextCompat.getDrawable(binding.chatPostLayout.context, R.drawable.hs_beacon_agent_chat_initial_bubble_bg)

                binding.chatAgentAvatar.renderAvatarOrInitials(
                    message.author.initialsOrDefault,
                    message.author.photo,
                )

                binding.chatAgentAvatar.show()
            },
        )
    }

    /**
     * Runs when the previous message has the same author: the avatar is hidden, the middle
     * background is used if the run continues, and the normal background is used if this message
     * ends it.
     */
    private fun applyBubble(isNextFromSameAuthor: Boolean) {
        binding.chatAgentAvatar.hide()

        val resId =
            if (isNextFromSameAuthor) {
                R.drawable.hs_beacon_agent_chat_middle_bubble_bg
            } else {
                R.drawable.hs_beacon_agent_chat_normal_bubble_bg
            }

        binding.chatBubble.background = ContextCompat.getDrawable(binding.chatPostLayout.context, resId)
    }
}

/*
 * Renders a text chat row, which is either a typing indicator with animated dots or linkified
 * message text, together with an avatar and a bubble background. bind picks the content by event
 * type, then the avatar by whether the author is a system author, and then the bubble and top
 * margin from the neighbouring messages. The adapter calls stopTypingAnimation when the holder is
 * recycled.
 */
package chat.viewholder

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import app.chat.ui.AuthorUi
import app.chat.ui.ChatEventUi
import beacon.ui.databinding.TextMessageBinding
import beacon.ui.helpers.gone
import beacon.ui.helpers.hide
import beacon.ui.helpers.setAnimatedVector
import beacon.ui.helpers.setMargins
import beacon.ui.helpers.show
import beacon.ui.helpers.stopAnimation
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.ui.R

internal class TextMessageHolder(
    private val view: View,
) : BaseChatViewHolder(view) {
    private val binding = TextMessageBinding.bind(view)

    fun stopTypingAnimation() {
        binding.chatPostDots.stopAnimation(animate = true)
    }

    fun bind(message: ChatEventUi) {
        // A typing row ignores the body; chatPostText is hidden, so stale text from a reused row
        // stays out of view.
        if (message.getEventType() == ChatEventType.isTypingMessage) {
            showTypingIndicator()
        } else {
            bindLinkifiedText(message.body)
        }

        bindAvatarOrInitials(message.author)
        setupActions(message)
    }

    private fun showTypingIndicator() {
        binding.chatPostText.gone()
        binding.chatPostDots.show()
        binding.chatPostDots.setAnimatedVector(R.drawable.hs_beacon_loading_dots, true)
    }

    private fun bindAvatarOrInitials(authorUi: AuthorUi) {
        // System authors get initials and, when displayName is non-empty, a name label; other
        // authors have the label hidden and get a photo or initials.
        if (authorUi.isSystem()) {
            bindInitials(authorUi)
        } else {
            binding.bubbleLetter.gone()
            binding.avatar.renderAvatarOrInitials(authorUi.initialsOrDefault, authorUi.photo)
        }
    }

    private fun bindLinkifiedText(body: String) {
        // Stops any dots left from a typing row this holder showed earlier; LinkMovementMethod
        // makes the links in the text respond to taps.
        binding.chatPostDots.stopAnimation(animate = true)
        binding.chatPostText.show()
        binding.chatPostText.text = body.linkifyWithoutFromHtml()
        binding.chatPostText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun bindInitials(authorUi: AuthorUi) {
        // A null or empty display name hides the label, so a reused row never shows the previous
        // author's name.
        if (authorUi.displayName.isNullOrEmpty()) {
            binding.bubbleLetter.gone()
        } else {
            binding.bubbleLetter.show()
            binding.bubbleLetter.text = authorUi.displayName
        }

        binding.avatar.renderInitials(authorUi.initialsOrDefault)
    }

    private fun setupActions(item: ChatEventUi) {
        // After a line item the bubble logic is skipped: the avatar is shown, the top margin is 0,
        // and the bubble background stays as the last bind set it.
        if (item.isPreviousMessageLineItem) {
            binding.avatar.show()
            binding.chatPostLayout.setMargins(top = 0)
            return
        }

        binding.chatPostLayout.setupViewDependingOnPreviousMessage(
            item.isPreviousMessageFromSameAuthor(),
            onPreviousSameAuthor = {
                applyMiddleBubble(item.hasNextMessageFromSameAuthor())
            },
            onPreviousDifferentAuthor = {
                applyInitialBubble(item.hasNextMessageFromSameAuthor())
            },
        )
    }

    /**
     * Continues a run: the label and avatar are hidden, with the middle background if the run goes
     * on and the normal background if this message ends it.
     */
    private fun applyMiddleBubble(isNextMessageFromSameAuthor: Boolean) {
        binding.bubbleLetter.gone()
        binding.avatar.hide()

        val resId =
            if (isNextMessageFromSameAuthor) {
                R.drawable.hs_beacon_agent_chat_middle_bubble_bg
            } else {
                R.drawable.hs_beacon_agent_chat_normal_bubble_bg
            }

        binding.chatBubble.background = ContextCompat.getDrawable(binding.chatPostLayout.context, resId)
    }

    /**
     * Starts a run: the avatar is shown, with the initial background if the next message continues
     * the run and the normal background for a lone message.
     */
    private fun applyInitialBubble(isNextMessageFromSameAuthor: Boolean) {
        val resId =
            if (isNextMessageFromSameAuthor) {
                R.drawable.hs_beacon_agent_chat_initial_bubble_bg
            } else {
                R.drawable.hs_beacon_agent_chat_normal_bubble_bg
            }

        binding.chatBubble.background = ContextCompat.getDrawable(binding.chatPostLayout.context, resId)
        binding.avatar.show()
    }
}

/*
 * Binds one customer text message whose body holds links: the body is linkified and made tappable,
 * then the row is styled by event status. bindState first passes the same-author flag to
 * setupViewDependingOnPreviousMessage, then sets the bubble drawable itself. Failed rows get the
 * failed-message header and a throttled container tap that reaches onLinkClick. Other rows hide
 * that header and clear the container listener.
 */
package chat.viewholder

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import app.beacon.ui.LocalizedStrings
import app.beacon.ui.Throttle
import app.chat.ui.ChatEventUi
import beacon.ui.helpers.hide
import beacon.ui.helpers.show
import chat.binding.LinkMessageBinding
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.ui.R
import di.BeaconKoinComponent
import org.koin.core.component.inject

internal class LinkMessageViewHolder(
    private val rootView: View,
    private val onLinkClick: (ChatEventUi) -> Unit
) : BaseChatViewHolder(rootView), BeaconKoinComponent {

    private val binding: LinkMessageBinding = LinkMessageBinding.bind(rootView)
    private val viewModel: LocalizedStrings by inject()
    /**
     * There is one throttle per holder, so its window carries across rebinds of a recycled holder.
     */
    private val clickThrottle = Throttle(DEFAULT_CLICK_THROTTLE)

    fun bind(messageItem: ChatEventUi) {
        binding.messageText.text = messageItem.body.linkifyWithoutFromHtml()
        // LinkMovementMethod lets taps on the linkified spans reach their link handlers. Without
        // it the links would render but not respond to taps.
        binding.messageText.movementMethod = LinkMovementMethod.getInstance()

        bindState(messageItem)
    }

    private fun bindState(messageItem: ChatEventUi) {
        // This call passes only the flag, with no drawable callbacks. The bubble itself is chosen
        // in bindFailedBubble or applyNormalBubble.
        binding.container.setupViewDependingOnPreviousMessage(
            isPreviousMessageFromSameAuthor = messageItem.isPreviousMessageFromSameAuthor()
        )

        when (messageItem.getEventStatus()) {
            ChatEventStatus.FAILED -> bindFailedBubble(messageItem)
            else -> {
                // Clears any failure listener a recycled holder may still carry, so container taps
                // on normal rows call nothing.
                binding.container.setOnClickListener(null)
                applyNormalBubble(messageItem.isPreviousMessageFromSameAuthor())
            }
        }
    }

    private fun bindFailedBubble(messageItem: ChatEventUi) {
        // The failed row's container tap goes through clickThrottle before it reaches onLinkClick.
        // The link spans inside the text are not throttled.
        binding.container.setOnClickListener { onLinkClicked(messageItem) }

        binding.headerText.show()
        binding.headerText.text = viewModel.chatMessageFailed()

        if (messageItem.isPreviousMessageFromSameAuthor()) {
            @Suppress("DEPRECATION")
            binding.bubble.background = ContextCompat.getDrawable(
                binding.container.context,
                R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
            )
        } else {
            @Suppress("DEPRECATION")
            binding.bubble.background = ContextCompat.getDrawable(
                binding.container.context,
                R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
            )
        }
    }

    private fun onLinkClicked(messageItem: ChatEventUi) {
        clickThrottle.throttle { onLinkClick(messageItem) }
    }

    private fun applyNormalBubble(previousMessageFromSameAuthor: Boolean) {
        // The header is hidden here rather than in bindState, so it happens on every non-failed
        // bind.
        binding.headerText.hide()

        if (previousMessageFromSameAuthor) {
            @Suppress("DEPRECATION")
            binding.bubble.background = ContextCompat.getDrawable(
                binding.container.context,
                R.drawable.hs_beacon_customer_chat_normal_bubble_bg
            )
        } else {
            @Suppress("DEPRECATION")
            binding.bubble.background = ContextCompat.getDrawable(
                binding.container.context,
                R.drawable.hs_beacon_customer_chat_initial_bubble_bg
            )
        }
    }

    companion object {
        /**
         * Passed as the window for each holder's clickThrottle.
         */
        private const val DEFAULT_CLICK_THROTTLE = 1000L
    }
}

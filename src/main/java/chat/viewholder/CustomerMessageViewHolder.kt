/*
 * Binds one customer file-attachment row in a chat list and styles it by the message's event
 * status. bind sets the file name, then hands off to exactly one of two state binders. Each binder
 * sets the header text, the container click listener, the file-name colour and the bubble
 * background. Failed rows send container taps to onRetry. Normal rows send file-name taps through
 * clickThrottle to onItemClick. In both states the bubble drawable depends on whether the previous
 * message came from the same author.
 */
package chat.viewholder

import android.view.View
import androidx.core.content.ContextCompat
import app.beacon.ui.LocalizedStrings
import app.beacon.ui.Throttle
import app.chat.ui.ChatMediaUi
import beacon.ui.helpers.hide
import beacon.ui.helpers.show
import chat.binding.CustomerMessageBinding
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.ui.R
import di.BeaconKoinComponent
import org.koin.core.component.inject

/**
 * clickThrottle is a constructor parameter with a default, so a caller can supply its own
 * Throttle. With the default, each holder owns one, and its state carries over when a recycled
 * holder is bound to a different message.
 */
internal class CustomerMessageViewHolder(
    private val rootView: View,
    private val onItemClick: (ChatMediaUi) -> Unit,
    private val onRetry: (ChatMediaUi) -> Unit,
    private val clickThrottle: Throttle = Throttle()
) : BaseChatViewHolder(rootView), BeaconKoinComponent {

    /**
     * Koin resolves this lazily, on first use. It is read only in bindHeaderText, for the
     * upload-error string, so failed binds are the only ones that touch it.
     */
    private val viewModel: LocalizedStrings by inject()

    private val binding = CustomerMessageBinding.bind(rootView)

    fun bind(messageItem: ChatMediaUi) {
        // The fileName view shows the attachment's name.
        binding.attachment.fileName.text = messageItem.name

        // Every status other than FAILED gets the normal look.
        when (messageItem.getEventStatus()) {
            ChatEventStatus.FAILED -> bindFailedState(messageItem)
            else -> bindNormalState(messageItem)
        }
    }

    private fun bindHeaderText() {
        binding.headerText.text = viewModel.chatAttachmentUploadError()
        binding.headerText.show()
    }

    private fun bindFailedState(message: ChatMediaUi) {
        // In the failed state a tap anywhere on the container goes straight to onRetry, with no
        // throttling.
        binding.container.setOnClickListener { onRetryClicked(message) }

        // This replaces the link colour that bindNormalState sets, so a recycled row does not keep
        // the previous message's colour.
        binding.attachment.fileName.setTextColor(ContextCompat.getColor(binding.container.context, R.color.hs_beacon_chat_end_text_header_color))

        bindHeaderText()
        applyFailedBubbles(message)
    }

    private fun applyFailedBubbles(message: ChatMediaUi) {
        // The same-author flag and both drawable choices are passed to
        // setupViewDependingOnPreviousMessage. This failed pair mirrors the sent pair in
        // applyNormalBubbles.
        binding.container.setupViewDependingOnPreviousMessage(
            isPreviousMessageFromSameAuthor = message.isPreviousMessageFromSameAuthor(),
            onPreviousSameAuthor = {
                @Suppress("DEPRECATION")
                binding.bubble.background = ContextCompat.getDrawable(this.binding.container.context, R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg)
            },
            onPreviousDifferentAuthor = {
                @Suppress("DEPRECATION")
                binding.bubble.background = ContextCompat.getDrawable(this.binding.container.context, R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg)
            }
        )
    }

    private fun bindNormalState(message: ChatMediaUi) {
        binding.headerText.hide()
        // Clearing the container listener matters after recycling. Without it, a holder last bound
        // to a failed message would still send container taps to onRetry for this message.
        binding.container.setOnClickListener(null)

        // Taps on the file name pass through clickThrottle, so a burst of taps reaches onItemClick
        // at most once per throttle window.
        binding.attachment.fileName.setOnClickListener { onFileClicked(message) }

        binding.attachment.fileName.setTextColor(
            ContextCompat.getColor(binding.container.context, R.color.hs_beacon_text_link_color)
        )

        applyNormalBubbles(message)
    }

    private fun onFileClicked(message: ChatMediaUi) {
        clickThrottle.throttle { onItemClick(message) }
    }

    private fun onRetryClicked(message: ChatMediaUi) {
        onRetry(message)
    }

    private fun applyNormalBubbles(message: ChatMediaUi) {
        binding.container.setupViewDependingOnPreviousMessage(
            isPreviousMessageFromSameAuthor = message.isPreviousMessageFromSameAuthor(),
            onPreviousSameAuthor = {
                @Suppress("DEPRECATION")
                binding.bubble.background = ContextCompat.getDrawable(this.binding.container.context, R.drawable.hs_beacon_customer_chat_normal_bubble_bg)
            },
            onPreviousDifferentAuthor = {
                @Suppress("DEPRECATION")
                binding.bubble.background = ContextCompat.getDrawable(this.binding.container.context, R.drawable.hs_beacon_customer_chat_initial_bubble_bg)
            }
        )
    }
}

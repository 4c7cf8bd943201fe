/*
 * Binds one customer image row in a chat list: it loads the picture, wires its taps, then styles
 * the row by event status. bindImageContent prefers a local Uri over the remote thumbnail and uses
 * the GIF loader for GIF messages. Any successful load makes the row visible. An image tap always
 * calls onImageOpen. Only failed rows also send container taps to onImageClick and show the
 * upload-error header. Both states choose bubble drawables by whether the previous message shares
 * its author.
 */
package chat.viewholder

import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.beacon.ui.ImageLoader
import app.beacon.ui.LocalizedStrings
import app.chat.ui.ChatMediaUi
import beacon.ui.helpers.hide
import beacon.ui.helpers.show
import chat.binding.ImageMessageBinding
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.ui.R
import di.BeaconKoinComponent
import org.koin.core.component.inject

internal class ImageMessageViewHolder(
    private val rootView: View,
    private val onImageClick: (ChatMediaUi) -> Unit,
    private val onImageOpen: (imageUrl: String, anchor: ImageView) -> Unit
) : BaseChatViewHolder(rootView), BeaconKoinComponent {

    /**
     * Koin resolves this lazily. It is read only in bindHeaderText, for the upload-error string.
     */
    private val viewModel: LocalizedStrings by inject()

    private val binding: ImageMessageBinding = ImageMessageBinding.bind(rootView)

    fun bind(messageItem: ChatMediaUi) {
        // The image listener is set for every status. On a failed row, image taps still go to
        // onImageOpen while container taps go to onImageClick.
        binding.image.setOnClickListener { onImageClicked(messageItem) }
        binding.image.clipToOutline = true
        // The MIME type becomes the accessibility description, since no caption is read here.
        binding.image.contentDescription = messageItem.mime
        bindImageContent(messageItem)

        when (messageItem.getEventStatus()) {
            ChatEventStatus.FAILED -> bindFailedState(messageItem)
            else -> bindNormalState(messageItem)
        }
    }

    private fun bindImageContent(message: ChatMediaUi) {
        // A non-null localUri wins. The remote thumbnail is loaded only when localUri is null.
        message.localUri?.let {
            showImage(message, it)
        } ?: run {
            loadImage(message)
        }
    }

    private fun showImage(message: ChatMediaUi, uri: Uri) {
        // The GIF check is made on the message, not on the Uri, and selects the animated loader.
        // Both branches report success through the same callback.
        if (message.isGif()) {
            ImageLoader(binding.image)
                .loadGifFromUri(uri = uri) { onSuccessLoadingImage() }
        } else {
            ImageLoader(binding.image)
                .loadUri(uri = uri) { onSuccessLoadingImage() }
        }
    }

    private fun loadImage(message: ChatMediaUi) {
        if (message.isGif()) {
            ImageLoader(binding.image)
                .loadGifFromUrl(url = message.thumbnail_url.orEmpty(), ::onSuccessLoadingImage)
        } else {
            ImageLoader(binding.image)
                .loadImageUrl(url = message.thumbnail_url.orEmpty(), ::onSuccessLoadingImage)
        }
    }

    private fun onSuccessLoadingImage() {
        // This shows the whole row, not only the image, once any loader reports success.
        itemView.show()
    }

    private fun bindHeaderText() {
        binding.headerText.text = viewModel.chatAttachmentUploadError()
        binding.headerText.show()
    }

    private fun bindFailedState(message: ChatMediaUi) {
        binding.container.setOnClickListener { onFailedClicked(message) }
        bindHeaderText()
        applyFailedBubbles(message)
    }

    private fun bindNormalState(message: ChatMediaUi) {
        // Hides the failure header and drops the failure click a recycled view may still carry.
        binding.headerText.hide()
        binding.container.setOnClickListener(null)
        applyInitialBubble(message)
    }

    private fun applyFailedBubbles(message: ChatMediaUi) {
        // These failed drawables mirror the sent ones in applyInitialBubble. The same-author flag
        // and both choices go to setupViewDependingOnPreviousMessage.
        binding.container.setupViewDependingOnPreviousMessage(
            isPreviousMessageFromSameAuthor = message.isPreviousMessageFromSameAuthor(),
            onPreviousSameAuthor = {
                @Suppress("DEPRECATION")
                binding.bubble.background = ContextCompat.getDrawable(
                    this.binding.container.context,
                    R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                )
            },
            onPreviousDifferentAuthor = {
                @Suppress("DEPRECATION")
                binding.bubble.background = ContextCompat.getDrawable(
                    this.binding.container.context,
                    R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                )
            }
        )
    }

    /**
     * Sets the sent bubble, so a recycled view that showed a failed image loses its failed bubble.
     */
    private fun applyInitialBubble(message: ChatMediaUi) {
        binding.container.setupViewDependingOnPreviousMessage(
            isPreviousMessageFromSameAuthor = message.isPreviousMessageFromSameAuthor(),
            onPreviousSameAuthor = {
                @Suppress("DEPRECATION")
                binding.bubble.background = ContextCompat.getDrawable(
                    this.binding.container.context,
                    R.drawable.hs_beacon_customer_chat_normal_bubble_bg
                )
            },
            onPreviousDifferentAuthor = {
                @Suppress("DEPRECATION")
                binding.bubble.background = ContextCompat.getDrawable(
                    this.binding.container.context,
                    R.drawable.hs_beacon_customer_chat_initial_bubble_bg
                )
            }
        )
    }

    private fun onFailedClicked(message: ChatMediaUi) {
        // Forwards the failed row's container tap to onImageClick unchanged, with no throttle.
        onImageClick(message)
    }

    private fun onImageClicked(message: ChatMediaUi) {
        // Opens message.url and passes binding.image as the anchor view.
        onImageOpen(message.url, binding.image)
    }

}

/*
 * Shows an image attachment with loading progress and a tap-to-retry panel. bind stores the
 * message in currentMessage, fills the localized texts, and then loads the thumbnail through
 * ImageLoader, as a GIF when isGif is true. The loader's onStart, onSuccess and onFailure
 * callbacks switch the progress and retry views. Retry reloads from currentMessage, so it always
 * uses the message the holder was last bound to.
 */
package chat.viewholder

import android.view.View
import app.beacon.ui.ImageLoader
import app.beacon.ui.LocalizedStrings
import app.chat.ui.ChatMediaUi
import di.BeaconKoinComponent
import beacon.ui.databinding.ImageAttachmentBinding
import beacon.ui.helpers.gone
import beacon.ui.helpers.hide
import beacon.ui.helpers.show
import org.koin.core.component.inject

internal class ImageAttachmentHolder(
    private val view: View,
    private val onImageClick: (String, View) -> Unit,
) : BaseChatViewHolder(view),
    BeaconKoinComponent {
    private val binding = ImageAttachmentBinding.bind(view)
    private val viewModel: LocalizedStrings by inject()
    /**
     * Assigned in bind before bindMetadata and before any load; bindMetadata and onRetryClick read
     * it, so neither can run before the first bind.
     */
    private lateinit var currentMessage: ChatMediaUi

    fun bind(message: ChatMediaUi) {
        binding.imageMessage.setOnClickListener { onImageClick(message.url, binding.imageMessage) }
        binding.imageMessage.clipToOutline = true
        // Progress and retry views are hidden first because a reused holder may still show them
        // from its last message; onStart shows progress again once a load begins.
        binding.chatRetryContainer.gone()
        binding.chatProgress.gone()

        currentMessage = message

        bindMetadata()

        // The same GIF-or-static choice is repeated in onRetryClick, so both paths load a
        // thumbnail the same way.
        if (message.isGif()) {
            loadCachedImage(message.thumbnail_url.orEmpty())
        } else {
            loadImage(message.thumbnail_url.orEmpty())
        }

        bindAvatar(message)
    }

    private fun onRetryClick() {
        if (currentMessage.isGif()) {
            loadCachedImage(currentMessage.thumbnail_url.orEmpty())
        } else {
            loadImage(currentMessage.thumbnail_url.orEmpty())
        }
    }

    private fun bindAvatar(message: ChatMediaUi) {
        binding.chatPostLayout.setupViewDependingOnPreviousMessage(
            isPreviousMessageFromSameAuthor = message.isPreviousMessageFromSameAuthor(),
            onPreviousSameAuthor = { binding.chatAgentAvatar.hide() },
            onPreviousDifferentAuthor = {
                binding.chatAgentAvatar.renderAvatarOrInitials(
                    message.author.initialsOrDefault,
                    message.author.photo,
                )

                binding.chatAgentAvatar.show()
            },
        )
    }

    private fun bindMetadata() {
        binding.chatTapToRetry.text = viewModel.chatTapToRetry()
        binding.chatError.text = viewModel.downloadingImageAttachmentFailed()
        binding.chatLoadingText.text = viewModel.downloadingImageAttachment()
        // The image's content description is the attachment's mime value, not localized text.
        binding.imageMessage.contentDescription = currentMessage.mime
    }

    private fun loadImage(imageUrl: String) {
        // A new ImageLoader is built on each load or retry and is tied to the image view.
        val loader = ImageLoader(binding.imageMessage)

        loader.loadImageUrl(
            imageUrl,
            onSuccess = ::onSuccessLoadingImage,
            onFailure = ::onError,
            onStart = ::onStart,
        )
    }

    private fun loadCachedImage(imageUrl: String) {
        val loader = ImageLoader(binding.imageMessage)

        loader.loadGifFromUrl(
            imageUrl,
            onSuccess = ::onSuccessLoadingImage,
            onFailure = ::onError,
            onStart = ::onStart,
        )
    }

    private fun onStart() {
        binding.chatRetryContainer.gone()
        binding.chatProgress.show()
    }

    private fun onSuccessLoadingImage() {
        binding.chatProgress.gone()
    }

    /**
     * The retry listener is attached only on failure; tapping it reloads the thumbnail, and
     * onStart then hides the retry panel again.
     */
    private fun onError() {
        binding.chatProgress.gone()
        binding.chatRetryButton.setOnClickListener { onRetryClick() }
        binding.chatRetryContainer.show()
    }
}

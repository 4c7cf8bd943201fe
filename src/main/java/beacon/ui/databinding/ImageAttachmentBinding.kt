/*
 * Holds the views of an agent's image-attachment chat item: the image, loading text and progress,
 * retry and error views, and the avatar. Each is found once from the root passed to bind. Unlike
 * AgentMessageBinding, every id is searched across the whole item.
 */
package beacon.ui.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.ui.R

/** The views of hs_beacon_chat_item_agent_attachment_image. */
class ImageAttachmentBinding private constructor(root: View) {
    @JvmField val chatPostLayout: ViewGroup = root.findViewById(R.id.chatPostLayout)
    @JvmField val imageMessage: ImageView = root.findViewById(R.id.imageMessage)
    @JvmField val chatRetryContainer: View = root.findViewById(R.id.chatRetryContainer)
    @JvmField val chatRetryButton: View = root.findViewById(R.id.chatRetryButton)
    @JvmField val chatTapToRetry: TextView = root.findViewById(R.id.chatTapToRetry)
    @JvmField val chatError: TextView = root.findViewById(R.id.chatError)
    @JvmField val chatLoadingText: TextView = root.findViewById(R.id.chatLoadingText)
    @JvmField val chatProgress: ProgressBar = root.findViewById(R.id.chatProgress)
    @JvmField val chatAgentAvatar: AvatarView = root.findViewById(R.id.chatAgentAvatar)

    companion object {
        // With the constructor private, this is the only entry point, and @JvmStatic lets Java
        // call it without Companion.
        @JvmStatic
        fun bind(root: View) = ImageAttachmentBinding(root)
    }
}

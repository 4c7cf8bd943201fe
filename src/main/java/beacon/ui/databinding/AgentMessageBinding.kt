/*
 * Holds the views of an agent's generic-attachment chat item, each looked up by id once when bind
 * is called, so a holder can reuse them without searching again. The nested Attachment searches
 * only inside the attachment container.
 */
package beacon.ui.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.ui.R

/** The views of hs_beacon_chat_item_agent_attachment_generic. */
class AgentMessageBinding private constructor(root: View) {
    class Attachment(root: View) {
        @JvmField val chatAttachment: TextView = root.findViewById(R.id.chatAttachment)
        @JvmField val chatDownload: ImageView = root.findViewById(R.id.chatDownload)
        @JvmField val chatProgress: ProgressBar = root.findViewById(R.id.chatProgress)
    }

    /**
     * The three attachment ids are resolved under R.id.attachment, not across the whole item.
     */
    @JvmField val attachment = Attachment(root.findViewById(R.id.attachment))
    @JvmField val chatPostLayout: ViewGroup = root.findViewById(R.id.chatPostLayout)
    @JvmField val chatBubble: View = root.findViewById(R.id.chatBubble)
    @JvmField val chatAgentAvatar: AvatarView = root.findViewById(R.id.chatAgentAvatar)

    companion object {
        // The constructor is private, so this static factory is the only way to create a binding,
        // from Kotlin or from Java.
        @JvmStatic
        fun bind(root: View) = AgentMessageBinding(root)
    }
}

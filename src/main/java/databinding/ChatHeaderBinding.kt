/*
 * Finds the chat header's views once under the given root and keeps them as fields, so header code
 * reaches each view directly. All the lookups run in the constructor, so the root must already
 * contain the header's ids when bind is called. The fields cover the back and exit controls, the
 * title and subtitle, the group of agent avatars, the assigned agent's avatar and title, and the
 * ended container.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.ui.R

/** The chat header's views in hs_beacon_activity_chat. */
class ChatHeaderBinding private constructor(root: View) {
    @JvmField val rootContainer: View = root.findViewById(R.id.rootContainer)
    @JvmField val backBarImage: ImageView = root.findViewById(R.id.backBarImage)
    @JvmField val buttonExit: ImageView = root.findViewById(R.id.buttonExit)
    @JvmField val header: TextView = root.findViewById(R.id.header)
    @JvmField val subtitle: TextView = root.findViewById(R.id.subtitle)
    @JvmField val agentsAvatars: AgentsView = root.findViewById(R.id.agentsAvatars)
    @JvmField val assignedAgentTitle: TextView = root.findViewById(R.id.assignedAgentTitle)
    @JvmField val agentAvatar: AvatarView = root.findViewById(R.id.agentAvatar)
    @JvmField val endedContainer: View = root.findViewById(R.id.endedContainer)
    @JvmField val backBarPullImage: ImageView = root.findViewById(R.id.backBarPullImage)

    companion object {
        // bind only wraps the root and does no inflating, so it needs a view tree that already
        // holds the header.
        @JvmStatic
        fun bind(root: View) = ChatHeaderBinding(root)
    }
}

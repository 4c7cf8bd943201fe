/*
 * Holds the views of an agent's text message item: the bubble, its text, typing dots, letter badge
 * and avatar. Each is looked up once when bind is called.
 */
package beacon.ui.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.ui.R

/** The views of hs_beacon_chat_item_agent_message. */
class TextMessageBinding private constructor(root: View) {
    @JvmField val chatPostLayout: ViewGroup = root.findViewById(R.id.chatPostLayout)
    @JvmField val chatBubble: View = root.findViewById(R.id.chatBubble)
    @JvmField val chatPostText: TextView = root.findViewById(R.id.chatPostText)
    @JvmField val chatPostDots: ImageView = root.findViewById(R.id.chatPostDots)
    @JvmField val bubbleLetter: TextView = root.findViewById(R.id.bubbleLetter)
    @JvmField val avatar: AvatarView = root.findViewById(R.id.avatar)

    companion object {
        // This static factory is the sole way to create a binding, because the constructor is
        // private.
        @JvmStatic
        fun bind(root: View) = TextMessageBinding(root)
    }
}

/*
 * Holds the title and text views of an agent's unfurled-media chat item, found once from the given
 * root.
 */
package beacon.ui.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.ui.R

/** The views of hs_beacon_chat_item_agent_unfurled_media. */
class InfoMessageBinding private constructor(root: View) {
    @JvmField val chatPostLayout: ViewGroup = root.findViewById(R.id.chatPostLayout)
    @JvmField val chatPostContainer: View = root.findViewById(R.id.chatPostContainer)
    @JvmField val chatPostTitle: TextView = root.findViewById(R.id.chatPostTitle)
    @JvmField val chatPostText: TextView = root.findViewById(R.id.chatPostText)

    companion object {
        // This is the only way to create a binding, since the constructor is private.
        @JvmStatic
        fun bind(root: View) = InfoMessageBinding(root)
    }
}

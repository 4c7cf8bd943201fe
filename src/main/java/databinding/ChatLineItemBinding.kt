/*
 * Wraps a chat line row and keeps its one text view, found by id, for the adapter that binds it.
 */
package databinding

import android.view.View
import android.widget.TextView
import com.melvinia.beacon.ui.R

/** The views of hs_beacon_chat_item_line. */
class ChatLineItemBinding private constructor(root: View) {
    @JvmField val lineItemText: TextView = root.findViewById(R.id.lineItemText)

    companion object {
        @JvmStatic
        fun bind(root: View) = ChatLineItemBinding(root)
    }
}

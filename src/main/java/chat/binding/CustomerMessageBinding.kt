/*
 * Holds the views of a customer's generic-attachment chat item: header, container, bubble, and the
 * file name inside the attachment block. Each is found once when bind is called.
 */
package chat.binding

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.ui.R

/** The views of hs_beacon_chat_item_customer_attachment_generic. */
class CustomerMessageBinding private constructor(root: View) {
    class Attachment(root: View) {
        @JvmField val fileName: TextView = root.findViewById(R.id.fileName)
    }

    /**
     * The file name id is resolved only under R.id.attachment.
     */
    @JvmField val attachment = Attachment(root.findViewById(R.id.attachment))
    @JvmField val headerText: TextView = root.findViewById(R.id.headerText)
    @JvmField val container: ViewGroup = root.findViewById(R.id.container)
    @JvmField val bubble: View = root.findViewById(R.id.bubble)

    companion object {
        // The private constructor leaves this static factory as the only way to build a binding.
        @JvmStatic
        fun bind(root: View) = CustomerMessageBinding(root)
    }
}

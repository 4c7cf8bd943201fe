/*
 * Holds the image, header, container and bubble views of a customer's image-attachment item, each
 * looked up once from the root passed to bind.
 */
package chat.binding

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.ui.R

/** The views of hs_beacon_chat_item_customer_attachment_image. */
class ImageMessageBinding private constructor(root: View) {
    @JvmField val image: ImageView = root.findViewById(R.id.image)
    @JvmField val headerText: TextView = root.findViewById(R.id.headerText)
    @JvmField val container: ViewGroup = root.findViewById(R.id.container)
    @JvmField val bubble: View = root.findViewById(R.id.bubble)

    companion object {
        // This is the only way to get an instance, because the constructor is private.
        @JvmStatic
        fun bind(root: View) = ImageMessageBinding(root)
    }
}

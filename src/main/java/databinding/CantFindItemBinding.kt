/*
 * Keeps the title and description views of the footer row found by id, so callers can set their
 * text without searching the row's tree again.
 */
package databinding

import android.view.View
import android.widget.TextView
import com.melvinia.beacon.ui.R

/** The views of hs_beacon_item_article_cant_find. */
class CantFindItemBinding private constructor(root: View) {
    @JvmField val beaconArticleFooterTitle: TextView = root.findViewById(R.id.beaconArticleFooterTitle)
    @JvmField val beaconArticleFooterDesc: TextView = root.findViewById(R.id.beaconArticleFooterDesc)

    companion object {
        @JvmStatic
        fun bind(root: View) = CantFindItemBinding(root)
    }
}

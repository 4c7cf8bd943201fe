/*
 * Looks up the article row's title, preview, link icon and click target once, by id, so an adapter
 * can read them as fields instead of searching the row each time it binds. bind wraps a row that
 * is already inflated.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.ui.R

/** The views of hs_beacon_item_article. */
class ArticleItemBinding private constructor(root: View) {
    @JvmField val beaconItemArticlesClickTarget: View = root.findViewById(R.id.beaconItemArticlesClickTarget)
    @JvmField val beaconItemArticlesTitle: TextView = root.findViewById(R.id.beaconItemArticlesTitle)
    @JvmField val beaconItemArticlesLinkIcon: ImageView = root.findViewById(R.id.beaconItemArticlesLinkIcon)
    @JvmField val beaconItemArticlesPreview: TextView = root.findViewById(R.id.beaconItemArticlesPreview)

    companion object {
        @JvmStatic
        fun bind(root: View) = ArticleItemBinding(root)
    }
}

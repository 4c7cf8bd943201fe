/*
 * Renders a list of help articles followed by one footer row, on top of a load-more adapter base
 * that supplies the item and footer plumbing. ArticleViewHolder binds each article row, switching
 * its layout between document and link articles, and forwards taps to the item callback.
 * CantFindViewHolder fills the footer with two localized strings and calls clickListener when its
 * title is tapped.
 */
package app.articles

import adapter.SimpleLoadMoreAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.beacon.ui.LocalizedStrings
import beacon.ui.helpers.hide
import beacon.ui.helpers.setDebouncedClickListener
import beacon.ui.helpers.show
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleLinkUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.extensions.bindPreviewText
import com.melvinia.beacon.ui.R
import databinding.ArticleItemBinding
import databinding.CantFindItemBinding
import di.BeaconKoinComponent
import org.koin.core.component.inject

/**
 * The base adapter works with Any items, and the wrapped itemBinder casts each one to ArticleUI,
 * so every item that gets tapped must be an ArticleUI or the cast throws ClassCastException.
 */
internal class ArticleListAdapter(
    itemBinder: (ArticleUI) -> Unit,
    private val clickListener: () -> Unit
) : SimpleLoadMoreAdapter(itemBinder = { itemBinder(it as ArticleUI) }) {

    override val itemType = R.layout.hs_beacon_item_article

    override val footerViewType = R.layout.hs_beacon_item_article_cant_find

    override fun createFooterViewHolder(parent: ViewGroup): SimpleFooterViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(footerViewType, parent, false)
        return CantFindViewHolder(view, clickListener)
    }

    override fun createItemViewHolder(parent: ViewGroup): SimpleItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(itemType, parent, false)
        return ArticleViewHolder(view)
    }

    //region ----- ViewHolders  -------

    class CantFindViewHolder(
        view: View,
        clickListener: () -> Unit
    ) : SimpleFooterViewHolder(view), BeaconKoinComponent {
        private val binding = CantFindItemBinding.bind(view)
        /**
         * Resolved through Koin's lazy inject, so the lookup happens on the first bindFooter call.
         */
        private val viewModel: LocalizedStrings by inject()

        init {
            // Set once here rather than in bindFooter because clickListener is fixed for the
            // adapter's life.
            binding.beaconArticleFooterTitle.setOnClickListener { clickListener() }
        }

        override fun bindFooter() {
            binding.beaconArticleFooterTitle.text = viewModel.getInTouch()
            binding.beaconArticleFooterDesc.text = viewModel.cantFindAnyArticles()
        }
    }

    class ArticleViewHolder(itemView: View) : SimpleItemViewHolder(itemView) {

        private val binding = ArticleItemBinding.bind(itemView)

        private fun showLinkArticle(title: String) {
            binding.beaconItemArticlesTitle.text = title
            binding.beaconItemArticlesLinkIcon.show()
            binding.beaconItemArticlesPreview.hide()
        }

        private fun showDocArticle(title: String, preview: String?) {
            binding.beaconItemArticlesTitle.text = title
            binding.beaconItemArticlesLinkIcon.hide()
            preview.bindPreviewText(binding.beaconItemArticlesPreview)
        }

        /**
         * Only ArticleDocUI and ArticleLinkUI change the views; items of any other type still get
         * the click handler.
         */
        override fun bind(item: Any, itemBinder: (Any) -> Unit) {
            when (item) {
                is ArticleDocUI -> showDocArticle(item.title, item.preview)
                is ArticleLinkUI -> showLinkArticle(item.title)
            }

            // Reassigned on every bind so that a recycled holder reports the item it now shows,
            // not an earlier one.
            binding.beaconItemArticlesClickTarget.setDebouncedClickListener {
                itemBinder(item)
            }
        }
    }

    //endregion
}

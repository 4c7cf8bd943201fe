/*
 * Backs a RecyclerView with a plain mutable item list followed by at most one trailing row, either
 * a loading spinner or a footer. Items are appended with addItems and dropped with clear.
 * showFooter, showLoadingMore and updateFooter swap the trailing row through explicit notify
 * calls, and the spinner wins when both flags are set. getItemViewType chooses between itemType,
 * footerViewType and the loading layout id, and the create and bind methods branch on that choice,
 * handing items and itemBinder to the subclass's holders.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.beacon.ui.ColorResolver
import beacon.ui.helpers.BeaconColorBinding
import com.melvinia.beacon.ui.R
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class SimpleLoadMoreAdapter(
    private val itemBinder: (Any) -> Unit = {},
    private val loadingMoreEnabled: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {

    // Resolved lazily through Koin and passed to each loading row for its tint.
    val store: ColorResolver by inject()

    private val items: MutableList<Any>  = mutableListOf()

    private var footerVisible: Boolean = false

    private var loadingMoreVisible: Boolean = false

    private val hasLoadingMore
        get() = loadingMoreVisible

    private val lastIndex
        get() = itemCount - 1

    abstract val itemType: Int

    abstract val footerViewType: Int

    fun addItems(list: List<Any>) {
        // Includes the trailing row, so a list holding only the spinner or the footer also takes
        // the full refresh.
        val size = itemCount
        items.addAll(list)
        // The old count was 0 or 1, so the whole list is refreshed. Otherwise the new rows are
        // inserted starting at the old item count. For example, 5 rows plus 3 new ones inserts
        // positions 5 to 7.
        if (size - 1 < 1) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(items.size - list.size, list.size)
        }
    }

    private fun getItem(position: Int) = items[position]

    fun showFooter() {
        // Set before lastIndex is read, so the index already counts the footer row.
        footerVisible = true
        notifyItemInserted(lastIndex)
    }

    fun showLoadingMore() {
        // With 4 items and a footer showing, the count stays 5 and row 4 changes; with no trailing
        // row, the count goes to 5 and row 4 is inserted.
        val hadTrailingRow = hasLoadingMore || footerVisible
        loadingMoreVisible = true
        if (hadTrailingRow) notifyItemChanged(lastIndex) else notifyItemInserted(lastIndex)
    }

    override fun getItemCount(): Int {
        // Only one trailing row is counted, even when both flags are set.
        val footerCount = if (hasLoadingMore) 1 else if (footerVisible) 1 else 0
        return items.size + footerCount
    }

    override fun getItemViewType(position: Int): Int {
        return if (hasLoadingMore && position == lastIndex) {
            R.layout.hs_beacon_item_list_loading_more
        } else {
            // a footer view type of 0 means there is no footer row
            if (footerVisible && position == lastIndex && footerViewType != 0) {
                footerViewType
            } else {
                itemType
            }
        }
    }

    abstract fun createItemViewHolder(parent: ViewGroup): SimpleItemViewHolder
    abstract fun createFooterViewHolder(parent: ViewGroup): SimpleFooterViewHolder

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Checked in this order, so anything that matches neither the item type nor the footer
        // type is bound as the spinner.
        when (getItemViewType(position)) {
            itemType -> {
                (holder as SimpleItemViewHolder).bind(getItem(position), itemBinder)
            }
            footerViewType -> {
                (holder as SimpleFooterViewHolder).bindFooter()
            }
            else -> {
                (holder as SimpleLoadingViewHolder).bindLoading()
            }
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(group.context)
        // Any type that is neither the item type nor the footer type gets the loading holder.
        return when (viewType) {
            itemType -> createItemViewHolder(group)
            footerViewType -> createFooterViewHolder(group)
            else -> {
                val view = inflater.inflate(R.layout.hs_beacon_item_list_loading_more, group, false)
                SimpleLoadingViewHolder(view, store)
            }
        }
    }

    fun clear(){
        items.clear()
        footerVisible = false
        loadingMoreVisible = false
        notifyDataSetChanged()
    }

    fun updateFooter(visible: Boolean){
        // Taken before the flags change: with 6 items and the spinner it is 6, the row that is
        // removed or redrawn as the footer.
        val idx = lastIndex
        when (visible) {
            true -> {
                footerVisible = true
                loadingMoreVisible = false
                notifyItemChanged(idx)
            }
            false -> {
                loadingMoreVisible = false
                footerVisible = false
                notifyItemRemoved(idx)
            }
        }
    }

    class SimpleLoadingViewHolder(view: View, private val store: ColorResolver) : RecyclerView.ViewHolder(view) {
        private val progressBar: ProgressBar = view.findViewById(R.id.beacon_list_loading)

        fun bindLoading() {
            progressBar.isIndeterminate = true
            BeaconColorBinding.bindProgressTint(progressBar, store)
        }
    }

    abstract class SimpleItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: Any, clickListener: (Any) -> Unit)
    }

    abstract class SimpleFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindFooter()
    }

}

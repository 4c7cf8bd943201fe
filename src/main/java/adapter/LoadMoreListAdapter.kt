/*
 * Drives a RecyclerView whose content rows come from ListAdapter's asynchronous differ and are
 * followed by up to two extra rows, a loading spinner and a footer. Content changes go through
 * submitList and addItems. The trailing rows are flags that showLoadingMore, hideLoadingMore and
 * resetFooter toggle, each followed by an explicit notify call. getItemViewType picks each row's
 * kind, and the create and bind methods branch on that kind, handing content rows and itemBinder
 * to the subclass's holders.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.beacon.ui.ColorResolver
import beacon.ui.helpers.BeaconColorBinding
import com.melvinia.beacon.ui.R
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class LoadMoreListAdapter(
    diffCallback: DiffUtil.ItemCallback<Any>,
    private val itemBinder: (Any) -> Unit = {},
) : ListAdapter<Any, RecyclerView.ViewHolder>(diffCallback), KoinComponent {

    // Resolved lazily through Koin and passed to each loading row for its tint.
    private val store: ColorResolver by inject()
    // Reads currentList, so rows from a submit whose diff is still running are not included yet.
    val items: List<Any>
        get() = this.currentList

    private var footerVisible: Boolean = false
    // The list last handed to submitList. currentList shows it only once its diff has finished.
    private var submittedList: List<Any> = emptyList()
    private var loadingMoreVisible: Boolean = false


    private val lastIndex
        get() = itemCount - 1

    // The layout id doubles as the loading row's view type, and onCreateViewHolder inflates it
    // directly.
    open val loadingMoreLayout: Int
        get() = R.layout.hs_beacon_item_list_loading_more

    // -100 means there is no footer row
    open val footerViewType: Int
        get() = -100

    open fun getItemType(position: Int): Int = -200

    fun addItems(list: List<Any>) {
        // A new list instance is required, because ListAdapter ignores a submit of the same list
        // object. The diff runs asynchronously, so the list is built on the last one submitted.
        val newList = submittedList.toMutableList()
        newList.addAll(list)
        this.submitList(newList)
    }

    // Positions past the content, such as the trailing rows, give null: with 10 items, position 10
    // returns null.
    fun getItemOrNull(position: Int): Any? {
        return when (position) {
            in 0 until currentList.size -> currentList[position]
            else -> null
        }
    }

    override fun submitList(list: List<Any>?) {
        // Recorded before the differ runs, so a following addItems builds on this list even if its
        // diff hasn't finished; null is kept as empty.
        submittedList = list ?: emptyList()
        super.submitList(list)
    }

    fun showLoadingMore() {
        // The flag is set first so that lastIndex already counts the new row: with 10 items and no
        // footer, the count becomes 11 and position 10 is inserted.
        loadingMoreVisible = true
        notifyItemInserted(lastIndex)
    }

    // Content size plus one for each visible trailing row, so 0 to 2 extra rows.
    override fun getItemCount(): Int {
        val loadingMoreCount = if (loadingMoreVisible) {
            1
        } else {
            0
        }
        val footerCount = if (footerVisible) {
            1
        } else {
            0
        }
        return currentList.size + loadingMoreCount + footerCount
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // The spinner claims the last position before the footer is considered.
            loadingMoreVisible && position == lastIndex -> {
                loadingMoreLayout
            }
            // The footer is the first row after the content, so the last one when it is alone.
            footerVisible && position == currentList.size && footerViewType != -100 -> {
                footerViewType
            }
            else -> {
                getItemType(position)
            }
        }
    }

    abstract fun createItemViewHolder(group: ViewGroup, viewType: Int) : LoadMoreItemViewHolder

    open fun createFooterViewHolder(group: ViewGroup): LoadMoreFooterViewHolder {
        val inflater = LayoutInflater.from(group.context)
        return LoadMoreFooterViewHolder(
            inflater.inflate(footerViewType, group, false)
        )
    }

    // The footer type is checked first, then the loading layout id; every other type goes to the
    // subclass.
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(group.context)
        return when {
            viewType == footerViewType -> createFooterViewHolder(group)
            viewType == loadingMoreLayout -> {
                val view = inflater.inflate(viewType, group, false)
                LoadMoreLoadingViewHolder(view, store)
            }
            else -> {
                return createItemViewHolder(group, viewType)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The kind is recomputed from the position, so each cast expects the holder class that
        // onCreateViewHolder made for that kind.
        when (getItemViewType(position)) {
            footerViewType -> {
                (holder as LoadMoreFooterViewHolder).bindFooter()
            }
            loadingMoreLayout -> {
                (holder as LoadMoreLoadingViewHolder).bindLoading()
            }
            else -> {
                (holder as LoadMoreItemViewHolder).bind(getItem(position), itemBinder)
            }
        }
    }

    open fun resetFooter() {
        // The trailing rows are removed first, then passing null clears the list through the
        // differ.
        val trailingRows = itemCount - currentList.size
        footerVisible = false
        loadingMoreVisible = false
        notifyItemRangeRemoved(currentList.size, trailingRows)
        submitList(null)
    }

    fun hideLoadingMore(visible: Boolean = false){
        // Captured before the flags change, because lastIndex shrinks once they are cleared; with
        // 10 items and the spinner it is 10 in both branches.
        val index = lastIndex
        when (visible) {
            // The spinner's row is redrawn in place as the footer.
            true -> {
                footerVisible = true
                loadingMoreVisible = false
                notifyItemChanged(index)
            }
            false -> {
                footerVisible = false
                loadingMoreVisible = false
                notifyItemRemoved(index)
            }
        }
    }

    class LoadMoreLoadingViewHolder(view: View, private val store: ColorResolver) : RecyclerView.ViewHolder(view) {
        private val progressBar: ProgressBar = view.findViewById(R.id.beacon_list_loading)

        fun bindLoading() {
            progressBar.isIndeterminate = true
            BeaconColorBinding.bindProgressTint(progressBar, store)
        }
    }

    abstract class LoadMoreItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: Any?, clickListener: (Any) -> Unit)
    }

    open class LoadMoreFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bindFooter(){}
    }
}

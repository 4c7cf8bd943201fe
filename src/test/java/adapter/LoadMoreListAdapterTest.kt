/*
 * Builds a minimal adapter over strings and checks it two ways. First, pages added back to back
 * must all end up in the adapter, in order, which the test checks by polling with Wait.until.
 * Second, with the adapter attached to a laid-out RecyclerView, the footer and loading rows must
 * come after the items as real child views. A reset must then empty the adapter and send removal
 * notices that cancel every insert the list was told of.
 */
package adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.Wait

/** The chat lists' load-more rows: the items added, the footer and loading rows after them, and a reset. */
@RunWith(RobolectricTestRunner::class)
class LoadMoreListAdapterTest {
    /**
     * Items count as the same only when equal, so the diff treats each distinct string as its own
     * row.
     */
    private class Rows : LoadMoreListAdapter(object : DiffUtil.ItemCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
        override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
    }) {
        // The footer type 7 is the value the row-type check below expects right after the items.
        override val footerViewType get() = 7
        override fun createFooterViewHolder(group: ViewGroup) = LoadMoreFooterViewHolder(View(group.context))
        override fun createItemViewHolder(group: ViewGroup, viewType: Int) = object : LoadMoreItemViewHolder(TextView(group.context)) {
            override fun bind(item: Any?, clickListener: (Any) -> Unit) { (itemView as TextView).text = item.toString() }
        }
    }

    /**
     * Measures and lays out the list at a fixed 400 by 2000 pixels so Robolectric creates child
     * views for the rows; without a layout pass childCount stays 0.
     */
    private fun laidOut(list: RecyclerView) = list.apply {
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 2000)
    }

    @Test
    fun pagesAddedOneAfterAnotherAreAllKept() {
        val rows = Rows()
        rows.addItems(listOf("a", "b"))
        // Later pages are diffed off the main thread, so the second is added before the first lands.
        rows.addItems(listOf("c"))
        rows.addItems(listOf("d"))
        // The result of Wait.until is asserted true, so the test fails if the size never reaches
        // four instead of going on to compare a partial list.
        assertEquals(true, Wait.until { rows.items.size == 4 })
        // Equal size alone is not enough: the pages must also land in the order they were added.
        assertEquals(listOf("a", "b", "c", "d"), rows.items)
    }

    @Test
    fun theFooterAndLoadingRowsFollowTheItemsAndAResetClearsAll() {
        val rows = Rows()
        val list = RecyclerView(RuntimeEnvironment.getApplication()).apply { layoutManager = LinearLayoutManager(context); itemAnimator = null; adapter = rows }
        rows.addItems(listOf("a", "b"))
        Wait.until { rows.items.size == 2 }
        // The rows that the list is told of, as a RecyclerView counts them.
        var told = rows.itemCount
        // The observer adds each insert and subtracts each removal, so told follows the row count
        // the list has been notified of from here on.
        rows.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { told += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { told -= itemCount }
        })
        // After show, hide(true) and show again, the expected types are the two items (both -200),
        // then one footer row of type 7, then a single loading row.
        rows.showLoadingMore()
        rows.hideLoadingMore(true)
        rows.showLoadingMore()
        laidOut(list)
        assertEquals(listOf(-200, -200, 7, rows.loadingMoreLayout), (0 until rows.itemCount).map(rows::getItemViewType))
        // Four children shows the footer and loading rows were bound as views, not only counted in
        // itemCount.
        assertEquals(4, list.childCount)

        rows.resetFooter()
        assertEquals(0, rows.itemCount)
        // told at 0 means the reset sent removals for the item, footer and loading rows rather
        // than clearing them without notifying the list.
        assertEquals(0, told)
    }
}

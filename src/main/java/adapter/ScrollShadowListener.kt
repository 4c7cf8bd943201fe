/*
 * Toggles optional top and bottom shadow views from the scroll position, for both a
 * NestedScrollView and a RecyclerView; a shadow that wasn't given is skipped.
 */
package adapter

import android.graphics.Rect
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import beacon.ui.helpers.setVisible

class ScrollShadowListener(
    private val bottomShadow: View? = null,
    private val topShadow: View? = null
) : RecyclerView.OnScrollListener(), NestedScrollView.OnScrollChangeListener {

    override fun onScrollChange(
        v: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        val child = v.getChildAt(0) ?: return
        val childHeight = child.height
        val rect = Rect()
        v.getDrawingRect(rect)

        // Top shows once scrolled away from the top; bottom shows while the visible bottom edge
        // differs from the child's height.
        topShadow?.let { setVisible(it, rect.top != 0) }
        bottomShadow?.let { setVisible(it, rect.bottom != childHeight) }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // The cast needs a LinearLayoutManager; the bottom shadow shows while p() returns anything
        // but 0.
        val atBottom = (recyclerView.layoutManager as LinearLayoutManager)
            .p() != 0
        bottomShadow?.let { setVisible(it, atBottom) }
        // Shown while the list can still scroll up.
        val showTop = recyclerView.canScrollVertically(-1)
        topShadow?.let { setVisible(it, showTop) }
    }
}

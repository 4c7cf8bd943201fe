/*
 * Smoothly scrolls a RecyclerView to the end of its list: the last position normally, position 0
 * in a reversed layout. Nothing happens without a LinearLayoutManager or when there are no items.
 */
package beacon.ui.helpers;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewUtils {

    public static final void scrollToEnd(RecyclerView recyclerView) {
        Number positiveCount = null;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        LinearLayoutManager manager = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
        if (manager != null) {
            Number itemCount = manager.getItemCount();
            // An empty adapter leaves positiveCount null, so no scroll is requested; with 5 items
            // the target is position 4.
            if (itemCount.intValue() > 0) {
                positiveCount = itemCount;
            }

            if (positiveCount != null) {
                int count = positiveCount.intValue();
                if (!manager.getReverseLayout()) {
                    int lastPosition = count - 1;
                    recyclerView.smoothScrollToPosition(lastPosition);
                } else {
                    // In a reversed layout the end of the list is at position 0
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }

    }
}

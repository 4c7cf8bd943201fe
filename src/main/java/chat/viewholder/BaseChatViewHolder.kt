/*
 * Base for chat rows, with a helper that sets a row's top spacing and runs per-author styling
 * depending on whether the previous message came from the same author.
 */
package chat.viewholder

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import beacon.ui.helpers.dpToPx
import beacon.ui.helpers.setMargins

internal abstract class BaseChatViewHolder(
    view: View,
) : RecyclerView.ViewHolder(view) {
    fun ViewGroup.setupViewDependingOnPreviousMessage(
        isPreviousMessageFromSameAuthor: Boolean,
        onPreviousSameAuthor: (() -> Unit)? = null,
        onPreviousDifferentAuthor: (() -> Unit)? = null,
    ) {
        // The same author gives a 6 dp top margin and a different author gives 16 dp; a null
        // callback only skips the styling.
        if (isPreviousMessageFromSameAuthor) {
            setMargins(top = spacingSmall)
            onPreviousSameAuthor?.invoke()
        } else {
            setMargins(top = spacingLarge)
            onPreviousDifferentAuthor?.invoke()
        }
    }

    companion object {
        private val spacingLarge = dpToPx(16)
        private val spacingSmall = dpToPx(6)
    }
}

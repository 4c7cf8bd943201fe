package com.ixrevan.sns.internal.camera

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior

/* Custom bottomsheet behavior for cameras. */
internal class SNSCustomBehavior(context: Context, attrs: AttributeSet) : BottomSheetBehavior<ViewGroup>(context, attrs) {

    // Allows customizing the preferred height where the behavior can place this bottomsheet
    @JvmField
    public var expandedOffsetProvider: ((CoordinatorLayout) -> Int)? = null

    override fun onLayoutChild(parent: CoordinatorLayout, child: ViewGroup, layoutDirection: Int): Boolean {
        // With no provider, usedHeight is 0 and the sheet half-expands at ratio 0.5.
        val usedHeight = expandedOffsetProvider?.invoke(parent) ?: 0
        // the middle of the empty space
        val offsetRatio = (parent.height.toFloat() - usedHeight) / 2f / parent.height
        // if used height is greater or equal to parent height then we behave like standard behavior - force inflate to max bound
        if (usedHeight >= parent.height) {
            // A zero parent height makes the ratio NaN. With usedHeight 0 this early return is
            // taken, so it is never applied.
            return super.onLayoutChild(parent, child, layoutDirection)
        }

        // For example, parent 1000 px and used 400 give expanded offset 400 and half-expanded
        // ratio (1000-400)/2/1000 = 0.3.
        expandedOffset = usedHeight
        halfExpandedRatio = offsetRatio
        return super.onLayoutChild(parent, child, layoutDirection)
    }
}

/*
 * Pushes a view up inside a CoordinatorLayout whenever its own bottom edge moves up during a
 * layout change. It grows the bottom margin by that distance and sets the margin back to zero on
 * any other change.
 */
package com.pribeza.finsamobile.onboarding.utils

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout

class MoveUpwardBehavior : CoordinatorLayout.Behavior<View>() {
    /**
     * The changed view is passed as both child and v, so the margin being adjusted belongs to the
     * same view whose layout changed.
     */
    private val layoutListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        adjustBottomMargin(v, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
    }
    private fun adjustBottomMargin(
        child: View, v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Raise the bottom margin by how far the bottom edge moved up, otherwise reset it
        val keyboardHeight = oldBottom - bottom
        if (keyboardHeight > 0) {
            val params = child.layoutParams as CoordinatorLayout.LayoutParams
            // The distance is added, not assigned: a bottom moving from 1800 to 1100 adds 700 to
            // any margin already set.
            params.bottomMargin += keyboardHeight
        } else {
            (child.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin = 0
        }
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        // onLayoutChild runs on every layout pass, so removing the listener first keeps it
        // registered only once.
        child.removeOnLayoutChangeListener(layoutListener)
        child.addOnLayoutChangeListener(layoutListener)
        return super.onLayoutChild(parent, child, layoutDirection)
    }
}

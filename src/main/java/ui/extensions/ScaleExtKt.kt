/*
 * Resets a PhotoView's zoom to its minimum scale, optionally animated.
 */
package ui.extensions

import com.github.chrisbanes.photoview.PhotoView

fun PhotoView.animateToMinimumScale(animate: Boolean) {
    setScale(this.minimumScale, animate)
}

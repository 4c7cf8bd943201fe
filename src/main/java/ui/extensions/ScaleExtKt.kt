package ui.extensions

import zoom.ScaleView

fun ScaleView.animateToMinimumScale(animate: Boolean) {
    // The animate flag is passed through unchanged.
    animateScaleTo(this.minimumScale, animate)
}

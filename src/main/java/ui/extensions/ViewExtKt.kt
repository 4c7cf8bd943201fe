/*
 * Provides View helpers for visibility, fading, visible-rectangle queries and layout params. The
 * nullable-receiver helpers fall back to an empty Rect or false for a null view. The layout
 * helpers change the existing LayoutParams and then reassign them so the view applies the change.
 */
package ui.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

fun View.setGone() {
    visibility = View.GONE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.fadeTo(from: Float?, to: Float?, duration: Long) {
    // A null from or to counts as 0, so fadeTo(null, 1f, 300) fades in from fully transparent.
    alpha = from ?: 0f
    clearAnimation()
    animate().alpha(to ?: 0f).setDuration(duration).start()
}

fun View?.isVisible() = this?.visibility == View.VISIBLE

fun View?.getHitRect() =
    Rect().apply { this@getHitRect?.getHitRect(this) }

fun View?.getLocalVisibleRect() =
    Rect().apply { this@getLocalVisibleRect?.getLocalVisibleRect(this) }

fun View?.getGlobalVisibleRect() =
    Rect().apply { this@getGlobalVisibleRect?.getGlobalVisibleRect(this) }

/**
 * True when the global and local visible rects differ. A null view yields two empty Rects and so
 * false.
 */
fun View?.isRectVisible() = getGlobalVisibleRect() != getLocalVisibleRect()

fun View.resetLayout() {
    setMargins(0, 0, 0, 0)
    setSize(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
}

fun View.setSize(width: Int, height: Int) {
    layoutParams.width = width
    layoutParams.height = height
    // Reassigning layoutParams makes the view request a new layout with the changed size.
    layoutParams = layoutParams
}

fun View.setMargins(start: Int? = null, top: Int? = null, end: Int? = null, bottom: Int? = null) {
    // Does nothing when the params hold no margins; a null argument keeps that margin as it is.
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        val params = layoutParams as ViewGroup.MarginLayoutParams
        with(params)
        {
            marginStart = start ?: params.marginStart
            topMargin = top ?: params.topMargin
            marginEnd = end ?: params.marginEnd
            bottomMargin = bottom ?: params.bottomMargin
        }
        layoutParams = params
    }
}

fun View.toggleFade() {
    val show = isVisible()
    val initial = if (show) 1f else 0f
    val final = if (!show) 1f else 0f
    val objectAnimatorFade = ObjectAnimator.ofFloat(this, "alpha", initial, final).also {
        it.duration = ViewConfiguration.getDoubleTapTimeout().toLong()
    }
    // When hiding, GONE is set only after the fade ends. When showing, the view becomes VISIBLE
    // first so the fade-in can be seen.
    when (show) {
        true ->
            objectAnimatorFade.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    setGone()
                }
            })
        else -> {
            setVisible()
        }
    }
    objectAnimatorFade.start()
}

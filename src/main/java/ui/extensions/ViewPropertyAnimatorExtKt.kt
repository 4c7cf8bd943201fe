/*
 * Attaches one listener to a ViewPropertyAnimator that forwards end and start events to optional
 * lambdas.
 */
package ui.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewPropertyAnimator

fun ViewPropertyAnimator.setAnimatorListener(
    onAnimationEnd: ((Animator) -> Unit)? = null,
    onAnimationStart: ((Animator) -> Unit)? = null
) =
    this.apply {
        setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                onAnimationEnd?.invoke(animation)
            }

            override fun onAnimationStart(animation: Animator) {
                onAnimationStart?.invoke(animation)
            }
        })
    }

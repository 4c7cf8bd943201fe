/*
 * Adapts Transition.TransitionListener to optional lambdas, so callers pass only the callbacks
 * they need.
 */
package ui.extensions

import androidx.transition.Transition

/**
 * Each listener method forwards the transition to its lambda when one is given and does nothing
 * otherwise. The result is whatever addListener returns.
 */
fun Transition.addTransitionCallbacks(
    onStart: ((Transition) -> Unit)? = null,
    onEnd: ((Transition) -> Unit)? = null,
    onCancel: ((Transition) -> Unit)? = null,
    onPause: ((Transition) -> Unit)? = null,
    onResume: ((Transition) -> Unit)? = null
) =
    addListener(object : Transition.TransitionListener {
        override fun onTransitionStart(transition: Transition) {
            onStart?.invoke(transition)
        }

        override fun onTransitionEnd(transition: Transition) {
            onEnd?.invoke(transition)
        }

        override fun onTransitionCancel(transition: Transition) {
            onCancel?.invoke(transition)
        }

        override fun onTransitionPause(transition: Transition) {
            onPause?.invoke(transition)
        }

        override fun onTransitionResume(transition: Transition) {
            onResume?.invoke(transition)
        }
    })

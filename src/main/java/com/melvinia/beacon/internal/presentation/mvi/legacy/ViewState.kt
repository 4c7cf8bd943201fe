/*
 * Initial is the starting state; an Error reports its cause and whether it is fatal.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

/** A legacy MVI view's state. */
internal sealed class ViewState {
    object Initial : ViewState()

    abstract class Error : ViewState() {
        abstract fun isFatal(): Boolean

        abstract fun throwable(): Throwable
    }
}

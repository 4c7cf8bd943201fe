package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable

/**
 * Represents the operations that must be implemented for a MVI reducer ViewState to be persisted
 * to a [Bundle].
 */
interface ViewStateStore<S : Parcelable> {

    /**
     * Puts the last state from the ViewState into a [Bundle].
     */
    fun saveViewState(bundle: Bundle, viewState: S)

    /**
     * Loads the last state from a [Bundle].
     */
    fun loadViewState(bundle: Bundle): S?
}

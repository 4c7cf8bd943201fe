package com.melvinia.common.mvi

import android.os.Parcelable

/**
 * Wrapper that encloses the ViewState of the MVI reducer. It allows us to keep and expose if the
 * View must be updated or not, which allows the UI to not be updated everytime the [MviViewModel]'s
 * LiveData onChange() method is called.
 */
data class MviViewState<S : Parcelable>(
    private val viewState: S,
    private val updateUi: Boolean = true
) {
    /**
     * When false, MviView skips render, although the state is still stored and delivered to
     * observers.
     */
    fun isUiUpdate(): Boolean = updateUi
    fun getViewState(): S = viewState
}

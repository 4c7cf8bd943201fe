package com.melvinia.common.mvi

/** A reducer's contract: its first state, how an action changes the state, and the state it keeps. */
interface MviStore<A, S, E> : EventSink<E> {
    fun initialState(): S

    fun reduce(action: A, previousState: S)

    fun currentState(): S

    fun updateState(viewState: S, updateUi: Boolean)

    fun setState(viewState: S) = updateState(viewState, true)

    fun restore(viewState: S) = updateState(viewState, true)

    fun stateToSave(): S = currentState()
}

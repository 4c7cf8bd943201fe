package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import events.EventEmitter
import mvi.ViewAction
import mvi.ViewEvent

/** A legacy MVI view: it holds its state and events, and turns actions into states. */
internal interface MviView : LifecycleObserver {
    val stateLiveData: LiveData<ViewState>
    val events: EventEmitter<ViewEvent>
    val initialState: ViewState

    fun dispatchEvent(viewEvent: ViewEvent)

    fun renderState(viewState: ViewState) {}

    fun consumeEvent(viewEvent: ViewEvent) {}

    fun setState(viewState: ViewState)

    fun handleAction(action: ViewAction, viewState: ViewState)
}

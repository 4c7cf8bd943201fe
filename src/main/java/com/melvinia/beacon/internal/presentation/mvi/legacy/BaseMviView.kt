/*
 * Abstract MVI view that keeps screen state in a LiveData and sends view events through an
 * emitter, both exposed for a view model to observe. setState replaces the state at once, while
 * postState queues it; currentState reads the LiveData and falls back to the initial state until a
 * value exists.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import events.EventEmitter
import mvi.ViewEvent

internal abstract class BaseMviView(
) : MviView, DefaultLifecycleObserver {

    override val stateLiveData: MutableLiveData<ViewState> = MutableLiveData()
    override val events: EventEmitter<ViewEvent> = EventEmitter()

    override val initialState: ViewState
        get() = ViewState.Initial

    override fun dispatchEvent(viewEvent: ViewEvent) {
        events.emit(viewEvent)
    }

    val currentState: ViewState
        get() = stateLiveData.value ?: initialState

    //region State
    override fun renderState(viewState: ViewState) {
        super<MviView>.renderState(viewState)
    }
    //endregion

    //region Event
    override fun consumeEvent(viewEvent: ViewEvent) {
        super<MviView>.consumeEvent(viewEvent)
    }
    //endregion

    //region MVI Contract
    fun postState(viewState: ViewState) {
        // postValue may be called off the main thread but applies later, so currentState can still
        // return the old state right after this call.
        stateLiveData.postValue(viewState)
    }

    fun postEvent(viewEvent: ViewEvent) {
        events.post(viewEvent)
    }

    override fun setState(viewState: ViewState) {
        stateLiveData.value = viewState
    }
    //endregion
}

/*
 * Adapts an MviView to BaseViewModel by mirroring the view's state and events into mediator
 * LiveData, and hands each action back to the view with the latest mirrored state.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import mvi.BaseViewModel
import mvi.ViewAction
import mvi.ViewEvent

internal class LegacyMviViewModel(
    private val view: MviView
) : BaseViewModel() {

    override val stateData: MediatorLiveData<ViewState> = MediatorLiveData()
    override val eventData: MediatorLiveData<ViewEvent> = MediatorLiveData()

    init {
        stateData.run {
            // Seeding the value keeps the cast in dispatchAction from failing before the view has
            // emitted any state.
            value = view.initialState

            // Hook in the state reducer and handle state updates
            addSource(view.stateLiveData) { state ->
                if (state is ViewState.Error && state.isFatal()) {
                    // A fatal error is thrown from the observer callback instead of being
                    // published, so stateData keeps its previous state.
                    throw state.throwable()
                } else {
                    value = state
                }
            }
        }

        eventData.addSource(view.events.asLiveData()) { viewEvent ->
            eventData.value = viewEvent
        }
    }

    override fun observeLifecycle(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(view)
    }

    override fun dispatchAction(action: ViewAction) {
        view.handleAction(action, stateData.value as ViewState)

    }

}

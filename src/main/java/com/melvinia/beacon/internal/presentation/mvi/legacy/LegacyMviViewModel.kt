package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.A_2
import androidx.lifecycle.L_2
import events.Event
import mvi.BaseViewModel
import mvi.ViewAction

internal class LegacyMviViewModel(
    private val view: MviView
) : BaseViewModel() {

    override val stateData: L_2<ViewState> = L_2()
    override val eventData: L_2<Event> = L_2()

    init {
        stateData.run {
            // Seeded with the view's initial state before the state source is hooked in.
            p(view.initialState)

            // Hook in the state reducer and handle state updates
            q(view.stateLiveData) { state ->
                if (state is ViewState.Error && state.isFatal()) {
                    // A fatal error is rethrown instead of being passed on, so stateData never
                    // holds it.
                    throw state.throwable()
                } else {
                    p(state)
                }
            }
        }

        eventData.q(view.events.asLiveData()) { viewEvent ->
            eventData.p(viewEvent)
        }
    }

    override fun observeLifecycle(owner: A_2) {
        owner.lifecycle.a(view)
    }

    override fun dispatchAction(action: ViewAction) {
        view.handleAction(action, stateData.f() as ViewState)

    }

}

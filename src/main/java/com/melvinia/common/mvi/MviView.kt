package com.melvinia.common.mvi

import android.os.Parcelable
import androidx.lifecycle.LifecycleOwner
import events.EventObserver

/**
 * Contract that must be implemented by an Android [View] to make it lifecycle aware, react to user actions
 * and update its UI accordingly.
 */
interface MviView<A, S : Parcelable, E> {

    fun render(state: S)
    fun reactTo(event: E)
    fun getViewModel(): MviViewModel<A, S, E>

    /**
     * Binds the view model to the lifecycle, renders the ViewStates that require a UI update and
     * reacts to the emitted events.
     */
    fun bind(lifecycleOwner: LifecycleOwner) {
        // Adding the reducer as a lifecycle observer lets it receive the owner's lifecycle
        // callbacks.
        getViewModel().bindLifecycle(lifecycleOwner = lifecycleOwner)
        // Every state reaches this observer, but only those flagged for a UI update are rendered.
        getViewModel().getViewStateLiveData().observe(lifecycleOwner) { mviVS ->
            if (mviVS.isUiUpdate()) {
                render(mviVS.getViewState())
            }
        }
        getViewModel().getEventLiveData().observe(lifecycleOwner, EventObserver(::reactTo))
    }
}

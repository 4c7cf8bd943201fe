package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import events.Event

/**
 * Class used to expose the operations needed to interact with a [MviReducer]. This includes the
 * possibility to dispatch commands and observing for ViewState and Events emitted from it.
 * Lifecycle aware.
 */
open class MviViewModel<A, S : Parcelable, E>(
    private val reducer: MviReducer<A, S, E>
) : ViewModel() {

    private val viewStateLiveDataHolder = MediatorLiveData<MviViewState<S>>()

    private val eventLiveData = MediatorLiveData<Event<E>>()

    init {
        val scope = viewModelScope
        reducer.attachScope(scope = scope)
        // Seeds the holder with the initial state so observers have a state before the
        // reducer's LiveData emits.
        viewStateLiveDataHolder.value =
            MviViewState(reducer.initialState())
        viewStateLiveDataHolder.addSource(reducer.getViewStateLiveDataView()) {
            viewStateLiveDataHolder.value = it
        }
        eventLiveData.addSource(reducer.getEventLiveData()) { result ->
            if(result is ExceptionResult && result.hasException()) {
                // Exception results are rethrown instead of being delivered as events to
                // observers.
                throw result.getException()
            }
            eventLiveData.value = result
        }
    }

    fun getViewStateLiveData(): MediatorLiveData<MviViewState<S>> = viewStateLiveDataHolder
    fun getEventLiveData(): MediatorLiveData<Event<E>> = eventLiveData

    open fun bindLifecycle(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(reducer)
    }

    /**
     * Uses reducer.currentState(), not the state mirrored into the holder.
     */
    open fun dispatchAction(action: A) = reducer.reduce(action, reducer.currentState())

    open fun restoreState(bundle: Bundle) = reducer.restoreState(bundle)

    open fun saveState(bundle: Bundle) = reducer.saveState(bundle)
}

package com.melvinia.common.mvi

import kotlinx.coroutines.CoroutineScope

interface EventSink<E> {
    /**
     * Dispatcher events to be observed on UI.
     * The system is going to use the coroutine scope provided.
     * Default to reducer's scope.
     */
    fun pushEvent(viewEvent: E, coroutineScope: CoroutineScope? = null)

    /**
     * Pushes an event using the default scope.
     */
    fun sendEvent(viewEvent: E) {
        // No scope is passed, so the implementation falls back to its own default scope.
        pushEvent(viewEvent)
    }
}

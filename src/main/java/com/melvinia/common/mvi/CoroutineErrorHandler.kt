package com.melvinia.common.mvi

import kotlin.coroutines.CoroutineContext

/**
 * Carries information about the scope where the error originated.
 */
fun interface CoroutineErrorHandler {
    /**
     * MviReducer passes its reducerName() as reducer, naming where the failure came from.
     */
    fun handleError(
        reducer: String,
        coroutineContext: CoroutineContext,
        exception: Throwable
    )
}

package com.melvinia.common.mvi

import coroutines.AppCoroutineScope
import coroutines.DispatcherProvider

/**
 * Provides needed config to reducers.
 *
 *  - dispatcherProvider: For control Coroutines Dispatchers.
 *  - coroutineExceptionHandler: Optional error handler for reporting exceptions.
 */
data class MviCoroutineConfig(
    private val dispatcherProvider: DispatcherProvider,
    val appCoroutineScope: AppCoroutineScope,
    val coroutineExceptionHandler: CoroutineErrorHandler?
)

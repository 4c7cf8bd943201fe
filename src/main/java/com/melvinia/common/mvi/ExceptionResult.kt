package com.melvinia.common.mvi

/**
 * Identifies an event that may carry an exception with it.
 */
interface ExceptionResult {
    fun hasException(): Boolean
    /**
     * Only meaningful after hasException() returns true; MviViewModel checks that before
     * rethrowing it.
     */
    fun getException(): Throwable
}

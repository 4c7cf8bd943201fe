package com.ixrevan.sns.internal.log.cacher

/** Sends a batch of events and tells whether they were taken. */
interface EventSender<T> {
    suspend fun send(events: T): Boolean
}

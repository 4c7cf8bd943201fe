/*
 * Outcome of one thread-page fetch: either the threads plus whether more pages follow, or the
 * caught error.
 */
package app.conversation

import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi

sealed class ConversationThreadsResult {
    data class Success(val threads: ConversationThreadsApi, val hasMore: Boolean) :
        ConversationThreadsResult()

    data class Error(val throwable: Throwable) : ConversationThreadsResult()
}

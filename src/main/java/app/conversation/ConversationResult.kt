/*
 * Outcome of loading one conversation: either the conversation plus whether a draft exists, or the
 * thrown error.
 */
package app.conversation

import com.melvinia.beacon.internal.domain.model.ConversationApi

internal sealed class ConversationResult {
    data class Success(val conversation: ConversationApi, val hasDraft: Boolean) :
        ConversationResult()

    data class Error(val throwable: Throwable) : ConversationResult()
}

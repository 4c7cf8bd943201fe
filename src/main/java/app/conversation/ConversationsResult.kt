/*
 * A loaded list of conversations together with a more-pages flag and an initial-load flag.
 */
package app.conversation

import com.melvinia.beacon.internal.domain.model.ConversationApi

internal data class ConversationsResult(
    val conversations: List<ConversationApi>,
    val hasMorePages: Boolean,
    val initLoad: Boolean,
)

/*
 * Data classes for the conversation and body a chat notification carries; a reply event also holds
 * an optional title and agent details.
 */
package core

/** What a chat push says. */
class NotificationEvents {
    data class ConversationReplyEvent(
        val conversationId: String,
        val title: String?,
        val body: String,
        val agentName: String?,
        val agentPhotoUrl: String?,
    )

    data class ChatNotificationEvent(val conversationId: String, val body: String)

    data class ConversationEventInfo(val conversationId: String, val body: String)
}

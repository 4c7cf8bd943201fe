package com.melvinia.beacon.internal.domain.model

/** A push saying the team replied to a contact-form conversation. */
data class BeaconConversationReplyNotification(
    val conversationId: String,
    val title: String?,
    val body: String,
    val agentName: String?,
    val agentPhotoUrl: String?,
)

package com.melvinia.beacon.internal.domain.model

/** A custom field left at its placeholder, which is not sent. */
const val emptyCustomFieldValue = ""

/** One message of a contact-form conversation: the customer's, or the team's reply. */
data class ConversationThreadApi(val id: String = "", val body: String = "", val createdBy: String = "", val createdAt: String = "")

data class PagingApi(val page: Int = 1, val pages: Int = 1, val hasMore: Boolean = false)

/** A page of a conversation's threads, newest first. */
data class ConversationThreadsApi(val items: List<ConversationThreadApi> = emptyList(), val paging: PagingApi = PagingApi())

data class ConversationApi(val id: String = "", val subject: String = "", val preview: String = "", val threadsCount: Int = 0)

data class BeaconConversationsApi(val items: List<ConversationApi> = emptyList())

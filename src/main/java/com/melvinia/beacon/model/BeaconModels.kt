package com.melvinia.beacon.model

/** What the app overrides in the served config. */
data class BeaconConfigOverrides(
    val messagingEnabled: Boolean? = null,
    val enablePreviousMessages: Boolean = true,
)

fun emptyBeaconConfigOverrides() = BeaconConfigOverrides()

/** The identified user, sent with contact-form messages and chats. */
data class BeaconUser(
    val email: String?,
    val name: String?,
    val company: String?,
    val jobTitle: String?,
    val avatar: String?,
    val attributes: Map<String, String>,
)

/** Contact-form values filled in ahead of time, or a saved draft. */
data class PreFilledForm(
    val name: String = "",
    val subject: String = "",
    val message: String = "",
    val email: String = "",
    val attachments: List<String> = emptyList(),
)

@JvmField
val EMPTY_PREFILLED_FORM = PreFilledForm()

/** An article or link the app suggests in place of the served ones. */
data class SuggestedArticle(
    val id: String? = null,
    val url: String? = null,
    val text: String? = null,
)

/*
 * Mirrors the config response as nested data classes whose fields all have defaults, so
 * BeaconConfigApi() is the empty config that isValid() rejects. withOverrides can only switch
 * messaging off: a served false stays false whatever the override holds.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides

/** The beacon's config as the chat API serves it (GET beacons/{id}/config). */
data class BeaconConfigApi(
    val id: String = "",
    val name: String = "",
    val companyName: String? = null,
    val display: DisplayConfigApi = DisplayConfigApi(),
    val docsEnabled: Boolean = false,
    val messagingEnabled: Boolean = false,
    val messaging: MessagingConfigApi = MessagingConfigApi(),
    val docsConfig: DocsConfigApi = DocsConfigApi(),
    val labels: LabelsConfigApi? = null,
) {
    /**
     * Only id decides this; the other fields may still hold their defaults.
     */
    fun isValid(): Boolean = id.isNotEmpty()

    /** The config with the app's overrides applied; an override left null keeps the served value. */
    fun withOverrides(overrides: BeaconConfigOverrides): BeaconConfigApi =
        copy(messagingEnabled = messagingEnabled && (overrides.messagingEnabled ?: true))
}

/**
 * Used whenever the class is built without a colour.
 */
data class DisplayConfigApi(val color: String = "#32a8d9")

/**
 * Chat and contact form options, all off by default.
 */
data class MessagingConfigApi(
    val authType: String? = null,
    val chatEnabled: Boolean = false,
    val contactForm: ContactFormConfigApi = ContactFormConfigApi(),
    val chat: ChatConfigApi = ChatConfigApi(),
)

data class ContactFormConfigApi(
    val showName: Boolean = false,
    val showSubject: Boolean = false,
    val allowAttachments: Boolean = false,
    val customFieldsEnabled: Boolean = false,
)

data class ChatConfigApi(val requireEmail: Boolean = false)

/**
 * Null when no docs base URL is given.
 */
data class DocsConfigApi(val baseDocsUrl: String? = null)

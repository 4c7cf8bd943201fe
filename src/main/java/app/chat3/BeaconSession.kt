package app.chat3

import com.melvinia.beacon.model.BeaconUser
import settings.BeaconSettings

/** The beacon's config and the customer's identity, with what they began before a chat. */
internal class BeaconSession(private val settings: BeaconSettings) {
    var conversationId: String? = null
    var lastMessage: String? = null
        private set

    val config get() = settings.configWithOverrides
    val chatSettings get() = settings.chatConfig
    val identity: BeaconUser get() = settings.beaconUser

    fun isChatEnabled() = config.messaging.chatEnabled

    fun hasConversation() = !conversationId.isNullOrEmpty()

    /** Keeps the identity the chat was started with, so later chats need not identify again. */
    fun updateIdentity(identity: BeaconUser) {
        if (!identity.email.isNullOrEmpty()) {
            settings.identify(identity.email, identity.name.orEmpty())
            settings.setShouldIdentifyCustomer(false)
        }
    }

    fun setLastMessage(message: String) {
        lastMessage = message
    }

    fun clearSession() {
        conversationId = null
        lastMessage = null
    }
}

package settings

import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.model.BeaconAgent
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle

/**
 * The SDK's settings and the user's identity, kept by BeaconPreferences.
 */
interface BeaconSettings {
    val beaconUser: BeaconUser
    val isMessagingEnabled: Boolean
    var appId: String
    val companyName: String?
    val articleSuggestionOverrides: List<SuggestedArticle>
    val isDocsEnabled: Boolean
    val baseDocsUrl: String?
    val isMessagingEnabledOverride: Boolean
    val authType: String?
    val configWithOverrides: BeaconConfigApi
    val contactForm: ContactFormConfigApi
    val isPreviousMessagesEnabled: Boolean
    var agents: List<BeaconAgent>
    var beaconId: String?
    val chatConfig: ChatConfigApi
    var email: String
    var name: String?
    var prefilledForm: PreFilledForm
    var pushToken: String
    var sessionAttributes: Map<String, String>
    var signature: String
    var userAttributes: Map<String, String>
    var installId: String
    var contactFormDraft: PreFilledForm
    var isVisitor: Boolean

    /** The host that cookie-consent links are moved to; none is set by default. */
    val hostOverride: String? get() = null

    /** The Beacon-Device-ID that each API request carries: this install's id. */
    fun deviceId(): String = installId

    /** The host app's name, which ends the User-Agent of the SDK's requests. */
    fun appName(): String?

    /** What the User-Agent of the SDK's requests begins with: the SDK's origin name. */
    fun userAgentPrefix(): String = "Beacon-Android"

    /** Whether the beacon offers live chat. */
    val isChatAvailable: Boolean get() = configWithOverrides.messaging.chatEnabled

    /** What goes with a contact-form message: the user's attributes and this session's. */
    fun getMetadata(): Map<String, String> = userAttributes + sessionAttributes

    /** The contact form's unsent message is its saved draft. */
    fun clearPendingMessage() {
        contactFormDraft = EMPTY_PREFILLED_FORM
    }

    fun clearAttachments() {
        contactFormDraft = contactFormDraft.copy(attachments = emptyList())
    }

    fun setSending(sending: Boolean)

    fun saveConfig(config: BeaconConfigApi)
    fun saveConfigContext(context: String)
    fun identify(newEmail: String, newName: String)
    fun isLogsEnabled(): Boolean
    fun setLogsEnabled(isEnabled: Boolean)
    fun clear()
    fun clearPrefilledForm()
    fun clearSessionAttributes()
    fun hasEmail(): Boolean
    fun isPushTokenRegistered(): Boolean
    fun setPushTokenRegistered(isRegistered: Boolean)
    fun setShouldIdentifyCustomer(shouldIdentify: Boolean)
    fun shouldIdentifyCustomer(): Boolean
    fun isShowPrefilledCustomFields(): Boolean
    fun setHasPreviousConversations(hasHistory: Boolean)
    fun hasPreviousConversations(): Boolean
    fun reset()
    fun resetVisitorData(shouldResetEmail: Boolean)
}

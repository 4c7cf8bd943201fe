/*
 * Stores the beacon's user identity, cached remote config, agents, forms, attributes and flags in
 * SharedPreferences, one key per value, with lists, maps and objects kept as JSON strings. Getters
 * read and decode on every access, and fall back to an empty or invalid default when a key is
 * blank or decodes to null, so nothing is held in memory. Setters of user-identifying fields go
 * through putStringAndNotifyBeaconObserver, which also raises the should-identify-customer flag.
 * Construction first ensures an install id, then compares the stored SDK version with the current
 * one and hands itself to sessionListener on an upgrade. Changing beaconId drops the stored agents
 * and config.
 */
package beacon.config

import android.content.SharedPreferences
import app.chat.UserFields
import app.logging.AppLog
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import settings.BeaconSettings
import json.BeaconStorage
import util.PreferencesReader
import util.isValidEmail

/**
 * Every property declared in the body uses a custom getter over a preferences key and has no
 * backing field, so the init block can sit after them without ordering concerns.
 */
internal class BeaconPreferences(
    private val preferences: SharedPreferences,
    private val attributeFilter: AttributeValidator = AttributeValidator(),
    private val configHolder: ConfigHolder = ConfigHolder(DefaultOptions.INSTANCE.create()),
    private val sessionListener: BeaconConfigAction = BeaconConfigReset(),
    private val timeProvider: BeaconStorage = MoshiProvider,
    private val userFields: UserFields = UserFields(),
    private val hostAppName: String? = null
) : BeaconSettings {

    /**
     * Built fresh on each access from six separate preference reads, with userAttributes decoded
     * from JSON every time.
     */
    override val beaconUser get() = BeaconUser(email, name, company, jobTitle, avatar, userAttributes)

    /**
     * Like the other getters built on configWithOverrides, this decodes both the stored config and
     * the stored overrides and merges them on every call.
     */
    override val isMessagingEnabled get() = configWithOverrides.messagingEnabled

    override var appId: String
        get() = PreferencesReader.getString(preferences, APP_ID)
        set(value) {
            preferences.edit().putString(APP_ID, value).apply()
        }

    override val companyName get() = config.companyName

    /**
     * Read-only in this class: a blank stored string or a null decode result yields an empty list.
     */
    override val articleSuggestionOverrides: List<SuggestedArticle>
        get() {
            val json = PreferencesReader.getString(
                preferences,
                ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES,
            )
            if (json.isNotBlank()) {
                val articles = MoshiProvider.parameterizedAdapter<List<SuggestedArticle>>(
                    List::class.java,
                    SuggestedArticle::class.java,
                ).fromJson(json)
                if (articles != null) {
                    return articles
                }
            }
            return emptyList()
        }

    override val isDocsEnabled get() = configWithOverrides.docsEnabled

    override val baseDocsUrl get() = configWithOverrides.docsConfig.baseDocsUrl

    /**
     * A null in the stored overrides means messaging was not overridden, which reads as true here.
     */
    override val isMessagingEnabledOverride get() = configOverrides.messagingEnabled ?: true

    override val authType get() = configWithOverrides.messaging.authType

    /**
     * Merges config (invalidBeacon when nothing is stored) with configOverrides through
     * withOverrides; nothing is memoised, so each read parses both JSON strings again.
     */
    override val configWithOverrides get() = config.withOverrides(configOverrides)

    override val contactForm get() = configWithOverrides.messaging.contactForm

    override val isPreviousMessagesEnabled get() = configOverrides.enablePreviousMessages

    /**
     * Stored as a JSON array through the same list adapter in both directions; resetSessionData
     * writes an empty list here.
     */
    override var agents: List<BeaconAgent>
        get() {
            val json = PreferencesReader.getString(preferences, AGENTS)
            if (json.isNotBlank()) {
                val list = MoshiProvider.parameterizedAdapter<List<BeaconAgent>>(
                    List::class.java,
                    BeaconAgent::class.java,
                ).fromJson(json)
                if (list != null) {
                    return list
                }
            }
            return emptyList()
        }
        set(value) {
            val json = MoshiProvider.parameterizedAdapter<List<BeaconAgent>>(
                List::class.java,
                BeaconAgent::class.java,
            ).toJson(value)

            preferences.edit().putString(AGENTS, json).apply()
        }

    /**
     * Like company, jobTitle and name, this reads with a null default, and assigning null removes
     * the key because SharedPreferences treats a null string as a remove.
     */
    var avatar: String?
        get() = preferences.getString(AVATAR, null)
        set(value) {
            putStringAndNotifyBeaconObserver(AVATAR, value)
        }

    /**
     * The previous id is read before the write so the comparison sees the old value; any change
     * clears the agents and config cached for the old id.
     */
    override var beaconId: String?
        get() = PreferencesReader.getString(preferences, BEACON_ID)
        set(newBeaconId) {
            val previousBeaconId = beaconId

            preferences.edit().putString(BEACON_ID, newBeaconId).apply()

            // Reassigning the same id writes it again but skips the reset.
            if (previousBeaconId != newBeaconId) {
                resetSessionData()
            }
        }

    var company: String?
        get() = preferences.getString(COMPANY, null)
        set(value) {
            putStringAndNotifyBeaconObserver(COMPANY, value)
        }

    /**
     * Falls back to invalidBeacon when nothing is stored or decoding returns null.
     */
    val config: BeaconConfigApi
        get() {
            val json = PreferencesReader.getString(preferences, CONFIG)
            if (json.isNotBlank()) {
                val storedConfig = MoshiProvider.adapter(BeaconConfigApi::class.java).fromJson(json)
                if (storedConfig != null) {
                    return storedConfig
                }
            }
            return invalidBeacon
        }

    override fun saveConfig(config: BeaconConfigApi) {
        val json = MoshiProvider.adapter(BeaconConfigApi::class.java).toJson(config)
        // commit writes synchronously, unlike the apply used by most setters, so the config is
        // persisted when saveConfig returns; its Boolean result is ignored.
        preferences.edit().putString(CONFIG, json).commit()
    }

    override val chatConfig get() = configWithOverrides.messaging.chat

    /**
     * Three cases: a blank value such as "  " removes the key without raising the identify flag; a
     * value passing isValidEmail is stored and raises the flag; anything else is only logged and
     * the previously stored email stays.
     */
    override var email: String
        get() = PreferencesReader.getString(preferences, EMAIL)
        set(newEmail) {
            when {
                newEmail.isBlank() -> {
                    preferences.edit().remove(EMAIL).apply()
                    AppLog.info("Email is empty/blank so removing")
                }

                newEmail.isValidEmail() -> putStringAndNotifyBeaconObserver(
                    EMAIL,
                    newEmail,
                )

                else -> AppLog.info("Email: $newEmail *not* saved as was invalid")
            }
        }

    var jobTitle: String?
        get() = preferences.getString(JOB_TITLE, null)
        set(value) {
            putStringAndNotifyBeaconObserver(JOB_TITLE, value)
        }

    override var name: String?
        get() = preferences.getString(NAME, null)
        set(name) {
            putStringAndNotifyBeaconObserver(NAME, name)
        }

    /**
     * Stored as one JSON object; blank or null-decoding data reads as EMPTY_PREFILLED_FORM, which
     * clearPrefilledForm and reset also write back.
     */
    override var prefilledForm: PreFilledForm
        get() {
            val json = PreferencesReader.getString(preferences, PREFILL_FORM)
            if (json.isNotBlank()) {
                val form = MoshiProvider.adapter(PreFilledForm::class.java).fromJson(json)
                if (form != null) {
                    return form
                }
            }
            return EMPTY_PREFILLED_FORM
        }
        set(prefilledForm) {
            val json = MoshiProvider.adapter(PreFilledForm::class.java).toJson(prefilledForm)
            preferences.edit().putString(PREFILL_FORM, json).apply()
        }

    override var pushToken: String
        get() = PreferencesReader.getString(preferences, PUSH_TOKEN)
        set(pushToken) {
            preferences.edit().putString(PUSH_TOKEN, pushToken).apply()
        }

    /**
     * Decodes the JSON map, using an empty map when the string is blank or decodes to null, and
     * returns a new map built by toMap.
     */
    override var sessionAttributes: Map<String, String>
        get() {
            val json = PreferencesReader.getString(preferences, SESSION_ATTRIBUTES)
            val attributes = if (json.isNotBlank()) {
                MoshiProvider.parameterizedAdapter<Map<String, String>>(
                    Map::class.java,
                    String::class.java,
                    String::class.java,
                ).fromJson(json) ?: emptyMap()
            } else {
                emptyMap()
            }
            return attributes.toMap()
        }
        set(newSessionAttributes) {
            // Unlike userAttributes, entries pass through attributeFilter first, so blank or
            // over-long keys and over-long values are dropped with only a debug log; this setter
            // also leaves the identify flag alone.
            val validatedAttributes = attributeFilter.filter(newSessionAttributes)

            val json = MoshiProvider.parameterizedAdapter<Map<String, String>>(
                Map::class.java,
                String::class.java,
                String::class.java,
            ).toJson(validatedAttributes)

            preferences.edit().putString(SESSION_ATTRIBUTES, json).apply()
        }

    override var signature: String
        get() = PreferencesReader.getString(preferences, SIGNATURE)
        set(signature) {
            preferences.edit().putString(SIGNATURE, signature).apply()
        }

    /**
     * Same JSON map format as sessionAttributes, but the setter stores the map unfiltered and
     * raises the identify flag through putStringAndNotifyBeaconObserver, even for an empty map.
     */
    override var userAttributes: Map<String, String>
        get() {
            val json = PreferencesReader.getString(preferences, USER_ATTRIBUTES)
            val attributes = if (json.isNotBlank()) {
                MoshiProvider.parameterizedAdapter<Map<String, String>>(
                    Map::class.java,
                    String::class.java,
                    String::class.java,
                ).fromJson(json) ?: emptyMap()
            } else {
                emptyMap()
            }
            return attributes.toMap()
        }
        set(value) {
            putStringAndNotifyBeaconObserver(
                USER_ATTRIBUTES,
                MoshiProvider.parameterizedAdapter<Map<String, String>>(
                    Map::class.java,
                    String::class.java,
                    String::class.java,
                ).toJson(value),
            )
        }

    override var installId: String
        get() = PreferencesReader.getString(preferences, INSTALL_ID)
        set(uuid) {
            preferences.edit().putString(INSTALL_ID, uuid).apply()
        }

    /**
     * Same format and fallback as prefilledForm, under its own key; resetVisitorData clears it on
     * every call.
     */
    override var contactFormDraft: PreFilledForm
        get() {
            val json = PreferencesReader.getString(preferences, SAVED_CONTACT_FORM_DRAFT)
            if (json.isNotBlank()) {
                val form = MoshiProvider.adapter(PreFilledForm::class.java).fromJson(json)
                if (form != null) {
                    return form
                }
            }
            return EMPTY_PREFILLED_FORM
        }
        set(value) {
            val json = MoshiProvider.adapter(PreFilledForm::class.java).toJson(value)
            preferences.edit().putString(SAVED_CONTACT_FORM_DRAFT, json).apply()
        }

    /**
     * A blank key or a null decode yields emptyBeaconConfigOverrides(), which configWithOverrides
     * then merges.
     */
    val configOverrides: BeaconConfigOverrides
        get() {
            val json = PreferencesReader.getString(preferences, CONFIG_OVERRIDES)
            if (json.isNotBlank()) {
                val overrides = MoshiProvider.adapter(BeaconConfigOverrides::class.java).fromJson(json)
                if (overrides != null) {
                    return overrides
                }
            }
            return emptyBeaconConfigOverrides()
        }

    // Drops the cached agents and config when the beacon id changes
    private fun resetSessionData() {
        agents = emptyList()
        // Stores the invalidBeacon placeholder through commit instead of removing the key, so
        // config decodes back to that placeholder.
        saveConfig(invalidBeacon)
    }

    private fun enableIdentification() {
        setShouldIdentifyCustomer(true)
    }

    private fun saveSdkVersion(sdkVersion: SdkVersion) {
        preferences.edit().putString(SDK_VERSION, sdkVersion.value).apply()
    }

    /**
     * Writes the string, where null removes the key, then sets SHOULD_IDENTIFY_CUSTOMER to true;
     * no other observer is called here.
     */
    private fun putStringAndNotifyBeaconObserver(
        key: String,
        value: String?,
    ) {
        preferences.edit().putString(key, value).apply()
        enableIdentification()
    }

    /**
     * Passes SdkVersion.DEFAULT's value as the fallback for the stored version.
     */
    private fun loadSdkVersion(): SdkVersion = SdkVersion(
        PreferencesReader.getString(preferences, SDK_VERSION, SdkVersion.DEFAULT.value),
    )

    /**
     * The block handing this instance to sessionListener.apply goes to runIfNewerVersion with the
     * stored and current versions; the current version is then saved in every case, so the next
     * construction compares against it.
     */
    private fun checkSdkUpgrade() {
        val currentVersion = SdkVersion("5.2.1")

        VersionChecker.INSTANCE.runIfNewerVersion(loadSdkVersion(), currentVersion) {
            sessionListener.apply(this)
        }

        saveSdkVersion(currentVersion)
    }

    /**
     * Runs on every construction, with the install id set before sessionListener can receive this
     * instance during the upgrade check.
     */
    init {
        initInstallId()
        checkSdkUpgrade()
    }

    /**
     * Fills only an empty install id, taking it from userFields.id; clear and reset call this
     * after their wipes so the key is refilled.
     */
    fun initInstallId() {
        if (installId.isEmpty()) {
            installId = userFields.id
        }
    }

    /**
     * Marks the user as identified and saves the name, which raises the identify flag, before the
     * email; the old email is captured first so that a changed email clears a non-empty signature.
     */
    override fun identify(
        newEmail: String,
        newName: String,
    ) {
        isVisitor = false
        name = newName

        val previousEmail = email

        if (previousEmail != newEmail && signature.isNotEmpty()) {
            AppLog.info("The signature associated with the previous Email: $previousEmail has been removed")

            signature = ""
        }

        // Goes through the email setter, so blank input removes the email and invalid input is
        // only logged.
        email = newEmail
    }

    /**
     * Returns the hostAppName constructor argument, which is null unless the caller supplied one.
     */
    override fun appName() = hostAppName

    override fun saveConfigContext(context: String) =
        preferences.edit().putString(CONFIG_CONTEXT, context).apply()

    override fun setSending(sending: Boolean) =
        preferences.edit().putBoolean(SENDING, sending).apply()

    override fun isLogsEnabled() = preferences.getBoolean(LOGS_ENABLED, false)

    override fun setLogsEnabled(isEnabled: Boolean) {
        preferences.edit().putBoolean(LOGS_ENABLED, isEnabled).apply()
    }

    /**
     * commit wipes every key synchronously, including the SDK version, the flags and the install
     * id; booleans then return to their getBoolean defaults (IS_VISITOR and
     * SHOW_PREFILLED_CUSTOM_FIELDS true, the rest false), and the install id is refilled.
     */
    override fun clear() {
        preferences.edit().clear().commit()
        initInstallId()
    }

    override fun clearPrefilledForm() {
        prefilledForm = EMPTY_PREFILLED_FORM
    }

    override fun clearSessionAttributes() {
        // Goes through the filtering setter and stores the encoding of an empty map rather than
        // removing the key.
        sessionAttributes = mutableMapOf()
    }

    /**
     * A blank email given to the setter removed the key, so this is true only when a stored email
     * reads back non-empty.
     */
    override fun hasEmail(): Boolean {
        return email.isNotEmpty()
    }

    override fun isPushTokenRegistered() = preferences.getBoolean(PUSH_TOKEN_REGISTERED, false)

    /**
     * Defaults to true when unset, so a fresh or cleared store counts as a visitor until identify
     * sets it to false.
     */
    override var isVisitor: Boolean
        get() = preferences.getBoolean(IS_VISITOR, true)
        set(value) {
            preferences.edit().putBoolean(IS_VISITOR, value).apply()
        }

    override fun setPushTokenRegistered(isRegistered: Boolean) =
        preferences.edit().putBoolean(PUSH_TOKEN_REGISTERED, isRegistered).apply()

    /**
     * putStringAndNotifyBeaconObserver passes true here; nothing in this class passes false,
     * though clear removes the key.
     */
    override fun setShouldIdentifyCustomer(shouldIdentify: Boolean) =
        preferences.edit().putBoolean(SHOULD_IDENTIFY_CUSTOMER, shouldIdentify).apply()

    override fun shouldIdentifyCustomer() = preferences.getBoolean(SHOULD_IDENTIFY_CUSTOMER, false)

    override fun isShowPrefilledCustomFields() =
        preferences.getBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, true)

    override fun setHasPreviousConversations(hasHistory: Boolean) =
        preferences.edit().putBoolean(HAS_PREVIOUS_CONVERSATIONS, hasHistory).apply()

    override fun hasPreviousConversations() = preferences.getBoolean(HAS_PREVIOUS_CONVERSATIONS, false)

    /**
     * Clears identity, tokens, forms and attributes but leaves appId, beaconId, config, agents and
     * the logs flag untouched. Because name, company, jobTitle, avatar and userAttributes go
     * through putStringAndNotifyBeaconObserver, shouldIdentifyCustomer is true afterwards.
     * installId is blanked and then refilled by initInstallId.
     */
    override fun reset() {
        email = ""
        signature = ""
        name = null
        company = null
        jobTitle = null
        avatar = null
        userAttributes = mutableMapOf()
        clearSessionAttributes()
        pushToken = ""
        setPushTokenRegistered(false)
        prefilledForm = EMPTY_PREFILLED_FORM
        contactFormDraft = EMPTY_PREFILLED_FORM
        isVisitor = true
        installId = ""
        setHasPreviousConversations(false)
        initInstallId()
    }

    /**
     * Identity is reset only for a visitor and only when asked: name becomes an empty string
     * rather than null, which raises the identify flag, and email is removed. The contact form
     * draft is cleared in every case.
     */
    override fun resetVisitorData(shouldResetEmail: Boolean) {
        if (isVisitor && shouldResetEmail) {
            name = ""
            email = ""
        }

        contactFormDraft = EMPTY_PREFILLED_FORM
    }

    /**
     * Preference key names; changing any value leaves data already stored under the old key
     * unread.
     */
    companion object {
        private const val APP_ID = "com.melvinia.beacon.APP_ID"
        private const val AGENTS = "com.melvinia.beacon.AGENTS"
        private const val ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES =
            "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
        private const val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
        private const val COMPANY = "com.melvinia.beacon.COMPANY"
        private const val CONFIG = "com.melvinia.beacon.CONFIG"
        private const val CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
        private const val CONFIG_CONTEXT = "com.melvinia.beacon.CONFIG_CONTEXT"
        private const val SENDING = "com.melvinia.beacon.SENDING"
        private const val EMAIL = "com.melvinia.beacon.EMAIL"
        private const val JOB_TITLE = "com.melvinia.beacon.JOB_TITLE"
        private const val NAME = "com.melvinia.beacon.NAME"
        private const val PREFILL_FORM = "com.melvinia.beacon.PREFILL_FORM"
        private const val PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
        private const val SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"
        private const val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
        private const val USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
        private const val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
        private const val AVATAR = "com.melvinia.beacon.AVATAR"
        private const val HAS_PREVIOUS_CONVERSATIONS = "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"
        private const val PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
        private const val IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
        private const val SHOULD_IDENTIFY_CUSTOMER = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
        private const val SDK_VERSION = "com.melvinia.beacon.SDK_VERSION"
        private const val SAVED_CONTACT_FORM_DRAFT = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
        private const val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
        private const val SHOW_PREFILLED_CUSTOM_FIELDS = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
    }
}

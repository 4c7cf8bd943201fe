/*
 * Keeps the sign-up session in companion-object state that all callers share: the settings `init`
 * reads, the bearer token, the saved email, and the data the sign-up pages load and pick. Every
 * request URL is `siteUrl` plus a path, so `init` has to run before any call. Requests are
 * enqueued on one OkHttp client, so each callback object runs on OkHttp's threads, not the
 * caller's. `parseOnboardingData` and `saveOnboardingData` supply the backends that
 * `sendPlatformSelections` later matches.
 */
package com.pribeza.finsamobile.onboarding

import android.content.Context
import android.text.SpannableStringBuilder
import app.signup.SignupPayloadMapper
import com.pribeza.finsamobile.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The onboarding/sign-up REST client. Every call is static; the replies are parsed by the callback
 * classes of this package. The service's address is the string resource onboarding_api_url.
 */
class OnboardingAPI {

    /**
     * `id_token` and `token_type` default to null, so a reply with only an access token still
     * builds one.
     */
    data class LoginResponse(val access_token: String?, val id_token: String? = null, val token_type: String? = null)
    data class SignUpResponse(val userId: String?, val email: String?, val emailVerified: Boolean)
    data class CountryOption(val value: String, val label: String, val icon: String, val icon_side: String)
    data class Country(
        val option: CountryOption,
        val country_of_residence_name: String,
        val country_iso3_code: String,
        val phone_number_prefix: String,
        val brand_id: String,
        val banned: Boolean
    )

    /**
     * `currency` holds the raw values of the backend's currency object under its own keys, as
     * `parseBackend` copies them.
     */
    data class Backend(val id: String, val value: String, val derivativeType: String, val backendId: String, val currency: Map<String, Any?>)
    /**
     * `backend` is null when `sendPlatformSelections` finds no loaded backend with both the same
     * value and the same derivativeType.
     */
    data class Platform(val value: String, val derivativeType: String, val backend: Backend?)
    data class Screen(val value: String, val derivativeType: String, val priority: Int)
    data class PlatformSelectionData(val platform: Platform?, val screens: List<Screen>)
    data class AccountOption(val type: String, val uuid: String?)
    data class AccountData(val accountsByCurrency: Map<String, List<AccountOption>>)
    data class PlatformData(val title: String, val subtitle: String, val backends: List<Backend>, val accountData: AccountData)
    data class Config(val currencies: List<String>)
    data class ConfigHolder(val config: Config)
    /**
     * `uuid` is null when the reply's uuid is JSON null or missing.
     */
    data class Instrument(val value: String, val derivativeType: String, val id: Int, val uuid: String?)
    data class InstrumentData(val instruments: List<Instrument>)
    data class OnboardingData(val platformData: PlatformData, val config: ConfigHolder, val instrumentData: InstrumentData)
    data class InstrumentCard(
        val value: String,
        val title: String,
        val derivativeType: String,
        val id: Int,
        val imageUrl: String,
        val learnMoreText: String,
        val description: SpannableStringBuilder,
        val summaryTexts: List<String>,
        val summaryUrls: List<String>,
        val backgroundTopColor: String,
        val backgroundBottomColor: String,
        val instrument: Instrument?
    )

    /**
     * All fields here live for the whole process, so every sign-up screen shares one token, one
     * email and one set of selections.
     */
    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // One client serves all requests, so they share its connection pool and dispatcher
        // threads.
        val httpClient = OkHttpClient()
        var siteUrl: String = ""
            private set
        var contentUrl: String = ""
            private set
        var addressUrl: String = ""
            private set
        var bearerToken: String = ""
            private set
        var debugMode = false
        var serverHost: String = ""
            private set
        private var authClientId = ""
        private var authDomain = ""
        private var languageSelection = false
        private var autoAdvance = false

        // Renamed on the JVM because the property getter would otherwise clash with the
        // `getEmail()` function below.
        @get:JvmName("emailOrNull")
        var email: String? = null
            private set
        private var onboardingData: OnboardingData? = null
        private var selectedPlatformValue: Platform? = null
        private var instrumentCard: InstrumentCard? = null
        var platformSelection: PlatformSelectionData? = null
            private set

        /** Reads the service settings; the activity calls this before any request. */
        fun init(context: Context) {
            // `trimEnd` strips every trailing slash, and every path starts with one, so the joined
            // URL has a single slash between them.
            siteUrl = context.getString(R.string.onboarding_api_url).trimEnd('/')
            contentUrl = context.getString(R.string.onboarding_content_url)
            addressUrl = context.getString(R.string.address_lookup_url)
            authClientId = context.getString(R.string.auth0_client_id)
            authDomain = context.getString(R.string.auth0_domain)
            languageSelection = context.resources.getBoolean(R.bool.onboarding_language_selection)
            autoAdvance = context.resources.getBoolean(R.bool.onboarding_auto_advance)
        }

        fun isDebugMode() = debugMode
        fun isAutoAdvanceEnabled() = autoAdvance
        fun isLanguageSelectionEnabled() = languageSelection
        fun getAuthClientId() = authClientId
        fun getAuthDomain() = authDomain
        // This and `getSavedEmail` both return the saved email, or an empty string when none was
        // saved.
        fun getEmail(): String = email ?: ""
        fun getSavedEmail(): String = email ?: ""
        fun saveEmail(value: String) { email = value }
        fun setAccessToken(token: String) { bearerToken = token }
        fun signupToken(): String = bearerToken
        fun continueOnboarding(host: String) { serverHost = host }

        val platform: Platform? get() = selectedPlatformValue
        fun setPlatform(value: Platform?) { selectedPlatformValue = value }
        val selectedPlatform: Platform? get() = selectedPlatformValue
        // Never null: with no platform chosen or no matched backend, this returns a Backend with
        // empty fields and an empty currency map.
        val currentBackend: Backend get() = selectedPlatformValue?.backend ?: Backend("", "", "", "", emptyMap())
        // Renamed on the JVM so the getter does not clash with `getPlatformData()`, which never
        // returns null.
        @get:JvmName("platformDataOrNull")
        val platformData: PlatformData? get() = onboardingData?.platformData
        fun getPlatformData(): PlatformData = onboardingData?.platformData ?: PlatformData("", "", emptyList(), AccountData(emptyMap()))
        fun getConfig(): ConfigHolder? = onboardingData?.config
        fun getInstrumentData(): InstrumentData? = onboardingData?.instrumentData
        fun setInstrumentCard(card: InstrumentCard) { instrumentCard = card }
        // Null until a card is set. Otherwise the type is the card's derivativeType, and the uuid
        // is the instrument's uuid or, failing that, the card's value: a card with value "X" and
        // no instrument gives uuid "X".
        fun selectedAccount(): AccountOption? = instrumentCard?.let { AccountOption(it.derivativeType, it.instrument?.uuid ?: it.value) }

        // The body is sent as the object's JSON text with the UTF-8 JSON media type. `auth`
        // defaults to true, and only `signUp` and `login` pass false.
        private fun post(path: String, body: JSONObject, auth: Boolean = true): Request =
            Request.Builder().url(siteUrl + path).post(body.toString().toRequestBody(JSON))
                .apply { if (auth) addHeader("Authorization", "Bearer $bearerToken") }.build()

        private fun get(path: String): Request =
            Request.Builder().url(siteUrl + path).addHeader("Authorization", "Bearer $bearerToken").build()

        fun signUp(email: String, password: String, callback: (SignUpResponse?, String?) -> Unit) {
            val body = JSONObject().put("email", email).put("password", password)
            httpClient.newCall(post("/signup/api/auth/signup", body, false)).enqueue(SignUpParseCallback(callback))
        }

        fun login(email: String, password: String, callback: (LoginResponse?, String?) -> Unit) {
            // A password grant posted to the same site as the sign-up calls, with no bearer
            // header.
            val body = JSONObject().put("grant_type", "password").put("username", email).put("password", password)
            httpClient.newCall(post("/oauth/token", body, false)).enqueue(LoginCallback(callback))
        }

        fun signUpWithToken(accessToken: String, callback: (String) -> Unit) {
            // The token must be stored before `post()` builds the request, because `post` reads
            // `bearerToken` for the header; it also stays set for later calls.
            bearerToken = accessToken
            httpClient.newCall(post("/signup/api/token-signup", JSONObject())).enqueue(SignUpCallback(callback))
        }

        fun createAccount(callback: (Boolean) -> Unit) {
            httpClient.newCall(get("/signup/api/userinfo")).enqueue(ClientProfileCheckCallback(callback))
        }

        fun loadConfig(callback: (List<Map<String, Any?>>?, String?) -> Unit) {
            httpClient.newCall(get("/signup/api/countries")).enqueue(FetchCountriesCallback(callback))
        }

        fun loadOnboardingData(callback: (Map<String, Map<String, Any>>?, String?) -> Unit) {
            httpClient.newCall(get("/signup/api/incomplete")).enqueue(OnboardingDataCallback(callback))
        }

        fun saveProgress(formData: Map<String, Map<String, Any?>>, page: String, activity: android.app.Activity, callback: (Any?) -> Unit) {
            // Each section of the form becomes a top-level key of the body, with
            // `last_page_user_was_on` added beside them.
            val body = JSONObject(formData).put("last_page_user_was_on", page)
            httpClient.newCall(post("/signup/api/incomplete", body)).enqueue(UpdateCallback(callback))
        }

        fun checkEligibility(formData: Map<String, Map<String, Any?>>, step: String, callback: (Pair<String, Any?>) -> Unit) {
            // Unlike `saveProgress`, the form is nested under `signup_data`, next to the step
            // name.
            val body = JSONObject().put("step", step).put("signup_data", JSONObject(formData))
            httpClient.newCall(post("/signup/api/eligibility", body)).enqueue(ComplianceCheckCallback(callback))
        }

        fun fetchOnboarding(formData: Map<String, Map<String, Any?>>, callback: (String) -> Unit) {
            // `SignupPayloadMapper` builds the body, and its JSON text is also handed to
            // `SignUpCallback2`.
            val payload = JSONObject(SignupPayloadMapper.buildSignupPayload(formData))
            httpClient.newCall(post("/signup/api", payload)).enqueue(SignUpCallback2(callback, payload.toString()))
        }

        fun sendVerificationSms(phone: String, callback: (okhttp3.Response) -> Unit) {
            // The SMS calls hand the raw OkHttp Response to the caller's lambda through
            // `NetworkResponseCallback`.
            httpClient.newCall(post("/signup/api/sms/send", JSONObject().put("telephone", phone))).enqueue(NetworkResponseCallback(callback))
        }

        fun requestPhoneCode(phone: String, callback: (okhttp3.Response) -> Unit) {
            httpClient.newCall(post("/signup/api/sms/resend", JSONObject().put("telephone", phone))).enqueue(NetworkResponseCallback(callback))
        }

        fun verifyOtp(phone: String, code: String, email: String, callback: (okhttp3.Response) -> Unit) {
            val body = JSONObject().put("telephone", phone).put("code", code).put("email", email)
            httpClient.newCall(post("/signup/api/sms/verify", body)).enqueue(NetworkResponseCallback(callback))
        }

        suspend fun resolveCountryCode(deviceLocale: String, defaultCountry: String): String =
            countryCodeSuspendFunction(deviceLocale, defaultCountry)

        // Takes the region of a BCP 47 tag in lower case, so "en-GB" gives "gb"; a tag without a
        // region gives an empty string.
        fun countryFromLocale(locale: String): String = Locale.forLanguageTag(locale).country.lowercase()

        suspend fun fetchPlatformSelection(countryCode: String): PlatformSelectionData? =
            platformSelectionsSuspendFunction(countryCode, "")

        /** Values of a JSON object as plain Kotlin values (lists for arrays); null for JSON null. */
        fun optValue(json: JSONObject, key: String): Any? = when (val v = json.opt(key)) {
            // `opt` gives null for a missing key and `JSONObject.NULL` for an explicit null, and
            // both become Kotlin null. Array elements are copied as they are, so nested objects
            // stay JSONObject.
            null, JSONObject.NULL -> null
            is JSONArray -> (0 until v.length()).map { v.get(it) }
            else -> v
        }

        // A missing top-level section reads as empty. Inside each entry, `getString`, `getInt` and
        // `getJSONArray` throw `JSONException` when a field is missing or has the wrong type,
        // which fails the whole parse.
        fun parseOnboardingData(json: JSONObject): OnboardingData {
            val backends = json.optJSONArray("backends") ?: JSONArray()
            val accounts = json.optJSONObject("accounts") ?: JSONObject()
            val instruments = json.optJSONArray("instruments") ?: JSONArray()
            val currencies = json.optJSONObject("config")?.optJSONArray("currencies") ?: JSONArray()
            return OnboardingData(
                PlatformData(
                    json.optString("title"), json.optString("subtitle"),
                    (0 until backends.length()).map { parseBackend(backends.getJSONObject(it)) },
                    AccountData(accounts.keys().asSequence().associateWith { currency ->
                        val list = accounts.getJSONArray(currency)
                        (0 until list.length()).map { list.getJSONObject(it).let { a -> AccountOption(a.getString("type"), a.optString("uuid")) } }
                    })
                ),
                ConfigHolder(Config((0 until currencies.length()).map { currencies.getString(it) })),
                InstrumentData((0 until instruments.length()).map {
                    // `isNull` is true for both a missing key and JSON null, so either gives a
                    // null uuid instead of an `optString` result.
                    instruments.getJSONObject(it).let { i -> Instrument(i.getString("value"), i.getString("derivativeType"), i.getInt("id"), if (i.isNull("uuid")) null else i.optString("uuid")) }
                })
            )
        }

        // Missing string fields become empty strings through `optString`, and the currency object
        // is copied value by value without conversion.
        private fun parseBackend(b: JSONObject): Backend {
            val currency = b.optJSONObject("currency") ?: JSONObject()
            return Backend(b.optString("id"), b.optString("value"), b.optString("derivativeType"), b.optString("backendId"),
                currency.keys().asSequence().associateWith { currency.opt(it) })
        }

        // Must run before `sendPlatformSelections`, which looks up backends in this data.
        fun saveOnboardingData(data: OnboardingData) { onboardingData = data }

        // Parses the bytes as UTF-8 JSON on the caller's thread and calls back before returning;
        // no request is made.
        fun sendPlatformSelections(bytes: ByteArray, callback: (PlatformSelectionData?) -> Unit) {
            val result = try {
                val json = JSONObject(String(bytes))
                val screens = json.optJSONArray("screens") ?: JSONArray()
                val platform = json.optJSONObject("platform")?.let { p ->
                    val value = p.getString("value"); val type = p.getString("derivativeType")
                    // Attaches the first loaded backend that matches both value and
                    // derivativeType. The backend is null if none matches or no onboarding data is
                    // saved.
                    Platform(value, type, onboardingData?.platformData?.backends?.find { it.value == value && it.derivativeType == type })
                }
                PlatformSelectionData(platform, (0 until screens.length()).map {
                    screens.getJSONObject(it).let { s -> Screen(s.getString("value"), s.getString("derivativeType"), s.getInt("priority")) }
                })
            } catch (e: Exception) {
                // Any failure, such as invalid JSON or a screen without value, derivativeType or
                // priority, makes the callback receive null.
                null
            }
            callback(result)
        }

        fun savePlatformSelections(data: PlatformSelectionData) { platformSelection = data }
    }
}

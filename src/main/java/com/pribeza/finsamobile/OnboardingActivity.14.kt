package com.pribeza.finsamobile

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.util.PreferencesManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.ixrevan.sns.core.data.model.SNSSDKState
import u3.a_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

@Suppress("NestedLambdaShadowedImplicitParameter", "UNUSED_ANONYMOUS_PARAMETER", "RedundantVisibilityModifier")
class OnboardingActivity : p.b_2() {

    private lateinit var apiClient: Lazy<OnboardingAPI>
    lateinit var addressResult : PrismicContentManager.AddressResult
    private var prismicDocument: PrismicContentManager.PageData? = null


    lateinit var sumsubState: SNSSDKState

    private var textWatcher: TextWatcher? = null
    private lateinit var contentManager: PrismicContentManager
    private val viewsByUid: LinkedHashMap<String, View> = LinkedHashMap()
    private var currentStep: String? = null
    private var isSubmitting = false
    private var animating = false
    private var consentGiven = false
    private var countdownTimer: CountDownTimer? = null
    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private var dialogTag: String? = null
    private var formData: Map<String, Map<String, Any?>>? = null
    val prismicManager: PrismicContentManager
        get() = contentManager

    val pageData: PrismicContentManager.PageData?
        get() = prismicDocument

    val sessionToken: String?
        get() = currentStep

    data class FieldData(
        val id: Int,
        var required: Boolean
    )

    private val fieldNames = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Let the window extend beyond the screen edges
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        setContentView(R.layout.activity_onboarding)
        
        disableAutofill()
        
        // button listeners
        continueButton().isEnabled = true
        updateContinueAlpha()
        continueButton().setOnClickListener { handleBackClick(this, it) }
        submitButton().setOnClickListener { onBackClicked(this, it) }
        submitButton().setOnLongClickListener {
            onExitClicked(this, it) }

        setupViews()
        viewsByUid["welcome"] = findViewById(R.id.introSection)

        contentManager.setPageLoadListener(object : PrismicContentManager.PageLoadListener {
            override fun onPageLoaded(pageData: String) {
                CoroutineScope(Dispatchers.Default).launch {
                    pageLoadedCoroutine() }
            }
        })

        /**
         * The language and extra field containers appear only for the BSC or FSA jurisdictions, or
         * when language selection is enabled. An unset jurisdiction counts as FCA, so it shows
         * them only through that flag.
         */
        if(PreferencesManager.getString("jurisdiction", "FCA") == "BSC" || PreferencesManager.getString("jurisdiction", "FCA") == "FSA" || OnboardingAPI.isLanguageSelectionEnabled())  {
            findViewById<TextInputLayout>(R.id.languageContainer).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.irrelevantContainer).visibility = View.VISIBLE
            val chosenLanguage = PreferencesManager.getString("onboarding_language_selected", "en")
            // English needs no translation load. Only another saved choice starts the timed fetch.
            if (chosenLanguage != "en") {
                a_2.a.b(this)
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        // Caps the translation load at 10 seconds. On timeout the block is
                        // cancelled, and only that timeout is handled here.
                        withTimeout(10000L) {
                            runLanguageSelection(chosenLanguage)
                        }
                    } catch (e: TimeoutCancellationException) {
                        // The coroutine runs on Dispatchers.Default, so the toast and the a_2 call
                        // are posted to the main thread.
                        runOnUiThread {
                            a_2.a.a()
                            Toast.makeText(this@OnboardingActivity, "Translation loading timed out", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }


        }
        contentManager.setTranslationsListener(object : PrismicContentManager.TranslationsListener {
            override fun onTranslationsLoaded(translations: String) {
                setTranslationsReady(true)
                val languages = mutableListOf<String>()
                // Reads welcome -> data -> slices -> primary. Only slices with slice_id 1 add a
                // language, and repeats are skipped in first-seen order. A missing level at any
                // point gives an empty list.
                val welcomeData = prismicManager.getRawPages()["welcome"] as? Map<*, *>
                val data = welcomeData?.get("data") as? Map<*, *>
                val slices = data?.get("slices") as? List<*>
                slices?.forEach { slice ->
                    val sliceMap = slice as Map<*, *>
                    val primary = sliceMap["primary"] as? Map<*, *>
                    val sliceId = primary?.get("slice_id") as? Int
                    if (sliceId == 1) {
                        val language = primary?.get("language") as? String
                        if (language != null && !languages.contains(language)) {
                            languages.add(language)
                        }
                    }
                }
                showLanguageOptions(languages)
            }
        })
        // Set up content listener
        contentManager.setContentListener(object : PrismicContentManager.ContentListener {
            override fun onContentLoaded(pageData: String) {
                runOnUiThread {
                    // An empty string means the page has no text of its own, so the jurisdiction
                    // risk warning is shown instead.
                    if (pageData == "") {
                        showRiskDisclosure()
                    } else {
                        findViewById<TextView>(R.id.info_text).text = pageData
                    }
                }
            }
        })

        contentManager.setPrismicCallback(PrismicCallbackStub())

        /**
         * Tag of the first configured locale, for example "en-GB".
         */
        val displayLanguage = resources.configuration.locales[0].toLanguageTag()


        /**
         * lifecycleScope cancels this work when the activity is destroyed.
         */
        lifecycleScope.launch {
            localizationCoroutine(displayLanguage)
        }

        // Start fetching content
        contentManager.fetchContent()

        // Attach listeners to the created views
        viewsByUid.forEach { (_, view) -> attachListenersToViews(view) }
        findViewById<View>(R.id.onboardingScroll)
            .viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        
        updateSectionHeader(null)
        
        restoreSignupDetails()

        pingDomain(getString(R.string.api_url))
        
        // Handle signup token from intent
        val deepLinkToken = intent.getStringExtra("signup_token")
        /**
         * The value "redirect" is treated as if no token were passed.
         */
        if (!deepLinkToken.isNullOrEmpty() && deepLinkToken != "redirect") {
            // Show loading dialog and handle the token
            a_2.a.b(this)
            // GlobalScope is not tied to this activity, so this work keeps running after the
            // activity is destroyed.
            GlobalScope.launch {
                checkPrismicAndHandleLogin(deepLinkToken)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the same listener instance added in onCreate. The timer is cancelled so it no
        // longer ticks after destroy.
        findViewById<View>(R.id.onboardingScroll)
            .viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        countdownTimer?.cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only a long press of back is handled here. A short press falls through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.isLongPress == true) {
            // Long press back button - exit signup
            MaterialAlertDialogBuilder(this)
                .setTitle("Exit Signup")
                .setMessage("Are you sure you want to exit the signup process?")
                .setPositiveButton("Yes") { _, _ ->
                    // Navigate back to login_activity to start fresh
                    val intent = Intent(this, login_activity::class.java)
                    // CLEAR_TOP brings an existing login_activity forward and clears the
                    // activities above it. finish also removes this one.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                }
                .setNegativeButton("No", null)
                .show()
            // Returning true consumes the long press so super does not also act on it.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // Collects the view ids of the fields shown on a page
    fun collectFieldNames(currentPageData : PrismicContentManager.PageData? = pageData, uid : String? = sessionToken): List<String> {
        val names = mutableListOf<String>()

        if (currentPageData != null) {
            currentPageData.getConditionalSlices(formData)?.forEach { slice ->
                val prefix = when (slice.variation) {
                    "textfield" -> "txt_ob_"
                    "emailTextfield" -> "txt_ob_"
                    "passwordTextfield" -> "txt_ob_"
                    "phoneTextfield" -> "txt_ob_"
                    "datefield" -> "txt_ob_"
                    "addressSearchfield" -> "txt_ob_"
                    "checkbox" -> "chk_"
                    "searchfield" -> "search_"
                    "cardGroup" -> "cardGroup_ob_"
                    else -> "default_"
                }
                val id = "$prefix${slice.primary.fieldName}"
                // The slice id is added only once, but the address and page extras below skip this
                // check.
                if (!names.contains(id)) names.add(id)
                if (slice.primary.fieldName == "addr") {
                    // An "addr" field also expands into its four line ids, so "addr" yields five
                    // ids in all.
                    names.addAll(listOf("txt_ob_addr_line_1", "txt_ob_addr_line_2", "txt_ob_addr_city", "txt_ob_addr_zip"))
                }
            }
        }

        // Some pages add fixed ids: the age checkbox, or six single-digit verification boxes.
        if(uid == "country-of-residence"){
            names.add("chk_age_18_plus")
        } else if (uid == "phone-number-verification"){
            names.addAll(listOf("txt_ob_verification_code_1","txt_ob_verification_code_2","txt_ob_verification_code_3","txt_ob_verification_code_4","txt_ob_verification_code_5","txt_ob_verification_code_6"))
        }

        return names
    }

    // Shows the default risk warning for the current jurisdiction
    fun showRiskDisclosure() {
        val info_header = this.findViewById<TextView>(R.id.info_text)
        val jurisdiction = PreferencesManager.getString("jurisdiction", "FCA")
        
        // An unset jurisdiction counts as FCA. Any value not listed leaves the current text
        // unchanged.
        when (jurisdiction) {
            "FCA" -> {
                info_header.text = "Financial Spread Bets and CFDs are complex instruments and come with a high risk of losing money rapidly due to leverage. 67.3% of retail investor accounts lose money when trading CFDs with this provider. You should consider whether you understand how CFDs work and whether you can afford to take the high risk of losing your money."
            }
            "FSA" -> {
                info_header.text = "Contract for differences are complex financial instruments that requires knowledge and understating as it involves a high risk of losing money rapidly due to leverage. You should consider whether you understand how CFDs work and whether you can afford to take the high risk of losing your money."
            }
            "BSC" -> {
                info_header.text = "Contract for differences are complex financial instruments that requires knowledge and understating as it involves a high risk of losing money rapidly due to leverage. You should consider whether you understand how CFDs work and whether you can afford to take the high risk of losing your money."
            }
            "ASIC" -> {
                info_header.text = "Financial trading and CFDs are complex instruments and come with a high risk of losing money rapidly due to leverage. You should consider whether you understand how CFDs work and whether you can afford to take the high risk of losing your money."
            }
            "Banned" -> {
                info_header.text = "Contract for differences are complex financial instruments that requires knowledge and understating as it involves a high risk of losing money rapidly due to leverage. You should consider whether you understand how CFDs work and whether you can afford to take the high risk of losing your money."
            }
        }
    }

}

package com.pribeza.finsamobile

import account.Auth0Provider
import android.graphics.Rect
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import authentication.AuthenticationError
import base.BaseActivity
import callback.AuthCallback
import com.auth0.android.jwt.JWT
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.util.PreferencesManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import dialog.AlertDialogBuilder
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import loading.LoadingDialogs
import app.logging.AppLog
import okhttp3.OkHttpClient
import okhttp3.Request
import app.signup.SignupFieldRules
import app.signup.ValidationRules

class OnboardingActivity : BaseActivity() {
    private lateinit var auth0Provider: Auth0Provider
    private val continueButton: MaterialButton by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<MaterialButton>(R.id.btnContinue)
    }
    private var apiConfig: OnboardingAPI.PlatformSelectionData? = null

    private val contentManager = PrismicContentManager()
    private val fieldDataMap: Map<String, FieldData> = LinkedHashMap()
    // Prismic document data
    private var prismicDocument: PrismicContentManager.PageData? = null
    private var cardGroupItems: Map<String, List<PrismicContentManager.Item>>? = null

    /**
     * Saved answers, keyed by step uid and then by field name.
     */
    private var formData: MutableMap<String, MutableMap<String, Any>> = LinkedHashMap()
    private var isSubmitting = false

    data class FieldData(val id: Int, var required: Boolean)

    // Track the current view data
    private var currentView: String? = null

    private var viewsByUid = linkedMapOf<String, View>()
    private val fieldValidity = hashMapOf<String, Boolean>()
    private var current_step = ""
    private var dialogTag: String? = null

    private val answers = mutableMapOf<String, String>()
    private var countryOptions = listOf<Map<String, Any>>()
    private lateinit var addressInput: AutoCompleteTextView

    private lateinit var textWatcher: TextWatcher
    private lateinit var fieldWatcher: TextWatcher
    private var countryCodeSheet: CountryPickerSheet? = null

    /**
     * Shows or hides the free-text "other" input of the current step depending on the selected option.
     */
    private fun updateOtherField(uid: String, fieldName: String, originalValue: String) {
        val inputId = fieldDataMap["txt_ob_others_input_layout_$current_step"]?.id
        val titleId = fieldDataMap["txt_ob_others_title_$current_step"]?.id
        // Both views are looked up inside the root of the current step. A missing key or view
        // leaves them null, and the visibility calls are then skipped.
        val otherLayout = inputId?.let { viewsByUid[current_step]?.findViewById<TextInputLayout>(it) }
        val otherTitle = titleId?.let { viewsByUid[current_step]?.findViewById<TextView>(it) }
        val otherInput = otherLayout?.editText

        // The free-text input appears only when previousUid equals the selected option and nextUid
        // equals the field name. It then becomes required.
        if (prismicDocument!!.previousUid == originalValue && prismicDocument!!.nextUid == fieldName) {
            formData[uid]!!["other_selected"] = true
            otherTitle?.visibility = View.VISIBLE
            otherLayout?.visibility = View.VISIBLE

            // Scroll the step so the revealed input is visible
            val scrollView = viewsByUid[uid]?.findViewById<ScrollView>(R.id.scroll)
            if (scrollView != null) {
                // Posted to the main thread instead of scrolling inline, so it runs after this
                // call returns.
                CoroutineScope(Dispatchers.Main).launch {
                    scrollView.fullScroll(View.FOCUS_DOWN)
                }
            }
            fieldDataMap[prismicDocument!!.redirectUid]!!.required = true
        } else {
            otherInput?.setText("")
            otherTitle?.visibility = View.GONE
            otherLayout?.visibility = View.GONE
            // Hiding the input clears its text and drops its stored answer. The key is redirectUid
            // without "txt_ob_", so "txt_ob_other" becomes "other".
            formData[uid]!!.remove(prismicDocument!!.redirectUid.replace("txt_ob_", ""))
        }
    }

    private fun showUserExistsDialog() {
        // Confirming the dialog closes this activity.
        AlertDialogBuilder(this).setTitle("User already exists").setMessage("Please log in to continue.")
            .setPositiveButton("Ok") { _, _ -> finish() }.show()
    }

    private fun setupSignUpView() {
        auth0Provider = Auth0Provider.getInstance(OnboardingAPI.getAuthClientId(), OnboardingAPI.getAuthDomain())
        val emailInput = findViewById<TextInputEditText>(2131363248)
        val emailLayout = findViewById<TextInputLayout>(2131363255)
        fieldWatcher = EmailWatcher(emailLayout, this)
        val passwordInput = findViewById<TextInputEditText>(2131363249)
        val passwordLayout = findViewById<TextInputLayout>(2131363256)
        textWatcher = PasswordWatcher(passwordLayout, this)
        emailInput.addTextChangedListener(fieldWatcher)
        passwordInput.addTextChangedListener(textWatcher)
        passwordInput.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                val scrollView = findViewById<ScrollView>(2131362761)
                val rect = Rect()
                view.getDrawingRect(rect)
                // Converts the field's bounds into scroll-view coordinates, so the scroll brings
                // the field's top edge to the top.
                scrollView.offsetDescendantRectToMyCoords(view, rect)
                scrollView.smoothScrollTo(0, rect.top)
            }
        }
        addressInput = findViewById(2131362466)
        setupLanguageSpinner()
        val signUpCallback = object : AuthCallback<Credentials, AuthenticationError> {
            override fun onFailure(exception: AuthenticationError) {
                runOnUiThread {
                    val view = findViewById<View>(2131362034)
                    Snackbar.make(view, "Sign Up authentication failed. ${exception.printStackTrace()}", -1).W()
                }
            }

            override fun onSuccess(credentials: Credentials) {
                runOnUiThread { LoadingDialogs.show(this@OnboardingActivity) }
                val jwt = JWT(credentials.b())
                val name = jwt.getClaim("name").a()
                val email = jwt.getClaim("email").a()
                // Sign-up continues only when the token has both a name and an email claim.
                if (name != null && email != null) {
                    setSumsubRequested(true)
                    LoadingDialogs.show(this@OnboardingActivity)
                    // Only the exact status "success" completes sign-up. Any other status text is
                    // shown as the dialog title.
                    OnboardingAPI.signUpWithToken(credentials.a()) { status ->
                        if (status == "success") {
                            onSignUpSuccess(credentials.a(), email)
                        } else {
                            runOnUiThread {
                                AlertDialogBuilder(this@OnboardingActivity).setTitle(status)
                                    .setPositiveButton("Ok") { _, _ -> }.show()
                            }
                            LoadingDialogs.hide()
                        }
                    }
                }
            }
        }
        findViewById<MaterialButton>(2131362035).setOnClickListener {
            WebAuthProvider.d(auth0Provider).e("com.example.app").c("google-oauth2")
                .d("com.example.app://auth.example/android/com.example.app/callback")
                .f("openid profile email").b("https://auth.example/api/v2/")
                .a(this, signUpCallback)
        }
        findViewById<MaterialButton>(2131362036).setOnClickListener {
            WebAuthProvider.d(auth0Provider).e("com.example.app").c("custom-linkedin")
                .d("com.example.app://auth.example/android/com.example.app/callback")
                .f("openid profile email").b("https://auth.example/api/v2/")
                .a(this, signUpCallback)
        }
        findViewById<View>(2131362034).setOnClickListener { view -> onSignInClicked(view) }
        PreferencesManager.init(this)
        showRiskDisclosure()
        val inputMethodManager = getSystemService("input_method") as InputMethodManager
        // The keyboard is opened after 200 ms, and only if the email field is not already active
        // for input.
        if (!inputMethodManager.isActive(emailInput)) {
            emailInput.postDelayed({ showKeyboardDelayed(inputMethodManager, emailInput) }, 200L)
        }
    }

    private fun findAddresses(
        id: String,
        query: String,
        country: String,
        onComplete: (PrismicContentManager.AddressResult) -> Unit
    ) {
        val client = OkHttpClient()
        // The container and the query text are both URL-encoded as UTF-8.
        val container = URLEncoder.encode(id, "UTF-8")
        val url = "https://api.addressy.com/Capture/Interactive/Find/v1.10/json3.ws?Text=" +
            URLEncoder.encode(query, "UTF-8") + "&Countries=" + country + "&language=en&Container=" + container +
            "&Key=YOUR_ADDRESSY_KEY&limit=20"
        // The request is enqueued asynchronously, so this returns before any result reaches
        // onComplete.
        client.newCall(Request.Builder().url(url).build()).enqueue(AddressSearchCallback(onComplete))
    }

    private fun storeFieldValue(currentView: String, fieldName: String, fieldValue: String, linkText: String) {
        // Creates the map for this step on its first answer.
        val currentData = formData.getOrPut(currentView) { mutableMapOf() }

        when (fieldName) {
            else -> {
                currentData[fieldName] = fieldValue
                // Picking a regular option resets other_selected for this step.
                currentData["other_selected"] = false
                currentData[fieldName + "_label"] = linkText
                val originalText = linkText
                var translatedText = originalText
                // For any language other than "en", the label is replaced by its translation. If
                // none exists, the original link text is kept.
                if ((contentManager.getLanguage()) != "en"){
                    translatedText = contentManager.linkTexts[originalText] ?: originalText
                    currentData[fieldName + "_label"] = translatedText
                }
            }
        }
        formData[currentView] = currentData
    }

    private fun restoreSignUpDetails() {
        PreferencesManager.init(this)
        val savedEmail: CharSequence = PreferencesManager.getString("signup_email", "")
        val savedPassword: CharSequence = PreferencesManager.getString("signup_password", "")
        // Restores the saved details only when both the email and the password are non-empty.
        if (savedEmail.length > 0 && savedPassword.length > 0) {
            Toast.makeText(this, "Finish signing up: We've kept your last details ready.", 0).show()
            findViewById<TextInputEditText>(2131363248).setText(savedEmail)
            findViewById<TextInputEditText>(2131363249).setText(savedPassword)
        }
    }

    private fun validateField(editText: EditText, value: String) {
        val matchingKeys = mutableMapOf<String, FieldData>()
        // Reverse lookup from view id to field key. Iteration follows insertion order, so the
        // first key added for this id wins.
        for ((key, fieldData) in fieldDataMap) {
            if (fieldData.id == editText.id) {
                matchingKeys[key] = fieldData
            }
        }

        // An EditText that is not registered in fieldDataMap is not validated.
        val uid = matchingKeys.keys.firstOrNull() ?: return
        val isDob = uid.contains("date_of_birth")

        // Skip DOB validation entirely (no UI updates)
        if (isDob) return

        // Zip validators depend on the country, so it is set from the stored country of residence
        // before the lookup.
        if (uid.contains("zip")) {
            ValidationRules.setCountry(SignupFieldRules.findFieldValue(formData, "country_of_residence").toString())
        }
        // Validators are keyed by the uid without the "txt_ob_" prefix. Without a validator, the
        // field's error and background are left unchanged.
        val validator = ValidationRules.getValidators()[uid.replace("txt_ob_", "")]
        if (validator != null) {
            val validationResult = validator(value)
            val isValid = validationResult.first
            val message = validationResult.second

            val parent = editText.parent
            val grandParent = parent?.parent
            // The error is set on the grandparent because TextInputLayout places its EditText
            // inside an inner frame.
            if (grandParent is TextInputLayout) {
                if (isValid) {
                    grandParent.error = null
                    grandParent.setBoxBackgroundColor(ContextCompat.getColor(grandParent.context, R.color.surface))
                } else {
                    grandParent.error = message
                    grandParent.setBoxBackgroundColor(ContextCompat.getColor(grandParent.context, R.color.accent_light_gray))
                }
            }
        }
    }

    /**
     * A null config shows the failure message. Otherwise the country options are kept and the
     * saved onboarding data is loaded.
     */
    private fun onConfigLoaded(config: List<Map<String, Any>>?, message: String) {
        if (config != null) {
            countryOptions = config
            OnboardingAPI.loadOnboardingData { data, view -> applyOnboardingData(data, view) }
        } else {
            runOnUiThread { showSignUpFailureToast(message) }
        }
    }

    private fun applyOnboardingData(onboardingDataMap: MutableMap<String, MutableMap<String, Any>>?, initialView: String) {
        if (onboardingDataMap != null) {
            formData = onboardingDataMap
            val platformSelection = onboardingDataMap["platform-selection"]
            if (platformSelection != null) {
                val selectedPlatform = platformSelection["platform"] as String?
                answers["platform"] = selectedPlatform ?: ""
            }
            val countryOfResidence = formData["country-of-residence"]
            if (countryOfResidence != null) {
                val banned = countryOfResidence["banned"]

                // "banned" may arrive as a Boolean or a String, so it is stored as text. Any other
                // type becomes "".
                val bannedString = when (banned) {
                    is Boolean -> banned.toString()
                    is String -> banned
                    else -> ""
                }
                answers["banned"] = bannedString
                val brandId = countryOfResidence["brand_id"] as String?
                answers["brand_id"] = brandId ?: ""
            }
            val experienceQuestions = formData["experience-questions"]
            if (experienceQuestions != null) {
                val questionAmount = experienceQuestions["question_amount"] as String?
                answers["question_amount"] = questionAmount ?: "10"
            }
            var viewToOpen = initialView
            // Any saved view whose name contains "failed" restarts the flow at "welcome".
            if (viewToOpen.contains("failed")) viewToOpen = "welcome"
            currentView = viewToOpen
            // Verification and job-role views are not resumed directly. The flow restarts from
            // phone-number and fund-account.
            if (viewToOpen == "phone-number-verification") {
                currentView = "phone-number"
            }
            if (currentView == "job-role") {
                currentView = "fund-account"
            }
            var startField = current_step
            // Cleared so that the first pass with a stored country calls initCountryDefault and
            // waits for a config again.
            apiConfig = null
            // Walk through the saved steps until the step the user left off at is shown
            while (currentView != startField && currentView != "declined-account") {
                val t = System.currentTimeMillis()
                // Only waits for the platform config when a country of residence is stored. An
                // empty value skips the wait.
                if (SignupFieldRules.findFieldValue(formData, "country_of_residence").toString().length > 0) {
                    if (apiConfig == null) {
                        initCountryDefault()
                    }
                    // Blocks the calling thread, polling every 100 ms for up to 10 s until
                    // apiConfig is set. The budget starts at t, so the time spent in
                    // initCountryDefault counts against it.
                    while (apiConfig == null && System.currentTimeMillis() - t < 10000) {
                        Thread.sleep(100)
                    }
                }
                AppLog.debug("currentView: " + startField + " to " + currentView)
                val pageWaitStart = System.currentTimeMillis()
                // Waits up to 10 s, polling every 100 ms, for the page document before its field
                // values are filled in.
                while (prismicDocument == null && System.currentTimeMillis() - pageWaitStart < 10000) {
                    Thread.sleep(100)
                }
                // The stored answers of the step being passed are copied into the page's field
                // values before that step is shown.
                val map = formData[startField]
                if (map != null)
                    for (e in map) {
                        prismicDocument?.fieldValues!!.add(Pair(e.key, e.value))
                    }

                showCurrentField()
                // current_step can hold several uids separated by commas, and only the first is
                // used. For example, "address,zip" continues from "address".
                startField = if (current_step.contains(",")) {
                    current_step.split(",")[0]
                } else current_step
                if (startField == "sumsub-verification") {
                    break
                }
            }
            if (currentView == "welcome") {
                collectFormData()
            }
            // finishInitialSetup touches views, so it is posted to the main thread.
            runOnUiThread { finishInitialSetup() }
            AppLog.info("load currentJsonData: " + formData)
        } else {
            val msg = initialView
            runOnUiThread { showSignUpError(msg) }
        }
    }
}

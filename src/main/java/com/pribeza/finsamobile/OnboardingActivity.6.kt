package com.pribeza.finsamobile

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.logging.AppLog
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.SelectableOptionView
import com.pribeza.finsamobile.onboarding.SumsubAPI
import com.pribeza.finsamobile.onboarding.component.CustomAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.ixrevan.sns.core.data.model.SNSSDKState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import base.BaseActivity
import loading.LoadingDialogs
import v3.CountryRestrictions
import app.signup.SignupFieldRules
import app.signup.SignupViews
import java.util.Locale

@SuppressLint("SetTextI18n", "UseSwitchCompatOrMaterialCode")
class OnboardingActivity : BaseActivity() {
    private val contentManager: PrismicContentManager
    private lateinit var countryOptions: List<Map<String, Any>>
    private lateinit var currentStep: String
    private var currentSlice: PrismicContentManager.Slice? = null
    private var currentUid: String = ""
    private var apiConfig: OnboardingAPI.PlatformSelectionData? = null
    private var addressQuery: String = ""
    private var animating: Boolean = false
    private var initializing: Boolean = false
    private var prismicDocument: PrismicContentManager.PageData? = null
    private var dialogTag: String? = null
    private var isSubmitting: Boolean = false
    private var consentGiven: Boolean = false
    private val fieldValidity = HashMap<String, Boolean>()
    private val answers = mutableMapOf<String, String>()
    private var formData = mutableMapOf<String, MutableMap<String, Any>>()
    private var countryStatus: String? = ""
    private var currentView: String? = null
    private val formValues: Map<String, String>
    private var choiceViews = mutableListOf<SelectableOptionView>()
    private var viewsByUid = linkedMapOf<String, View>()

    data class FieldData(val id: Int, var required: Boolean)
    private var countryCodeSheet = CountryPickerSheet()

    /**
     * Only on the last page are this document's "field" answers scored; a low score shows the
     * modal or declines, otherwise eligibility is checked remotely. Other pages just advance.
     */
    private fun checkScoreForLastPage() {
        val uid = prismicDocument?.getUid() ?: return
        val document = prismicDocument

        if (document != null && document.isPositionMatch(currentUid, "is_last", answers)) {
            val selectedValues = mutableListOf<String>()
            // Get score field slice
            val scoreField = document.prismicData?.slices?.find { it.slice_type == "score_field" }
            val primary = scoreField?.primary

            if (primary == null) {
                AppLog.root.wtf("Score field slice or primary data not found for UID: $uid. Proceeding with API check.")
            } else {
                // A missing passing score becomes 0, so the score check below only fails on a
                // negative total.
                val minScore = primary.passingScore ?: 0

                var totalScore = 0
                document.prismicData?.slices?.filter { it.slice_type == "field" }?.forEach { slice ->
                    slice.primary.fieldName?.let { fieldName ->
                        val value = formData[uid]?.get(fieldName)?.toString()
                        if (value != null) {
                            // Answers that match no item add 0 but are still listed; e.g. item
                            // scores 3 and 2 give 5, which fails a passing score of 6.
                            totalScore += slice.items.find { it.value == value }?.score ?: 0
                            selectedValues.add(value)
                        }
                    }
                }

                AppLog.root.verbose("Score Check for $uid (last page): Score=$totalScore, MinScore=$minScore, Selected=$selectedValues")

                if (totalScore < minScore) {
                    // If the score is too low, show the modal when a slice is set; otherwise decline.
                    if (currentSlice != null) {
                        AppLog.root.verbose("Score too low for $uid, showing modal.")
                        showFailureModal()
                        return // Exit here
                    } else {
                        AppLog.root.wtf("Score too low for $uid, but no unconditional modal slice found. Moving to declined.")
                        advanceToNextField(true)
                        return
                    }
                }

                AppLog.root.verbose("Score sufficient for $uid. Performing API check.")
            }

            // handleVerificationResponse hides this loading dialog whatever the result.
            LoadingDialogs.showLoading(this)
            OnboardingAPI.checkEligibility(formData, currentStep) { handleVerificationResponse(it) }
            return
        }

        advanceToNextField()
    }

    private fun onAddressItemSelected(isSelecting: Ref.BooleanRef, view: CustomAutoCompleteTextView, position: Int) {
        isSelecting.element = true
        // "Address" picks the final address, "Locality" drills down by id, and any other type
        // searches again inside that item.
        if (addressResult.items[position].type == "Address") {
            selectAddress(addressResult.items[position].id)
            return
        }
        if (addressResult.items[position].type == "Locality") {
            // Puts back the typed query rather than the picked item's text, with the cursor at the
            // end.
            view.setText(addressQuery, false)
            view.setSelection(view.text.length)
            lookupAddress(
                addressResult.items[position].id,
                addressQuery,
                formData["country-of-residence"]!!["country_of_residence"] as String
            ) { result ->
                addressResult = result
                // Adapter and dropdown change on the main dispatcher since the result may arrive
                // off it.
                CoroutineScope(Dispatchers.Main).launch {
                    view.setAdapter(ArrayAdapter(this@OnboardingActivity, android.R.layout.simple_dropdown_item_1line, result.items))
                    view.showDropDown()
                }
            }
        } else {
            view.setText(addressQuery, false)
            view.setSelection(view.text.length)
            AppLog.root.debug("addressResult.Items[i].Type: ${addressResult.items[position].type}")
            val id = addressResult.items[position].id
            searchAddresses(
                addressQuery,
                formData["country-of-residence"]!!["country_of_residence"] as String,
                id
            ) { result ->
                addressResult = result
                CoroutineScope(Dispatchers.Main).launch {
                    view.setAdapter(ArrayAdapter(this@OnboardingActivity, android.R.layout.simple_dropdown_item_1line, result.items))
                    view.showDropDown()
                }
            }
        }
        isSelecting.element = false
    }

    /**
     * Null views pass. Text fields fail on a shown error, and required ones also need text. Check
     * boxes, radio buttons, option views and groups must be selected even when optional; other
     * view types always fail.
     */
    private fun isFieldValid(view: View?, required: Boolean, refreshViewErrorMsg: Boolean): Boolean{
        if (view == null)
            return true
        if (view is EditText) {
            // The EditText must sit two levels inside a TextInputLayout, or this cast throws.
            val maybeNotFree = (view.parent.parent as TextInputLayout).getError() == null
            if (!maybeNotFree && refreshViewErrorMsg)
                // Setting the same text runs the text watchers again, which redraws the error
                // message.
                view.setText(view.getText().toString()); // re-trigger validation to refresh the error message

            if (!required)
                return maybeNotFree

            return view.text.isNotEmpty() && maybeNotFree
        }
        if (view is TextInputLayout) {
            val maybeNotFree = view.getError() == null
            if (!maybeNotFree && refreshViewErrorMsg) {
                // Expects TextInputLayout > FrameLayout > EditText; any other nesting throws.
                val editText: EditText = ((view.getChildAt(0) as FrameLayout).getChildAt(0) as EditText)
                editText.setText(editText.text.toString()); // re-trigger validation to refresh the error message
            }

            if (!required)
                return maybeNotFree

            val editText = (view.getChildAt(0) as FrameLayout).getChildAt(0) as EditText
            return editText.text.isNotEmpty() && maybeNotFree
        }
        if (view is CheckBox || view is RadioButton) {
            return (view as CompoundButton).isChecked
        }
        if (view is SelectableOptionView) {
            // With a group of options, any one selected makes the whole field valid.
            if (choiceViews.isNotEmpty()) {
                return choiceViews.any { it.isViewSelected() }
            }
            return view.isSelected
        }
        if (view is RadioGroup) {
            // -1 means no button in the group is checked.
            return view.getCheckedRadioButtonId() != -1
        }

        return false
    }

    private fun handleVerificationResponse(arg: Pair<String?, Any?>) {
        LoadingDialogs.hideLoading()
        if (arg.first == "pass") {
            // Only the part before the first comma keys formData, e.g. "a,b" becomes "a".
            val stepKey = currentStep.takeIf { it.contains(",") }?.split(",")?.get(0) ?: currentStep
            val rl: JSONObject? = arg.second as? JSONObject
            // question_amount goes into formData, answers and history so later pages and the
            // submission all see it.
            rl?.takeIf { it.has("question_amount") }?.let {
                AppLog.root.verbose("Question amount: ${arg.second}")
                val value = rl.getString("question_amount")
                formData[stepKey]?.put("question_amount", value)
                answers["question_amount"] = value
                prismicDocument?.getHistory()?.add(Pair("question_amount", value))
            }
        }

        // Navigation happens on the UI thread because this callback's thread is not assumed.
        runOnUiThread {
            if (arg.first == "pass")
                advanceToNextField(false)
            else if (currentStep !in listOf("experience-questions", "asset-worth")) {
                AppLog.root.verbose("API check failed for $currentStep. Moving to declined.")
                advanceToNextField(true)
            } else {
                AppLog.root.verbose("API check failed for $currentStep. Showing score check modal.")
                showFailureModal()
            }
        }
    }

    /**
     * "completed" opens verification; queued, pending and prechecked poll again after 5 s; any
     * other status ends polling. animating is true only while a poll is scheduled.
     */
    private fun onApplicantStatus(status: String) {
        AppLog.root.verbose("Applicant Status: $status")
        when (status) {
            "completed" -> {
                animating = false
                runOnUiThread { launchSumsubFlow() }
                return
            }
            "queued", "pending", "prechecked" -> {
                // Still under review: check again below
            }
            else -> {
                animating = false
                return
            }
        }
        animating = true
        Handler(Looper.getMainLooper()).postDelayed({ checkApplicantStatus() }, 5000L)
    }

    private fun applyCountryOfResidence(tempStorage: Map<String, String>) {
        // Only the first matching country applies.
        for ((countryName, regulator) in CountryRestrictions.getCountryInfos()) {
            if (countryName == tempStorage["country_of_residence"]) {
                // History is cleared because a new residence country restarts the flow.
                prismicDocument?.getHistory()?.clear()

                if (currentStep == "country-of-residence") {
                    (formData[currentStep] as MutableMap<String, Any?>?)?.put("country_of_residence", answers["country_of_residence"])
                    (formData[currentStep] as MutableMap<String, Any?>?)?.put("country_of_residence_name", answers["country_of_residence_name"])
                    (formData[currentStep] as MutableMap<String, Any?>?)?.put("country_iso3_code", answers["country_iso3_code"])
                    (formData[currentStep] as MutableMap<String, Any?>?)?.put("brand_id", answers["brand_id"])
                    (formData[currentStep] as MutableMap<String, Any?>?)?.put("banned", answers["banned"])
                    (formData[currentStep] as MutableMap<String, Any?>?)?.put("nationality", answers["nationality"])
                }

                if (regulator.regulatorName == "ASIC" || regulator.regulatorName == "FCA") {
                    val shell = findViewById<TextInputLayout>(R.id.business_address_shell)
                    // INVISIBLE keeps the field's space in the layout, unlike GONE.
                    shell.visibility = View.INVISIBLE

                    if (contentManager?.getLanguageCode() != "en")
                        // Switches the spinner to English; indexOf gives -1 when "en" is not a
                        // key.
                        findViewById<Spinner>(R.id.language_selection).setSelection(formValues.keys.toList().indexOf("en"))
                } else {
                    val shell = findViewById<TextInputLayout>(R.id.business_address_shell)
                    shell.visibility = View.VISIBLE
                }
                break
            }
        }
    }

    private fun launchSumsubFlow() {
        LoadingDialogs.showLoading(this)
        // The applicant is identified by email, first from the form and then from the saved one;
        // with neither the flow stops.
        val applicantId = SignupFieldRules.helper.findFieldValue(formData, "email").ifEmpty { OnboardingAPI.getSavedEmail() }
        if (applicantId.isEmpty()) {
            Toast.makeText(this, "Invalid data, please sign up again", Toast.LENGTH_SHORT).show()
            LoadingDialogs.hideLoading()
            return
        }

        SumsubAPI.service.beginOnboarding(this, SignupFieldRules.helper.findFieldValue(formData, "brand_id"), applicantId, contentManager.getLanguageCode()) { state ->
            latestSumSubState = state
            AppLog.root.debug("latestSumSubState: $latestSumSubState")
            runOnUiThread { LoadingDialogs.hideLoading() }

            when (state) {
                is SNSSDKState.Initial -> {
                    startSumsubVerification()
                    putApplicantId()
                }

                is SNSSDKState.Failed -> {
                    when (state) {
                        is SNSSDKState.Failed.ApplicantNotFound -> {
                            AppLog.root.debug(state.message)
                        }

                        is SNSSDKState.Failed.ApplicantMisconfigured -> {
                            AppLog.root.debug(state.message)
                            runOnUiThread {
                                showVerificationFailed()
                            }
                        }

                        is SNSSDKState.Failed.InitialLoadingFailed -> {
                            AppLog.root.error(state.exception, "Initial loading error")
                        }

                        is SNSSDKState.Failed.InvalidParameters -> {
                            AppLog.root.debug(state.message)
                        }

                        is SNSSDKState.Failed.NetworkError -> {
                            AppLog.root.error(state.exception, state.message)
                        }

                        is SNSSDKState.Failed.Unauthorized -> {
                            AppLog.root.error(state.exception, "Invalid token or a token can't be refreshed by the SDK. Please, check your token expiration handler")
                        }

                        is SNSSDKState.Failed.Unknown -> {
                            AppLog.root.error(state.exception, "Unknown error")
                        }
                    }
                }

                is SNSSDKState.TemporarilyDeclined -> {
                    runOnUiThread {
                        showTemporarilyDeclined()
                    }
                }

                is SNSSDKState.Pending -> {
                    runOnUiThread {
                        showPendingStatus()
                    }

                    // Pending sets two timers: a state recheck after 120 s (6 s in debug) and an
                    // approval delay check after 60 s.
                    Handler(Looper.getMainLooper()).postDelayed({
                        handleSumsubState()
                    }, if (OnboardingAPI.isDebugMode()) 6000L else 120000L)

                    val checkInterval = 60000L
                    Handler(Looper.getMainLooper()).postDelayed({
                        checkApprovalDelay()
                    }, checkInterval)
                }

                is SNSSDKState.Approved -> {
                    // Auto advance is turned off before registering.
                    contentManager.setAutoAdvance(false)
                    runOnUiThread {
                        LoadingDialogs.showLoading(this)
                    }

                    SumsubAPI.service.registerWithSumsub(SignupFieldRules.helper.findFieldValue(formData, "brand_id"), SignupFieldRules.helper.findFieldValue(formData, "email")) { response, statusCode ->
                        runOnUiThread {
                            LoadingDialogs.hideLoading()
                            // A non-numeric status code becomes 0 and counts as failure; only 2xx
                            // succeeds.
                            if ((statusCode.toIntOrNull() ?: 0) in 200..299) {
                                showAccountApprovedDialog()
                            } else {
                                Log.e("Sumsub", "Failed to register with Sumsub: $statusCode")
                            }
                        }

                        println(response)
                    }
                }

                is SNSSDKState.FinallyRejected -> {
                    runOnUiThread {
                        showRejectedDialog()
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setupScreen() {
        // initializing is true only while the default country is applied below.
        initializing = true
        bindPrismicHeader()
        countryCodeSheet.parseCountries(this, countryOptions)

        val userCountry = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).getNetworkCountryIso().uppercase()
        // The English locale name is the fallback; a matching option's own name replaces it, e.g.
        // "GB" gives "United Kingdom" unless an option says otherwise.
        var formattedCountryName = Locale("en", userCountry.uppercase(Locale.US)).getDisplayCountry(Locale.ENGLISH)
        for (option in countryOptions) {
            if (((option["option"] as? Map<*, *>)?.get("value") as String?) == userCountry) {
                formattedCountryName = option["country_of_residence_name"] as String
                break
            }
        }

        countryStatus = ""
        applyCountrySelection(
            "${countryCodeSheet.getFlagEmoji(userCountry.uppercase())} $formattedCountryName",
            false
        )

        initializing = false
        findViewById<View>(R.id.country_code_shell).setOnClickListener { v -> showCountryPicker(this, v) }
        findViewById<View>(R.id.nationality_code_shell).setOnClickListener { v -> showNationalityPicker(this, v) }
    }

    private fun onOptionCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // The first slice alone decides between multi-select and single choice.
        if (prismicDocument!!.prismicData!!.slices!![0].primary.allowMultipleSelection == true) {
            // Unchecking changes no other option; it only refreshes the button state.
            if (!isChecked) {
                refreshContinueButton()
                return
            }
            button.setOnCheckedChangeListener(null)
            val layout = viewsByUid[currentStep] as ConstraintLayout
            // Label of the "None" option in the current language
            val noneLabel = if (contentManager.getLanguageCode() != "en") {
                // Translations are inverted to find the key shown as "None"; if values repeat, the
                // last key wins.
                contentManager.getTranslations().entries.associate { it.value to it.key }["None"] ?: "None"
            } else {
                "None"
            }
            // Choosing "None" clears every other option, and choosing any other option clears
            // "None".
            if (button.text.toString().equals(noneLabel, ignoreCase = true)) {
                SignupViews.helper.uncheckAllExcept(layout, button)
            } else {
                val localizedNone = if (contentManager.getLanguageCode() != "en") {
                    contentManager.getTranslations().entries.associate { it.value to it.key }["None"] ?: "None"
                } else {
                    "None"
                }
                SignupViews.helper.uncheckOptionWithText(layout, localizedNone)
            }
            handleOptionToggle(button)
            refreshContinueButton()
            return
        }
        // In single choice a selection completes the step at once.
        completeStep(currentStep)
    }
}

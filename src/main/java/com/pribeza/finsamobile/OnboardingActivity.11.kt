package com.pribeza.finsamobile

import android.content.Context
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import base.BaseStatusActivity
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixrevan.sns.core.data.model.SNSSDKState
import helpers.MapHelper
import app.signup.SignupFieldRules
import loading.LoadingDialogs
import app.logging.AppLog
import okhttp3.Response

class OnboardingActivity : BaseStatusActivity() {

    private var currentUid: String? = null

    private var currentSlice: PrismicContentManager.Slice? = null

    private var submitting: Boolean = false

    lateinit var sumsubState: SNSSDKState

    lateinit var addressResult: PrismicContentManager.AddressResult

    private var prismicDocument: PrismicContentManager.Document? = null

    private var isSubmitting: Boolean = false

    private var consentGiven: Boolean = false

    private var countdownTimer: CountDownTimer? = null

    private val fieldValidity: HashMap<String, Boolean> = HashMap()

    private val continueButtonLazy: Lazy<MaterialButton>

    private val apiClient: Lazy<Any?>

    private val contentManager: PrismicContentManager

    private val fieldDataMap: Map<String, FieldData>

    private lateinit var formData: Map<String, Map<String, Any>>

    private lateinit var currentFieldName: String

    private lateinit var viewsByUid: LinkedHashMap<String, View>

    private val contentCache: LinkedHashMap<String, PrismicContentManager.Document> = LinkedHashMap()

    private lateinit var currentStep: String

    private var dialogTag: String? = null

    private var countryOptions: List<Map<String, Any>>? = null

    private var countryCodeSheet: CountryPickerSheet? = null


    
    /**
     * Equality and hashCode use both id and required, so changing required on an instance already
     * used as a hash key makes it unfindable.
     */
    class FieldData(val id: Int, var required: Boolean) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FieldData) return false
            val fieldData = other as FieldData
            if (id != fieldData.id) return false
            return required == fieldData.required
        }

        
        override fun hashCode(): Int {
            // With JVM Boolean hashes (1231 for true, 1237 for false), id 5 with required true
            // hashes to 5 * 31 + 1231 = 1386.
            return id.hashCode() * 31 + required.hashCode()
        }

        override fun toString(): String {
            return "FieldData(id=$id, required=$required)"
        }
    }


    private fun bindOtpFields(vararg editTexts: TextInputEditText) {
        for ((index, field) in editTexts.withIndex()) {
            field.addTextChangedListener(createDateWatcher(index, editTexts))

            field.setOnKeyListener { view, keyCode, event ->
                handleOtpKeyInput(editTexts, index, view, keyCode, event)
            }
        }
    }

    private fun showCountryCodeSheet(
        activity: OnboardingActivity,
        txtCountryCode: TextInputEditText,
        editTextPhoneNumber: TextInputLayout,
        view: View
    ) {
        // Only one bottom sheet at a time
        for (fragment in activity.supportFragmentManager.fragments) {
            // Any bottom sheet already showing blocks this one, not only an earlier country
            // picker.
            if (fragment is BottomSheetDialogFragment) {
                return
            }
        }
        if (activity.supportFragmentManager.findFragmentByTag(activity.dialogTag) as CountryPickerSheet? == null) {
            val sheet = CountryPickerSheet.newInstance(true)
            sheet.parseCountries(activity, activity.countryOptions)
            sheet.show(activity.supportFragmentManager, sheet.tag)
            activity.dialogTag = sheet.tag.toString()
            // The listener is attached after show(); a selection can only arrive once the user
            // taps an entry.
            sheet.setSelectionListener { selection ->
                onCountrySelected(activity, txtCountryCode, editTextPhoneNumber, selection)
            }
        }
    }

    private fun bindIconSize(url: String, activity: OnboardingActivity, imageView: ImageView) {
        SignupFieldRules.loadImage(imageView, url)
        val layoutParams = imageView.layoutParams
        // -1 is MATCH_PARENT; the height is three times the icon's declared height (40 gives 120
        // px) and collapses to 0 when no dimensions are known.
        layoutParams.width = -1
        val dimensions = activity.prismicDocument?.data?.icon?.dimensions
        layoutParams.height = if (dimensions != null)
            dimensions.height * 3
        else
            0
        imageView.layoutParams = layoutParams
    }

    private fun handleOtpKeyInput(
        editTexts: Array<out TextInputEditText>,
        index: Int,
        view: View,
        keyCode: Int,
        keyEvent: KeyEvent
    ): Boolean {
        // A filled field moves focus (and a typed digit) on to the next field
        if (keyEvent.action == KeyEvent.ACTION_DOWN && (view as EditText).text.length == 1 && index + 1 < editTexts.size) {
            val text = editTexts[index + 1]
            text.requestFocus()
            val c = keyEvent.unicodeChar.toChar()
            if (Character.isDigit(c)) text.setText(c.toString())
        }
        return false
    }

    private fun onCountrySelected(
        activity: OnboardingActivity,
        txtCountryCode: TextInputEditText,
        editTextPhoneNumber: TextInputLayout,
        str: String
    ) {
        // Drop the first and last words of the picked entry
        activity.applyCountryOfResidence(
            str.split(" ").drop(1).dropLast(1).joinToString(" "),
            txtCountryCode,
            editTextPhoneNumber,
            true
        )
        val editText = editTextPhoneNumber.editText
        // With no edit text attached, the string "null" is validated.
        activity.validatePhoneNumber(editText?.text.toString())
    }

    private fun setLabelText(s: String, textView: TextView) {
        textView.setText(s)
    }

    private fun setPendingState(isPending: Boolean) {
        // Pending shows the fallback message and action and polls the applicant status again;
        // otherwise only the action link is shown.
        if (isPending) {
            findViewById<TextView>(R.id.pendingCheckFallbackMessage).visibility = View.VISIBLE
            val textView: TextView = findViewById(R.id.pendingCheckFallbackMessage)
            textView.text =
                this.contentManager.getLabels()["longerThanExpectedMessage"] as String? ?:
                    "This is taking longer than expected. You can continue to verify your identity using a document upload or you can enter your details manually"
            findViewById<TextView>(R.id.fallbackMessageAction).visibility = View.VISIBLE
            checkApplicantStatus()
            return
        }
        findViewById<TextView>(R.id.fallbackMessageAction).visibility = View.VISIBLE
    }

    private fun onDoneEditorAction(activity: OnboardingActivity, textView: TextView, actionId: Int, keyEvent: KeyEvent): Boolean {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false
        } else {
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(textView.windowToken, 0)
            // Done on the keyboard hides it and acts as a tap on continue; returning true consumes
            // the action.
            activity.continueButton.performClick()
            return true
        }
    }


    private fun setViewText(str: String, textView: TextView) {
        textView.text = str
    }

    private fun showFailureModal() {
        val slice = currentSlice ?: return
        val primary = slice.primary

        val dialogView = layoutInflater.inflate(R.layout.modal_onboarding_failure, null)
        val modalTitle = dialogView.findViewById(R.id.warn_sub_header) as TextView
        val modalMessage = dialogView.findViewById(R.id.modalMessage) as TextView
        val modalImage = dialogView.findViewById(R.id.warn_image) as ImageView
        val backButton = dialogView.findViewById(R.id.back_button) as MaterialButton
        val mainButton = dialogView.findViewById(R.id.main_button) as MaterialButton
        val closeButton = dialogView.findViewById(R.id.onboarding_failure_close) as ImageView

        modalTitle.text = primary.title.getOrNull(0)?.text ?: ""
        // U+2028 line separators are stripped from the message.
        modalMessage.text = primary.description.getOrNull(0)?.text?.replace("\u2028", "") ?: ""

        val iconUrl = primary.icon?.url
        if (iconUrl != null) {
            SignupFieldRules.loadImage(modalImage, iconUrl)
        } else {
            modalImage.visibility = View.GONE
        }

        // The back button is only forced visible when a label is provided; its text falls back to
        // "Go Back" either way.
        if (primary.buttonText != null) {
            backButton.visibility = View.VISIBLE
        }
        backButton.text = primary.buttonText ?: "Go Back"
        mainButton.text = primary.secondButtonText ?: "Continue"

        // Not cancelable, so only the back, main or close buttons dismiss it.
        val dialog = MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog)
            .setCancelable(false)
            .setView(dialogView)
            .show()

        val failuredata = this.prismicDocument?.uid
        failuredata?.let {
            val params = mapOf("UID" to it)
            // Analytics events are sent only for these two page uids.
            if (it == "experience-questions") {
                App.logEvent("Show_Experience_Fail_Modal_ONB", params)
            } else if (it == "asset-worth") {
                App.logEvent("Show_Financial_Fail_Modal_ONB", params)
            }
        }

        backButton.setOnClickListener {
            val failuredata = this.prismicDocument?.uid
            failuredata?.let {
                val params = mapOf("UID" to it)
                if (it == "experience-questions") {
                    App.logEvent("Experience_Fail_Modal_Back_Click_ONB", params)
                } else if (it == "asset-worth") {
                    App.logEvent("Financial_Fail_Modal_Back_Click_ONB", params)
                }
            }
            dialog.dismiss()

                // Go back to the first field of the current section when possible
                val divider = this.currentStep
                // Steps are keyed as "section,field". For "abc,def" the search looks for the first
                // cached key starting with "abc,"; contentCache keeps insertion order, so that is
                // the earliest page shown in the section.
                if (divider.contains(",")) {
                    val nskey = divider.substringBefore(",")
                    val firstFieldEntry = this.contentCache.entries.find { it.key.startsWith("$nskey,") }

                    if (firstFieldEntry != null) {
                        val firstFieldUid = firstFieldEntry.key
                        val firstFieldDoc = firstFieldEntry.value

                        val firstFieldViewUid = firstFieldUid.split(",").getOrNull(1)

                        // The view must be registered under the full "section,field" key, not just
                        // the field part.
                        if (firstFieldViewUid != null && this.viewsByUid.containsKey(firstFieldUid)) {
                            // isSubmitting is set before the transition, so advanceToNextField
                            // ignores calls until it is cleared.
                            this.isSubmitting = true

                            this.currentFieldName = firstFieldUid
                            this.prismicDocument = firstFieldDoc
                            // The second argument is false only when returning to "welcome".
                            this.refreshLanguage(this.contentManager.getLanguage(), firstFieldUid != "welcome")
                            this.currentUid = firstFieldViewUid

                            AppLog.debug(this.currentStep + " navigating back to first field: " + firstFieldUid)
                            this.animateScreenTransition(this.currentStep, firstFieldUid, false)
                        } else {
                            AppLog.warn("Target first field view '$firstFieldUid' or field name not found. Falling back to moveToPrevious().")
                            this.navigateBack()
                        }
                    } else {
                        AppLog.warn("Could not find first field entry for $nskey in dataMap. Falling back to moveToPrevious().")
                        this.navigateBack()
                    }
                } else {
                    this.navigateBack()
                }
        }

        mainButton.setOnClickListener {
            val failuredata = this.prismicDocument?.uid
            failuredata?.let {
                val params = mapOf("UID" to it)
                if (it == "experience-questions") {
                    App.logEvent("Experience_Fail_Modal_Continue_Click_ONB", params)
                } else if (it == "asset-worth") {
                    App.logEvent("Financial_Fail_Modal_Continue_Click_ONB", params)
                }
            }
            dialog.dismiss()
            // Continue passes true, which sends the user to the declined-account page.
            this.advanceToNextField(true)
        }

        closeButton.setOnClickListener { view ->
            dismissFailureModal(dialog, view)
        }
    }

    private val continueButton: MaterialButton get() = this.continueButtonLazy.value

    private fun setupPhoneVerification() {
        bindPrismicHeader()
        // The SMS goes out only on the verification page and not mid-submit; debug mode shows a
        // toast instead of calling the API.
        if (currentFieldName == "phone-number-verification" && !submitting) {
            if (OnboardingAPI.isDebugMode()) {
                Toast.makeText(this, "Trigger Send SMS 9..", Toast.LENGTH_SHORT).show()
            } else {
                val activity = this
                OnboardingAPI.sendVerificationSms(MapHelper.findValue(formData, "telephone")) { response ->
                    onSendCodeResponse(activity, response)
                }
            }
        }
        val prefixText = findViewById<TextInputLayout>(2131362256).prefixText
        val text = findViewById<TextInputEditText>(2131363257).text
        val phone = "$prefixText$text"
        val descriptionView = findViewById<TextView>(2131362201)
        // "{telephone}" in the description becomes prefix plus number. A missing document or
        // description throws here.
        descriptionView.text = prismicDocument?.data!!.description[0].text!!.replace("{telephone}", phone)
        val tapHereView = findViewById<TextView>(2131362043)
        tapHereView.text = contentManager.getLabels()["tapHereText"] as String? ?: "Tap Here"
        val wrongCodeView = findViewById<TextView>(2131363325)
        wrongCodeView.text = contentManager.getLabels()["wrong_tac"] as String? ?: "Incorrect Code"
        val firstField = findViewById<TextInputEditText>(2131363259)
        val codeFields = arrayOf<TextInputEditText>(
            firstField,
            findViewById(2131363260),
            findViewById(2131363261),
            findViewById(2131363262),
            findViewById(2131363263),
            findViewById(2131363264)
        )
        // Six single-character fields hold the code.
        bindOtpFields(*codeFields)
        SignupFieldRules.setupCodeFields(codeFields)
        firstField.setOnLongClickListener { view -> onOtpLongClick(firstField, view) }
        val timerView = findViewById<TextView>(2131363272)
        // Any earlier timer is cancelled first so only one resend countdown runs.
        countdownTimer?.cancel()
        countdownTimer = ResendTimer(timerView, this).start()
        val activity = this
        findViewById<TextView>(2131362043).setOnClickListener { view -> sendPhoneVerification(activity, view) }
    }

    private fun onSendCodeResponse(activity: OnboardingActivity, response: Response) {
        LoadingDialogs.hide()
        // The send result is handled on the UI thread because it navigates back and shows a
        // Snackbar.
        activity.runOnUiThread { showSendCodeError(response, activity) }
    }

    private fun preloadNextStep() {
        currentFieldName = getNextStepUid()
        // An empty uid means there is no next step, and nothing changes.
        if (currentFieldName.length > 0) {
            if (contentManager.getLanguage() != "en") {
                loadPrismicData()
            }
            // The new view is inserted right after the current step so the ordered map follows the
            // flow.
            MapHelper.insertAfter(currentStep, currentFieldName, getFieldView(prismicDocument!!.uid, true), viewsByUid)
            // Keep the free-text "others" input visible when it already holds a value
            if (currentFieldName == "source-question" || currentFieldName == "extra-details") {
                val fieldData = fieldDataMap["txt_ob_others_input_layout_$currentStep"]
                val layout: TextInputLayout? = if (fieldData != null) {
                    viewsByUid[currentStep]?.findViewById(fieldData.id)
                } else {
                    null
                }
                val text = layout?.editText?.text
                if (text != null && text.length != 0) {
                    layout?.visibility = View.VISIBLE
                    val titleData = fieldDataMap["txt_ob_others_title_$currentStep"]
                    if (titleData != null) {
                        val title: TextView? = viewsByUid[currentFieldName]?.findViewById(titleData.id)
                        title?.visibility = View.VISIBLE
                        // A 900 px bottom padding is applied to the revealed title.
                        title?.setPadding(0, 0, 0, 900)
                    }
                }
            }
            MapHelper.insertAfter(currentStep, currentFieldName, prismicDocument!!, contentCache)
            // currentStep moves only after both maps hold the new page.
            currentStep = currentFieldName
            return
        }
    }

    private fun showSendCodeError(response: Response, activity: OnboardingActivity) {
        // Any status other than 200 leaves the screen and shows the error in a Snackbar of up to
        // 10 lines.
        if (response.code != 200) {
            activity.onBackPressed()
            SignupFieldRules.withMaxLines(
                Snackbar.make(activity.findViewById(android.R.id.content), "Failed to send 2FA code. Error code: ${response}", Snackbar.LENGTH_SHORT),
                10
            ).show()
        }
    }

    private fun logSignUpDataChanges(
        before: Map<String, Map<String, Any>>,
        after: Map<String, Map<String, Any>>
    ) {
        AppLog.debug("SignUpData Changes:")

        // Compare existing keys
        for ((key, newValue) in after) {
            val oldValue = before[key]

            if (oldValue != newValue) {
                AppLog.debug("Changes in $key:")
                for ((field, newFieldValue) in newValue) {
                    val oldFieldValue = oldValue?.get(field)
                    if (oldFieldValue != newFieldValue) {
                        AppLog.debug("  $field: $oldFieldValue -> $newFieldValue")
                    }
                }
                // Log removed fields
                oldValue?.keys?.subtract(newValue.keys)?.forEach { field ->
                    AppLog.debug("  $field: ${oldValue[field]} -> REMOVED")
                }
            }
        }

        // Log new top-level keys
        after.keys.subtract(before.keys).forEach { key ->
            AppLog.debug("New section added: $key")
            after[key]?.forEach { (field, value) ->
                AppLog.debug("  $field: $value")
            }
        }
    }

    internal fun advanceToNextField(isDeclined: Boolean) {
        var section: String? = null
        // The slice is cleared on every call, so showFailureModal does nothing until a slice is
        // set again.
        currentSlice = null
        // Re-entry while a submit is in progress, or with no page loaded, is ignored.
        if (!isSubmitting && prismicDocument != null) {
            val enterManually: CharSequence? = MapHelper.findValue(formData, "enter_info_manually")
            // Manual entry without a Sumsub applicant id restarts verification instead of
            // advancing.
            if (enterManually != null && enterManually.length > 0 && MapHelper.findValue(formData, "applicant_id").length == 0) {
                startSumsubVerification()
                Toast.makeText(this, "Sumsub applicant id not found. Please verify sumsub again.", Toast.LENGTH_SHORT).show()
                return
            }
            // The terms page loads onboarding data rather than moving to a next step.
            if (prismicDocument!!.uid == "terms-and-conditions") {
                loadOnboardingData()
                return
            }
            if (prismicDocument!!.uid == "country-of-residence" && MapHelper.findValue(formData, "country_of_residence").toString().length > 0) {
                initCountryDefault()
            }
            // Set before any saving or navigation so repeated taps cannot advance twice.
            isSubmitting = true
            currentFieldName = getNextStepUid()
            if (currentFieldName.length > 0) {
                // A decline overrides the next uid, but only when a next uid exists.
                if (isDeclined) {
                    currentFieldName = "declined-account"
                    prismicDocument = contentManager.getDeclinedPage()
                } else if (prismicDocument!!.uid == "data-validation" && !contentManager.isSumsubDataValid()) {
                    // Ask again for the first piece of Sumsub data that is missing
                    if (contentManager.isNameMissing()) {
                        currentFieldName = "name-sumsub"
                    } else if (contentManager.isDateOfBirthMissing()) {
                        currentFieldName = "date-of-birth-sumsub"
                    } else {
                        currentFieldName = "address-sumsub"
                    }
                    val page = PrismicContentManager.Document(contentManager.getPages()[currentFieldName] as Map<String, Any>?)
                    prismicDocument = contentManager.resolvePage(page)
                }
                // Progress is saved with the target uid before its view is built.
                OnboardingAPI.saveProgress(formData, currentFieldName, this) { result -> logSignupData(result) }
                section = prismicDocument?.data?.section
                updateSectionHeader(section)
                // Whether the form already holds answers for this page decides how getFieldView
                // builds it.
                val containsKey = formData.containsKey(prismicDocument!!.uid)
                if (prismicDocument!!.uid == "country-of-residence" && contentManager.getLanguage() != "en") {
                    loadPrismicData()
                }
                loadPrismicData()
                MapHelper.insertAfter(currentStep, currentFieldName, getFieldView(prismicDocument!!.uid, containsKey), viewsByUid)
                MapHelper.insertAfter(currentStep, currentFieldName, prismicDocument!!, contentCache)
                AppLog.debug("$currentStep to next: $currentFieldName")
                if (contentManager.getLanguage() != "en") {
                    refreshLanguage(contentManager.getLanguage(), false)
                }
                moveToStep(currentStep, currentFieldName)
            }
        }
    }

    private fun dismissFailureModal(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun onOtpLongClick(field: TextInputEditText, view: View): Boolean {
        // Pasting is limited to 6 characters; returning false lets the default long-click handling
        // run too.
        SignupFieldRules.allowCodePaste(field, 6)
        return false
    }

}

package com.pribeza.finsamobile

import android.content.Context
import android.graphics.Paint
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import app.logging.AppLog
import app.signup.SignupFieldRules
import app.signup.SignupViews
import app.signup.ValidationRules
import base.BaseActivity
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.PrismicDataDeserializer
import com.pribeza.finsamobile.onboarding.component.CustomAutoCompleteTextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.GsonBuilder
import com.google.gson.internal.LinkedTreeMap
import v3.CountryRestrictions
import kotlin.jvm.internal.Ref
import loading.LoadingDialogs
import org.json.JSONObject
import org.koin.android.ext.android.inject

class OnboardingActivity : BaseActivity() {
    // Onboarding state
    private lateinit var contentManager: PrismicContentManager
    private var prismicDocument: PrismicContentManager.PageData? = null
    private val api by inject<OnboardingAPI>()
    private val answers = mutableMapOf<String, String>()
    private var countryStatus: String = ""
    private var currentUid: String? = null

    private var isSubmitting = false

    private var consentGiven = false

    private var isFinished = false

    data class FieldData(
        val id: Int,
        var required: Boolean,
    )

    // UI
    private var submitting: Boolean = false
    private var animating = false
    /**
     * Maps a field key to its view id and required flag. Card groups are found here by view id.
     */
    private val fieldDataMap = mutableMapOf<String, FieldData>()
    private lateinit var cardGroupItems: Map<String?, List<PrismicContentManager.Item>>
    private lateinit var countryOptions: List<Map<String, Any?>>
    private var currentView: String = ""
    private var currentStep: String = ""
    private var countryCodeSheet: com.pribeza.finsamobile.onboarding.CountryPickerSheet? = null

    private var dialogTag: String? = null

    /**
     * Keeps views in insertion order by uid.
     */
    private var viewsByUid = LinkedHashMap<String, View>()

    private fun applyCountrySelection(
        selectedCountry: String,
        allowAutoSwitch: Boolean = true,
    ) {
        var compliance = false
        // The first five characters of selectedCountry are dropped before matching against option
        // labels, so shorter input throws StringIndexOutOfBoundsException. The full
        // selectedCountry is still what gets written into the text fields below.
        val cleanSelectedCountry = selectedCountry.substring(5)
        var autoSwitch = allowAutoSwitch

        val tempAnswers = mutableMapOf<String, String>()
        for (entry in countryOptions) {
            val opt =
                entry["option"] as? Map<*, *>
            // If several entries share the label, the last match overwrites tempAnswers. Each "as
            // String" cast throws if that key is missing or not a String.
            if (cleanSelectedCountry == opt?.get("label")) {
                // Compliance is true only when the matching entry's "banned" is exactly the string
                // "false". No match leaves it false and takes the hidden-nationality branch.
                compliance =
                    entry["banned"] == "false"
                tempAnswers["brand_id"] = entry["brand_id"] as String
                tempAnswers["banned"] = entry["banned"] as String
                tempAnswers["country_iso3_code"] = entry["country_iso3_code"] as String
                tempAnswers["jurisdiction"] = entry["jurisdiction"] as String
                tempAnswers["jurisdiction_name"] = entry["jurisdiction_name"] as String
                tempAnswers["country_of_residence_name"] = entry["country_of_residence_name"] as String
                tempAnswers["country_of_residence"] =
                    (entry["option"] as? Map<*, *>)?.get("value") as String
                tempAnswers["previous_jurisdiction"] = countryStatus
                // The option value is copied into nationality only when no nationality answer
                // exists yet. An earlier answer is never overwritten here.
                if (answers["nationality"] == null) {
                    tempAnswers["nationality"] =
                        (entry["option"] as? Map<*, *>)?.get("value") as String
                }
            }
        }

        val message = prismicDocument?.infoBoxSlice
        var backgroundColor = ""
        var jurisdictionMsg = ""
        // On the first call countryStatus is seeded from the selected country, which makes it
        // equal newCountryStatus below. The first selection therefore shows its message directly
        // and never opens the confirmation dialog.
        if (countryStatus == "") {
            countryStatus = CountryRestrictions.findRegulator(cleanSelectedCountry, countryOptions)
            tempAnswers["previous_jurisdiction"] = countryStatus
        }
        val newCountryStatus = CountryRestrictions.findRegulator(cleanSelectedCountry, countryOptions)
        // This throws if the page has no info box slice or the slice has no items.
        for (item in message!!.items!!) {
            var field = item.conditionalField ?: ""
            var value = item.conditionalValue ?: ""
            // Conditions that do not mention "banned" get ",banned" / ",false" appended. Such
            // items then match only non-banned countries.
            if (!item.conditionalField!!.contains("banned")) {
                field += ",banned"
                value += ",false"
            }

            if (SignupFieldRules.helper.matchesCondition(SignupFieldRules.helper.parseConditionMap(field, value), tempAnswers) || field == "") {
                jurisdictionMsg = ((item.text[0] as LinkedTreeMap<*, *>)["text"] as String)
                        .replace("{country_of_residence_name}", cleanSelectedCountry)
                        .replace("{banned_country_message}", cleanSelectedCountry)
                backgroundColor = item.backgroundColor.toString()

                // The message is applied immediately when either status is "Banned", when the
                // regulator is unchanged, or when auto-switch was turned off. Otherwise
                // countryStatus stays as it was until the user confirms in the dialog.
                if (countryStatus == "Banned" ||
                    newCountryStatus == "Banned" ||
                    countryStatus == newCountryStatus || !autoSwitch) {
                    countryStatus = newCountryStatus
                    showJurisdictionMessage(jurisdictionMsg, backgroundColor, tempAnswers)
                    // Clearing autoSwitch makes later matching items apply directly too, and it
                    // skips the confirmation dialog below.
                    autoSwitch = false
                }
            }
        }

        if (compliance) {
            val disclaimerSlice = prismicDocument?.getModalSliceAt(0)

            findViewById<TextInputLayout>(R.id.dialog_nationality).visibility = View.VISIBLE
            findViewById<CheckBox>(R.id.country_of_residence_box).visibility = View.VISIBLE
            findViewById<View>(R.id.divider).visibility = View.VISIBLE

            if (autoSwitch) {
                // Ask the user to confirm the change of jurisdiction before applying it
                val dialog =
                    layoutInflater.inflate(R.layout.dialog_jurisdiction_message, null)
                val confirmButton =
                    dialog.findViewById<MaterialButton>(R.id.dialog_accept_button)
                val closeButton =
                    dialog.findViewById<ImageView>(R.id.dialog_close_button)
                val jurisdictionText =
                    dialog.findViewById<TextView>(R.id.dialog_jurisdiction_text)
                val dialogTitle =
                    dialog.findViewById<TextView>(R.id.dialog_title)

                val jurisdictionNotice = StringBuilder()
                disclaimerSlice?.items?.forEach { item ->
                    val cond = item.conditionalField ?: ""
                    val condValue = item.conditionalValue ?: ""
                    if (SignupFieldRules.helper.matchesCondition(SignupFieldRules.helper.parseConditionMap(cond, condValue), tempAnswers)) {
                        item.conditionalDescription?.forEach {
                            jurisdictionNotice.append(it.text).append("\n\n")
                        }
                    }
                }
                // Each description is followed by two newlines, and only one is removed. The text
                // keeps a single trailing newline.
                if (jurisdictionNotice.isNotEmpty()) {
                    jurisdictionNotice.setLength(jurisdictionNotice.length - 1)
                }
                jurisdictionText.text =
                    jurisdictionNotice.toString().replace("{country_of_residence_name}", cleanSelectedCountry)
                        .replace("{previous_jurisdiction_name}", CountryRestrictions.regulatorNames[countryStatus].toString())
                dialogTitle.text = disclaimerSlice!!.primary.title[0].text

                // The checkbox is cleared while the change awaits confirmation.
                findViewById<CheckBox>(R.id.country_of_residence_box).isChecked = false

                // The dialog is not cancelable, so it can only be left through the accept or close
                // buttons. Closing changes neither the field nor countryStatus.
                val dialogBox =
                    MaterialAlertDialogBuilder(this@OnboardingActivity, R.style.JurisdictionDialog)
                        .setCancelable(false)
                        .setView(dialog)
                        .show()

                confirmButton.setOnClickListener {
                    onJurisdictionConfirmed(
                        this,
                        selectedCountry,
                        newCountryStatus,
                        jurisdictionMsg,
                        backgroundColor,
                        tempAnswers,
                        dialogBox,
                        it,
                    )
                }
                closeButton.setOnClickListener { onJurisdictionDialogClosed(dialogBox, it) }
            } else {
                findViewById<TextInputEditText>(R.id.country_of_residence_name_1).setText(
                    selectedCountry,
                )
                // Nationality is prefilled only when its field is still empty.
                if (findViewById<TextInputEditText>(R.id.nationality_entry_1).text.toString().isEmpty()) {
                    findViewById<TextInputEditText>(R.id.nationality_entry_1).setText(
                        selectedCountry,
                    )
                    for (i in countryOptions) {
                        if (selectedCountry == (i["option"] as? Map<*, *>)?.get("label")) {
                            answers["nationality"] = (i["option"] as? Map<*, *>)?.get("value") as String
                            break
                        }
                    }
                }
            }
        } else {
            // For a banned or unmatched country, nationality is hidden and cleared and the
            // checkbox is unchecked. The residence field still shows the selection.
            findViewById<TextInputLayout>(R.id.dialog_nationality).visibility = View.GONE
            findViewById<TextInputEditText>(R.id.nationality_entry_1).setText("")
            findViewById<CheckBox>(R.id.country_of_residence_box).visibility = View.GONE
            findViewById<CheckBox>(R.id.country_of_residence_box).isChecked = false
            findViewById<View>(R.id.divider).visibility = View.VISIBLE
            findViewById<TextInputEditText>(R.id.country_of_residence_name_1).setText(selectedCountry)
        }
    }

    private fun setupAddressFields() {
        val addressFinder = findViewById<CustomAutoCompleteTextView>(R.id.address_find)
        // Track whether an autocomplete suggestion has been selected

        val selectedSuggestion = Ref.BooleanRef()

        // The same BooleanRef is shared with the item-click listener below, so both see whether a
        // suggestion was picked.
        addressFinder.addTextChangedListener(AddressTextWatcher(selectedSuggestion, this, addressFinder))

        val rootView = window.decorView.rootView
        // This runs on every layout pass. The dropdown list only exists while the popup is
        // showing, so the touch listener is re-attached each time.
        rootView
            .viewTreeObserver
            .addOnGlobalLayoutListener {
                attachDropdownTouchListener(addressFinder, rootView, this)
            }

        addressFinder.setOnTouchListener { view, motionEvent ->

            showDropdownOnTouch(addressFinder, view, motionEvent)
        }

        val searchTextDialogue = contentManager.translatedStrings["searchForAnotherText"]?: "Search For Another address"
        val manualTextDialogue = contentManager.translatedStrings["manualEntryText"]?: "Enter address manually"

        // Wire up the manual-entry / search toggle link
        val manualButton =
            findViewById<TextView>(R.id.addressbtn)

        manualButton.setText(manualTextDialogue)
        // The existing paint flags are kept, and only underline is added.
        manualButton.paintFlags = manualButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        manualButton.setOnClickListener {
            onAddressEntryToggleClicked(manualButton, manualTextDialogue, searchTextDialogue, addressFinder, this, it)
        }

        fieldDataMap["txt_ob_addr_line_1"] = FieldData(findViewById<TextInputEditText>(R.id.addr_line_1_db).id, true)
        fieldDataMap["txt_ob_addr_line_2"] = FieldData(findViewById<TextInputEditText>(R.id.addr_line_2_db).id, false)
        fieldDataMap["txt_ob_addr_city"] = FieldData(findViewById<TextInputEditText>(R.id.city_db).id, true)
        fieldDataMap["txt_ob_addr_zip"] = FieldData(findViewById<TextInputEditText>(R.id.zip_db).id, true)
        attachListenersToViews(findViewById<View>(R.id.addr_line_1_db))
        attachListenersToViews(findViewById<View>(R.id.city_db))
        attachListenersToViews(findViewById<View>(R.id.zip_db))
        addressFinder.setOnItemClickListener { adapterView, view, i, l ->
            onAddressSuggestionClicked(selectedSuggestion, this, addressFinder, adapterView, view, i, l)
        }
    }

    private fun reloadPageData(): JSONObject? {
        // Fetch onboarding page data from the content manager.
        val skipUids = listOf("knowledge-questions", "qualifier-questions")
        // These pages are never reloaded, and the caller receives null.
        if (skipUids.contains(prismicDocument!!.uid)) return null

        val pageContent = contentManager.getPageContent(prismicDocument!!.uid)
            ?: return null
        contentManager.applyPlatformStrings()

        // If "data" is absent or not a JSONObject, payload.toString() yields "null". Gson then
        // returns null for prismicData.
        val payload = pageContent["data"] as? JSONObject

        val gson =
            GsonBuilder()
                .registerTypeAdapter(
                    PrismicContentManager.PrismicData::class.java,
                    PrismicDataDeserializer(),
                ).create()
        val jsonString = payload.toString()
        prismicDocument!!.prismicData =
            gson.fromJson(
                jsonString,
                PrismicContentManager.PrismicData::class.java,
            )
        return payload
    }

    companion object {
        /**
         * Hides the loading dialog, refreshes the header and language,
         * then moves to the welcome screen or the pending route.
         */
        private fun finishInitialSetup(activity: OnboardingActivity) {
            LoadingDialogs.hide()

            // The header and language are refreshed before any screen change, so the next screen
            // shows current text.
            activity.updateSectionHeader(activity.prismicDocument?.prismicData?.section)

            activity.refreshLanguage(activity.contentManager.language, false)

            // Welcome and declined-account advance in place. The flag is true only for
            // declined-account. Any other view animates back to "welcome" from currentStep.
            if (activity.currentView == "welcome" || activity.currentView == "declined-account") {
                activity.advanceToNextField(activity.currentView == "declined-account")
            } else {
                activity.animateScreenTransition("welcome", activity.currentStep)
            }

            // currentView is cleared so the pending route is used only once.
            activity.currentView = ""
            activity.submitting = false
        }

        private fun hideKeyboard(
            inputMethodManager: InputMethodManager,
            searchTakenInputView: TextInputEditText,
        ) {
            inputMethodManager.hideSoftInputFromWindow(
                searchTakenInputView.windowToken,
                0,
            )
        }

        /** Handles the keyboard's Done action by clicking the current screen's main button. */
        private fun onEditorAction(
            activity: OnboardingActivity,
            v: TextView?,
            actionId: Int,
            event: KeyEvent?,
        ): Boolean {
            // Only the Done action is consumed. Other actions return false so the default handling
            // still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // On the welcome step the container view is clicked instead of the continue
                // button.
                if (activity.currentStep == "welcome") {
                    val button = activity.findViewById<View>(R.id.container)
                    button.performClick()
                } else {
                    activity.getContinueButton().performClick()
                }
                return true
            }
            return false
        }

        /** Toggles the keyboard, then hides it again after a short delay. */
        private fun showKeyboardDelayed(
            inputMethodManager: InputMethodManager,
            searchTakenInputView: TextInputEditText,
        ) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

            // The keyboard is toggled and then hidden 200 ms later.
            searchTakenInputView.postDelayed({
                hideKeyboard(inputMethodManager, searchTakenInputView)
            }, 200)
        }

        /** Stores the answer for a checked card-group radio button and routes to the next step. */
        private fun onCardGroupChecked(
            activity: OnboardingActivity,
            group: RadioGroup,
            checkedId: Int,
        ) {
            val uid = activity.prismicDocument!!.uid

            // This is a reverse lookup from the group's view id to its fieldDataMap key. Stripping
            // "cardGroup_ob_" gives the cardGroupItems key. If no key matches, name is null.
            val fieldKey = activity.fieldDataMap.filterValues { it.id == group.id }.keys.firstOrNull()
            val name = fieldKey?.replace("cardGroup_ob_", "")

            val checkedRb =
                group.findViewById<RadioButton>(
                    checkedId,
                )
            val label = checkedRb.text.toString()

            // The item is matched on its first description text first, then on the "text" of its
            // first label. If nothing matches, rawId is null while label is still stored.
            val rawId =
                activity.cardGroupItems[name]?.find { i ->
                    if ((i.description?.firstOrNull()?.text) == label) {
                        true
                    } else {
                        ((i.label as? List<*>)?.firstOrNull() as LinkedTreeMap<*, *>?)?.get("text") == label
                    }
                }?.value
            AppLog.debug(
                "Radio button checked: ${group.id} $name, $rawId, $label",
            )

            // Save label as answer
            activity.storeFieldValue(uid, name, rawId, label)

            // The source question also updates its related field
            if (uid == "source-question") {
                activity.updateOtherField(uid, name, rawId)
            }
            activity.syncFormData(uid)
            activity.routeStep(uid)
        }

        /** Validates the email and password, then signs up and logs in. */
        private fun onSignInClicked(activity: OnboardingActivity, v: View) {
            val email = activity.findViewById<TextInputEditText>(R.id.email).text.toString()
            val password =
                activity.findViewById<TextInputEditText>(R.id.password).text.toString()
            // The email field gets focus and the keyboard before validation, so after a failed
            // check the user is already on the email field.
            activity.findViewById<TextInputEditText>(R.id.email).requestFocus()
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(activity.findViewById<TextInputEditText>(R.id.email), InputMethodManager.SHOW_IMPLICIT)
            if (!ValidationRules.helpers.isValidEmail(email) || !ValidationRules.helpers.isStrongPassword(password)) {
                Toast.makeText(activity, "Invalid email or password", Toast.LENGTH_SHORT).show()
                return
            }

            // Perform signup
            LoadingDialogs.show(activity)

            // Login runs in the callback whether or not sign-up returned a response, and the
            // sign-up error is ignored.
            OnboardingAPI.signUp(email, password) { signUpResponse, error ->
                onSignUpResponse(email, password, activity, signUpResponse, error)
            }
        }

        /**
         * Called when the outgoing view's slide animation finishes.
         * Updates the button visibility and validates the shown view.
         */
        private fun onViewTransitionEnd(
            activity: OnboardingActivity,
            view: View,
            startX: Float,
            uidOfView: String,
            forward: Boolean,
            currentUid: String,
            autoAdvance: Ref.BooleanRef,
        ) {
            // The outgoing view is hidden and moved back to startX so it sits in place when shown
            // again.
            activity.isSubmitting = false
            view.visibility = View.GONE
            view.translationX = startX

            // Show main submit button, hide during intro screens
            if (activity.prismicDocument?.prismicData?.disableBack == true) {
                activity
                    .getSubmitButton()
                    .visibility = View.GONE
            } else {
                activity
                    .getSubmitButton()
                    .visibility = View.VISIBLE
            }
            when (uidOfView) {
                "welcome", "platform-selection", "sumsub-verification", "declined-account" -> {
                    activity
                        .getSubmitButton()
                        .visibility = View.GONE
                }
            }

            // Phone-number-verification hides only the continue button. The submit button keeps
            // its state from above.
            activity.getContinueButton().visibility =
                if (uidOfView in listOf(
                        "welcome",
                        "declined-account",
                        "sumsub-verification",
                        "platform-selection",
                        "phone-number-verification",
                    )
                ) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            // Going backward drops the departing view from viewsByUid. Going forward keeps it.
            if (!forward) activity.viewsByUid.remove(currentUid)
            val imm =
                activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE,
                ) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.findViewById<ConstraintLayout>(R.id.root).windowToken, 0)
            activity.validateView(uidOfView)

            // Only the first slice is checked, and this throws if slices is empty or prismicData
            // is null.
            if (activity.prismicDocument!!
                    .prismicData!!
                    .slices[0]
                    .primary
                    .allowMultipleSelection ==
                true
            ) {
                activity.collectCheckedValues()
            }
            // Auto-advance happens only after the shown view has been validated.
            if (autoAdvance.element) activity.advanceToNextField()
        }

        /** Shows a sign-up error Snackbar and hides the loading dialog. */
        private fun showSignUpError(activity: OnboardingActivity, message: String) {
            SignupViews.helper.styleSnackbar(
                Snackbar.make(
                    activity.findViewById<View>(R.id.container),
                    "SignUp Failed: $message",
                    Snackbar.LENGTH_LONG,
                ),
                10,
            ).show()
            LoadingDialogs.hide()

            activity.submitting = false
        }

        /** Called after a registration attempt; always continues with the login call. */
        private fun onSignUpResponse(
            email: String,
            password: String,
            activity: OnboardingActivity,
            signUpResponse: OnboardingAPI.SignUpResponse?,
            error: String?,
        ) {
            if (signUpResponse != null) {
                // Handle successful signup
                println(
                    "Success: User ID = ${signUpResponse.userId}, Email = ${signUpResponse.email}, Email Verified = ${signUpResponse.emailVerified}"
                )
            }
            OnboardingAPI.login(email, password) { loginResponse, error ->
                onLoginResponse(activity, email, loginResponse, error)
            }
        }

        /** Called after a login attempt; transitions to the next screen or shows an error. */
        private fun onLoginResponse(
            activity: OnboardingActivity,
            email: String,
            loginResponse: OnboardingAPI.LoginResponse?,
            error: String?,
        ) {
            if (loginResponse != null) {
                // Login successful
                activity.isFinished = false
                activity.onSignUpSuccess(loginResponse.access_token, email)
            } else {
                // Handle login error
                activity.showMessage("$error")
            }
        }

        private fun onJurisdictionDialogClosed(
            dialogBox: androidx.appcompat.app.AlertDialog,
            it: View?,
        ) {
            dialogBox.dismiss()
        }

        /** Shows an error Toast and hides the loading dialog. */
        private fun showSignUpFailureToast(activity: OnboardingActivity, message: String) {
            Toast.makeText(activity, "SignUp Failed: $message", Toast.LENGTH_SHORT).show()
            LoadingDialogs.hide()
            activity.submitting = false
        }

        private fun onJurisdictionConfirmed(
            activity: OnboardingActivity,
            selectedCountry: String,
            newCountryStatus: String,
            jurisdictionMsg: String,
            backgroundColor: String,
            tempAnswers: Map<String, String>,
            dialogBox: androidx.appcompat.app.AlertDialog,
            it: View?,
        ) {
            // The residence text is set before countryStatus changes. The message and answers are
            // then applied with the confirmed status, and the dialog is dismissed last.
            activity.findViewById<TextInputEditText>(R.id.country_of_residence_name_1).setText(
                selectedCountry,
            )
            activity.countryStatus = newCountryStatus
            activity.showJurisdictionMessage(jurisdictionMsg, backgroundColor, tempAnswers)
            activity.applyCountryOfResidence(tempAnswers)
            dialogBox.dismiss()
        }

        /** Attaches an OnTouchListener to intercept touches when the dropdown is open. */
        private fun attachDropdownTouchListener(
            addressFinder: CustomAutoCompleteTextView,
            currentView: View,
            activity: OnboardingActivity,
        ) {
            val isDropdownVisible = addressFinder.isPopupShowing
            // The list is looked up by the "dropDownList" tag only while the popup is open. When
            // it is closed there is nothing to attach to.
            if (isDropdownVisible) {
                val listView = currentView.findViewWithTag<ListView?>("dropDownList")
                listView?.setOnTouchListener { view, event ->
                    hideKeyboardOnTouch(activity, view, event)
                }
            }
        }
    }
}

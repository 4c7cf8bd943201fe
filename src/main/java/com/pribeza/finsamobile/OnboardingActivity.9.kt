package com.pribeza.finsamobile

import model.KeyValuePair
import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.os.CountDownTimer
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.signup.SignupFieldRules
import app.signup.SignupViews
import app.signup.StringsManager
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import com.pribeza.finsamobile.onboarding.DropdownItemSheet
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.SumsubAPI
import com.pribeza.finsamobile.util.PreferencesManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixrevan.sns.core.data.model.SNSSDKState
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import base.BaseActivity

class OnboardingActivity : BaseActivity() {
    private var textWatcher: TextWatcher? = null
    private lateinit var currentStep: String
    private lateinit var formValues: Map<String, String>
    private lateinit var formData: Map<String, Map<String, Any>>
    private lateinit var fieldDataMap: Map<String, FieldData>
    private var countdownTimer: CountDownTimer? = null
    private lateinit var prismicDocument: PrismicContentManager.PrismicDocument
    private lateinit var countryCodeSheet: CountryPickerSheet
    private var keyboardShown: Boolean = false
    private var animating: Boolean = false
    private var translationsLoaded: Boolean = false
    private lateinit var contentManager: PrismicContentManager
    private lateinit var addressInput: AutoCompleteTextView
    private lateinit var countryOptions: List<Map<String, Any>>
    private var currentUid: String? = null
    private var isSubmitting = false
    lateinit var addressResult: PrismicContentManager.AddressResult

    private var dialogTag: String? = null

    /**
     * id is the view id used when getIdentifier finds no resource for the field.
     */
    data class FieldData(
        @IdRes val id: Int, var required: Boolean
    )


    private fun createDateWatcher(index: Int, editTexts: Array<TextInputEditText>): TextWatcher = OtpTextWatcher(index, editTexts)

    @TargetApi(26)
    private fun disableAutofill() {
        /**
         * Applies to the whole window and its descendants; the attribute exists only from API 26.
         */
        window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }

    private fun setupLanguageSpinner() {
        findViewById<Spinner>(R.id.language_spinner).apply {
            adapter = ArrayAdapter(
                this@OnboardingActivity, android.R.layout.simple_dropdown_item_1line, formValues.values.toList()
            )
        }
        addressInput.setOnClickListener { view -> openCountrySpinner(view) }

        findViewById<AutoCompleteTextView>(R.id.country_of_residence).setOnClickListener { onCountryFieldClick(it) }

        findViewById<Spinner>(R.id.language_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Until consent is given, no language is applied or saved; only the first entry
                // loads the warning text.
                if (!getConsentGiven()) {
                    if (position == 0) {
                        getPrismicManager().loadWarningTranslation()
                    }
                    return
                }
                // The spinner position is used as an index into the translation keys in their
                // iteration order, so that order must match the adapter list; a position past the
                // end throws IndexOutOfBoundsException.
                val lang = getTranslations().keys.toList()[position]
                onLanguageChanged(lang, getSessionToken() != "welcome")
                val mobileContent = getPrismicManager().translationsByUid["mobile-specific"] as? Map<*, *>
                val slices = (mobileContent?.get("data") as? JSONObject)?.get("slices") as? JSONArray
                val translatedSliceList = (0 until (slices?.length() ?: 0)).mapNotNull { slices?.get(it) as? JSONObject }

                val mobileSpecificTranslation = translatedSliceList.firstOrNull {
                    it.getJSONObject("primary").getString("language") == lang
                }

                // When no slice matches the language, the stored value is the text "null", not an
                // absent preference.
                PreferencesManager.putString(
                    "onboarding_mobile_specific_translation", mobileSpecificTranslation?.getJSONObject("primary").toString()
                )
                PreferencesManager.putString("onboarding_language_selected", lang)
                if (getSessionToken() == "welcome") {
                    getPrismicManager().loadWarningTranslation()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun resolveResidenceCountry() {
        var countryCode = SignupFieldRules.getFieldValue(formData, "country_of_residence").toString()
        // An empty value falls back to "UK".
        if (countryCode.isEmpty()) {
            countryCode = "UK"
        }
        lifecycleScope.launch {
        }
    }

    private fun <T : View> withViewByUid(uidLayout: String, type: String, action: (T) -> Unit) {
        // getIdentifier returns 0 when no such resource exists, so fields created at runtime are
        // found through fieldDataMap instead; if neither has the key, the action is never run.
        val fieldId = resources.getIdentifier(type + "_" + uidLayout, "id", packageName).takeIf { it != 0 }
            ?: fieldDataMap[type + "_" + uidLayout]?.id
        fieldId?.let { id -> action(findViewById<T>(id)) }
    }

    companion object {
    private fun handleSumsubState(activity: OnboardingActivity) {
            // The dialog and status updates go through runOnUiThread, so this may be called off
            // the main thread.
            activity.runOnUiThread { dismissSumsubDialog() }
            activity.putApplicantId()
            val state = activity.getSnsState()
            // Every state other than Approved, including failures, takes the not-approved path.
            if (state != SNSSDKState.Approved) {
                activity.runOnUiThread { activity.onStatusNotApproved() }
            }
        }

private fun onScrollFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) SignupViews.scrollOnFocus(view.findViewById<ScrollView>(R.id.scroll_view))
    }

private fun dismissSumsubDialog() {
    SumsubAPI.getLoadingDialog().dismiss()
}

private fun OnboardingActivity.onDateFieldFocus(field: TextInputEditText, hasFocus: Boolean) {
        // Only an empty field gets the "DD/MM/YYYY" placeholder, the error state and a fresh
        // validation of the current step.
        if (hasFocus && field.text.toString().isEmpty()) {
            field.setText("DD/MM/YYYY")
            (field.parent.parent as? TextInputLayout)?.apply { error = StringsManager.strings["invalid_date_format"]
                setBoxBackgroundColor(ContextCompat.getColor(context, R.color.error_color))
            }
            validateView(currentStep)
            // Moving the cursor to the start is deferred by 100 ms rather than run at once, so
            // typing begins at the front of the placeholder.
            field.postDelayed({ resetSelection(field) }, 100)
        }
    }

    private fun OnboardingActivity.onStatusNotApproved() {
        // The status check is skipped while animating, but the pending state is set either way.
        if (!animating) this.checkApplicantStatus()
        setPendingState(true)
    }

private fun OnboardingActivity.checkApprovalDelay() {
        val state = getSnsState()
        if (state != SNSSDKState.Approved) {
            runOnUiThread { showLongerWaitMessage() }
        }
    }

    private fun resetSelection(field: TextInputEditText) {
        field.setSelection(0)
    }

private fun OnboardingActivity.onSliceClick(slice: PrismicContentManager.Slice, view: View) {
        // Country lists open the country picker filled from countryOptions; any other slice opens
        // a generic sheet built from the slice items.
        if (slice.primary.api?.contains("pribeza/countries") == true) {
            countryCodeSheet.parseCountries(this, countryOptions)
            countryCodeSheet.show(supportFragmentManager, countryCodeSheet.tag)

            countryCodeSheet.setSelectionListener { countryName -> onCountryPicked(view, countryName) }
        } else {
            val sheet = DropdownItemSheet()
            sheet.updateItems(slice.items)
            sheet.show(supportFragmentManager, sheet.tag)
            sheet.setItemListener { item -> onItemPicked(view, item) }
        }
    }

private fun OnboardingActivity.showLongerWaitMessage() {
        findViewById<TextView>(R.id.tvWaiting).apply {
            visibility = View.VISIBLE
            // A missing translation falls back to the English message.
            text = contentManager.translatedStrings["bearWithUsMessage"] as String?
                ?: "This might take a little longer but please bear with us..."
        }
    }

private fun OnboardingActivity.onCountryFieldClick(view: View) {
        if (!translationsLoaded) {
            Toast.makeText(this, "Please wait for the translations to load", Toast.LENGTH_SHORT).show()
            return
        }
        val countryText = findViewById<TextInputEditText>(R.id.countryOfResidence)
        val inputMethod = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // keyboardShown is set once and never cleared here, so only the first click on the field
        // toggles the keyboard.
        if (!keyboardShown) {
            if (!inputMethod.isActive(countryText)) {
                countryText.postDelayed({ showKeyboard(inputMethod, countryText) }, 100)
            }
            keyboardShown = true
        }

        // Touch the spinner so it shows the options
        findViewById<Spinner>(R.id.language_spinner).performClick()
    }

    private fun OnboardingActivity.onCountryPicked(view: View, countryName: String) {
        view.findViewById<TextInputEditText>(R.id.dropdown_input).setText(countryName)
        // The picked label carries a 5-character prefix before the country name
        val property = countryName.substring(5)
        // Every option whose name matches adds its own history entry, so duplicate names add
        // several ISO3 pairs; a missing ISO3 code is stored as an empty string.
        countryOptions.forEach { option ->
            if (option["country_of_residence_name"] == property) {
                view.findViewById<TextInputEditText>(R.id.dropdown_input).tag = (option["option"] as? Map<*, *>)?.get("value") as? String
                prismicDocument.getHistory().add(KeyValuePair("country_iso3_code", option["country_iso3_code"] ?: ""))
            }
        }
        this.validateView(currentStep)
    }

private fun OnboardingActivity.showRejectedDialog() {
    findViewById<MaterialButton>(R.id.submit_btn).text = "Rejected"
        MaterialAlertDialogBuilder(this)
            .setTitle("Verification Failed")
            .setMessage("Applicant has been finally rejected")
            .setPositiveButton("Ok") { dialog, _ -> onRejectDismissed(dialog) }
            .show()
    }

    private fun showKeyboard(inputMethod: InputMethodManager, countryText: TextInputEditText) {
        // The keyboard is forced open and then hidden 100 ms later through the field's window
        // token.
        inputMethod.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        countryText.postDelayed({ hideKeyboard2(inputMethod, countryText) }, 100)
    }

    private fun onItemPicked(view: View, item: PrismicContentManager.Item) {
        view.findViewById<TextInputEditText>(R.id.dropdown_input).setText(item.label as String?)
        view.findViewById<TextInputEditText>(R.id.dropdown_input).tag = item.value
    }

    private fun OnboardingActivity.onRejectDismissed(dialog: DialogInterface) {
        setPendingState(false)
    }

    private fun hideKeyboard2(inputMethod: InputMethodManager, countryText: TextInputEditText) {
        inputMethod.hideSoftInputFromWindow(countryText.windowToken, 0)
    }

}
}

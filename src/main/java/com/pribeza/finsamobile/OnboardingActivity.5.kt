package com.pribeza.finsamobile

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.SelectableOptionView
import com.pribeza.finsamobile.onboarding.component.CustomAutoCompleteTextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.ixrevan.sns.core.data.model.SNSSDKState
import graphics.DrawableTint
import app.signup.SignupFieldRules
import ui.BaseActivity

class OnboardingActivity : BaseActivity() {

    private var isFinished: Boolean = false

    /**
     * Created once, on first use, even when accessed from several threads.
     */
    private val apiClient: Lazy<OnboardingAPI> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OnboardingAPI()
    }
    private lateinit var contentManager: PrismicContentManager
    private var prismicDocument: PrismicContentManager.PageData? = null

    private lateinit var fieldDataMap: Map<String, FieldData>

    data class FieldData(
        val id: Int,
        var required: Boolean
    )

    private lateinit var cardGroupItems: Map<String, List<PrismicContentManager.Item>>

    private lateinit var formData: MutableMap<String, MutableMap<String, Any>>
    private var isSubmitting = false

    private var currentFieldName: String? = null

    private lateinit var viewsByUid: LinkedHashMap<String, View>

    private lateinit var currentStep: String
    private var consentGiven = false

    private lateinit var choiceViews: List<SelectableOptionView>
    private lateinit var dialogTag: String
    private lateinit var answers: MutableMap<String, String>
    private lateinit var countryCodeSheet: CountryPickerSheet

    /**
     * Any view in the window gives a usable token; the continue button is used for it.
     */
    private fun hideKeyboardOnTouch(
        thisActivity: OnboardingActivity,
        v: View,
        event: MotionEvent
    ): Boolean {
        val imm =
            thisActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val btn = thisActivity.findViewById<MaterialButton>(R.id.btn_continue)
        imm.hideSoftInputFromWindow(btn.windowToken, 0)
        // Returns false so the touch still reaches the view's normal handling.
        return false
    }

    private fun validateCurrentView(currentViewUid: String) {
        // Does nothing when no view exists for this uid.
        val view = viewsByUid[currentViewUid] ?: return
        checkRequiredFields(view, getRequiredFields(prismicDocument, currentViewUid), true)
    }

    private fun showJurisdictionMessage(
        jurisdictionMsg: String,
        jurisdictionMsgBackgroundColor: String,
        tempStorage: Map<String, String>
    ) {
        // Merged first, so answers already holds these values when the form is collected later.
        answers.putAll(tempStorage)
        val view = findViewById<TextView>(2131363247)
        view.text = jurisdictionMsg
        val drawable: Drawable? = ContextCompat.getDrawable(this, 2131231380)
        // mutate keeps the tint from reaching other users of the same drawable resource.
        val tintedDrawable = drawable?.mutate()
        // parseColor throws IllegalArgumentException if the colour string cannot be parsed.
        DrawableTint.setTint(tintedDrawable, Color.parseColor(jurisdictionMsgBackgroundColor))
        view.background = tintedDrawable
        // Show the first age-confirmation label whose display condition is met
        for (slice in prismicDocument!!.getSlicesForField("age_18_plus")) {
            val showConditionalField = slice.primary.showConditionalField ?: ""
            val showConditionalValue = slice.primary.showConditionalValue ?: ""
            if (!SignupFieldRules.helper.isConditionMet(
                    SignupFieldRules.helper.buildCondition(showConditionalField, showConditionalValue),
                    tempStorage
                )
            ) {
                continue
            }
            val builder = SpannableStringBuilder()
            // Throws if the label is empty or its first element is not a TextElement.
            val element = slice.primary.label[0] as PrismicContentManager.TextElement
            builder.append(element.text)
            for (span in element.spans) {
                if (span.type == "hyperlink") {
                    val data = span.data
                    if (data != null) {
                        // Span offsets index into element.text. Hyperlink spans without data are
                        // skipped.
                        builder.setSpan(HyperlinkSpan(data), span.start, span.end, 33)
                    }
                }
            }
            val labelView = findViewById<TextView>(2131362126)
            labelView.text = builder
            // Without LinkMovementMethod the hyperlink spans would not react to taps.
            labelView.movementMethod = LinkMovementMethod.getInstance()
            break
        }
    }

    private fun collectFormData() {
        // Returns without touching formData if the step view, page data or page uid is missing.
        val currentView = viewsByUid[currentStep] ?: return
        val currentPageData = prismicDocument ?: return
        val currentViewUid = currentPageData.uid ?: return

        // Deep copy taken before any writes, so logSignUpDataChanges can compare old and new
        // values even where nested page maps are changed in place.
        val formDataBefore = deepCopyMap(this.formData)
        val keysForForm = mutableListOf<String>()
        prismicDocument?.getConditionalSlices(this.formData)?.forEach {
            // View-id prefix used by each kind of input
            val prefix: String? = when (it.variation) {
            "textfield", "emailTextfield", "phoneTextfield", "addressSearchfield", "passwordTextfield", "datefield" -> "txt_ob_"
            "searchfield" -> "search_"
            "default" -> "default_"
            "checkbox" -> "chk_"
            else -> null
        }
            if (prefix == null) return@forEach
            val constructedFieldName = prefix + it.primary.fieldName
            // Each key is kept once, in order of first appearance, even when several slices share
            // a field name.
            if (!keysForForm.contains(constructedFieldName)) {
                keysForForm.add(constructedFieldName)
            }
            // The address field is collected as four separate line keys in place of the combined
            // one.
            if (it.primary.fieldName == "addr") {
                keysForForm.remove("txt_ob_addr")
                keysForForm.addAll(listOf(
                    "txt_ob_addr_line_1", "txt_ob_addr_line_2", "txt_ob_addr_city", "txt_ob_addr_zip"))
            }
        }

        when (currentViewUid) {
            "experience-trading", "sumsub-verification" -> keysForForm.add("required_field")
        }

        keysForForm.forEach { key ->
            val identifier = resources.getIdentifier(key, "id", packageName)
            // getIdentifier returns 0 when no id has this name, which is turned into null so the
            // fieldDataMap id is used instead.
            val identifierNull = if (identifier == 0) null else identifier
            val fieldId = identifierNull ?: fieldDataMap[key]?.id
            // If neither lookup finds a view, the value falls through to "-".
            val fieldView = fieldId?.let { currentView.findViewById<View>(it) }
            val fieldValue = when {
                fieldView is EditText -> {
                    fieldView.text.toString()
                }
                fieldView is TextInputLayout -> {
                    if (key.startsWith("search_")) {
                        // Search fields submit the edit text's tag, not its visible text.
                        fieldView.editText!!.tag.toString()
                    } else {
                        fieldView.editText!!.text.toString()
                    }
                }
                fieldView is CheckBox -> {
                    // The checked state is not read; a found checkbox stores its own field name as
                    // the value.
                    key.removePrefix("chk_")
                }
                fieldView is SelectableOptionView -> {
                    // Stays "dont_submit" when no option of this field is selected.
                    var choice = "dont_submit"
                    choiceViews.forEach {
                        if(it.fieldName == key.removePrefix("default_")) {
                            if(it.isViewSelected) choice = it.fieldValue

                        }
                    }
                    choice
                }
                else -> {
                    "-"
                }
            }

            // Strips every known prefix wherever it occurs, for example "txt_ob_addr_city" becomes
            // "addr_city".
            val sanitizedKey = key.replace("txt_ob_", "").replace("search_", "").replace("default_", "").replace("chk_", "")
            val sanitizedValue = if (key.contains("search_")) SignupFieldRules.helper.removeFlagEmojis(s = fieldValue) else fieldValue

            // The first key of a page always creates the page map, even with a "dont_submit"
            // value. Later "dont_submit" values are dropped, and so is the page-specific block
            // below for that key.
            if (formData[currentViewUid] == null) {
                formData[currentViewUid] = mutableMapOf(sanitizedKey to sanitizedValue.toString())
            } else if (sanitizedValue != "dont_submit") {
                formData[currentViewUid]?.set(sanitizedKey, sanitizedValue.toString())
            } else return@forEach


            // This block runs again for every key stored on the current page, not once per page.
            when (currentViewUid) {
                "experience-trading" -> {
                    val assetValues = prismicDocument!!.position
                    if (assetValues.isNotEmpty()) {
                        formData[currentViewUid]?.set(
                            "assets_traded",
                            assetValues.substring(0, assetValues.length - 1)
                        )
                    }
                }
                "extra-details" -> {
                    if (answers["country_of_birth"] != null) {
                        formData[currentViewUid]?.set("country_of_birth", answers["country_of_birth"]!!)
                    }
                }
                "phone-number" -> {
                    prismicDocument?.history?.forEach { (key, value) ->
                        if (key == "phone_country_code") {
                            // Int codes are stored as strings; other value types pass through
                            // unchanged.
                            val updatedValue = if (value is Int) value.toString() else value
                            formData[currentViewUid]?.set(key, updatedValue)
                        }
                    }
                    val userInputFields = formData[currentViewUid] ?: return@forEach
                    // phone_country_code is expected as a map holding "dialCode". If it or the
                    // telephone is missing, the prefix comes from the residence country instead.
                    val countryPhoneCodeMap = userInputFields["phone_country_code"] as? Map<*, *>
                    val phoneCode = countryPhoneCodeMap?.get("dialCode") as? String
                    val userPhoneNumber = userInputFields["telephone"] as? String

                    if (phoneCode != null && userPhoneNumber != null) {
                        // For example, dialCode "44" and telephone "123456" give "+44123456".
                        userInputFields["telephone"] = "+$phoneCode$userPhoneNumber"
                    } else {
                        // first throws NoSuchElementException if no country name starts with the
                        // stored residence name.
                        val country = countryCodeSheet.countries.first { it.country_of_residence_name.startsWith(
                            SignupFieldRules.helper.findFieldValue(
                            formData, "country_of_residence_name"
                        ).toString()) }
                        userInputFields.set("telephone", country.phone_number_prefix + userPhoneNumber)
                        prismicDocument?.history?.let {
                            val phoneCountryCode = country.option.value
                            // Recorded in history so the loop at the end of this method writes the
                            // derived dial info into the page data.
                            it.add(Pair("phone_country_code", SignupFieldRules.helper.getCountryDialInfo(phoneCountryCode)))
                        }
                    }
                }
                "platform-selection" -> {
                    if (answers["platform"] != null) {
                        formData[currentViewUid]?.set("platform", answers["platform"]!!)
                        formData[currentViewUid]?.set("type", "live")
                        formData[currentViewUid]?.set("backend_id", OnboardingAPI.currentBackend.backendId)
                    }
                }
                "country-of-residence" -> {
                    if (isFinished) {
                        formData["welcome"]?.set("email", OnboardingAPI.email!!)
                        formData["welcome"]?.remove("password")
                    }
                    if (answers["country_of_residence"] != null) {
                        formData[currentViewUid]?.set(
                            "country_of_residence",
                            answers["country_of_residence"]!!
                        )
                        formData[currentViewUid]?.set(
                            "country_of_residence_name",
                            answers["country_of_residence_name"]!!
                        )
                        formData[currentViewUid]?.set(
                            "country_iso3_code",
                            answers["country_iso3_code"]!!
                        )
                        formData[currentViewUid]?.set(
                            "brand_id",
                            answers["brand_id"]!!
                        )
                        formData[currentViewUid]?.set(
                            "banned",
                            answers["banned"]!!
                        )
                        formData[currentViewUid]?.set("nationality", answers["nationality"]!!)
                        formData[currentViewUid]?.set("jurisdiction", answers["jurisdiction"]!!)
                        formData[currentViewUid]?.set("jurisdiction_name", answers["jurisdiction_name"]!!)
                        formData[currentViewUid]?.set("age_18_plus", "age_18_plus")
                    }
                }
                "welcome" -> {
                    if (isFinished) {
                        formData["welcome"]?.set("email", OnboardingAPI.email!!)
                    }
                    formData["welcome"]?.remove("password")
                    // Replaced on every pass, so earlier device-details entries are not kept.
                    formData["device-details"] = mutableMapOf()
                    formData["device-details"]?.set("entity", "Mobile App")
                    formData["device-details"]?.set("operating_system", "Android")
                    formData["device-details"]?.set("screen_size_width", getWindowWidth())
                    formData["device-details"]?.set("screen_size_height", getWindowHeight())
                }
                "phone-number-verification" -> {
                    // Copies the phone-number page's fields into the verification page.
                    formData["phone-number"]?.forEach { (k, v) ->
                        formData[currentViewUid]?.set(k, v)
                    }
                }
                else -> Unit
            }
        }
        syncFormData(currentViewUid)
        if (prismicDocument?.history != null) {
            prismicDocument!!.history?.forEach {
                // History is applied after syncFormData, so its entries overwrite any field of the
                // same name collected above.
                formData[currentViewUid]?.set(
                    it.first,
                    it.second
                )
            }
        }

        logSignUpDataChanges(formDataBefore, formData)
    }

    private fun showDropdownOnTouch(
        autoCompleteTextView: CustomAutoCompleteTextView,
        v: View,
        event: MotionEvent
    ): Boolean {
        if (!autoCompleteTextView.isPopupShowing) {
            autoCompleteTextView.showDropDown()
        }
        // Returns false so focus and cursor handling still run after the dropdown opens.
        return false
    }

    private fun toggleSectionVisibility(
        sender: TextView,
        cannotFindLabel: CharSequence,
        enterYourLabel: CharSequence,
        searchField: CustomAutoCompleteTextView,
        thisActivity: OnboardingActivity,
        v: View?
    ) {
        // startsWith lets the label carry extra text after the prompt. Both branches clear the
        // search text and show exactly one of the two layouts.
        if (sender.text.startsWith(cannotFindLabel)) {
            sender.text = enterYourLabel
            sender.paintFlags = sender.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            searchField.setText(null)
            thisActivity.findViewById<LinearLayout>(R.id.llAddress).visibility = View.VISIBLE
            thisActivity.findViewById<LinearLayout>(R.id.layoutFields).visibility = View.GONE
        } else {
            sender.text = cannotFindLabel
            sender.paintFlags = sender.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            searchField.setText(null)
            thisActivity.findViewById<LinearLayout>(R.id.llAddress).visibility = View.GONE
            thisActivity.findViewById<LinearLayout>(R.id.layoutFields).visibility = View.VISIBLE
        }
    }


    /**
     * False for null, false, numeric zero and blank strings; true for everything else, including
     * empty collections.
     */
    private fun Any?.isTruthyValue(): Boolean {
        if (this == null) return false

        if (this is Boolean) return this

        if (this is Int) return this != 0
        if (this is Long) return this != 0L
        if (this is Float) return this != 0f
        if (this is Double) return this != 0.0

        if (this is String) {
            return this.isNotBlank()
        }

        return true
    }

    lateinit var sumsubState: SNSSDKState

}

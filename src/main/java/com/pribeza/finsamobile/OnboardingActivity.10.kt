package com.pribeza.finsamobile

import android.graphics.Paint
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import app.signup.FlagEmoji
import app.signup.SignupFieldRules
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import com.pribeza.finsamobile.onboarding.SelectableOptionView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import base.BaseActivity

class OnboardingActivity : BaseActivity() {
    private lateinit var contentManager: PrismicContentManager

    private lateinit var currentStep: String
    private lateinit var apiConfig: OnboardingAPI.OnboardingData
    private lateinit var formData: Map<String, Map<String, Any?>>
    private lateinit var fieldNames: List<String>

    private var prismicDocument: PrismicContentManager.PageData? = null

    private lateinit var countryOptions: List<Map<String, Any?>>
    private lateinit var countryCodeSheet: CountryPickerSheet
    private var currentUid : String? = null

    private var textWatcher: TextWatcher? = null
    // Validity of each step, keyed by step uid
    private val fieldValidity = hashMapOf<String, Boolean>()
    private var isSubmitting = false
    private var consentGiven = false

    private lateinit var choiceViews: List<SelectableOptionView>
    private lateinit var answers : MutableMap<String, String>

    data class FieldData(
        val id: Int,
        var required: Boolean
    )

    /**
     * Ids and required flags of the form views, keyed by view name
     */
    private lateinit var fieldDataMap: Map<String, FieldData>

    /**
     * Restores the saved answers of step uid into its views; does nothing when there is no saved
     * data for uid. Each special case returns, so the generic mapping below never runs for those
     * steps.
     */
    private fun fillFields(uid: String, includedLayout: View) {
        // only run if we actually have data for this step
        if(formData[uid] == null) return

        // special cases first
        when(uid) {
            "phone-number" -> {
                val fullPhone    = SignupFieldRules.helper.findFieldValue(formData, "telephone")
                // Without a stored country code map, no phone views are touched.
                val codeMap      = formData[uid]!!["phone_country_code"] as? Map<*, *> ?: return
                val dialWithPlus = "+${codeMap["dialCode"]}"
                // Drops the first "+" and then the first occurrence of the dial code. For example,
                // "+447700900123" with dialCode 44 leaves "7700900123".
                val rawLocal     = fullPhone?.replaceFirst("+", "")?.replaceFirst(codeMap["dialCode"]?.toString().orEmpty(), "")

                val emoji : String? = FlagEmoji.instance.getFlagEmoji(countryCode = codeMap["countryCode"].toString())

                // show the flag emoji in the selector
                findViewById<TextInputEditText>(R.id.personal_phone_selector).setText(emoji)


                // dial code as prefix, local part in the number field
                findViewById<TextInputLayout>(R.id.personal_phone_selector_layout).prefixText = dialWithPlus
                findViewById<TextInputEditText>(R.id.personal_phone_number).setText(rawLocal)

                return
            }

            "address", "address-sumsub" -> {
                findViewById<TextView>(R.id.search_another_address_btn).text =
                    contentManager.getCommonTexts()["searchForAnotherText"] as String? ?: "Search For Another address"
                findViewById<TextView>(R.id.search_another_address_btn).paintFlags =
                    findViewById<TextView>(R.id.search_another_address_btn).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                findViewById<LinearLayout>(R.id.cardGroup_search_another_address).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.search_address_field_layout).visibility =
                    View.GONE
                // Prefer the address saved with the sumsub verification step when it has one
                var storageToUse : String = uid
                val sumsubMap = formData["sumsub-verification"]
                // The sumsub-verification address is used only when its first line is a non-empty
                // string; otherwise this step's own saved address is shown.
                if ((sumsubMap?.get("addr_line_1") as? String)?.isNotEmpty() == true) {
                    storageToUse = "sumsub-verification"
                }
                findViewById<TextInputEditText>(R.id.txt_ob_addrLine1).setText(formData[storageToUse]!!["addr_line_1"] as String?)
                findViewById<TextInputEditText>(R.id.txt_ob_addrLine2).setText(formData[storageToUse]!!["addr_line_2"] as String?)
                findViewById<TextInputEditText>(R.id.txt_ob_city).setText(formData[storageToUse]!!["addr_city"] as String?)
                findViewById<TextInputEditText>(R.id.txt_ob_zip).setText(formData[storageToUse]!!["addr_zip"] as String?)
                return
            }

            "experience-trading" -> {
                val tradedPosition = formData[uid]!!["assets_traded"]
                if (tradedPosition is String) {
                    prismicDocument!!.setPosition(tradedPosition)
                    // assets_traded is a comma-separated list. Each entry may be a link text,
                    // which is translated back to its item value before the view name is built.
                    for (position: String in tradedPosition.split(",")) {
                        var pos = position
                        val items = prismicDocument!!.prismicData?.slices?.get(0)?.items
                        if (items != null) {
                            for (item : PrismicContentManager.Item in items) {
                                val linkText = contentManager.getLinkTexts()[item.description[0].text] as String? ?: ""
                                if (pos == linkText) {
                                    // assign pos value to current item value
                                    pos = item.value
                                    break
                                }
                            }
                        }
                        // For example, pos "Forex" gives
                        // "multiSelection_ob_experience-trading__forex".
                        val next_step = "multiSelection_ob_" + uid + "__" + pos.lowercase()
                        fieldDataMap.containsKey(next_step)
                        // getIdentifier returns 0 when no resource has that name, so the ids
                        // recorded in fieldDataMap are used instead.
                        val next_stepId = resources.getIdentifier(
                            next_step,
                            "id",
                            packageName
                        ).takeIf { it != 0 } ?: fieldDataMap[next_step]?.id
                        val child = next_stepId?.let { includedLayout.findViewById<View>(it) }
                        if (child is CheckBox) {
                            child.isChecked = true
                        }
                    }
                }
                return
            }

            "country-of-residence" -> {
                // restore country
                val storedCountry = countryCodeSheet.countryDisplayName(formData[uid]!!["country_of_residence"] as String?)
                applyCountrySelection(storedCountry, prompt = false)

                if (formData[uid]!!["nationality"] != null) {
                    findViewById<TextInputEditText>(R.id.txt_ob_nationality).setText(countryCodeSheet.countryDisplayName(formData[uid]!!["nationality"] as String?))
                    findViewById<CheckBox>(R.id.chk_nationality).isChecked = true
                    // The answer is stored before validateView so the validation and the continue
                    // alpha both see the restored nationality.
                    answers["nationality"] = formData[uid]!!["nationality"] as String
                    validateView(currentStep)
                    updateContinueAlpha()
                }
                return
            }
        }

        // generic mapping for everything else
        formData[uid]?.forEach { (key, value) ->
            val txtId   = resources.getIdentifier("txt_ob_$key", "id", packageName)
            val chkId   = resources.getIdentifier("chk_$key", "id", packageName)
            val cardGroupId = resources.getIdentifier(
                "cardGroup_ob_${key.replace("_label", "")}",
                "id",
                packageName
            )
            val searchingAddressId = resources.getIdentifier(
                "search_$key",
                "id",
                packageName
            )

            val next_stepId = txtId.takeIf { it != 0 } ?: fieldDataMap["txt_ob_$key"]?.id
            val next_chkId = chkId.takeIf { it != 0 } ?: fieldDataMap["chk_$key"]?.id
            val next_cardGroupId = cardGroupId.takeIf { it != 0 } ?: fieldDataMap["cardGroup_ob_$key"]?.id
            val next_searchingAddressId = searchingAddressId.takeIf { it != 0 } ?: fieldDataMap["search_$key"]?.id

            val next_step = next_stepId?.let { includedLayout.findViewById<View>(it) }
            val next_chk  = next_chkId?.let { includedLayout.findViewById<View>(it) }
            val next_cardGroup  = next_cardGroupId?.let { includedLayout.findViewById<RadioGroup>(it) }
            val next_searchingAddress   = next_searchingAddressId?.let { includedLayout.findViewById<View?>(it) }

            // Only the first matching kind is filled, in this order: search layout, text field,
            // checkbox, selectable option, radio group.
            if(next_searchingAddress is TextInputLayout) {
                if(key == "country_of_birth") {
                    for (index in countryOptions.indices) {
                        val countryOption = countryOptions[index]
                        val option = (countryOption["option"] as? Map<*, *>)?.get("value") as? String
                        // The text shows the icon and name, while the tag keeps the raw stored
                        // value. There is no break, so the last matching option wins.
                        if(option == value) {
                            val displayText =
                                ((countryOption["option"] as? Map<*, *>?)?.get("icon") as? String).toString() + " " + (countryOption["country_of_residence_name"] as String?)
                            next_searchingAddress.editText!!.setText(displayText)
                            next_searchingAddress.editText!!.tag = value
                        }
                    }
                } else {
                    prismicDocument!!.prismicData!!.slices!!.forEach { slice ->
                        if(slice.primary.fieldName == key) {
                            slice.items!!.forEach { item ->
                                if(item.value == value) {
                                    next_searchingAddress.editText!!.setText(item.label)
                                    next_searchingAddress.editText!!.tag = value
                                }
                            }
                        }
                    }
                }
            } else if(next_step is EditText) {
                if (uid == "mt4-password" && key == "mt4_password") {
                    // The flag counts as set for true, for the number 1, or for "true" in any
                    // case.
                    val encrypted = when (val e = formData[uid]!!["encrypted"]) {
                        is Boolean -> e
                        is Number -> e.toInt() == 1
                        is String -> e.equals(
                            "true",
                            ignoreCase = true
                        )
                        else -> false
                    }
                    // An encrypted stored password is not shown; the field is left empty.
                    if(encrypted) {
                        next_step.setText("")
                    } else {
                        if (value is String) next_step.setText(value)
                    }
                } else if (value != "DD/MM/YYYY" && value is String) {
                    next_step.setText(value)
                }
            } else if (next_chk is CheckBox) {
                // A stored key checks its checkbox whatever the stored value is.
                next_chk.isChecked = true
            } else if (next_chk is SelectableOptionView) {
                next_chk.isSelected = true
            } else if (next_cardGroup != null) {
                for(index in 0 until next_cardGroup.childCount ) {
                    val chk = next_cardGroup.getChildAt(index) as? RadioButton
                    // The first radio button whose tag equals the stored value is checked.
                    if(chk?.tag == value) {
                        chk!!.isChecked = true
                        break
                    }
                }
            }
        }

        // special case for MT4 password toggles
        if(uid == "mt4-password"){
            choiceViews!!.forEach{ view ->
                if(view.fieldValue == formData[uid]!!["mt4_account_type"]) {
                    // performClick is used so the click listener runs, as it does for a user
                    // choice.
                    view.performClick()
                }
            }
        } else if(uid == "source-question") {
            // This runs after the generic mapping, so the others text is already restored. The
            // extra field and its title appear only when that text is non-empty.
            val othersField = includedLayout.findViewById<TextInputLayout>(fieldDataMap["txt_ob_others_input_layout_$uid"]?.id!!)
            val isFilled = othersField?.editText?.text?.toString()
            if(othersField != null && isFilled.isNullOrEmpty() == false) {
                othersField.visibility = View.VISIBLE
                includedLayout
                    .findViewById<View>(fieldDataMap["txt_ob_others_title_$uid"]?.id!!)
                    .visibility = View.VISIBLE
            }
        }
    }

    private fun routeStep(uid: String) {
        validateView(currentStep)

        // A step with no validity entry counts as invalid, and "extra-details" never advances from
        // here.
        if ((fieldValidity[currentStep] ?: false) && uid != "extra-details") {
            fieldNames.forEach { step ->
                if(currentStep.contains("$step,") || currentStep == (step)) {
                    checkScoreForLastPage()
                    return
                }
            }

            // The first-deposit step goes through the deposit warning instead of submitting
            // directly.
            if(currentStep == "first-deposit") {
                showDepositWarningIfNeeded()
            } else {
                setSubmitting()
            }
        }
    }

    private fun setupCountrySelector() {
        val selectorText     = findViewById<TextInputEditText>(R.id.personal_phone_selector)
        val selectorLayout   = findViewById<TextInputLayout>(R.id.personal_phone_selector_layout)
        // Relies on the edit text sitting two levels inside its TextInputLayout.
        val phoneSelectorTextLayout = (selectorText.parent.parent) as TextInputLayout
        // first throws when no slice has slice_id 2.
        phoneSelectorTextLayout.hint = prismicDocument?.prismicData?.slices?.first { it.primary.slice_id == 2 }?.primary?.countrySelectorPlaceholder
        selectorLayout.hint = prismicDocument?.prismicData?.slices?.first { it.primary.slice_id == 2 }?.primary?.placeholder
        bindPrismicHeader()

        // show the stored country name in the selector
        fillCountryField(answers["country_of_residence_name"] ?: "", selectorText, selectorLayout)

        selectorText.setOnClickListener {
            // Show country picker
            showCountryCodeSheet(this, selectorText, selectorLayout, it)
        }

        // forward every change of the phone number
        findViewById<TextInputEditText>(R.id.personal_phone_number)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // This also fires on programmatic setText, such as restoring the phone number.
                override fun afterTextChanged(s: Editable?) {
                    val phone = s.toString()
                    forwardPhoneNumber(this@OnboardingActivity, phone)
                }
            })

        // handle the keyboard's editor action on the phone number
        findViewById<TextInputEditText>(R.id.personal_phone_number).setOnEditorActionListener { v, actionId, event ->
            onDoneEditorAction(this, v, actionId, event)
        }
    }

    private fun bindPrismicHeader() {
        // For example, "personal-details" becomes "personal_details" for building view names. A
        // null document uid throws here.
        val layoutIdStr = prismicDocument?.uid!!.replace("-","_")

        prismicDocument?.prismicData?.icon?.url?.let { url ->
            withViewByUid<ImageView>(layoutIdStr, "icon") { view ->
                bindIconSize(url, this, view)
            }
        }

        prismicDocument?.prismicData?.title?.get(0)?.text?.let { text ->
            withViewByUid<TextView>(layoutIdStr, "title") { view ->
                setViewText(text, view)
            }
        }

        prismicDocument?.prismicData?.description?.get(0)?.text?.let { text ->
            withViewByUid<TextView>(layoutIdStr, "description") { view ->
                setLabelText(text, view)
            }
        }
    }
    companion object {
        /**
         * Only two choices are expected: selecting one clears the other, and getOrNull tolerates a
         * missing view.
         */
        private fun selectChoice(choiceView: SelectableOptionView, index: Int, activity: OnboardingActivity, view: View) {
            choiceView.isSelected = true
            // deselect the other of the two choices
            if (index == 0) {
                activity.choiceViews.getOrNull(1)?.isSelected = false
            } else {
                activity.choiceViews.getOrNull(0)?.isSelected = false
            }
        }
        /**
         * Moves the bottom buttons above the soft keyboard while it is shown
         */
        private fun adjustForKeyboard(activity: OnboardingActivity) {
            // A visible frame bottom more than 15% above the container height counts as an open
            // keyboard. For example, height 2000 and rect.bottom 1200 give 800 > 300, so the
            // buttons move up by 800; rect.bottom 1900 gives 100, so they reset to 0.
            val rect = Rect()
            activity.findViewById<View>(R.id.fragment_container).getWindowVisibleDisplayFrame(rect)
            val screenHeight = activity.findViewById<View>(R.id.fragment_container).height
            val keypadHeight = screenHeight - rect.bottom
            if (keypadHeight > screenHeight * 0.15) {
                activity.continueButton .translationY = -keypadHeight.toFloat()
                activity.submitButton.translationY = -keypadHeight.toFloat()
            } else {
                activity.continueButton.translationY  = 0f
                activity.submitButton.translationY = 0f
            }
        }
        /**
         * Opens the spinner's dropdown the same way a tap would.
         */
        private fun openCountrySpinner(activity: OnboardingActivity, view: View) {
            // Perform a click on Spinner to show countries
            activity.findViewById<Spinner>(R.id.country_spinner).performClick()
        }
    }
}

package com.pribeza.finsamobile

import auth.AuthProvider
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.pribeza.finsamobile.onboarding.ContentBottomSheet
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.SumsubAPI
import com.pribeza.finsamobile.util.ActivityUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.internal.LinkedTreeMap
import dialogs.AlertBuilder
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import base.BaseActivity
import app.signup.SignupFieldRules
import app.signup.SignupViews
import app.signup.StringsManager
import app.signup.ValidationRules
import loading.LoadingDialogs
import v3.CountryRestrictions
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import common.KeyValuePair

class OnboardingActivity : BaseActivity() {

    private var countryStatus: String? = null
    private lateinit var countryOptions: List<Map<String, Any?>>
    private val formValues = mutableMapOf<String, String>()
    private val fieldNames = mutableListOf<String>()
    private lateinit var formData: MutableMap<String, Map<String, Any>>
    private val orderedValues = LinkedHashMap<String, String>()

    // Uid of the current item within the page
    private var currentUid : String? = null
    private lateinit var currentStep: String

    private var auth0Provider: AuthProvider? = null

    private val contentManager = PrismicContentManager()
    private var prismicDocument: PrismicContentManager.PageData? = null


    private var isSubmitting = false
    private var isProcessing = false
    private var dialogTag: String? = null // Tag of the shown country picker sheet

    private val answers = mutableMapOf<String, String>() // User answers

    data class FieldData(val id: Int, var required: Boolean)


    private fun loadOnboardingData() {
        LoadingDialogs.show(this)
        val activity = this
        OnboardingAPI.fetchOnboarding(formData) { result ->
            onSignupResult(activity, result)
        }
    }

    private fun hideLoaderOnUi() {
        LoadingDialogs.hide()
    }

    private fun hideLoader() {
        LoadingDialogs.hide()
    }

    private fun showLoader(activity: OnboardingActivity) {
        LoadingDialogs.show(activity)
    }

    /**
     * The loader is hidden first so the alert is not shown beneath it.
     */
    private fun showAlert(activity: OnboardingActivity, msg: String) {
        LoadingDialogs.hide()
        AlertBuilder(activity)
            .setTitle(msg)
            .setPositiveButton("OK") { dialog, which -> ignoreDialogOk(dialog, which) }
            .create()
            .show()
    }

    /**
     * This one instance serves both the phone code and nationality pickers.
     */
    private var countryCodeSheet : CountryPickerSheet = CountryPickerSheet()

    // Returns the next page uid, followed by the item uid when the page shows an item
    private fun resolveNextPath(): String {
        // While the current item is flagged "not_last", the page is kept and "pageUid,nextItemUid"
        // is returned. In that case the content manager is not asked for a new page.
        val page = prismicDocument
        if (page != null && page.hasItemFlag(currentUid, "not_last", answers)) {
            return prismicDocument!!.uid + "," + prismicDocument!!.nextItemUid(currentUid, answers)
        }
        // Answers are handed to the content manager before nextPage is called.
        contentManager.applyAnswers(answers)
        val nextPage = contentManager.nextPage(prismicDocument)
        prismicDocument = nextPage
        // By this point prismicDocument already holds the new page, which may be null. An empty
        // string means there is no page content to show.
        if (nextPage?.prismicData == null) {
            return ""
        }
        // currentUid keeps the first item only when that item is flagged "is_first". Otherwise it
        // is reset to null and only the page uid is returned. Example: page "address" whose first
        // item "zip" is flagged gives "address,zip".
        val itemUid = prismicDocument!!.firstItemUid(answers)
        currentUid = itemUid
        return itemUid?.let {
            if (prismicDocument!!.hasItemFlag(it, "is_first", answers)) {
                prismicDocument!!.uid + "," + it
            } else {
                currentUid = null
                prismicDocument!!.uid
            }
        } ?: prismicDocument!!.uid
    }

    private fun populateContent() {
        // Dashes become underscores to build the view uid prefix, e.g. "country-of-residence"
        // gives "country_of_residence". This throws if there is no page or it has no uid.
        val uidPrefix = prismicDocument?.uid!!.replace("-", "_")

        // Icon
        prismicDocument?.prismicData?.icon?.let { icon ->
            icon.url?.let { url ->
                withViewByUid<ImageView>(uidPrefix, "icon") { view ->
                    loadIcon(url, view)
                }
            }
        }
        // Title
        prismicDocument?.prismicData?.title?.let { title ->
            title.get(0)?.let { text ->
                text.text?.let { title ->
                    withViewByUid<TextView>(uidPrefix, "title") { view ->
                        setTitleText2(title, view)
                    }
                }
            }
        }
        // Description
        prismicDocument?.prismicData?.description?.let { description ->
            description.get(0)?.let { text ->
                text.text?.let { desc ->
                    withViewByUid<TextView>(uidPrefix, "description") { view ->
                        setDescriptionText2(desc, view)
                    }
                }
            }
        }

        prismicDocument?.prismicData?.slices?.let { sliceList ->
            findViewById<TextView>(R.id.info_textview).apply {
                // The slice with slice_id 6 supplies the link text and slice_id 5 the exit label.
                // Defaults apply when no such slice is found.
                text =
                    sliceList.find { it.primary.slice_id == 6 }?.primary?.displayText ?: "Why has this happened?"
                // OR keeps the existing paint flags and adds underline.
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
            findViewById<Button>(R.id.exit_button).text =
                sliceList.find { it.primary.slice_id == 5 }?.primary?.displayText ?: "Exit"
        }

        // Set click listeners
        val activity = this
        // Listeners are set even when the page has no slices.
        findViewById<TextView>(R.id.info_textview).setOnClickListener { view -> showInfoSheet(activity, view) }
        findViewById<Button>(R.id.exit_button).setOnClickListener { view -> onExitClicked2(activity, view) }

    }

    private fun showInfoSheet(activity: OnboardingActivity, view: View) {
        val contentItems = activity.prismicDocument?.prismicData?.slices
        val contentBottomSheet = ContentBottomSheet.newInstance(contentItems)
        contentBottomSheet.show(activity.supportFragmentManager, contentBottomSheet.tag)
        contentBottomSheet.listener = InfoSheetListener(activity, contentBottomSheet)
    }

    private fun resumeSumsubVerification(activity: OnboardingActivity) {
        // Nothing happens unless the current step is "sumsub-verification".
        if (activity.currentStep == "sumsub-verification") {
            activity.resetPendingState()
        }
    }

    private fun pingDomain(domain: String) {
        val request = Request.Builder()
            .url("https://$domain")
            .build()
        // A new client is built for each ping, with a 30-second connect, read and write timeout.
        // OkHttp reports the result to DomainCheckCallback off the main thread.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
            .newCall(request)
            .enqueue(DomainCheckCallback(domain, this));
    }

    private fun showPendingStatus(activity: OnboardingActivity) {
        val button = activity.findViewById<MaterialButton>(R.id.get_started_button)
        button.text = "Pending      >"
    }

    private fun showTemporarilyDeclined(activity: OnboardingActivity) {
        val button = activity.findViewById<MaterialButton>(R.id.get_started_button)
        button.text = "Rejected      >"

        AlertBuilder(activity)
            .setTitle("Verification Failed")
            .setMessage("Applicant has been temporarily declined")
            .setPositiveButton("Ok") { dialog, which ->
                onTemporarilyDeclinedOk(activity, dialog, which)
            }
            .show()
    }

    private fun showVerificationFailed(activity: OnboardingActivity) {

        activity.findViewById<MaterialButton>(R.id.get_started_button).text = "Rejected"
        AlertBuilder(activity)
            .setTitle("Verification Failed")
            .setMessage("Applicant Misconfigured")
            .setPositiveButton("Ok") { dialog, which ->
                onVerificationFailedOk(activity, dialog, which)
            }
            .show()
    }

    private fun checkApplicantIdAndContinue(activity: OnboardingActivity) {
        LoadingDialogs.hide()
        // A missing, non-string or empty applicant_id starts a new verification. Otherwise
        // verification resumes after 300 ms on the main looper.
        val applicantId : String? = (activity.prismicDocument?.history?.firstOrNull { it.key == "applicant_id" }?.value as? String)
        if (applicantId.isNullOrEmpty()) {
            activity.startSumsubVerification()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                activity.resumeSumsubVerification(activity)
            }, 300)
        }
    }

    private fun validatePhoneNumber(phoneNumber: String) {
        val editTextCountryCode: TextInputLayout = findViewById(R.id.phone_country_code)
        // Validity depends on the prefix currently shown in the country code field.
        val isValid = ValidationRules.isValidPhone(phoneNumber, editTextCountryCode.prefixText.toString())
        // If the container has no TextInputLayout, no error is shown, but validateView still runs.
        SignupViews.textInputLayoutOf(findViewById<View>(R.id.phone_number_container))?.let {
            if (isValid) {
                it.error = null
            } else {
                it.error = StringsManager.messages()["enter_valid_phone_number"]
            }
        }
        this.validateView(this.currentStep)
    }

    private fun applySumsubResponse(
        activity: OnboardingActivity,
        applicant: SumsubAPI.SumsubApiResponse?,
        applicantId: String?
    ) {
        // The applicant id is read from history before the clear below. An id already in history
        // wins over SumsubAPI.applicantId().
        var uid = activity.prismicDocument?.history?.firstOrNull { it.key == "applicant_id" }?.value as? String
            ?: SumsubAPI.applicantId()
        // History is rebuilt from scratch here, so any other entries are dropped.
        activity.prismicDocument!!.history.clear()
        val history = activity.prismicDocument!!.history
        // An empty id falls back to the applicant's id, or to "" when there is no applicant.
        if (uid.isEmpty()) {
            uid = applicant?.id ?: ""
        }
        history.add(KeyValuePair("applicant_id", uid))
        history.add(KeyValuePair("enter_info_manually", activity.contentManager.isAutoAdvance))

        // Extract sumsub Applicant data
        val fullName = applicant?.info?.firstName
        val sumsubLastName = applicant?.info?.lastName
        val dob = applicant?.info?.dob
        val address = applicant?.info?.addresses?.firstOrNull()

        // Update separate step details
        fullName?.let {
            history.add(KeyValuePair("first_name", it))
            // Without a last name, the last space-separated word of the first name is used, e.g.
            // "Ana Maria" gives "Maria".
            history.add(KeyValuePair("last_name", sumsubLastName ?: it.split(" ").last()))
            // skipValidation, allowBack and showProgress are each false when their field (name,
            // date of birth, address) is present and true when it is missing.
            activity.contentManager.skipValidation = false
        } ?: run {
            activity.contentManager.skipValidation = true
        }
        dob?.let {
            history.add(KeyValuePair("date_of_birth", it))
            activity.contentManager.allowBack = false
        } ?: run {
            activity.contentManager.allowBack = true
        }
        address?.let {
            history.add(KeyValuePair("addr_zip", it.postCode?: "postCode"))
            history.add(KeyValuePair("addr_line_1", it.street?: "street"))
            history.add(KeyValuePair("addr_line_2", it.subStreet?: "subStreet"))
            history.add(KeyValuePair("addr_city", it.town?: "town"))
            activity.contentManager.showProgress = false
        } ?: run {
            activity.contentManager.showProgress = true
        }



        // This is true whenever the two codes differ, including when only one of them is null.
        // When both are null it is false.
        history.add(KeyValuePair("countriesDoNotMatch", (applicant?.info?.country != (activity.formData["country-of-residence"]?.get("country_iso3_code") as String?))))

        // The sumsub steps are removed from formData before collectFormData runs.
        if(activity.formData["address-sumsub"] != null) {
            activity.formData.remove("address-sumsub")
        }

        if(activity.formData["name-sumsub"] != null) {
            activity.formData.remove("name-sumsub")
        }

        if(activity.formData["date-of-birth-sumsub"] != null) {
            activity.formData.remove("date-of-birth-sumsub")
        }

        activity.collectFormData()
        activity.runOnUiThread {
            checkApplicantIdAndContinue(activity)
        }

    }


    private fun applyCountryOfResidence(
        countryOfResidency: String,
        txtCountryCode: TextInputEditText,
        editTextPhoneNumber: TextInputLayout,
        applyInput: Boolean = false
    ) {
        // Names are matched by substring, so the first country whose name contains the text wins.
        val selectedCountry = countryCodeSheet.countries.firstOrNull {
            it.country_of_residence_name.contains(countryOfResidency)
        }
        selectedCountry?.let { country ->
            if (applyInput) {
                prismicDocument?.history?.clear()
                prismicDocument?.history?.add(
                    KeyValuePair("phone_country_code", SignupFieldRules.getCountryDialInfo(country.option.value))
                )
            }
            val code = country.phone_number_prefix
            txtCountryCode.setText(country.option.icon)
            editTextPhoneNumber.prefixText = code
        } ?: run {
            // An unmatched country name throws instead of leaving the fields unchanged.
            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }
    }

    private fun setTitleText2(title: String, view: TextView) {
        view.text = title
    }

    private fun loadIcon(url: String, view: ImageView) {
        SignupViews.loadIconInto(view, url)
    }

    private fun setDescriptionText2(description: String, view: TextView) {
        view.text = description

    }

    private fun showCountryPicker(activity: OnboardingActivity, view: View) {
        // The return inside forEach leaves the whole function, so no picker opens while any bottom
        // sheet is shown.
        activity.supportFragmentManager.fragments.forEach {
            if (it is BottomSheetDialogFragment) return
        }

        if(activity.supportFragmentManager.findFragmentByTag(activity.dialogTag) as CountryPickerSheet? == null) {
            activity.countryCodeSheet.show(activity.supportFragmentManager, activity.countryCodeSheet.tag)
            // Only this picker records dialogTag. The nationality picker shows the same sheet
            // without recording it.
            activity.dialogTag = activity.countryCodeSheet.tag.toString()
            // Both pickers share one countryCodeSheet instance, so the listener set last decides
            // which field a selection goes to.
            activity.countryCodeSheet.selectionListener = {
                onPhoneCountrySelected(activity, it)
            }
        }
    }

    private fun onPhoneCountrySelected(activity: OnboardingActivity,value: String) {
        ActivityUtils.activityOf(activity)?.let {
            ActivityUtils.hideKeyboard(it)
        }
        activity.applyPhoneCode(value)
    }

    private fun showNationalityPicker(
        activity: OnboardingActivity,
        view: View
    ) {
        // Do not open the picker while a bottom sheet is shown
        activity.supportFragmentManager.fragments.forEach {
            if (it is BottomSheetDialogFragment) return
        }

        // Show the country picker and handle the selected country
        if (activity.supportFragmentManager.findFragmentByTag(activity.dialogTag) as CountryPickerSheet? == null) {
            // Show the country picker
            activity.countryCodeSheet.show(
                activity.supportFragmentManager,
                activity.countryCodeSheet.tag
            )

            activity.countryCodeSheet.selectionListener = {
                onNationalitySelected(activity, it)
            }
        }
    }

        private fun onNationalitySelected(activity: OnboardingActivity,nationalityCountry: String) {
            activity.findViewById<TextInputEditText>(R.id.txt_nationality_country_picker)  .setText(nationalityCountry)

            // Everything after the first five characters is compared with option labels. Input
            // shorter than five characters throws.
            val countryName = nationalityCountry.substring(5)
            for (country in activity.countryOptions) {
                if (countryName == (country["option"] as? Map<*, *>)?.get("label")) {
                    // The option's value is stored as the answer, not its label.
                    activity.answers["nationality"] = (country["option"] as? Map<*, *>)?.get("value") as String
                    val infoSlice = activity.prismicDocument?.infoBoxSlice
                    val nationalityRegulatorState = CountryRestrictions.findRegulator(countryName, activity.countryOptions)
                    // "banned" is compared with the string "true", not a boolean.
                    if(country["banned"] == "true") {
                        infoSlice?.items!!.forEach {
                            if(it.conditionalField!!.contains("banned")) {
                                val infoBoxMessage = (((it.text as ArrayList<*>).get(0) as LinkedTreeMap<*, *>).get("text") as String)
                                    .replace("{country_of_residence_name}", countryName)
                                    .replace("{banned_country_message}", "$countryName citizens")
                                val backgroundColor = it.backgroundColor.toString()
                                // The message is shown only when residence or nationality is
                                // "Banned", or when both states are equal. The checkbox is hidden
                                // and unchecked for every banned item either way.
                                if(activity.countryStatus == "Banned" || nationalityRegulatorState == "Banned" || activity.countryStatus == nationalityRegulatorState) {
                                    activity.showJurisdictionMessage(infoBoxMessage, backgroundColor, activity.answers)
                                }
                                activity.findViewById<CheckBox>(R.id.agreementCheckBox).visibility = CheckBox.GONE
                                activity.findViewById<CheckBox>(R.id.agreementCheckBox).isChecked = false
                            }
                        }
                    } else {
                        infoSlice?.items!!.forEach {
                            var conditionalField = it.conditionalField ?: ""
                            var conditionalValue = it.conditionalValue ?: ""
                            // Items without a banned condition get it appended, so they match only
                            // when the banned answer is "false". Example: "nationality" / "a"
                            // becomes "nationality,banned" / "a,false".
                            if(!it.conditionalField!!.contains("banned")) {
                                conditionalField += ",banned"
                                conditionalValue += ",false"
                            }
                            val condition = SignupFieldRules.parseConditionMap(conditionalField, conditionalValue)
                            if(SignupFieldRules.matchesCondition(condition, activity.answers)) {
                                val infoBoxMessage = (((it.text as ArrayList<*>).get(0) as LinkedTreeMap<*, *>).get("text") as String)
                                    .replace("{country_of_residence_name}", countryName)
                                    .replace("{banned_country_message}", countryName)
                                val backgroundColor = it.backgroundColor.toString()
                                activity.showJurisdictionMessage(infoBoxMessage, backgroundColor, activity.answers)
                            }
                        }
                        activity.findViewById<CheckBox>(R.id.agreementCheckBox).visibility = CheckBox.VISIBLE
                    }
                    activity.validateView(activity.currentStep)
                    // Only the first option with a matching label is used.
                    break
                }
            }

        }
        private fun onExitClicked2(activity: OnboardingActivity,view: View) {
            activity.finish()
        }


    private fun onTemporarilyDeclinedOk(activity: OnboardingActivity, dialog: DialogInterface, which: Int) {
        activity.setPendingState(false)
    }

    private fun onVerificationFailedOk(activity: OnboardingActivity, dialog: DialogInterface, which: Int) {
        activity.setPendingState(false)

    }

    private fun onSignupResult(activity: OnboardingActivity, result: String) {
        // Any result without "account created" is shown as an alert with its quotes removed, and
        // the activity stays open.
        if (!result.contains("account created")) {
            val cleaned = result.replace("\"", "")
            activity.runOnUiThread { showAlert(activity, cleaned) }
            return
        }
        activity.runOnUiThread { hideLoaderOnUi() }
        val resultIntent = Intent().apply {
            // On success, the signup token is returned to the caller with RESULT_OK.
            putExtra("signup_token", OnboardingAPI.signupToken())
        }
        activity.setResult(RESULT_OK, resultIntent)
        activity.finish()
    }

    private fun ignoreDialogOk(dialog: DialogInterface, which: Int) {
        // Ignore
    }
}

package com.pribeza.finsamobile

import android.content.DialogInterface
import android.os.CountDownTimer
import android.text.Html
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import auth.AuthProvider
import base.BaseActivity
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.SumsubAPI
import com.pribeza.finsamobile.util.ToastWrapper
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import common.KeyValuePair
import loading.LoadingDialogs
import app.logging.AppLog
import org.json.JSONArray
import org.json.JSONObject
import app.signup.StringsManager
import java.util.Locale

class OnboardingActivity : BaseActivity() {

    private var auth0Provider: AuthProvider? = null

    // Id of a form field and whether it is required.
    data class FieldData(val id: Int, var required: Boolean)

    private var formData: Map<String, Map<String, Any>>? = null
    private val formValues = mutableMapOf<String, String>()

    private val contentCache: LinkedHashMap<String, PrismicContentManager.PageData> = linkedMapOf()
    private lateinit var contentManager: PrismicContentManager
    private var currentUid: String? = null
    private var prismicDocument: PrismicContentManager.PageData? = null

    private lateinit var addressInput: AutoCompleteTextView

    private var currentFieldName: String? = null
    private var currentStep: String? = null
    private lateinit var valueList: List<String>

    private lateinit var answers: MutableMap<String, String>
    private lateinit var answers2: LinkedHashMap<String, String>

    private var isSubmitting: Boolean = false
    private var consentGiven: Boolean = false

    private fun refreshLanguage(lang: String, refreshView: Boolean) {
        val oldCode = formValues[lang]
        // Cached translations are dropped before the language changes, so the lookups below use
        // their fallbacks.
        contentManager.translatedStrings.clear()
        if (lang != contentManager.language2) {
            // Last word of the stored label followed by the upper-case language code
            val suffix = oldCode?.split(" ")?.last()?.let { "$it ${lang.uppercase(Locale.getDefault())}" } ?: ""
            addressInput.setText(suffix)
            findViewById<AutoCompleteTextView>(R.id.address_input).setText(suffix)
        }
        // Set only after the comparison above, so that check sees the previous language.
        contentManager.language2 = lang

        // With no document loaded, only the address input changes.
        if (prismicDocument != null) {
            val prismicData = loadPrismicData()
            if (prismicData != null) {
                val slices = prismicData.get("slices") as? JSONArray

                val valPage = contentManager.getPageContent("validation-messages")
                if (valPage == null) {
                    // Copies the defaults, so the clear() below never empties defaultStringsMap
                    // itself.
                    StringsManager.translatedMap = StringsManager.defaultStringsMap.toMap().toMutableMap()
                } else {
                    val dataObj = valPage["data"] as? JSONObject
                    val valSlices = dataObj?.get("slices") as? JSONArray
                    var validationSlice: JSONObject? = null
                    if (valSlices != null) {
                        // The first slice whose primary.language equals lang wins. If none
                        // matches, the defaults are used.
                        for (i in 0 until valSlices.length()) {
                            val item = valSlices.optJSONObject(i)
                            if (item?.optJSONObject("primary")?.optString("language") == lang) {
                                validationSlice = item
                                break
                            }
                        }
                    }
                    if (validationSlice != null) {
                        val primary = validationSlice.getJSONObject("primary")
                        // The whole map is replaced. Keys with empty values are skipped, so they
                        // end up absent rather than blank.
                        StringsManager.translatedMap.clear()
                        val keys = primary.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val value = primary.optString(key, "")
                            if (value.length > 0) StringsManager.translatedMap[key] = value
                        }
                    } else {
                        StringsManager.translatedMap = StringsManager.defaultStringsMap.toMap().toMutableMap()
                    }
                }

                // English titles come from each view's tag. Other languages replace a title only
                // when an item's value equals that tag, otherwise the old text stays.
                if (lang == "en") {
                    findViewById<TextView>(R.id.btn_deposit_title).text = findViewById<TextView>(R.id.btn_deposit_title).tag.toString()
                    findViewById<TextView>(R.id.btn_withdraw_title).text = findViewById<TextView>(R.id.btn_withdraw_title).tag.toString()
                    findViewById<TextView>(R.id.btn_trade_title).text = findViewById<TextView>(R.id.btn_trade_title).tag.toString()
                } else {
                    val sectionData = (contentManager.translationsByUid["sections"] as? Map<*, *>)?.get("data") as? JSONObject
                    val sectionSlices = sectionData?.get("slices") as? JSONArray
                    if (sectionSlices != null) {
                        for (i in 0 until sectionSlices.length()) {
                            val item = sectionSlices.getJSONObject(i)
                            // getJSONObject throws JSONException when a slice has no primary
                            // object.
                            if (item.getJSONObject("primary").optString("language") == lang) {
                                val sectionItems = item.getJSONArray("items")
                                for (j in 0 until sectionItems.length()) {
                                    val itemObj = sectionItems.optJSONObject(j)
                                    if (findViewById<TextView>(R.id.btn_deposit_title).tag == itemObj?.optString("value")) {
                                        findViewById<TextView>(R.id.btn_deposit_title).text = itemObj?.optString("label")
                                    }
                                    if (findViewById<TextView>(R.id.btn_withdraw_title).tag == itemObj?.optString("value")) {
                                        findViewById<TextView>(R.id.btn_withdraw_title).text = itemObj?.optString("label")
                                    }
                                    if (findViewById<TextView>(R.id.btn_trade_title).tag == itemObj?.optString("value")) {
                                        findViewById<TextView>(R.id.btn_trade_title).text = itemObj?.optString("label")
                                    }
                                }
                            }
                        }
                    }
                }

                if (currentStep == "welcome") {
                    // Example: the uid "country-of-residence" is passed as "country_of_residence".
                    val pageUid = (prismicDocument?.uid ?: "").replace("-", "_")
                    val titleArr = prismicData.optJSONArray("title")
                    if (titleArr != null) {
                        // Only the first title element is used, and empty text leaves the view
                        // unchanged.
                        val titleObj = titleArr.optJSONObject(0)
                        if (titleObj != null) {
                            val text = titleObj.optString("text")
                            if (text.length > 0) {
                                withViewByUid<TextView>(pageUid, "title") { setTitleText(text, it) }
                            }
                        }
                    }
                    val descArr = prismicData.optJSONArray("description")
                    if (descArr != null) {
                        val descObj = descArr.optJSONObject(0)
                        if (descObj != null) {
                            val text = descObj.optString("text")
                            if (text.length > 0) {
                                withViewByUid<TextView>(pageUid, "description") { setDescriptionText(text, it) }
                            }
                        }
                    }
                }

                // Runs before the slice loop, so the texts set below land on the views present
                // after this call.
                if (refreshView && currentStep != "welcome") {
                    inflateStepView(prismicDocument!!.uid, true, true)
                }

                if (slices != null) {
                    for (i in 0 until slices.length()) {
                        val sliceObj = slices.getJSONObject(i)
                        val primary = sliceObj.getJSONObject("primary")
                        // optInt gives 0 when slice_id is missing, and 0 matches none of the known
                        // branches.
                        val sliceId = primary.optInt("slice_id")
                        when (prismicDocument?.uid) {
                            "welcome" -> {
                                when (sliceId) {
                                    2 -> findViewById<TextInputLayout>(R.id.input_email_layout).hint = primary.optString("placeholder")
                                    3 -> findViewById<TextInputLayout>(R.id.input_password_layout).hint = primary.optString("placeholder")
                                    4 -> findViewById<MaterialButton>(R.id.btn_continue).text = primary.optString("name")
                                    7 -> findViewById<MaterialButton>(R.id.btn_back).text = primary.optString("name")
                                    8 -> findViewById<MaterialButton>(R.id.btn_continue_welcome).text = primary.optString("displayText")
                                }
                            }
                            "country-of-residence" -> {
                                when (sliceId) {
                                    2 -> findViewById<TextInputLayout>(R.id.address_input_layout).hint = primary.optString("placeholder")
                                    3 -> findViewById<TextInputLayout>(R.id.confirmation_address_input_layout).hint = primary.optString("placeholder")
                                }
                            }
                            "platform-selection" -> {
                                when (sliceId) {
                                    2 -> findViewById<MaterialButton>(R.id.btn_back_platform).text = primary.optString("changeText")
                                }
                            }
                            "first-deposit" -> {
                                when (sliceId) {
                                    5 -> {
                                        findViewById<MaterialButton>(R.id.btn_back_platform).text = primary.optString("buttonText")
                                        findViewById<MaterialButton>(R.id.btn_back_platform).text = primary.optString("secondButtonText")
                                    }
                                }
                            }
                            else -> {
                                val hint = primary.optString("placeholder").takeIf { it.length > 0 }
                                if (hint != null) {
                                    // A failed lookup or cast is logged, and the loop goes on with
                                    // the next slice.
                                    try {
                                        withViewByUid<TextView>(primary.optString("fieldName"), "txt_ob") { setFieldHint(hint, it) }
                                    } catch (e: Exception) {
                                        AppLog.wtf("Error: $e")
                                    }
                                }
                            }
                        }
                        val actionType = primary.optString("actionType")
                        val displayText = primary.optString("displayText")
                        // optString returns the text "null" for a JSON null, so that value is
                        // filtered out too.
                        if (displayText.length > 0 && displayText != "null") {
                            if (actionType == "back") {
                                getSubmitButton().text = displayText
                            } else if (actionType == "continue") {
                                // The welcome page keeps its own continue text from slice 8.
                                if (prismicDocument?.uid != "welcome") getContinueButton().text = displayText
                                if (prismicDocument?.uid == "platform-selection") findViewById<MaterialButton>(R.id.btn_continue_platform).text = displayText
                            }
                        }
                    }
                }

                // Throws if currentStep is null.
                validateFieldView(currentStep!!)
                if (currentStep == "welcome") {
                    findViewById<TextView>(R.id.txt_or).text = contentManager.translatedStrings["lbl_or"] as String? ?: "or"
                }
            }
        }
    }

    private val fieldValidity: HashMap<String, Boolean> = hashMapOf()
    private var countdownTimer: CountDownTimer? = null

    // ------------------------------------------------------------------
    // Sumsub UI setup
    // ------------------------------------------------------------------

    private fun populateSumsubScreen(pageUid: String) {
        // When auto-advance is enabled, the pending state is cleared while this screen is shown.
        if (OnboardingAPI.isAutoAdvanceEnabled()) setPendingState(false)
        // Both translations and fallbacks may contain HTML tags, which are rendered here.
        findViewById<TextView>(R.id.tv_sumsub_desc).text = HtmlCompat.fromHtml(
            contentManager.translatedStrings["sumsub_desc"] as String?
                ?: "You're about to submit sensitive data to <b>Trade Nation</b>. If you received this link from a suspicious source, please close this page and notify us immediately.",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        findViewById<TextView>(R.id.tv_sumsub_verification).text = HtmlCompat.fromHtml(
            contentManager.translatedStrings["sumsub_verification"] as String?
                ?: "\"TRADE NATION\" VERIFICATION",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        // The label gets six spaces and a ">" added after it.
        findViewById<MaterialButton>(R.id.btn_submit_sumsub).text =
            "${contentManager.translatedStrings["btn_confirm"] as String? ?: "Confirm"}      >"
        findViewById<TextView>(R.id.tv_enter_manually).text = Html.fromHtml(
            "<u>${contentManager.translatedStrings["enterInformationManually"] as String?
                ?: "Enter Information Manually"}</u>"
        )
        // The activity is captured for the companion handlers, which take it as an argument.
        val activity = this
        findViewById<TextView>(R.id.tv_enter_manually).setOnClickListener { onEnterManuallyClicked(activity, it) }
        findViewById<MaterialButton>(R.id.btn_submit_sumsub).setOnClickListener { onSubmitSumsub(activity, it) }
    }

    companion object {

        private fun onBackClicked(activity: OnboardingActivity, view: View) { activity.onBackPressed() }

        private fun setTitleText(text: String, view: TextView) { view.text = text }
        private fun setDescriptionText(text: String, view: TextView) { view.text = text }
        private fun setFieldHint(hint: String, view: TextView) {
            // The literal "null" is dropped. The field must sit two levels below a
            // TextInputLayout, or the cast throws.
            if (hint == "null") return
            (view.parent.parent as TextInputLayout).hint = hint
        }
        private fun showLoader(activity: OnboardingActivity, view: View) { activity.findViewById<View>(R.id.loader_container).visibility = View.VISIBLE }

        private fun onExitClicked(activity: OnboardingActivity, view: View) : Boolean {
            MaterialAlertDialogBuilder(activity).setTitle("Exit Signup")
                .setMessage("Are you sure you want to exit the signup process?")
                .setPositiveButton("Yes") { di, which -> onExitConfirmed(activity, di, which) }
                .setNegativeButton("No", null)
                .show()
            // true marks the event as handled. The activity finishes only after "Yes".
            return true
        }

        private fun onExitConfirmed(activity: OnboardingActivity, dialog: DialogInterface, which: Int) {
            activity.finish()
        }

        /**
         * On success the dialog is shown on the UI thread and the loader hidden. On failure the
         * stored applicant id is cleared and the config reloaded.
         */
        private fun onSumsubResult(activity: OnboardingActivity, success: Boolean) {
            if (success) {
                activity.runOnUiThread { showUserExistsDialog(activity) }
                LoadingDialogs.hide()
            } else {
                SumsubAPI.applicantId = ""
                OnboardingAPI.loadConfig { items, onError -> onConfigLoaded(activity, items, onError) }
            }
        }

        private fun onSumsubDismissed(activity: OnboardingActivity, dialog: DialogInterface, which: Int) {
            activity.finish()
        }

        private fun onEnterManuallyClicked(activity: OnboardingActivity, view: View) {
            // Refreshes the applicant_id history entry before it is read below.
            activity.putApplicantId()
            val applicantEntry = activity.prismicDocument?.history?.firstOrNull { it.key == "applicant_id" }
            val applicantId = applicantEntry?.value?.toString()
            // Manual entry continues only with a non-empty applicant id. Otherwise the user is
            // told to submit again.
            if (applicantEntry != null && applicantId != null && applicantId.length != 0) {
                activity.contentManager.autoAdvance = true
                // The auto-advance flag is also recorded in the history as enter_info_manually
                // before the form data is collected.
                activity.prismicDocument?.history!!.add(KeyValuePair("enter_info_manually", activity.contentManager.autoAdvance))
                activity.collectFormData()
                activity.setPendingState()
                return
            }
            Toast.makeText(activity, "Invalid applicant id. Please submit sumsub again.", Toast.LENGTH_SHORT).show()
        }

        private fun onSubmitSumsub(activity: OnboardingActivity, view: View) {
            activity.startSumsubVerification2()
        }

        private fun updateApplicantId(activity: OnboardingActivity, sumsubApiResponse: SumsubAPI.SumsubApiResponse?, errorMessage: String?) {
            // Priority is a non-empty response id, then a non-empty SumsubAPI.applicantId, then
            // "". An empty id is still stored, and onEnterManuallyClicked then rejects it.
            val applicantId = sumsubApiResponse?.id?.takeIf { it.isNotEmpty() } ?: if (!SumsubAPI.applicantId.isNullOrEmpty()) SumsubAPI.applicantId else ""
            val applicantItem = KeyValuePair("applicant_id", applicantId)
            // Replaces an existing entry so the history holds one applicant_id. If prismicDocument
            // is null, the add below throws.
            val existingIndex = activity.prismicDocument?.history?.indexOfFirst { it.key == "applicant_id" } ?: -1
            if (existingIndex != -1) activity.prismicDocument?.history!!.set(existingIndex, applicantItem)
            else activity.prismicDocument?.history!!.add(applicantItem)
        }

        private fun showMessage(message: String, activity: OnboardingActivity) {
            // A blank message is replaced by a generic text, and the loader is always hidden.
            val msg = if (message.isBlank()) "Error or Unsuccessful" else message
            ToastWrapper.makeTextWithDuration(activity, msg, Toast.LENGTH_SHORT).show()
            LoadingDialogs.hide()
        }

        private fun onPlatformSelected(activity: OnboardingActivity, view: View) {
            val account = OnboardingAPI.selectedAccount()
            val uuid = account?.uuid
            // Nothing is recorded or submitted unless both the account and its uuid exist.
            if (account != null && uuid != null) {
                activity.answers["platform"] = uuid
                activity.collectFormData()
                activity.setPendingState()
            }
        }
    }

}

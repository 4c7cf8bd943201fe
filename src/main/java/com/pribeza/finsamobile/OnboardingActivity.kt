package com.pribeza.finsamobile

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AutoCompleteTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.SelectableOptionView
import com.pribeza.finsamobile.onboarding.SumsubAPI
import com.google.android.material.button.MaterialButton
import com.ixrevan.sns.core.data.model.SNSSDKState
import app.logging.AppLog
import okhttp3.Response
import java.util.concurrent.CountDownLatch
import android.content.DialogInterface
import android.text.Html
import androidx.core.text.HtmlCompat
import com.pribeza.finsamobile.util.ToastWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONArray
import org.json.JSONObject
import app.signup.StringsManager
import java.util.Locale
import com.auth0.android.Auth0
import android.graphics.Rect
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback as AuthCallback
import com.auth0.android.jwt.JWT
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.pribeza.finsamobile.onboarding.CountryPickerSheet
import com.pribeza.finsamobile.util.PreferencesManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import androidx.appcompat.app.AlertDialog
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import app.signup.SignupFieldRules
import app.signup.ValidationRules
import android.content.Context
import android.graphics.Paint
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioButton
import app.signup.SignupViews
import com.pribeza.finsamobile.onboarding.PrismicDataDeserializer
import com.pribeza.finsamobile.onboarding.component.CustomAutoCompleteTextView
import com.google.gson.GsonBuilder
import com.google.gson.internal.LinkedTreeMap
import v3.CountryRestrictions
import kotlin.jvm.internal.Ref
import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.Spinner
import android.content.Intent
import android.widget.Button
import com.pribeza.finsamobile.onboarding.ContentBottomSheet
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import com.pribeza.finsamobile.onboarding.OnboardingInfoSheet
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import androidx.core.content.res.ResourcesCompat
import android.annotation.TargetApi
import android.widget.AdapterView
import androidx.annotation.IdRes
import androidx.lifecycle.lifecycleScope
import com.pribeza.finsamobile.onboarding.DropdownItemSheet
import android.graphics.Typeface
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import com.google.android.material.divider.MaterialDivider
import androidx.core.graphics.drawable.DrawableCompat
import android.text.style.ImageSpan
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import java.io.IOException
import android.os.Bundle
import android.view.WindowManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Suppress("NestedLambdaShadowedImplicitParameter", "UNUSED_ANONYMOUS_PARAMETER", "RedundantVisibilityModifier")
@SuppressLint("SetTextI18n", "UseSwitchCompatOrMaterialCode")
class OnboardingActivity : BaseActivity() {

    private var autoCompleteView: AutoCompleteTextView? = null
    private var branchValue: String? = null
    private var currentSlice: PrismicContentManager.Slice? = null
    private var isPlatformInit = false
    private var phoneWatcher: TextWatcher? = null
    private var codeWatcher: TextWatcher? = null
    private var isDeclined = false
    private var instrumentData: OnboardingAPI.InstrumentData? = null
    var sumsubState: SNSSDKState? = null
    private var isMT4PasswordSet = false
    lateinit var addressResult: PrismicContentManager.AddressResult
    private var depositWarningShown = false
    private var isTransitioning = false
    private var isSubmitting = false
    private var isFinished = false
    private var activityCreated = false
    private val backButton: MaterialButton by lazy { findBackButton(this) }
    private val continueButton: MaterialButton by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<MaterialButton>(R.id.btnContinue)
    }
    private val contentManager = PrismicContentManager()
    internal var formData: MutableMap<String, MutableMap<String, Any?>> = LinkedHashMap()
    private var email = ""
    private var phoneNumber = ""
    private var previousUid = ""
    private var chosenIds: MutableList<String> = ArrayList()
    private val languages: Map<String, String> = mapOf(
        "en" to "English \ud83c\uddec\ud83c\udde7",
        "id" to "Indonesian \ud83c\uddee\ud83c\udde9",
        "de-ch" to "Swiss German \ud83c\udde8\ud83c\udded"
    )
    private val viewsByUid: LinkedHashMap<String, View> = LinkedHashMap()
    private val contentCache = LinkedHashMap<String, PrismicContentManager.PageData>()
    private var currentStep = "welcome"
    // Steps whose continue button triggers the score check instead of the plain validity check
    private val questionnaireSteps = listOf(
        "knowledge-questions", "experience-questions", "qualifier-questions",
        "asset-worth"
    )
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { adjustForKeyboard(this) }
    private var sumsubApplicantId = ""
    private var selectedPlatformId = ""
    private val storageFieldMapping: MutableMap<String, String> = LinkedHashMap()
    private val formTextWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // One watcher is shared by every field, and afterTextChanged gives no view. The edit
            // is therefore credited to the focused EditText. Text set on an unfocused field is not
            // forwarded, but validation still runs.
            val focused = this@OnboardingActivity.currentFocus
            if (focused is EditText) {
                validateField(focused, editable.toString())
            }
            validatePage(sessionToken)
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }
    private val multiSelectionListener =
        CompoundButton.OnCheckedChangeListener { button, isChecked -> onOptionCheckedChanged(button, isChecked) }
    private val cardGroupListener =
        RadioGroup.OnCheckedChangeListener { group, checkedId -> onCardGroupChecked(this, group, checkedId) }
    private val displayValues = LinkedHashMap<String, String>()
    private lateinit var auth0Provider: Auth0
    private var currentUid: String? = null
    private var prismicDocument: PrismicContentManager.PageData? = null
    private lateinit var addressInput: AutoCompleteTextView
    private var currentFieldName: String = ""
    private lateinit var valueList: List<String>
    private val answers = mutableMapOf<String, String>()
    /**
     * Maps a link's clickValue to the id of the modal slice it opens, for the checkbox slice being
     * built.
     */
    private val sliceIdsByClickValue = LinkedHashMap<String, String>()
    private var consentGiven = false
    private val fieldValidity = HashMap<String, Boolean>()
    private var countdownTimer: CountDownTimer? = null
    private var dropdownLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    // The platform data that the residence country's fetch stores as onboardingData.
    private var apiConfig: OnboardingAPI.PlatformSelectionData?
        get() = onboardingData
        set(value) { onboardingData = value }
    /**
     * Insertion order follows the order views are added to the page. Keys carry a prefix for the
     * kind of view: txt_ob_, chk_, search_, cardGroup_ob_, multiSelection_ob_, default_, title_,
     * description_.
     */
    private val fieldDataMap: MutableMap<String, FieldData> = LinkedHashMap()
    private var cardGroupItems: MutableMap<String, List<PrismicContentManager.Item>> = LinkedHashMap()
    // Track the current view data
    private var currentView: String? = null
    private var dialogTag: String? = null // Tag of the shown country picker sheet
    private var countryOptions: List<Map<String, Any?>> = emptyList()
    private lateinit var textWatcher: TextWatcher
    private lateinit var fieldWatcher: TextWatcher
    /**
     * This one instance serves both the phone code and nationality pickers.
     */
    private var countryCodeSheet : CountryPickerSheet = CountryPickerSheet()
    private var countryStatus: String = ""
    // UI
    internal var submitting: Boolean = false
    private var animating = false
    private val submitButton by lazy { findViewById<MaterialButton>(R.id.submit_onboarding_button) }
    private var choiceViews: MutableList<SelectableOptionView> = ArrayList()
    private var addressQuery: String = ""
    private var initializing: Boolean = false
    private val fieldNames = mutableListOf<String>()
    private val orderedValues = LinkedHashMap<String, String>()
    private var isProcessing = false
    private var selectedFieldName: String? = null
    private var isDataSetupComplete = false
    private var isGeneralLayoutSetupComplete = false
    private var pendingValue: String? = null
    private var storedValue: String? = null
    private lateinit var currentPageUid: String
    private var resultValue: String? = null
    private var keyboardShown: Boolean = false
    private var translationsLoaded: Boolean = false
    private var currentField: String = "placeholder"
    val currentSliceUid: String
        get() = addressQuery
    private var savedInput: String? = null
    private var isReady: Boolean = false
    internal var onboardingData: OnboardingAPI.PlatformSelectionData? = null
    internal var agreedToTerms: Boolean = false
    private var isRestarted: Boolean = false
    private var requiredFieldIds: List<String>? = null
    private val textChangeListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (s == null)
                return

            // Only the focused EditText is reported, so text set in code on other fields raises no
            // field change here.
            val currentView: View = window.currentFocus ?: return
            if (currentView !is EditText) return

            validateField(currentView, s.toString())
        }
    }
    private val checkChangeListener = CompoundButton.OnCheckedChangeListener { _, _ ->
        onCheckboxChanged()
    }
    private val radioChangeListener = RadioGroup.OnCheckedChangeListener { _, checkedId ->
        val fieldName = resources.getResourceEntryName(checkedId)
        // The field name comes from the checked button's resource entry name; an unknown name
        // looks up id -1.
        val toggleGroupParent = (viewsByUid[currentStep] as ViewGroup).findViewById<ConstraintLayout>(fieldDataMap[fieldName]?.id ?: -1)
        val isValid = this.validateRequiredFields(toggleGroupParent, collectFieldNames(prismicDocument ?: return@OnCheckedChangeListener, currentStep ?: return@OnCheckedChangeListener))

        if (isValid)
            // A valid choice advances at once by pressing the continue button.
            continueButton.performClick()

        fieldValidity[currentStep!!] = isValid
        updateContinueAlpha()
    }
    val prismicManager: PrismicContentManager
        get() = contentManager
    val pageData: PrismicContentManager.PageData?
        get() = prismicDocument
    val sessionToken: String
        get() = currentStep

    /**
     * id is the view id used when getIdentifier finds no resource for the field.
     */
    data class FieldData(
        @IdRes val id: Int, var required: Boolean
    )

    private fun getScreenHeight(): Int {
        // From API 30 the size comes from the window's current bounds. Older versions read the
        // display metrics instead.
        if (Build.VERSION.SDK_INT >= 30) {
            return windowManager.currentWindowMetrics.bounds.bottom
        }
        return resources.displayMetrics.heightPixels
    }

    private fun getScreenWidth(): Int {
        if (Build.VERSION.SDK_INT >= 30) {
            return windowManager.currentWindowMetrics.bounds.right
        }
        return resources.displayMetrics.widthPixels
    }

    private fun goToPreviousView() {
        if (currentStep != "welcome") {
            // Set before the transition so onContinueClicked ignores taps until the animation
            // finishes.
            isTransitioning = true
            val targetUid = SignupFieldRules.getPreviousUid(viewsByUid, currentStep)
            previousUid = targetUid
            prismicDocument = contentCache[targetUid]
            updateSectionProgress(prismicDocument?.data?.section)
            // The language refresh is told whether the target is anything other than the welcome
            // screen.
            refreshLanguage(contentManager.language, targetUid != "welcome")
            // For "a,b" the card-group item becomes "b". Any parts after the second are ignored.
            if (targetUid.contains(",")) {
                currentUid = targetUid.split(",")[1]
            }
            AppLog.info("$currentStep to previous: $targetUid")
            animateScreenTransition(currentStep, targetUid, false)
        }
    }

    // Merges the stored form values of a view into the fields of the current page
    private fun restoreFormData(uid: String) {
        val map = formData[uid]
        if (map != null) {
            for ((key, value) in map) {
                // Throws if stored data exists for the view but prismicDocument or its fields are
                // null.
                val existing = prismicDocument?.fieldValues!!.firstOrNull { it.first == key }
                if (existing != null) {
                    val index = prismicDocument?.fieldValues!!.indexOf(existing)
                    // A stored value replaces an existing field only when it is truthy, so empty
                    // stored values never clear page content. Keys missing from the page are
                    // appended whatever their value.
                    if (value.isTruthyValue()) {
                        prismicDocument?.fieldValues!![index] = Pair(key, value)
                    }
                } else {
                    prismicDocument?.fieldValues!!.add(Pair(key, value))
                }
            }
        }
    }

    private fun startSumsubVerification() {
        SumsubAPI.registerWithSumsub(
            SignupFieldRules.findFieldValue(formData, "brand_id"),
            SignupFieldRules.findFieldValue(formData, "email")
        ) { response, message -> updateApplicantId(this, response, message) }
    }

    private fun refreshLanguage(lang: String, refreshView: Boolean) {
        val oldCode = languages[lang]
        // Cached translations are dropped before the language changes, so the lookups below use
        // their fallbacks.
        contentManager.translatedStrings.clear()
        if (lang != contentManager.language) {
            // Last word of the stored label followed by the upper-case language code
            val suffix = oldCode?.split(" ")?.last()?.let { "$it ${lang.uppercase(Locale.getDefault())}" } ?: ""
            addressInput.setText(suffix)
            findViewById<AutoCompleteTextView>(R.id.address_input).setText(suffix)
        }
        // Set only after the comparison above, so that check sees the previous language.
        contentManager.language = lang

        // With no document loaded, only the address input changes.
        if (prismicDocument != null) {
            val prismicData = reloadPageData()
            if (prismicData != null) {
                val slices = prismicData.get("slices") as? JSONArray

                val valPage = contentManager.getPageContent("validation-messages")
                if (valPage == null) {
                    // Copies the defaults, so the clear() below never empties defaultStringsMap
                    // itself.
                    StringsManager.setMessages(StringsManager.getDefaultMessages().toMap().toMutableMap())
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
                        val translatedMap = mutableMapOf<String, String>()
                        val keys = primary.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val value = primary.optString(key, "")
                            if (value.length > 0) translatedMap[key] = value
                        }
                        StringsManager.setMessages(translatedMap)
                    } else {
                        StringsManager.setMessages(StringsManager.getDefaultMessages().toMap().toMutableMap())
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
                                    4 -> findViewById<MaterialButton>(R.id.btnContinue).text = primary.optString("name")
                                    7 -> findViewById<MaterialButton>(R.id.submit_onboarding_button).text = primary.optString("name")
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
                                    2 -> findViewById<MaterialButton>(R.id.submit_platform_demo).text = primary.optString("changeText")
                                }
                            }
                            "first-deposit" -> {
                                when (sliceId) {
                                    5 -> {
                                        findViewById<MaterialButton>(R.id.submit_platform_demo).text = primary.optString("buttonText")
                                        findViewById<MaterialButton>(R.id.submit_platform_demo).text = primary.optString("secondButtonText")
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
                                submitButton.text = displayText
                            } else if (actionType == "continue") {
                                // The welcome page keeps its own continue text from slice 8.
                                if (prismicDocument?.uid != "welcome") continueButton.text = displayText
                                if (prismicDocument?.uid == "platform-selection") findViewById<MaterialButton>(R.id.submit_platform).text = displayText
                            }
                        }
                    }
                }

                // Throws if currentStep is null.
                validatePage(currentStep!!)
                if (currentStep == "welcome") {
                    findViewById<TextView>(R.id.txt_or).text = contentManager.translatedStrings["lbl_or"] as String? ?: "or"
                }
            }
        }
    }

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

    /**
     * Shows or hides the free-text "other" input of the current step depending on the selected option.
     */
    private fun updateOtherField(uid: String, fieldName: String, originalValue: String) {
        val inputId = fieldDataMap["txt_ob_others_input_layout_$currentStep"]?.id
        val titleId = fieldDataMap["txt_ob_others_title_$currentStep"]?.id
        // Both views are looked up inside the root of the current step. A missing key or view
        // leaves them null, and the visibility calls are then skipped.
        val otherLayout = inputId?.let { viewsByUid[currentStep]?.findViewById<TextInputLayout>(it) }
        val otherTitle = titleId?.let { viewsByUid[currentStep]?.findViewById<TextView>(it) }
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
            fieldDataMap[prismicDocument!!.otherFieldKey]!!.required = true
        } else {
            otherInput?.setText("")
            otherTitle?.visibility = View.GONE
            otherLayout?.visibility = View.GONE
            // Hiding the input clears its text and drops its stored answer. The key is redirectUid
            // without "txt_ob_", so "txt_ob_other" becomes "other".
            formData[uid]!!.remove(prismicDocument!!.otherFieldKey.replace("txt_ob_", ""))
        }
    }

    private fun showUserExistsDialog() {
        // Confirming the dialog closes this activity.
        AlertDialog.Builder(this).setTitle("User already exists").setMessage("Please log in to continue.")
            .setPositiveButton("Ok") { _, _ -> finish() }.show()
    }

    private fun setupSignUpView() {
        auth0Provider = Auth0.getInstance(OnboardingAPI.getAuthClientId(), OnboardingAPI.getAuthDomain())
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
        val signUpCallback = object : AuthCallback<Credentials, AuthenticationException> {
            override fun onFailure(exception: AuthenticationException) {
                runOnUiThread {
                    val view = findViewById<View>(2131362034)
                    exception.printStackTrace()
                    Snackbar.make(view, "Sign Up authentication failed. ${exception.message}", -1).show()
                }
            }

            override fun onSuccess(credentials: Credentials) {
                runOnUiThread { LoadingDialogs.show(this@OnboardingActivity) }
                val jwt = JWT(credentials.idToken)
                val name = jwt.getClaim("name").asString()
                val email = jwt.getClaim("email").asString()
                // Sign-up continues only when the token has both a name and an email claim.
                if (name != null && email != null) {
                    LoadingDialogs.show(this@OnboardingActivity)
                    // Only the exact status "success" completes sign-up. Any other status text is
                    // shown as the dialog title.
                    OnboardingAPI.signUpWithToken(credentials.accessToken) { status ->
                        if (status == "success") {
                            onSignUpSuccess(credentials.accessToken, email)
                        } else {
                            runOnUiThread {
                                AlertDialog.Builder(this@OnboardingActivity).setTitle(status)
                                    .setPositiveButton("Ok") { _, _ -> }.show()
                            }
                            LoadingDialogs.hide()
                        }
                    }
                }
            }
        }
        findViewById<MaterialButton>(2131362035).setOnClickListener {
            WebAuthProvider.login(auth0Provider).withScheme("com.example.app").withConnection("google-oauth2")
                .withRedirectUri("com.example.app://auth.example/android/com.example.app/callback")
                .withScope("openid profile email").withAudience("https://auth.example/api/v2/")
                .start(this, signUpCallback)
        }
        findViewById<MaterialButton>(2131362036).setOnClickListener {
            WebAuthProvider.login(auth0Provider).withScheme("com.example.app").withConnection("custom-linkedin")
                .withRedirectUri("com.example.app://auth.example/android/com.example.app/callback")
                .withScope("openid profile email").withAudience("https://auth.example/api/v2/")
                .start(this, signUpCallback)
        }
        findViewById<View>(2131362034).setOnClickListener { view -> onSignInClicked(this, view) }
        PreferencesManager.init(this)
        showRiskDisclosure()
        val inputMethodManager = getSystemService("input_method") as InputMethodManager
        // The keyboard is opened after 200 ms, and only if the email field is not already active
        // for input.
        if (!inputMethodManager.isActive(emailInput)) {
            emailInput.postDelayed({ showKeyboardDelayed(inputMethodManager, emailInput) }, 200L)
        }
    }

    private fun lookupAddress(
        id: String,
        query: String,
        country: String,
        onComplete: (PrismicContentManager.AddressResult) -> Unit
    ) {
        val client = OkHttpClient()
        // The container and the query text are both URL-encoded as UTF-8.
        val container = URLEncoder.encode(id, "UTF-8")
        val url = OnboardingAPI.addressUrl + "Capture/Interactive/Find/v1.10/json3.ws?Text=" +
            URLEncoder.encode(query, "UTF-8") + "&Countries=" + country + "&language=en&Container=" + container +
            "&Key=YOUR_ADDRESSY_KEY&limit=20"
        // The request is enqueued asynchronously, so this returns before any result reaches
        // onComplete.
        client.newCall(Request.Builder().url(url).build()).enqueue(AddressResultCallback(onComplete))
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
                if ((contentManager.language) != "en"){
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
            ValidationRules.setCountryCode(SignupFieldRules.findFieldValue(formData, "country_of_residence").toString())
        }
        // Validators are keyed by the uid without the "txt_ob_" prefix. Without a validator, the
        // field's error and background are left unchanged.
        val validator = ValidationRules.validators[uid.replace("txt_ob_", "")]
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
    private fun onConfigLoaded(config: List<Map<String, Any?>>?, message: String?) {
        if (config != null) {
            countryOptions = config
            OnboardingAPI.loadOnboardingData { data, view -> applyOnboardingData(data, view ?: "welcome") }
        } else {
            runOnUiThread { showSignUpFailureToast(this, message ?: "") }
        }
    }

    private fun applyOnboardingData(onboardingDataMap: Map<String, Map<String, Any>>?, initialView: String) {
        if (onboardingDataMap != null) {
            formData = onboardingDataMap.mapValues { it.value.toMutableMap<String, Any?>() }.toMutableMap()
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
            var startField = currentStep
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
                        resolveResidenceCountry()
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

                val stepBeforePreload = currentStep
                preloadNextStep()
                if (currentStep == stepBeforePreload) {
                    break
                }
                // currentStep can hold several uids separated by commas, and only the first is
                // used. For example, "address,zip" continues from "address".
                startField = if (currentStep.contains(",")) {
                    currentStep.split(",")[0]
                } else currentStep
                if (startField == "sumsub-verification") {
                    break
                }
            }
            if (currentView == "welcome") {
                collectFormData()
            }
            // finishInitialSetup touches views, so it is posted to the main thread.
            runOnUiThread { finishInitialSetup(this) }
            AppLog.info("load currentJsonData: " + formData)
        } else {
            val msg = initialView
            runOnUiThread { showSignUpError(this, msg) }
        }
    }

    private fun applyCountrySelection(
        selectedCountry: String,
        prompt: Boolean = true,
    ) {
        var compliance = false
        // The first five characters of selectedCountry are dropped before matching against option
        // labels, so shorter input throws StringIndexOutOfBoundsException. The full
        // selectedCountry is still what gets written into the text fields below.
        val cleanSelectedCountry = selectedCountry.substring(5)
        var autoSwitch = prompt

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

        val message = prismicDocument?.infoBoxSlice()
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
                jurisdictionMsg = (((item.text as List<*>)[0] as LinkedTreeMap<*, *>)["text"] as String)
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
            val disclaimerSlice = prismicDocument?.modalSliceAt(0)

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
                        .replace("{previous_jurisdiction_name}", CountryRestrictions.getRegulatorNames()[countryStatus].toString())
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
        dropdownLayoutListener?.let { rootView.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            attachDropdownTouchListener(addressFinder, rootView, this)
        }
        dropdownLayoutListener = layoutListener
        rootView
            .viewTreeObserver
            .addOnGlobalLayoutListener(layoutListener)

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
            toggleSectionVisibility(manualButton, manualTextDialogue, searchTextDialogue, addressFinder, this, it)
        }

        fieldDataMap["txt_ob_addr_line_1"] = FieldData(findViewById<TextInputEditText>(R.id.txt_ob_addrLine1).id, true)
        fieldDataMap["txt_ob_addr_line_2"] = FieldData(findViewById<TextInputEditText>(R.id.txt_ob_addrLine2).id, false)
        fieldDataMap["txt_ob_addr_city"] = FieldData(findViewById<TextInputEditText>(R.id.txt_ob_city).id, true)
        fieldDataMap["txt_ob_addr_zip"] = FieldData(findViewById<TextInputEditText>(R.id.txt_ob_zip).id, true)
        attachListenersToViews(findViewById<View>(R.id.txt_ob_addrLine1))
        attachListenersToViews(findViewById<View>(R.id.txt_ob_city))
        attachListenersToViews(findViewById<View>(R.id.txt_ob_zip))
        addressFinder.setOnItemClickListener { adapterView, view, i, l ->
            onAddressItemSelected(selectedSuggestion, addressFinder, i)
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
        prismicDocument!!.data =
            gson.fromJson(
                jsonString,
                PrismicContentManager.PrismicData::class.java,
            )
        return payload
    }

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
        val btn = thisActivity.findViewById<MaterialButton>(R.id.btnContinue)
        imm.hideSoftInputFromWindow(btn.windowToken, 0)
        // Returns false so the touch still reaches the view's normal handling.
        return false
    }

    private fun validateCurrentView(currentViewUid: String) {
        // Does nothing when no view exists for this uid.
        val view = viewsByUid[currentViewUid] ?: return
        validateRequiredFields(view, collectFieldNames(prismicDocument, currentViewUid), true)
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
        DrawableCompat.setTint(tintedDrawable!!, Color.parseColor(jurisdictionMsgBackgroundColor))
        view.background = tintedDrawable
        // Show the first age-confirmation label whose display condition is met
        for (slice in prismicDocument!!.slicesForField("age_18_plus")) {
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
            val element = slice.primary.label!![0] as PrismicContentManager.TextElement
            builder.append(element.text)
            for (span in element.spans) {
                if (span.type == "hyperlink") {
                    val data = span.data
                    if (data != null) {
                        // Span offsets index into element.text. Hyperlink spans without data are
                        // skipped.
                        builder.setSpan(PdfLinkSpan(data), span.start, span.end, 33)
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

    internal fun collectFormData() {
        // Returns without touching formData if the step view, page data or page uid is missing.
        val currentView = viewsByUid[currentStep] ?: return
        val currentPageData = prismicDocument ?: return
        val currentViewUid = currentPageData.uid ?: return

        // Deep copy taken before any writes, so logSignUpDataChanges can compare old and new
        // values even where nested page maps are changed in place.
        val formDataBefore = this.formData.deepMutableCopy()
        val keysForForm = mutableListOf<String>()
        prismicDocument?.matchingFieldSlices(this.formData)?.forEach {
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
                            if(it.isViewSelected()) choice = it.fieldValue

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
                    prismicDocument?.fieldValues?.forEach { (key, value) ->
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
                        val country = countryCodeSheet.getCountries().first { it.country_of_residence_name.startsWith(
                            SignupFieldRules.helper.findFieldValue(
                            formData, "country_of_residence_name"
                        ).toString()) }
                        userInputFields.set("telephone", country.phone_number_prefix + userPhoneNumber)
                        prismicDocument?.fieldValues?.let {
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
                    formData["device-details"]?.set("screen_size_width", getScreenWidth())
                    formData["device-details"]?.set("screen_size_height", getScreenHeight())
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
        restoreFormData(currentViewUid)
        if (prismicDocument?.fieldValues != null) {
            prismicDocument!!.fieldValues?.forEach {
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

    /**
     * Only on the last page are this document's "field" answers scored; a low score shows the
     * modal or declines, otherwise eligibility is checked remotely. Other pages just advance.
     */
    private fun checkScoreForLastPage() {
        val uid = prismicDocument?.uid ?: return
        val document = prismicDocument

        if (document != null && document.isCardGroupAt(currentUid ?: "", "is_last", answers)) {
            val selectedValues = mutableListOf<String>()
            // Get score field slice
            val scoreField = document.data?.slices?.find { it.slice_type == "score_field" }
            val primary = scoreField?.primary

            if (primary == null) {
                AppLog.wtf("Score field slice or primary data not found for UID: $uid. Proceeding with API check.")
            } else {
                // A missing passing score becomes 0, so the score check below only fails on a
                // negative total.
                val minScore = primary.passingScore ?: 0

                var totalScore = 0
                document.data?.slices?.filter { it.slice_type == "field" }?.forEach { slice ->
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

                AppLog.verbose("Score Check for $uid (last page): Score=$totalScore, MinScore=$minScore, Selected=$selectedValues")

                if (totalScore < minScore) {
                    // If the score is too low, show the modal when a slice is set; otherwise decline.
                    if (currentSlice != null) {
                        AppLog.verbose("Score too low for $uid, showing modal.")
                        showFailureModal()
                        return // Exit here
                    } else {
                        AppLog.wtf("Score too low for $uid, but no unconditional modal slice found. Moving to declined.")
                        advanceToNextField(true)
                        return
                    }
                }

                AppLog.verbose("Score sufficient for $uid. Performing API check.")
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
            retrieveAddress(addressResult.items[position].id)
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
            AppLog.debug("addressResult.Items[i].Type: ${addressResult.items[position].type}")
            val id = addressResult.items[position].id
            findAddresses(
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
                AppLog.verbose("Question amount: ${arg.second}")
                val value = rl.getString("question_amount")
                formData[stepKey]?.put("question_amount", value)
                answers["question_amount"] = value
                prismicDocument?.fieldValues?.add(Pair("question_amount", value))
            }
        }

        // Navigation happens on the UI thread because this callback's thread is not assumed.
        runOnUiThread {
            if (arg.first == "pass")
                advanceToNextField(false)
            else if (currentStep.substringBefore(",") !in listOf("experience-questions", "asset-worth")) {
                AppLog.verbose("API check failed for $currentStep. Moving to declined.")
                advanceToNextField(true)
            } else {
                AppLog.verbose("API check failed for $currentStep. Showing score check modal.")
                showFailureModal()
            }
        }
    }

    /**
     * "completed" opens verification; queued, pending and prechecked poll again after 5 s; any
     * other status ends polling. animating is true only while a poll is scheduled.
     */
    private fun onApplicantStatus(status: String) {
        AppLog.verbose("Applicant Status: $status")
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
                prismicDocument?.fieldValues?.clear()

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

                    if (contentManager.language != "en")
                        // Switches the spinner to English; indexOf gives -1 when "en" is not a
                        // key.
                        findViewById<Spinner>(R.id.language_selection).setSelection(languages.keys.toList().indexOf("en"))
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

        SumsubAPI.beginOnboarding(this, SignupFieldRules.helper.findFieldValue(formData, "brand_id"), applicantId, contentManager.language) { state ->
            sumsubState = state
            AppLog.debug("sumsubState: $sumsubState")
            runOnUiThread { LoadingDialogs.hideLoading() }

            when (state) {
                is SNSSDKState.Initial -> {
                    startSumsubVerification()
                    updateApplicantId()
                }

                is SNSSDKState.Failed -> {
                    when (state) {
                        is SNSSDKState.Failed.ApplicantNotFound -> {
                            AppLog.debug(state.message)
                        }

                        is SNSSDKState.Failed.ApplicantMisconfigured -> {
                            AppLog.debug(state.message)
                            runOnUiThread {
                                showVerificationFailed(this)
                            }
                        }

                        is SNSSDKState.Failed.InitialLoadingFailed -> {
                            AppLog.error(state.exception, "Initial loading error")
                        }

                        is SNSSDKState.Failed.InvalidParameters -> {
                            AppLog.debug(state.message)
                        }

                        is SNSSDKState.Failed.NetworkError -> {
                            AppLog.error(state.exception, state.message)
                        }

                        is SNSSDKState.Failed.Unauthorized -> {
                            AppLog.error(state.exception, "Invalid token or a token can't be refreshed by the SDK. Please, check your token expiration handler")
                        }

                        is SNSSDKState.Failed.Unknown -> {
                            AppLog.error(state.exception, "Unknown error")
                        }
                    }
                }

                is SNSSDKState.TemporarilyDeclined -> {
                    runOnUiThread {
                        showTemporarilyDeclined(this)
                    }
                }

                is SNSSDKState.Pending -> {
                    runOnUiThread {
                        showPendingStatus(this)
                    }

                    // Pending sets two timers: a state recheck after 120 s (6 s in debug) and an
                    // approval delay check after 60 s.
                    Handler(Looper.getMainLooper()).postDelayed({
                        handleSumsubState(this)
                    }, if (OnboardingAPI.isDebugMode()) 6000L else 120000L)

                    val checkInterval = 60000L
                    Handler(Looper.getMainLooper()).postDelayed({
                        checkApprovalDelay()
                    }, checkInterval)
                }

                is SNSSDKState.Approved -> {
                    // Auto advance is turned off before registering.
                    contentManager.isAutoAdvance = false
                    runOnUiThread {
                        LoadingDialogs.showLoading(this)
                    }

                    SumsubAPI.registerWithSumsub(SignupFieldRules.helper.findFieldValue(formData, "brand_id"), SignupFieldRules.helper.findFieldValue(formData, "email")) { response, statusCode ->
                        runOnUiThread {
                            LoadingDialogs.hideLoading()
                            // The registration answers a response only when it succeeded; the
                            // second argument is its message, not a status code.
                            if (response != null) {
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

                else -> {}
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setupScreen() {
        // initializing is true only while the default country is applied below.
        initializing = true
        bindPrismicHeader()
        // The page's age box is validated and collected under the name the page's field list gives it.
        fieldDataMap["chk_age_18_plus"] = FieldData(R.id.country_of_residence_box, true)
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
        if (prismicDocument!!.data!!.slices!![0].primary.allowMultipleSelection == true) {
            // Unchecking changes no other option; it only refreshes the button state.
            if (!isChecked) {
                updateContinueAlpha()
                return
            }
            button.setOnCheckedChangeListener(null)
            val layout = viewsByUid[currentStep] as ConstraintLayout
            // Label of the "None" option in the current language
            val noneLabel = if (contentManager.language != "en") {
                // Translations are inverted to find the key shown as "None"; if values repeat, the
                // last key wins.
                contentManager.linkTexts.entries.associate { it.value to it.key }["None"] ?: "None"
            } else {
                "None"
            }
            // Choosing "None" clears every other option, and choosing any other option clears
            // "None".
            if (button.text.toString().equals(noneLabel, ignoreCase = true)) {
                SignupViews.helper.uncheckAllExcept(layout, button)
            } else {
                val localizedNone = if (contentManager.language != "en") {
                    contentManager.linkTexts.entries.associate { it.value to it.key }["None"] ?: "None"
                } else {
                    "None"
                }
                SignupViews.helper.uncheckOptionWithText(layout, localizedNone)
            }
            onCheckboxChanged()
            updateContinueAlpha()
            return
        }
        // In single choice a selection completes the step at once.
        routeStep(currentStep)
    }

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
        AlertDialog.Builder(activity)
            .setTitle(msg)
            .setPositiveButton("OK") { dialog, which -> ignoreDialogOk(dialog, which) }
            .create()
            .show()
    }

    // Returns the next page uid, followed by the item uid when the page shows an item
    private fun resolveNextPath(): String {
        // While the current item is flagged "not_last", the page is kept and "pageUid,nextItemUid"
        // is returned. In that case the content manager is not asked for a new page.
        val page = prismicDocument
        if (page != null && page.isCardGroupAt(currentUid ?: "", "not_last", answers)) {
            // The next item becomes the current one, so the last item is recognised when it is answered.
            currentUid = prismicDocument!!.nextCardGroupField(currentUid ?: "", answers)
            return prismicDocument!!.uid + "," + currentUid
        }
        // Answers are handed to the content manager before nextPage is called.
        contentManager.currentCondition = answers
        val nextPage = contentManager.goToStep(prismicDocument)
        prismicDocument = nextPage
        // By this point prismicDocument already holds the new page, which may be null. An empty
        // string means there is no page content to show.
        if (nextPage?.data == null) {
            return ""
        }
        // currentUid keeps the first item only when that item is flagged "is_first". Otherwise it
        // is reset to null and only the page uid is returned. Example: page "address" whose first
        // item "zip" is flagged gives "address,zip".
        val itemUid = prismicDocument!!.firstCardGroupField(answers)
        currentUid = itemUid
        return itemUid?.let {
            if (prismicDocument!!.isCardGroupAt(it, "is_first", answers)) {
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
        prismicDocument?.data?.icon?.let { icon ->
            icon.url?.let { url ->
                withViewByUid<ImageView>(uidPrefix, "icon") { view ->
                    loadIcon(url, view)
                }
            }
        }
        // Title
        prismicDocument?.data?.title?.let { title ->
            title.get(0)?.let { text ->
                text.text?.let { title ->
                    withViewByUid<TextView>(uidPrefix, "title") { view ->
                        setTitleText2(title, view)
                    }
                }
            }
        }
        // Description
        prismicDocument?.data?.description?.let { description ->
            description.get(0)?.let { text ->
                text.text?.let { desc ->
                    withViewByUid<TextView>(uidPrefix, "description") { view ->
                        setDescriptionText2(desc, view)
                    }
                }
            }
        }

        prismicDocument?.data?.slices?.let { sliceList ->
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
        val contentItems = activity.prismicDocument?.data?.slices
        val contentBottomSheet = ContentBottomSheet.newInstance(contentItems ?: emptyList())
        contentBottomSheet.show(activity.supportFragmentManager, contentBottomSheet.tag)
        contentBottomSheet.setListener(FragmentReadyCallback(activity, contentBottomSheet))
    }

    private fun resumeSumsubVerification(activity: OnboardingActivity) {
        // Nothing happens unless the current step is "sumsub-verification".
        if (activity.currentStep == "sumsub-verification") {
            activity.setPendingState(false)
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

        AlertDialog.Builder(activity)
            .setTitle("Verification Failed")
            .setMessage("Applicant has been temporarily declined")
            .setPositiveButton("Ok") { dialog, which ->
                onTemporarilyDeclinedOk(activity, dialog, which)
            }
            .show()
    }

    private fun showVerificationFailed(activity: OnboardingActivity) {

        activity.findViewById<MaterialButton>(R.id.get_started_button).text = "Rejected"
        AlertDialog.Builder(activity)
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
        val applicantId : String? = (activity.prismicDocument?.fieldValues?.firstOrNull { it.first == "applicant_id" }?.second as? String)
        if (applicantId.isNullOrEmpty()) {
            activity.startSumsubVerification()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                activity.resumeSumsubVerification(activity)
            }, 300)
        }
    }

    private fun validatePhoneNumber(phoneNumber: String) {
        val editTextCountryCode: TextInputLayout = findViewById(R.id.personal_phone_selector_layout)
        // Validity depends on the prefix currently shown in the country code field.
        val isValid = ValidationRules.isValidPhoneNumber(phoneNumber, editTextCountryCode.prefixText.toString())
        // If the container has no TextInputLayout, no error is shown, but validateView still runs.
        SignupViews.textInputLayoutOf(findViewById<View>(R.id.phone_number_container))?.let {
            if (isValid) {
                it.error = null
            } else {
                it.error = StringsManager.getMessages()["enter_valid_phone_number"]
            }
        }
        this.validatePage(this.currentStep)
    }

    private fun applySumsubResponse(
        activity: OnboardingActivity,
        applicant: SumsubAPI.SumsubApiResponse?,
        applicantId: String?
    ) {
        // The applicant id is read from history before the clear below. An id already in history
        // wins over SumsubAPI.getApplicantId().
        var uid = activity.prismicDocument?.fieldValues?.firstOrNull { it.first == "applicant_id" }?.second as? String
            ?: SumsubAPI.getApplicantId()
        // History is rebuilt from scratch here, so any other entries are dropped.
        activity.prismicDocument!!.fieldValues.clear()
        val history = activity.prismicDocument!!.fieldValues
        // An empty id falls back to the applicant's id, or to "" when there is no applicant.
        if (uid.isEmpty()) {
            uid = applicant?.id ?: ""
        }
        history.add(Pair("applicant_id", uid))
        history.add(Pair("enter_info_manually", activity.contentManager.isAutoAdvance))

        // Extract sumsub Applicant data
        val fullName = applicant?.info?.firstName
        val sumsubLastName = applicant?.info?.lastName
        val dob = applicant?.info?.dob
        val address = applicant?.info?.addresses?.firstOrNull()

        // Update separate step details
        fullName?.let {
            history.add(Pair("first_name", it))
            // Without a last name, the last space-separated word of the first name is used, e.g.
            // "Ana Maria" gives "Maria".
            history.add(Pair("last_name", sumsubLastName ?: it.split(" ").last()))
            // skipValidation, allowBack and showProgress are each false when their field (name,
            // date of birth, address) is present and true when it is missing.
            activity.contentManager.skipValidation = false
        } ?: run {
            activity.contentManager.skipValidation = true
        }
        dob?.let {
            history.add(Pair("date_of_birth", it))
            activity.contentManager.isAllowBack = false
        } ?: run {
            activity.contentManager.isAllowBack = true
        }
        address?.let {
            history.add(Pair("addr_zip", it.postCode?: "postCode"))
            history.add(Pair("addr_line_1", it.street?: "street"))
            history.add(Pair("addr_line_2", it.subStreet?: "subStreet"))
            history.add(Pair("addr_city", it.town?: "town"))
            activity.contentManager.isShowProgress = false
        } ?: run {
            activity.contentManager.isShowProgress = true
        }



        // This is true whenever the two codes differ, including when only one of them is null.
        // When both are null it is false.
        history.add(Pair("countriesDoNotMatch", (applicant?.info?.country != (activity.formData["country-of-residence"]?.get("country_iso3_code") as String?))))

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
        val selectedCountry = countryCodeSheet.getCountries().firstOrNull {
            it.country_of_residence_name.contains(countryOfResidency)
        }
        selectedCountry?.let { country ->
            if (applyInput) {
                prismicDocument?.fieldValues?.clear()
                prismicDocument?.fieldValues?.add(
                    Pair("phone_country_code", SignupFieldRules.getCountryDialInfo(country.option.value))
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
            activity.countryCodeSheet.setSelectionListener {
                onPhoneCountrySelected(activity, it)
            }
        }
    }

    private fun onPhoneCountrySelected(activity: OnboardingActivity,value: String) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        activity.applyCountrySelection(value)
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

            activity.countryCodeSheet.setSelectionListener {
                onNationalitySelected(activity, it)
            }
        }
    }

        private fun onNationalitySelected(activity: OnboardingActivity,nationalityCountry: String) {
            activity.findViewById<TextInputEditText>(R.id.nationality_entry_1)  .setText(nationalityCountry)

            // Everything after the first five characters is compared with option labels. Input
            // shorter than five characters throws.
            val countryName = nationalityCountry.substring(5)
            for (country in activity.countryOptions) {
                if (countryName == (country["option"] as? Map<*, *>)?.get("label")) {
                    // The option's value is stored as the answer, not its label.
                    activity.answers["nationality"] = (country["option"] as? Map<*, *>)?.get("value") as String
                    val infoSlice = activity.prismicDocument?.infoBoxSlice()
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
                                activity.findViewById<CheckBox>(R.id.country_of_residence_box).visibility = CheckBox.GONE
                                activity.findViewById<CheckBox>(R.id.country_of_residence_box).isChecked = false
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
                        activity.findViewById<CheckBox>(R.id.country_of_residence_box).visibility = CheckBox.VISIBLE
                    }
                    activity.validatePage(activity.currentStep)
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

    /**
     * Builds the page's views from prismicDocument into ll_parent_open_account and records each
     * field in fieldDataMap. prismicDocument must be set and formData, cardGroupItems and
     * currentPageUid initialized before calling, or the !! and lateinit reads throw.
     */
    private fun initializeDefaultPage(uid: String, layout: View) {

        val image = layout.findViewById<ImageView>(R.id.imgThumbnail)
        val title = layout.findViewById<TextView>(R.id.title)

        // With no icon URL, "mt4-password" shows the bundled MT4 drawable and hides the title.
        // Every other page collapses the image to zero height.
        if (prismicDocument!!.data?.icon?.url == null) {
            if (uid == "mt4-password") {
                image.setImageResource(R.drawable.fin_icon_mt4)
                title.visibility = View.GONE
            } else {
                val params = image.layoutParams
                params.height = 0
                image.layoutParams = params
            }
        } else {
            SignupViews.helper.loadUrl(image, prismicDocument!!.data!!.icon!!.url)
            val params = image.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The image height is three times the declared icon height in pixels, e.g. 40 becomes
            // 120. With no dimensions, the height is 0 and the image collapses.
            params.height = (3 *
                    (prismicDocument?.data?.icon?.dimensions?.height ?: 0)
                    )
            image.layoutParams = params
        }
        val description = layout.findViewById<TextView>(R.id.description)
        title.text = prismicDocument?.data?.title?.getOrNull(0)?.text ?: ""
        description.text = prismicDocument?.data?.description?.getOrNull(0)?.text ?: ""

        // Page title and description are registered under keys built from the uid, with '-' turned
        // into '_', e.g. "mt4-password" gives "title_mt4_password".
        val name = "title_${uid.replace("-", "_")}"
        fieldDataMap[name] = FieldData(title.id, false)

        val namedr = "description_${uid.replace("-", "_")}"
        fieldDataMap[namedr] = FieldData(description.id, false)

        // Center alignment applies to the header only. Views added for slices keep their own
        // gravity.
        if (prismicDocument?.data?.textAlign == "center") {
            title.gravity = Gravity.CENTER
            description.gravity = Gravity.CENTER
            image.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        // Slices are handled in list order and each branch appends to the same container, so the
        // slice order is the on-screen order. return@forEach skips only the current slice.
        prismicDocument?.displaySlices()?.forEach { slice ->
            when (slice.variation) {
                "textfield" -> {
                    // A text field with a show condition is built only when the condition holds,
                    // or always on "source-question". Building it also overwrites the page's
                    // previousUid and nextUid with the condition's value and field.
                    val showConditionalField = slice.primary.showConditionalField ?: ""
                    if (showConditionalField != "") {
                        val value = slice.primary.showConditionalValue ?: ""
                        if (SignupFieldRules.helper.isVisible(showConditionalField, value, formData)
                            || uid == "source-question"
                        ) {
                            this@OnboardingActivity.prismicDocument!!.previousUid =
                                slice.primary.showConditionalValue
                            this@OnboardingActivity.prismicDocument!!.nextUid =
                                slice.primary.showConditionalField
                        } else {
                            return@forEach
                        }
                    }

                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)

                    val textPadding =
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics)
                            .toInt()

                    if (slice.primary.description.isNotEmpty()) {
                        val others_description = TextView(
                            ContextThemeWrapper(
                                this@OnboardingActivity,
                                R.style.bodyText
                            )
                        )
                        val description_layout_param = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        description_layout_param.bottomMargin = textPadding
                        others_description.layoutParams = description_layout_param
                        others_description.id = View.generateViewId()
                        others_description.text =
                            if (slice.primary.description.isNotEmpty()) slice.primary.description[0].text else slice.primary.title[0].text
                        // On "source-question", the description is registered so it can be looked
                        // up by key, and it starts hidden.
                        if (uid == "source-question") {
                            fieldDataMap["txt_ob_others_title_$uid"] =
                                FieldData(others_description.id, false)
                            others_description.visibility = View.GONE
                        }
                        layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                            .addView(others_description)
                    }

                    if (slice.primary.title.isNotEmpty()) {
                        val others_title = TextView(
                            ContextThemeWrapper(
                                this@OnboardingActivity,
                                R.style.accountTypeDescription
                            )
                        )

                        val title_layout_param = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        title_layout_param.topMargin = textPadding
                        others_title.layoutParams = title_layout_param
                        others_title.text = slice.primary.title[0].text
                        // Any slice title hides the page description, so the slice title stands in
                        // for it.
                        description.visibility = View.GONE
                        others_title.setTypeface(
                            ResourcesCompat.getFont(
                                this@OnboardingActivity,
                                R.font.poppins_medium
                            )
                        )
                        layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                            .addView(others_title)
                    }

                    val input_layout = TextInputLayout(
                        ContextThemeWrapper(
                            layout.context,
                            R.style.InputTextLayoutStyle
                        )
                    )

                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    input_layout.boxStrokeWidthFocused = 2
                    val colors = ContextCompat.getColorStateList(
                        input_layout.context,
                        R.color.colorOrange
                    )
                    if (colors != null) {
                        input_layout.setBoxStrokeErrorColor(colors)
                    }
                    input_layout.setErrorTextColor(
                        ContextCompat.getColorStateList(
                            input_layout.context,
                            R.color.colorOrange
                        )
                    )

                    input_layout.layoutParams = params
                    input_layout.id = View.generateViewId()

                    // A conditional text field also registers its TextInputLayout under a key tied
                    // to the page uid, carrying the slice's required flag. On "source-question"
                    // that layout starts hidden. This branch sets no hint.
                    if (showConditionalField != "") {
                        fieldDataMap["txt_ob_others_input_layout_$uid"] =
                            FieldData(input_layout.id, slice.primary.required == true)
                        if (prismicDocument!!.uid == "source-question") {
                            input_layout.visibility = View.GONE
                        }

                        input_layout.setPadding(0, 0, 0, 900)
                    } else {
                        // Required fields get an asterisk after the placeholder, e.g. "City"
                        // becomes "City*".
                        input_layout.hint = slice.primary.placeholder + if (slice.primary.required == true) {
                            "*"
                        } else {
                            ""
                        }
                    }
                    input_layout.setErrorEnabled(true)
                    input_layout.errorIconDrawable = null

                    input_layout.setBoxStrokeColorStateList(
                        ContextCompat.getColorStateList(this@OnboardingActivity, R.color.textfield_box_stroke_color)!!)

                    val in_edit_text = TextInputEditText(input_layout.context)
                    val list_param = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    in_edit_text.layoutParams = list_param
                    in_edit_text.setTextColor(
                        ContextCompat.getColor(
                            in_edit_text.context,
                            R.color.color_1E1E1E
                        )
                    )
                    in_edit_text.setTypeface(
                        ResourcesCompat.getFont(
                            layout.context,
                            R.font.poppins_regular
                        )
                    )
                    in_edit_text.id = View.generateViewId()

                    fieldDataMap["txt_ob_${slice.primary.fieldName}"] =
                        FieldData(in_edit_text.id, slice.primary.required == true)

                    in_edit_text.inputType = InputType.TYPE_CLASS_TEXT
                    in_edit_text.maxLines = 1
                    in_edit_text.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
                    in_edit_text.onEditorAction(EditorInfo.IME_ACTION_NEXT)
                    // On "source-question", this field becomes the page's otherFieldKey and is
                    // made optional right after registration, whatever the slice says. The !!
                    // holds because the entry was just stored under the same key.
                    if (prismicDocument!!.uid == "source-question") {
                        prismicDocument!!.otherFieldKey = "txt_ob_${slice.primary.fieldName}"
                        fieldDataMap[prismicDocument!!.otherFieldKey]!!.required = false
                        in_edit_text.setOnFocusChangeListener { v, hasFocus ->
                            onScrollFocusChange(layout, hasFocus)
                        }
                    }

                    // This later assignment replaces the one above and also excludes the field's
                    // descendants from autofill.
                    in_edit_text.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS

                    input_layout.addView(in_edit_text)
                    layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                        .addView(input_layout)
                }
                "radioGroup", "cardGroup" -> {
                    val showConditionalField = slice.primary.showConditionalField ?: ""
                    val showConditionalValue = slice.primary.showConditionalValue ?: ""
                    if (!SignupFieldRules.helper.isVisible(showConditionalField, showConditionalValue, formData)) return@forEach

                    val fieldName = slice.primary.fieldName
                    // A comma-separated page id lists the fields shown on this page
                    if (currentFieldName.contains(",")) {
                        // The page id check is a substring match, so on a page id "income,savings"
                        // only slices whose fieldName occurs in that text are built. The last
                        // matching slice becomes selectedFieldName.
                        if (!currentFieldName.contains(fieldName ?: "")) return@forEach
                        selectedFieldName = fieldName
                    }
                    // Outside "extra-details", each choice slice's title replaces the page title,
                    // so with several slices the last one wins.
                    if (currentFieldName != "extra-details") {
                        slice.primary.title.firstOrNull()?.text?.let {
                            title.text = it
                        }
                    } else {
                        title.visibility = View.GONE
                    }
                    slice.primary.description.firstOrNull()?.text?.let {
                        description.text = it
                    }

                    val textPadding =
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics)
                            .toInt()

                    if (slice.primary.title.isNotEmpty() && slice.variation == "radioGroup") {
                        val group_title = TextView(
                            ContextThemeWrapper(
                                this@OnboardingActivity,
                                R.style.accountTypeDescription
                            )
                        )
                        val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        params.bottomMargin = textPadding
                        group_title.layoutParams = params
                        group_title.text = slice.primary.title[0].text
                        description.visibility = View.GONE
                        group_title.setTypeface(
                            ResourcesCompat.getFont(
                                this@OnboardingActivity,
                                R.font.poppins_medium
                            )
                        )
                        layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                            .addView(group_title)
                    }

                    val density = resources.displayMetrics.density
                    // Sizes are converted by hand and truncated. At density 2.0, margin is 40px
                    // and optionPadding 27px. At 1.5 they are 30px and 20px (20.25 truncated).
                    val margin = (20 * density).toInt()
                    val optionPadding = (density * 13.5).toInt()

                    if (slice.primary.allowMultipleSelection == true) {
                        for (item in slice.items) {
                            // With multiple selection, every option is its own CheckBox and its
                            // own entry, keyed by page uid and item value. For example, page
                            // "goals" with value "save" gives "multiSelection_ob_goals__save", and
                            // each entry carries the slice's required flag. Every item needs a
                            // description, or the !! throws.
                            val box = CheckBox(
                                ContextThemeWrapper(
                                    this@OnboardingActivity,
                                    R.style.selectionCardStyle
                                ),
                                null,
                                0
                            )
                            val params = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            params.setMargins(0, 0, 0, margin)
                            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                            box.layoutParams = params
                            box.text = item.description!![0].text
                            box.setTypeface(
                                ResourcesCompat.getFont(
                                    layout.context,
                                    R.font.poppins_regular
                                )
                            )
                            box.id = View.generateViewId()
                            fieldDataMap["multiSelection_ob_${uid}__${item.value}"] =
                                FieldData(box.id, slice.primary.required == true)
                            box.setPadding(optionPadding, margin, optionPadding, margin)
                            layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                                .addView(box)
                        }
                    } else {
                        // Single selection builds one RadioGroup per field. cardGroupItems keeps all
                        // of the slice's items, including ones filtered out below.
                        val group = RadioGroup(this@OnboardingActivity)
                        group.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        group.id = View.generateViewId()
                        fieldDataMap["cardGroup_ob_${slice.primary.fieldName}"] =
                            FieldData(group.id, slice.primary.required ?: false)
                        AppLog.debug("cardGroup_ob_${slice.primary.fieldName}id: ${group.id}")
                        cardGroupItems[slice.primary.fieldName ?: ""] = slice.items

                        for (item in slice.items) {
                            val itemConditionalField = item.showConditionalField ?: ""
                            val itemConditionalValue = item.showConditionalValue ?: ""
                            if (!SignupFieldRules.helper.isVisible(itemConditionalField, itemConditionalValue, formData)) {
                                continue
                            }

                            // On "account-currency", only currencies present in the selected
                            // platform's backend currency map are offered. If that map is
                            // unavailable, nothing is filtered and an error is logged.
                            if (currentFieldName == "account-currency") {
                                val currencies = OnboardingAPI.selectedPlatform?.backend?.currency
                                if (currencies != null) {
                                    if (!currencies.containsKey(item.value)) {
                                        AppLog.debug(
                                            "Skipping currency ${item.value} as it's not in the backend.currency map"
                                        )
                                        continue
                                    }
                                } else {
                                    AppLog.error(null, "SelectedPlatform or its backend or currency is null")
                                }
                            }

                            // Job roles are only offered for the industry chosen on an earlier page
                            if (slice.primary.fieldName == "job_role" && formData.isNotEmpty()) {
                                val industry =
                                    (formData["employment-industry"] as? Map<*, *>)?.get("employment_industry") as? String
                                if (industry != null) {
                                    val value = item.value
                                    // Job roles are kept by prefix match: industry "finance" keeps
                                    // "finance_analyst". Items with no value, or a form with no
                                    // industry, keep every role.
                                    if (value != null && !value.startsWith(industry)) {
                                        continue
                                    }
                                }
                            }

                            var button = RadioButton(
                                ContextThemeWrapper(
                                    this@OnboardingActivity,
                                    R.style.selectionCardStyle
                                ),
                                null,
                                0
                            )
                            val params = RadioGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            // The radioGroup variation swaps in a radio-styled button with a 12dp
                            // gap. Card options keep the card style with 20dp margins and padding.
                            if (slice.variation == "radioGroup") {
                                button = RadioButton(
                                    ContextThemeWrapper(
                                        this@OnboardingActivity,
                                        R.style.radioButtonStyle
                                    ),
                                    null,
                                    0
                                )
                                params.setMargins(0, 0, 0, (12 * density).toInt())
                            } else {
                                params.setMargins(0, 0, 0, margin)
                                button.setPadding(optionPadding, margin, optionPadding, margin)
                            }
                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                            button.setTypeface(
                                ResourcesCompat.getFont(
                                    layout.context,
                                    R.font.poppins_regular
                                )
                            )
                            button.layoutParams = params
                            // The tag holds the item value when a description exists. Otherwise it
                            // holds the label text: the "text" entry of the first element of
                            // item.label, which Gson leaves as a LinkedTreeMap. An empty label
                            // list throws.
                            if (item.description != null) {
                                button.text = item.description!![0].text
                                button.tag = item.value
                            } else {
                                val labelText =
                                    ((item.label as? List<*>)?.get(0) as LinkedTreeMap<*, *>?)?.get("text")?.toString()
                                button.text = labelText
                                button.tag = labelText
                            }
                            group.addView(button)
                        }
                        layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                            .addView(group)
                    }
                }
                "searchfield" -> {
                    val textPadding =
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics)
                            .toInt()

                    val showConditionalField = slice.primary.showConditionalField ?: ""
                    val showConditionalValue = slice.primary.showConditionalValue ?: ""
                    if (!SignupFieldRules.helper.isVisible(showConditionalField, showConditionalValue, formData)) return@forEach
                    if (slice.primary.title.isNotEmpty()) {
                        val others_title = TextView(
                            ContextThemeWrapper(
                                this@OnboardingActivity,
                                R.style.accountTypeDescription
                            )
                        )

                        val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        params.topMargin = textPadding
                        others_title.layoutParams = params
                        others_title.text = slice.primary.title[0].text
                        description.visibility = View.GONE
                        others_title.setTypeface(
                            ResourcesCompat.getFont(
                                this@OnboardingActivity,
                                R.font.poppins_medium
                            )
                        )
                        layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                            .addView(others_title)
                    }

                    val searchView = LayoutInflater.from(this@OnboardingActivity)
                        .inflate(R.layout.item_search_country, null)
                    layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                        .addView(searchView)

                    val textInputLayout =
                        searchView.findViewById<TextInputLayout>(R.id.country_pick_search_parent)
                    // The hint is cleared; a title from the slice, if present, is shown above the
                    // field instead.
                    textInputLayout.hint = ""

                    val editText = searchView.findViewById<TextInputEditText>(R.id.country_pick_search)
                    editText.setOnClickListener { onSliceClick(slice, searchView) }
                    // The id goes on the inflated container, not on the edit text, so the
                    // registered view is the whole search block.
                    searchView.id = View.generateViewId()

                    fieldDataMap["search_${slice.primary.fieldName}"] =
                        FieldData(searchView.id, slice.primary.required == true)
                }

                "default" -> {
                    // An info box with a fieldName becomes one selectable option built from the
                    // default title, text and icon, and nothing more is done for it. Without a
                    // fieldName it is a display card: it shows items[0] when that item's condition
                    // holds and the defaults otherwise.
                    if (slice.slice_type == "info_box") {
                        val choiceView = SelectableOptionView(this@OnboardingActivity)
                        val fieldName = slice.primary.fieldName
                        if (!fieldName.isNullOrEmpty()) {
                            // Once two or more choice views are held, the list is replaced. A
                            // later info box then starts a new list, and its indices for
                            // selectChoice start again at 0.
                            if (choiceViews.size > 1) {
                                choiceViews = ArrayList()
                            }
                            choiceView.setDescription(
                                slice.primary.let { primary -> primary.defaultText?.getOrNull(0)?.text ?: "" })
                            choiceView.setTitle(slice.primary.let { primary -> primary.defaultTitle?.getOrNull(0)?.text ?: "" })
                            choiceView.fieldName = slice.primary.fieldName ?: ""
                            choiceView.fieldValue = slice.primary.fieldValue ?: ""
                            SignupViews.helper.loadIconOrUrl(
                                this@OnboardingActivity,
                                choiceView.iconView,
                                slice.primary.defaultIcon!!.url
                            )

                            choiceView.id = View.generateViewId()
                            fieldDataMap["default_${slice.primary.fieldName}"] =
                                FieldData(choiceView.id, slice.primary.required == true)
                            // Only the second and later choices get a 20dp top margin, so the
                            // first sits flush with the content above.
                            if (choiceViews.size > 0) {
                                val params = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                val density = resources.displayMetrics.density
                                val pad = (20 * density).toInt()
                                params.setMargins(0, pad, 0, 0)
                                choiceView.layoutParams = params
                            }

                            layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                                .addView(choiceView)
                            choiceViews.add(choiceView)

                            // After every addition the first held choice is marked selected, so
                            // the first option of a group starts out selected.
                            choiceViews.getOrNull(0)?.isSelected = true
                            return@forEach
                        }

                        // The item content is used only when items is non-empty, items[0] has a
                        // conditionalField, and that condition is met. An item without a
                        // conditionalField always falls back to the defaults.
                        val show = slice.items.isNotEmpty() && slice.items[0].conditionalField != null &&
                                SignupFieldRules.helper.isVisible(
                                    slice.items[0].conditionalField ?: "",
                                    slice.items[0].conditionalValue ?: "",
                                    formData
                                )
                        choiceView.isSelected = true
                        if (show) {
                            slice.items[0].title?.firstOrNull()?.let {
                                choiceView.setTitle(it.text)
                            }
                            // Converts item.text to a typed list of TextElement by serializing it
                            // and parsing it back with an explicit list type.
                            val gson = Gson()
                            val jsonString = gson.toJson(slice.items[0].text)
                            val textElementListType =
                                object : TypeToken<List<PrismicContentManager.TextElement>>() {}.type
                            val elements =
                                gson.fromJson<List<PrismicContentManager.TextElement>>(jsonString, textElementListType)
                            elements.getOrNull(0)?.let {
                                choiceView.setDescription(it.text)
                            }

                            SignupViews.helper.loadIconOrUrl(
                                this@OnboardingActivity,
                                choiceView.iconView,
                                slice.items[0].icon?.url
                            )
                            // Missing colors default to white. Color.parseColor throws
                            // IllegalArgumentException for a string it cannot parse.
                            choiceView.setBackgroundColor(
                                if (slice.items[0].backgroundColor != null)
                                    Color.parseColor(slice.items[0].backgroundColor)
                                else
                                    Color.parseColor("#FFFFFF")
                            )
                            choiceView.setTextColor(
                                if (slice.items[0].textColor != null) Color.parseColor(
                                    slice.items[0].textColor
                                ) else
                                    Color.parseColor("#FFFFFF"))
                            choiceView.setTitleColor(
                                if (slice.items[0].titleColor != null) Color.parseColor(
                                    slice.items[0].titleColor
                                ) else
                                    Color.parseColor("#FFFFFF"))

                            // The item card dims to 0.6 opacity, the default card to 0.5.
                            if (slice.items[0].hasOpacity == true)
                                choiceView.setOpacity(0.6F)
                        } else {
                            choiceView.setDescription(
                                slice.primary.let { primary -> primary.defaultText?.getOrNull(0)?.text ?: "" })
                            choiceView.setTitle(
                                slice.primary.let { primary -> primary.defaultTitle?.getOrNull(0)?.text ?: "" })
                            SignupViews.helper.loadIconOrUrl(
                                this@OnboardingActivity,
                                choiceView.iconView,
                                slice.primary.defaultIcon!!.url
                            )
                            choiceView.setBackgroundColor(
                                if (slice.primary.defaultBackgroundColor != null)
                                    Color.parseColor(slice.primary.defaultBackgroundColor)
                                else
                                    Color.parseColor("#FFFFFF")
                            )
                            choiceView.setTextColor(
                                if (slice.primary.defaultTextColor != null) Color.parseColor(
                                    slice.primary.defaultTextColor
                                ) else
                                    Color.parseColor("#FFFFFF"))
                            choiceView.setTitleColor(
                                if (slice.primary.defaultTitleColor != null) Color.parseColor(
                                    slice.primary.defaultTitleColor
                                ) else
                                    Color.parseColor("#FFFFFF"))
                            if (slice.primary.defaultHasOpacity == true)
                                choiceView.setOpacity(0.5F)
                        }
                        choiceView.fieldName = slice.primary.fieldName ?: ""
                        choiceView.fieldValue = slice.primary.fieldValue ?: ""

                        // With "Top" alignment, the icon is pinned to the start of its box 8dp
                        // below the top and the text uses larger sizes. Any other value centers
                        // the icon and gives the whole card a 20dp top margin.
                        if (slice.primary.defaultIconAlign == "Top") {
                            choiceView.iconView.scaleType = ImageView.ScaleType.FIT_START
                            choiceView.setTextSizes(22F, 17F)
                            choiceView.titleView.typeface =
                                ResourcesCompat.getFont(this@OnboardingActivity, R.font.poppins_medium)
                            choiceView.descriptionView.typeface =
                                ResourcesCompat.getFont(this@OnboardingActivity, R.font.poppins_light)

                            val textMargin = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                8f,
                                resources.displayMetrics
                            ).toInt()
                            val lp =
                                choiceView.iconView.layoutParams as LinearLayout.LayoutParams
                            lp.setMargins(0, textMargin, 0, 0)
                            choiceView.iconView.layoutParams = lp
                        } else {
                            choiceView.iconView.scaleType = ImageView.ScaleType.FIT_CENTER
                            val density = resources.displayMetrics.density
                            val pad = (20 * density).toInt()
                            val params = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            params.setMargins(0, pad, 0, 0)
                            choiceView.layoutParams = params
                        }
                        val params = choiceView.iconView.layoutParams
                        // The icon box is sized from the declared icon dimensions in raw pixels.
                        // For a 30×20 icon, width is 120 and height is 40 with "Top" alignment;
                        // otherwise height fills the card. defaultIcon and its dimensions must be
                        // present, or the !! throws.
                        params.width = (4 * slice.primary.defaultIcon!!.dimensions!!.width)
                        if (slice.primary.defaultIconAlign == "Top") {
                            params.height =
                                (2 * slice.primary.defaultIcon!!.dimensions!!.height)
                        } else {
                            params.height = ViewGroup.LayoutParams.MATCH_PARENT
                        }
                        choiceView.iconView.layoutParams = params

                        layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                            .addView(choiceView)
                    } else if (slice.slice_type == "modal" && slice.primary.showConditionalField == null) {

                        if (uid != "declined-account") {
                            AppLog.debug("Storing unconditional modal slice for UID: $uid")
                            currentSlice = slice
                        } else {

                            if (slice.primary.icon?.url != null) {
                                SignupViews.helper.loadIconOrUrl(
                                    this@OnboardingActivity,
                                    image,
                                    slice.primary.icon!!.url
                                )
                                val params = image.layoutParams
                                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                                // The height is three times the declared icon height, as for the
                                // page icon above. Here the dimensions must be present.
                                params.height = (3 *
                                        (slice.primary.icon!!.dimensions!!.height)
                                        )
                                image.layoutParams = params
                            }
                            AppLog.debug("modalAlert: $uid")
                            title.text =
                                slice.primary.let { primary -> primary.title.getOrNull(0)?.text ?: "" }
                            description.text =
                                slice.primary.let { primary -> primary.description.getOrNull(0)?.text ?: "" }
                        }
                    } else if (slice.slice_type == "paragraph") {
                        val label = TextView(
                            ContextThemeWrapper(
                                this@OnboardingActivity,
                                R.style.bodyText
                            )
                        )
                        label.text = slice.primary.let { primary -> primary.defaultText?.getOrNull(0)?.text ?: "" }
                        label.setTextColor(ContextCompat.getColor(this@OnboardingActivity, R.color.color_1E1E1E))
                        label.setTypeface(
                            ResourcesCompat.getFont(
                                this@OnboardingActivity,
                                R.font.poppins_medium
                            )
                        )
                        // textSize is in sp; the 10 bottom padding is raw pixels.
                        label.textSize = 18f
                        label.setPadding(0, 0, 0, 10)
                        layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                            .addView(label)
                    }
                }
                "passwordTextfield" -> {
                    val input_layout = TextInputLayout(layout.context)
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    val density = input_layout.resources.displayMetrics.density
                    val pad = (20 * density).toInt()
                    params.setMargins(0, 0, 0, pad)
                    input_layout.boxStrokeWidthFocused = 2
                    val colors = ContextCompat.getColorStateList(
                        input_layout.context,
                        R.color.colorOrange
                    )
                    if (colors != null) {
                        input_layout.setBoxStrokeErrorColor(colors)
                    }
                    input_layout.setErrorTextColor(
                        ContextCompat.getColorStateList(
                            input_layout.context,
                            R.color.colorOrange
                        )
                    )

                    input_layout.layoutParams = params
                    // Here the asterisk follows a space, e.g. "Password *".
                    input_layout.hint = slice.primary.placeholder + if (slice.primary.required == true) {
                        " *"
                    } else {
                        ""
                    }
                    input_layout.setErrorEnabled(true)
                    input_layout.errorIconDrawable = null
                    // The end icon toggles masking, and the input type below makes the text start
                    // masked.
                    input_layout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
                    input_layout.endIconDrawable =
                        ContextCompat.getDrawable(input_layout.context, R.drawable.fin_icon_eye)

                    input_layout.setBoxStrokeColorStateList(ContextCompat.getColorStateList(
                        this@OnboardingActivity,
                        R.color.textfield_box_stroke_color
                    )!!)
                    val field = TextInputEditText(input_layout.context)
                    val fieldParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    field.layoutParams = fieldParams
                    field.inputType =
                        (InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)

                    field.setTypeface(
                        ResourcesCompat.getFont(
                            layout.context,
                            R.font.poppins_regular
                        )
                    )
                    field.textSize = 15f
                    field.setTextColor(
                        ContextCompat.getColor(
                            field.context,
                            R.color.color_1E1E1E
                        )
                    )
                    field.id = View.generateViewId()

                    fieldDataMap["txt_ob_${slice.primary.fieldName}"] =
                        FieldData(field.id, slice.primary.required == true)

                    input_layout.addView(field)
                    layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                        .addView(input_layout)
                }


                "datefield" -> {
                    val input_layout = TextInputLayout(
                        ContextThemeWrapper(
                            layout.context,
                            R.style.InputTextLayoutStyle
                        )
                    )

                    input_layout.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    input_layout.hint =
                        slice.primary.placeholder + if (slice.primary.required == true) {
                            "*"
                        } else {
                            ""
                        }
                    val colors = ContextCompat.getColorStateList(
                        input_layout.context,
                        R.color.colorOrange
                    )
                    if (colors != null) {
                        input_layout.setBoxStrokeErrorColor(colors)
                    }
                    input_layout.setErrorTextColor(
                        ContextCompat.getColorStateList(
                            input_layout.context,
                            R.color.colorOrange
                        )
                    )
                    input_layout.errorIconDrawable = null
                    input_layout.setBoxStrokeColorStateList(
                        ContextCompat.getColorStateList(this@OnboardingActivity, R.color.textfield_box_stroke_color)!!)

                    val label = TextInputEditText(input_layout.context)
                    val list_param = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )

                    label.layoutParams = list_param
                    label.setTextColor(
                        ContextCompat.getColor(
                            label.context,
                            R.color.color_1E1E1E
                        )
                    )
                    label.id = View.generateViewId()

                    fieldDataMap["txt_ob_${slice.primary.fieldName}"] =
                        FieldData(label.id, slice.primary.required == true)

                    label.maxLines = 1
                    // Date input is digits only.
                    label.inputType = InputType.TYPE_CLASS_NUMBER
                    label.setOnFocusChangeListener { v, hasFocus ->
                        onDateFieldFocus(label, hasFocus)
                    }

                    input_layout.addView(label)
                    val textWatcher = DateInputWatcher(slice, label, this)
                    layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                        .addView(input_layout)
                    label.addTextChangedListener(textWatcher)
                }

                "checkbox" -> {
                    val showConditionalField = slice.primary.showConditionalField ?: ""
                    val showConditionalValue = slice.primary.showConditionalValue ?: ""

                    // A checkbox is hidden only when it has a condition and that condition fails;
                    // one with no condition is always shown.
                    if (!SignupFieldRules.helper.isVisible(showConditionalField, showConditionalValue, formData) && showConditionalField.isNotEmpty()) {
                        return@forEach
                    }
                    val ck_layout_wrapper = LinearLayout(
                        ContextThemeWrapper(
                            this@OnboardingActivity,
                            R.style.pribezaTitles
                        )
                    )
                    ck_layout_wrapper.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    ck_layout_wrapper.orientation = LinearLayout.HORIZONTAL
                    val conditionalField = slice.primary.showConditionalField ?: ""
                    val conditionalValue = slice.primary.showConditionalValue ?: ""
                    val isVisible =
                        (SignupFieldRules.helper.isVisible(conditionalField, conditionalValue, formData))
                    if (!isVisible && conditionalField.isNotEmpty()) {
                        return@forEach
                    }

                    val checkBox =
                        CheckBox(
                            ContextThemeWrapper(
                                this@OnboardingActivity,
                                R.style.checkBoxStyle
                            )
                        )

                    checkBox.layoutParams =
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    checkBox.id = View.generateViewId()

                    fieldDataMap["chk_${slice.primary.fieldName}"] =
                        FieldData(checkBox.id, slice.primary.required ?: false)

                    val textView =
                        TextView(
                            ContextThemeWrapper(
                                this@OnboardingActivity,
                                R.style.exemptionTitle
                            )
                        )
                    textView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT

                    )
                    textView.typeface =
                        ResourcesCompat.getFont(this@OnboardingActivity, R.font.poppins_light)

                    // Each item's text is followed by one space. The builder stays empty only when
                    // the slice has no items, and only then are the primary label elements used
                    // instead.
                    val builder = StringBuilder()
                    for (item in slice.items) {
                        builder.append(item.text)
                        builder.append(" ")
                    }
                    if (builder.isEmpty()) {
                        if (slice.primary.label?.isNotEmpty() == true) {
                            for (element in slice.primary.label!!) {
                                builder.append(element.text)
                                builder.append(" ")
                            }
                        }
                    }
                    // Removes the trailing space left by the loop, so the last span still ends
                    // inside the string.
                    val text = builder.toString().trim()

                    val spannableString = SpannableString(text)
                    var i = 0

                    // sliceIdsByClickValue only holds the links of the checkbox slice being built. It is
                    // emptied each time a checkbox slice is built.
                    sliceIdsByClickValue.clear()
                    slice.items.forEach { item ->
                        val i_checker = i + (item.text as String).length
                        if (item.clickValue != null) {
                            // Counts the visible modal slices to find the one this link points to
                            var loopIndex = 0
                            for (sliceNew in prismicDocument?.data!!.slices) {
                                val conditionalFieldNew = sliceNew.primary.showConditionalField ?: ""
                                val conditionalValueNew = sliceNew.primary.showConditionalValue ?: ""
                                if (SignupFieldRules.helper.isVisible(conditionalFieldNew, conditionalValueNew, formData)) {


                                    // Only a modal slice of the "default" variation can be a link
                                    // target, but every visible modal slice counts toward
                                    // loopIndex.
                                    if (sliceNew.variation == "default" && sliceNew.slice_type == "modal" && item.clickValue == loopIndex.toString()) {
                                        AppLog.debug(
                                            "id ${sliceNew.id} clickValue ${item.clickValue} loopIndex $loopIndex"
                                        )
                                        // Maps the item's clickValue to the id of the modal slice
                                        // it opens. The span's click handler keeps the id found
                                        // here when it is built.
                                        sliceIdsByClickValue.put(item.clickValue as String, sliceNew.id)
                                        break
                                    }
                                    if (sliceNew.slice_type == "modal") {
                                        loopIndex++
                                    }
                                }
                            }
                            // On tap, the page data is read again and every slice whose id matches
                            // the stored one is shown in an OnboardingInfoSheet.
                            val targetSliceId = sliceIdsByClickValue[item.clickValue as String]
                            spannableString.setSpan(object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    val prismicData = pageData
                                    for (sliceNew in prismicData?.data!!.slices) {
                                        if (sliceNew.id == targetSliceId) {
                                            AppLog.debug(
                                                "id ${sliceNew.id} clickValue ${targetSliceId}"
                                            )
                                            val tcInfo = OnboardingInfoSheet.newInstance(sliceNew)
                                            tcInfo.show(
                                                this@OnboardingActivity.supportFragmentManager,
                                                tcInfo.tag
                                            )
                                        }
                                    }
                                }

                                override fun updateDrawState(ds: TextPaint) {
                                    super.updateDrawState(ds)
                                    ds.isUnderlineText = true
                                    ds.isFakeBoldText = true
                                    ds.color =
                                        ContextCompat.getColor(checkBox.context, R.color.color_1E1E1E)
                                }
                            }, i, i_checker, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        // Advances past the item's text and the single space appended after it,
                        // keeping i in step with the builder above even for items that get no
                        // span.
                        i += (item.text as String).length + 1
                    }
                    textView.text = spannableString
                    textView.movementMethod = LinkMovementMethod.getInstance()

                    ck_layout_wrapper.addView(checkBox)
                    ck_layout_wrapper.addView(textView)

                    layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                        .addView(ck_layout_wrapper)
                }
                "addressSearchfield" -> {
                    val searchView = LayoutInflater.from(this@OnboardingActivity)
                        .inflate(R.layout.item_address, null)


                    val editText1 = searchView.findViewById<TextInputEditText>(R.id.txt_ob_addrLine1)
                    val parent1 = editText1.parent
                    val editText2 = searchView.findViewById<TextInputEditText>(R.id.txt_ob_addrLine2)
                    val parent2 = editText2.parent
                    val editText3 = searchView.findViewById<TextInputEditText>(R.id.txt_ob_city)
                    val parent3 = editText3.parent
                    val editText4 = searchView.findViewById<TextInputEditText>(R.id.txt_ob_zip)
                    val parent4 = editText4.parent

                    // Each edit text sits in an inner frame of its TextInputLayout, so the layout
                    // is the grandparent of the edit text.
                    val txt_ob_address_line_1 =
                        (parent1.parent as TextInputLayout).apply { hint = slice.primary.line1Placeholder }
                    val txt_ob_address_line_2 =
                        (parent2.parent as TextInputLayout).apply { hint = slice.primary.line2Placeholder }
                    val txt_ob_city = (parent3.parent as TextInputLayout).apply { hint = slice.primary.cityPlaceholder }
                    val txt_ob_postal_code =
                        (parent4.parent as TextInputLayout).apply { hint = slice.primary.postcodePlaceholder }
                    val panel = searchView.findViewById<TextInputLayout>(R.id.layout_drop_down)
                    panel.hint = slice.primary.placeholder

                    // The manual-entry and search-again texts are stored in the shared
                    // translatedStrings map under fixed keys.
                    contentManager.translatedStrings.put("manualEntryText", slice.primary.manualEntryText ?: "")
                    contentManager.translatedStrings.put("searchForAnotherText", slice.primary.searchForAnotherText ?: "")


                    layout.findViewById<LinearLayout>(R.id.ll_parent_open_account)
                        .addView(searchView)

                    // Runs after the address view is attached to the page container.
                    setupAddressFields()

                    searchView.id = View.generateViewId()

                    fieldDataMap["search_${slice.primary.fieldName}"] =
                        FieldData(searchView.id, slice.primary.required == true)
                }

                else -> {
                    // Unknown variations add no view and no entry.
                    return@forEach
                }
            }
        }

        // Click listeners are attached only after every slice is built. index is the view's
        // position in choiceViews, which is what selectChoice receives.
        if (choiceViews.isNotEmpty()) {
            for ((index, element) in choiceViews.withIndex()) {
                element.setOnClickListener {
                    selectChoice(element, index, this, it)
                }
            }
        }
    }

    private fun createDateWatcher(index: Int, editTexts: Array<TextInputEditText>): TextWatcher = OtpTextWatcher(index, editTexts, this)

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
                this@OnboardingActivity, android.R.layout.simple_dropdown_item_1line, languages.values.toList()
            )
        }
        addressInput.setOnClickListener { view -> openCountrySpinner(this, view) }

        findViewById<AutoCompleteTextView>(R.id.country_of_residence).setOnClickListener { onCountryFieldClick(it) }

        findViewById<Spinner>(R.id.language_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Until consent is given, no language is applied or saved; only the first entry
                // loads the warning text.
                if (!getConsentGiven()) {
                    if (position == 0) {
                        prismicManager.loadWarningTranslation()
                    }
                    return
                }
                // The spinner position is used as an index into the translation keys in their
                // iteration order, so that order must match the adapter list; a position past the
                // end throws IndexOutOfBoundsException.
                val lang = languages.keys.toList()[position]
                refreshLanguage(lang, sessionToken != "welcome")
                val mobileContent = prismicManager.translationsByUid["mobile-specific"] as? Map<*, *>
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
                if (sessionToken == "welcome") {
                    prismicManager.loadWarningTranslation()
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
        lifecycleScope.launch(Dispatchers.IO) {
            fetchPlatformSelections(countryCode)
        }
    }

    private fun <T : View> withViewByUid(uidLayout: String, type: String, action: (T) -> Unit) {
        // getIdentifier returns 0 when no such resource exists, so fields created at runtime are
        // found through fieldDataMap instead; if neither has the key, the action is never run.
        val fieldId = resources.getIdentifier(type + "_" + uidLayout, "id", packageName).takeIf { it != 0 }
            ?: fieldDataMap[type + "_" + uidLayout]?.id
        fieldId?.let { id -> action(findViewById<T>(id)) }
    }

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

                val emoji : String? = countryCodeSheet.getFlagEmoji(countryCode = codeMap["countryCode"].toString())

                // show the flag emoji in the selector
                findViewById<TextInputEditText>(R.id.personal_phone_selector).setText(emoji)


                // dial code as prefix, local part in the number field
                findViewById<TextInputLayout>(R.id.personal_phone_selector_layout).prefixText = dialWithPlus
                findViewById<TextInputEditText>(R.id.personal_phone_number).setText(rawLocal)

                return
            }

            "address", "address-sumsub" -> {
                findViewById<TextView>(R.id.search_another_address_btn).text =
                    contentManager.translatedStrings["searchForAnotherText"] as String? ?: "Search For Another address"
                findViewById<TextView>(R.id.search_another_address_btn).paintFlags =
                    findViewById<TextView>(R.id.search_another_address_btn).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                findViewById<LinearLayout>(R.id.cardGroup_search_another_address).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.layoutFields).visibility =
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
                    prismicDocument!!.position = tradedPosition
                    // assets_traded is a comma-separated list. Each entry may be a link text,
                    // which is translated back to its item value before the view name is built.
                    for (position: String in tradedPosition.split(",")) {
                        var pos = position
                        val items = prismicDocument!!.data?.slices?.get(0)?.items
                        if (items != null) {
                            for (item : PrismicContentManager.Item in items) {
                                val linkText = contentManager.linkTexts[item.description?.get(0)?.text] as String? ?: ""
                                if (pos == linkText) {
                                    // assign pos value to current item value
                                    pos = item.value ?: pos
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
                val storedCountry = countryCodeSheet.getCountryLabel(formData[uid]!!["country_of_residence"] as String? ?: "")
                applyCountrySelection(storedCountry, prompt = false)

                if (formData[uid]!!["nationality"] != null) {
                    findViewById<TextInputEditText>(R.id.nationality_entry_1).setText(countryCodeSheet.getCountryLabel(formData[uid]!!["nationality"] as String? ?: ""))
                    findViewById<CheckBox>(R.id.country_of_residence_box).isChecked = true
                    // The answer is stored before validateView so the validation and the continue
                    // alpha both see the restored nationality.
                    answers["nationality"] = formData[uid]!!["nationality"] as String
                    validatePage(currentStep)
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
                    prismicDocument!!.data!!.slices!!.forEach { slice ->
                        if(slice.primary.fieldName == key) {
                            slice.items!!.forEach { item ->
                                if(item.value == value) {
                                    next_searchingAddress.editText!!.setText(item.label as String?)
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
        validatePage(currentStep)

        // A step with no validity entry counts as invalid, and "extra-details" never advances from
        // here.
        if ((fieldValidity[currentStep] ?: false) && uid != "extra-details") {
            questionnaireSteps.forEach { step ->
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
                advanceToNextField()
            }
        }
    }

    private fun setupCountrySelector() {
        val selectorText     = findViewById<TextInputEditText>(R.id.personal_phone_selector)
        val selectorLayout   = findViewById<TextInputLayout>(R.id.personal_phone_selector_layout)
        // Relies on the edit text sitting two levels inside its TextInputLayout.
        val phoneSelectorTextLayout = (selectorText.parent.parent) as TextInputLayout
        // first throws when no slice has slice_id 2.
        phoneSelectorTextLayout.hint = prismicDocument?.data?.slices?.first { it.primary.slice_id == 2 }?.primary?.countrySelectorPlaceholder
        selectorLayout.hint = prismicDocument?.data?.slices?.first { it.primary.slice_id == 2 }?.primary?.placeholder
        bindPrismicHeader()
        // The number field is validated and collected under its slice's field name.
        prismicDocument?.data?.slices?.firstOrNull { it.variation == "phoneTextfield" }?.primary?.fieldName?.let {
            fieldDataMap["txt_ob_$it"] = FieldData(R.id.personal_phone_number, true)
        }

        // show the stored country name in the selector
        applyCountryOfResidence(answers["country_of_residence_name"] ?: "", selectorText, selectorLayout)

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
                    validatePhoneNumber(phone)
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

        prismicDocument?.data?.icon?.url?.let { url ->
            withViewByUid<ImageView>(layoutIdStr, "icon") { view ->
                bindIconSize(url, this, view)
            }
        }

        prismicDocument?.data?.title?.get(0)?.text?.let { text ->
            withViewByUid<TextView>(layoutIdStr, "title") { view ->
                setViewText(text, view)
            }
        }

        prismicDocument?.data?.description?.get(0)?.text?.let { text ->
            withViewByUid<TextView>(layoutIdStr, "description") { view ->
                setLabelText(text, view)
            }
        }
    }

    private fun bindOtpFields(vararg editTexts: TextInputEditText) {
        for ((index, field) in editTexts.withIndex()) {
            field.addTextChangedListener(createDateWatcher(index, arrayOf(*editTexts)))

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

    private fun setPendingState(isPending: Boolean = false) {
        // Pending shows the fallback message and action and polls the applicant status again;
        // otherwise only the action link is shown.
        if (isPending) {
            findViewById<TextView>(R.id.pendingCheckFallbackMessage).visibility = View.VISIBLE
            val textView: TextView = findViewById(R.id.pendingCheckFallbackMessage)
            textView.text =
                this.contentManager.translatedStrings["longerThanExpectedMessage"] as String? ?:
                    "This is taking longer than expected. You can continue to verify your identity using a document upload or you can enter your details manually"
            findViewById<TextView>(R.id.fallbackMessageAction).visibility = View.VISIBLE
            checkApplicantStatus()
            return
        }
        findViewById<TextView>(R.id.fallbackMessageAction).visibility = View.VISIBLE
    }

    private fun onDoneEditorAction(activity: OnboardingActivity, textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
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
                App.trackCustomEvent("Show_Experience_Fail_Modal_ONB", params)
            } else if (it == "asset-worth") {
                App.trackCustomEvent("Show_Financial_Fail_Modal_ONB", params)
            }
        }

        backButton.setOnClickListener {
            val failuredata = this.prismicDocument?.uid
            failuredata?.let {
                val params = mapOf("UID" to it)
                if (it == "experience-questions") {
                    App.trackCustomEvent("Experience_Fail_Modal_Back_Click_ONB", params)
                } else if (it == "asset-worth") {
                    App.trackCustomEvent("Financial_Fail_Modal_Back_Click_ONB", params)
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
                            this.refreshLanguage(this.contentManager.language, firstFieldUid != "welcome")
                            this.currentUid = firstFieldViewUid

                            AppLog.debug(this.currentStep + " navigating back to first field: " + firstFieldUid)
                            this.animateScreenTransition(this.currentStep, firstFieldUid, false)
                        } else {
                            AppLog.warn(null, "Target first field view '$firstFieldUid' or field name not found. Falling back to moveToPrevious().")
                            this.goToPreviousView()
                        }
                    } else {
                        AppLog.warn(null, "Could not find first field entry for $nskey in dataMap. Falling back to moveToPrevious().")
                        this.goToPreviousView()
                    }
                } else {
                    this.goToPreviousView()
                }
        }

        mainButton.setOnClickListener {
            val failuredata = this.prismicDocument?.uid
            failuredata?.let {
                val params = mapOf("UID" to it)
                if (it == "experience-questions") {
                    App.trackCustomEvent("Experience_Fail_Modal_Continue_Click_ONB", params)
                } else if (it == "asset-worth") {
                    App.trackCustomEvent("Financial_Fail_Modal_Continue_Click_ONB", params)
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

    private fun setupPhoneVerification() {
        bindPrismicHeader()
        // The SMS goes out only on the verification page and not mid-submit; debug mode shows a
        // toast instead of calling the API.
        if (currentFieldName == "phone-number-verification" && !submitting) {
            if (OnboardingAPI.isDebugMode()) {
                Toast.makeText(this, "Trigger Send SMS 9..", Toast.LENGTH_SHORT).show()
            } else {
                val activity = this
                OnboardingAPI.sendVerificationSms(SignupFieldRules.findFieldValue(formData, "telephone")) { response ->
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
        tapHereView.text = contentManager.translatedStrings["tapHereText"] as String? ?: "Tap Here"
        val wrongCodeView = findViewById<TextView>(2131363325)
        wrongCodeView.text = contentManager.translatedStrings["wrong_tac"] as String? ?: "Incorrect Code"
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
        countdownTimer = ResendCodeTimer(timerView, this).start()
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
        currentFieldName = resolveNextPath()
        // An empty uid means there is no next step, and nothing changes.
        if (currentFieldName.length > 0) {
            if (contentManager.language != "en") {
                reloadPageData()
            }
            // The new view is inserted right after the current step so the ordered map follows the
            // flow.
            SignupFieldRules.insertAfter(currentStep, currentFieldName, inflateStepView(prismicDocument!!.uid, true, false), viewsByUid)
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
            SignupFieldRules.insertAfter(currentStep, currentFieldName, prismicDocument!!, contentCache)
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
        before: Map<String, Map<String, Any?>>,
        after: Map<String, Map<String, Any?>>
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

    internal fun advanceToNextField(isDeclined: Boolean = false) {
        var section: String? = null
        // The slice is cleared on every call, so showFailureModal does nothing until a slice is
        // set again.
        currentSlice = null
        // Re-entry while a submit is in progress, or with no page loaded, is ignored.
        if (!isSubmitting && prismicDocument != null) {
            val enterManually: CharSequence? = SignupFieldRules.findFieldValue(formData, "enter_info_manually")
            // Manual entry without a Sumsub applicant id restarts verification instead of
            // advancing.
            if (enterManually != null && enterManually.length > 0 && SignupFieldRules.findFieldValue(formData, "applicant_id").length == 0) {
                startSumsubVerification()
                Toast.makeText(this, "Sumsub applicant id not found. Please verify sumsub again.", Toast.LENGTH_SHORT).show()
                return
            }
            // The terms page loads onboarding data rather than moving to a next step.
            if (prismicDocument!!.uid == "terms-and-conditions") {
                loadOnboardingData()
                return
            }
            if (prismicDocument!!.uid == "country-of-residence" && SignupFieldRules.findFieldValue(formData, "country_of_residence").toString().length > 0) {
                resolveResidenceCountry()
            }
            // Set before any saving or navigation so repeated taps cannot advance twice.
            isSubmitting = true
            currentFieldName = resolveNextPath()
            if (currentFieldName.length > 0) {
                // A decline overrides the next uid, but only when a next uid exists.
                if (isDeclined) {
                    currentFieldName = "declined-account"
                    prismicDocument = contentManager.declinedAccountStep
                } else if (prismicDocument!!.uid == "data-validation" && (contentManager.skipValidation || contentManager.isAllowBack || contentManager.isShowProgress)) {
                    // Ask again for the first piece of Sumsub data that is missing
                    if (contentManager.skipValidation) {
                        currentFieldName = "name-sumsub"
                    } else if (contentManager.isAllowBack) {
                        currentFieldName = "date-of-birth-sumsub"
                    } else {
                        currentFieldName = "address-sumsub"
                    }
                    val page = PrismicContentManager.PageData(contentManager.pagesByUid[currentFieldName] as Map<String, Any>?)
                    prismicDocument = contentManager.nextStepFrom(page)
                }
                // Progress is saved with the target uid before its view is built.
                OnboardingAPI.saveProgress(formData, currentFieldName, this) { result -> onIncompleteSignupPosted(result) }
                section = prismicDocument?.data?.section
                updateSectionProgress(section)
                // Whether the form already holds answers for this page decides how getFieldView
                // builds it.
                val containsKey = formData.containsKey(prismicDocument!!.uid)
                if (prismicDocument!!.uid == "country-of-residence" && contentManager.language != "en") {
                    reloadPageData()
                }
                reloadPageData()
                SignupFieldRules.insertAfter(currentStep, currentFieldName, inflateStepView(prismicDocument!!.uid, containsKey, false), viewsByUid)
                SignupFieldRules.insertAfter(currentStep, currentFieldName, prismicDocument!!, contentCache)
                AppLog.debug("$currentStep to next: $currentFieldName")
                if (contentManager.language != "en") {
                    refreshLanguage(contentManager.language, false)
                }
                animateScreenTransition(currentStep, currentFieldName, true)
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

    // Warns when the first deposit exceeds the allowed share of income plus assets
    private fun showDepositWarningIfNeeded() {
        val helper = SignupFieldRules.helper
        val annualIncome = helper.parseAbbreviatedCount(
            helper.findFieldValue(formData, "annual_income_label")
        )
        val assetWorth = helper.parseAbbreviatedCount(
            helper.findFieldValue(formData, "asset_worth_label")
        )
        val firstDeposit = helper.parseAbbreviatedCount(
            helper.findFieldValue(formData, "first_deposit_label")
        )
        val defaultPercentage =
            prismicDocument!!.hiddenFieldSlice()!!.primary.defaultValue?.toInt()!!

        val allowedDeposit = (annualIncome + assetWorth) * (defaultPercentage * .01)

        if (allowedDeposit < firstDeposit) {
            val dialogView = layoutInflater.inflate(R.layout.deposit_warning_dialog, null)
            dialogView.findViewById<ImageView>(R.id.image_loading).visibility = View.INVISIBLE

            val depositData = prismicDocument!!.modalSlice()!!
            val image = dialogView.findViewById<ImageView>(R.id.prismic_image)
            depositData.primary.icon?.url?.let { SignupViews.helper.loadUrl(image, it) }
            dialogView.findViewById<TextView>(R.id.prismic_title).text = depositData.primary.title.getOrNull(0)?.text ?: ""
            dialogView.findViewById<TextView>(R.id.prismic_description).text = depositData.primary.description.getOrNull(0)?.text ?: ""

            val dialog = MaterialAlertDialogBuilder(this, R.style.RoundedDialogStyle)
                .setCancelable(false)
                .setView(dialogView)
                .show()

            val heightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                60f,
                resources.displayMetrics
            ).toInt()

            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            val continueButton = dialogView.findViewById<MaterialButton>(R.id.prismic_continueButton)
            continueButton.text = contentManager.translatedStrings["buttonText"] as String? ?: "Yes, I understand"
            continueButton.layoutParams.height = heightPx
            continueButton.requestLayout()
            continueButton.setOnClickListener { onDepositWarningAccepted(dialog, this@OnboardingActivity, it) }

            val changeDepositButton = dialogView.findViewById<MaterialButton>(R.id.prismic_secondButton)
            changeDepositButton.text = contentManager.translatedStrings["secondButtonText"] as String? ?: "Change deposit"
            changeDepositButton.visibility = View.VISIBLE
            changeDepositButton.layoutParams.height = heightPx
            changeDepositButton.requestLayout()
            changeDepositButton.setOnClickListener { dismissDialog(dialog, it) }
        } else {
            advanceToNextField(false)
        }
    }

    private fun sendPhoneVerification(activity: OnboardingActivity, view: View) {
        activity.countdownTimer?.start()
        activity.findViewById<TextView>(R.id.wrong_phone_number_textview).visibility = View.GONE
        LoadingDialogs.show(activity)

        val phoneNumber = SignupFieldRules.helper.findFieldValue(activity.formData, "telephone").toString()
        OnboardingAPI.requestPhoneCode(phoneNumber) { onTwoFactorCodeSent(activity, it) }
    }

    private fun onDepositWarningAccepted(dialog: AlertDialog, activity: OnboardingActivity, view: View) {
        dialog.dismiss()
        activity.advanceToNextField(false)
    }

    fun inflateStepView(uid: String?, isFillIncompleteData: Boolean, replaceExistingView: Boolean): View {
        val stepContainer = findViewById<ConstraintLayout>(R.id.step_container)
        val layoutRes = when (uid) {
            "phone-number"              -> R.layout.section_phone_number
            "declined-account"          -> R.layout.section_account_declined
            "phone-number-verification" -> R.layout.section_verify_phone_number
            "platform-selection"        -> R.layout.section_select_platform
            "country-of-residence"      -> R.layout.section_country_of_residence
            "sumsub-verification"       -> R.layout.section_sumsub_verification
            else                        -> R.layout.section_default
        }

        val inflated: View = LayoutInflater.from(this).inflate(layoutRes, stepContainer, false).also { view ->
            val params = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            view.id = View.generateViewId()
            view.layoutParams = params
        }

        val layoutSignal = CountDownLatch(1)

        runOnUiThread {
            attachInflatedView(stepContainer, inflated, uid, this, isFillIncompleteData, layoutSignal)
        }

        layoutSignal.await()

        if (uid != "phone-number") {
            attachListenersToViews(inflated)
        }

        if (replaceExistingView && viewsByUid.containsKey(uid ?: "")) {
            AppLog.info("Removing view with uid: $uid")
            stepContainer.removeView(viewsByUid[uid ?: ""])
            viewsByUid[uid ?: ""] = inflated
            inflated.visibility = View.VISIBLE
        }

        return inflated
    }

    // Stores the Sumsub applicant id in the submission fields, replacing an existing entry
    fun updateApplicantId() {
        val fields = prismicDocument!!.fieldValues
        if (SumsubAPI.getApplicantId().length == 0) {
            return
        }
        val existing = fields.firstOrNull { it.first == "applicant_id" }
        if (existing != null) {
            fields[fields.indexOf(existing)] = Pair("applicant_id", SumsubAPI.getApplicantId())
            return
        }
        fields.add(Pair("applicant_id", SumsubAPI.getApplicantId()))
    }

    fun populatePlatforms(isFillIncompleteData: Boolean) {
        val title = findViewById<TextView>(R.id.platform_intro_title)
        val platformDescription = findViewById<TextView>(R.id.platform_intro_description)
        title.text = prismicDocument!!.data!!.title!![0].text
        platformDescription.text = prismicDocument!!.data!!.description!![0].text

        val platformWrapper = findViewById<LinearLayout>(R.id.platform_card_wrapper)
        var isFirstPlatform = true
        val slices = prismicDocument!!.data?.slices?.sortedWith(SlicePriorityComparator()) ?: emptyList()

        val countryOfResidencePage = formData["country-of-residence"]
        val registrationCountry = (countryOfResidencePage?.get("brand_id") as? String)?.trim()

        for ((index, slice) in slices.withIndex()) {
            if (slice.slice_type != "platform_info") continue

            val targetValue = slice.primary.value ?: slice.primary.platformType
            val derivativeType = slice.primary.derivativeType
            val backend = OnboardingAPI.platformData?.backends?.find {
                it.value.equals(targetValue, true) && it.derivativeType.equals(derivativeType, true)
            } ?: continue

            val card = CardView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = resources.getDimensionPixelSize(R.dimen.padding_default)
                }
                radius = resources.getDimension(R.dimen.platform_card_corner_radius)
                setCardBackgroundColor(Color.parseColor(slice.primary.backgroundTopColor))
            }

            val cardContent = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            cardContent.addView(ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.platform_card_image_height)
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                SignupViews.helper.loadWithGradient(
                    this,
                    slice.primary?.image?.url ?: "",
                    Color.parseColor(slice.primary.backgroundTopColor)
                )
            })

            cardContent.addView(TextView(this).apply {
                text = slice.primary?.title?.firstOrNull()?.text?.replace(" - CFD", "") ?: ""
                setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (slice.primary?.value == "MT4") R.color.white else R.color.blackish_purple
                    )
                )
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(
                        resources.getDimensionPixelSize(R.dimen.platform_title_margin_start),
                        resources.getDimensionPixelSize(R.dimen.platform_title_margin_top),
                        0,
                        resources.getDimensionPixelSize(R.dimen.platform_title_margin_bottom)
                    )
                }
            })

            val descriptionSpan = buildDescriptionText(slice.primary.description, slice)
            ContextCompat.getDrawable(this, R.drawable.ic_bullet_cyan)!!.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }

            cardContent.addView(TextView(this).apply {
                text = buildDescriptionText(slice.primary.summarisedDescription ?: emptyList(), slice)
                setTextColor(Color.parseColor(slice.primary.textColor))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(resources.getDimensionPixelSize(R.dimen.platform_description_margin_start), 0, 0, 0)
                }
                setLineSpacing(resources.getDimension(R.dimen.account_body_text_spacing), 1f)
            })

            card.addView(cardContent)
            platformWrapper.addView(card)

            if (index == 0) {
                val dividerWrapper = RelativeLayout(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, resources.getDimensionPixelSize(R.dimen.platform_divider_margin_top), 0, 0) }
                }
                dividerWrapper.addView(MaterialDivider(this).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply { addRule(RelativeLayout.CENTER_VERTICAL) }
                    setDividerColor(ContextCompat.getColor(this@OnboardingActivity, R.color.purple))
                })
                dividerWrapper.addView(TextView(this).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply { addRule(RelativeLayout.CENTER_HORIZONTAL) }
                    setTextColor(ContextCompat.getColor(this@OnboardingActivity, R.color.white))
                    text = contentManager.translatedStrings["other_trading_platforms"] as String?
                        ?: "Our other trading platforms"
                })
                platformWrapper.addView(dividerWrapper)
            }

            card.setOnClickListener { onInstrumentCardClicked(slice, descriptionSpan, this, it) }

            if (isFillIncompleteData) {
                val targetValue = slice.primary.value ?: ""
                val derivativeType = slice.primary.derivativeType ?: ""
                val matchingBackend = OnboardingAPI.platformData?.backends?.find {
                    it.value == targetValue && it.derivativeType == derivativeType
                }
                val matchingBackendId = matchingBackend?.id ?: "1009"
                val selectedBackendId = SignupFieldRules.helper.findFieldValue(formData, "backend_id")

                if (matchingBackendId == selectedBackendId) {
                    isFirstPlatform = false
                    card.performClick()
                }
            }
            if (OnboardingAPI.platform?.value == slice.primary.value && OnboardingAPI.platform?.derivativeType == slice.primary.derivativeType) {
                card.performClick()
            } else if (isFirstPlatform && OnboardingAPI.platform == null) {
                card.performClick()
            }
            isFirstPlatform = false
        }

        val bottomSpace = View(this)
        bottomSpace.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            resources.getDimensionPixelSize(R.dimen.platform_scroll_bottom_space_height)
        )
        platformWrapper.addView(bottomSpace)

        findViewById<MaterialButton>(R.id.submit_platform_demo).setOnClickListener { showLoader(this, it) }
        findViewById<MaterialButton>(R.id.submit_platform).setOnClickListener { onPlatformSelected(this, it) }
    }

    fun showMessage(message: String) = runOnUiThread { showMessage(message, this@OnboardingActivity) }

    fun onSignUpSuccess(accessToken: String, email: String) {
        submitting = true
        PreferencesManager.setAccessToken(accessToken)
        if (!isFinished) {
            PreferencesManager.putString("signup_email", email)
            PreferencesManager.putString(
                "signup_password",
                findViewById<TextInputEditText>(R.id.password).text.toString()
            )
        }
        if ("tradenationtester+debug" in email) OnboardingAPI.debugMode = true
        OnboardingAPI.setPlatform(null)
        apiConfig = null
        if (email.isEmpty()) {
            Toast.makeText(this, "Something went wrong. Please try again or use a different sign up method", Toast.LENGTH_SHORT).show()
            LoadingDialogs.hide(); return
        }
        OnboardingAPI.saveEmail(email)
        OnboardingAPI.setAccessToken(accessToken)
        OnboardingAPI.createAccount { onSumsubResult(this, it) }
    }

    fun updateContinueAlpha() {
        val isContinueEnabled = fieldValidity[currentStep] == true
        continueButton.alpha = if (isContinueEnabled) 1f else 0.3f
    }

    fun retrieveAddress(id: String) {
        findViewById<LinearLayout>(2131362636).visibility = View.VISIBLE
        findViewById<LinearLayout>(2131361943).visibility = View.GONE
        val client = OkHttpClient()
        val encodedId = URLEncoder.encode(id, "utf-8")
        client.newCall(
            Request.Builder()
                .url(OnboardingAPI.addressUrl + "Capture/Interactive/Retrieve/v1/json3.ws?Id=" + encodedId + "&Key=YOUR_ADDRESSY_KEY")
                .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AppLog.error(e, "Address retrieve failed")
                this@OnboardingActivity.runOnUiThread {
                    Toast.makeText(this@OnboardingActivity, "Could not load the address. Please enter it manually.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                val addressResponse = Gson().fromJson(body, PrismicContentManager.SingleAddressResponse::class.java)
                val activity = this@OnboardingActivity
                // OkHttp callbacks run off the main thread; view updates have to be posted to it.
                activity.runOnUiThread {
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(activity.findViewById<TextView>(2131362031).windowToken, 0)
                    activity.findViewById<TextView>(2131362031).text =
                        activity.prismicManager.translatedStrings["searchForAnotherText"] ?: "Search for Another address"

                    // Fill the address form with the first returned address
                    if (addressResponse.items.isNotEmpty()) {
                        activity.findViewById<TextInputEditText>(2131363244).setText(addressResponse.items[0].line1)
                        activity.findViewById<TextInputEditText>(2131363245).setText(addressResponse.items[0].line2)
                        activity.findViewById<TextInputEditText>(2131363243).setText(addressResponse.items[0].city)
                        activity.findViewById<TextInputEditText>(2131363246).setText(addressResponse.items[0].postalCode)
                        // Text set in code on unfocused fields is not reported by
                        // textChangeListener, which follows only the focused view, so the postal
                        // code change is passed on here.
                        activity.validateField(activity.findViewById<EditText>(2131363246), addressResponse.items[0].postalCode)
                    }
                }
            }
        })
    }

    fun animateScreenTransition(currentViewUid: String, nextViewUid: String, forward: Boolean = true) {
        val currentView = viewsByUid[currentViewUid] ?: return
        val nextView = viewsByUid[nextViewUid] ?: return

        // Screens slide by the parent's width. Forward with width 1080: the current screen goes to
        // -1080 while the next starts at 1080 and moves to 0; backward mirrors this.
        val screenWidth = (currentView.parent as View).width.toFloat()
        val currentExitX = if (forward) -screenWidth else screenWidth
        val nextEnterX = if (forward) screenWidth else -screenWidth

        // The flag is a shared reference because the animation end action and onViewTransitionEnd
        // read it after this method returns.
        val shouldAutoAdvance = BooleanRef()
        // With a single available currency the currency screen is selected automatically
        if (currentFieldName == "account-currency" && forward) OnboardingAPI.getConfig()?.config?.currencies?.size?.let {
            if (it == 1) {
                // The only currency option, the group's first child, is checked so the step holds
                // a value without user input.
                fieldDataMap["cardGroup_ob_currency"]?.id?.let { id -> nextView.findViewById<RadioGroup>(id) }?.let { group ->
                    (group.getChildAt(0) as? RadioButton)?.isChecked = true
                }
                shouldAutoAdvance.element = true
            }
        }

        nextView.visibility = View.VISIBLE

        // With a single currency the transition runs in zero time, so the currency screen is
        // passed through without a visible slide.
        val animDuration = if (shouldAutoAdvance.element) 0L else 300L
        currentView.animate().translationX(currentExitX).setDuration(animDuration).withEndAction {
            onViewTransitionEnd(this, currentView, nextEnterX, nextViewUid, forward, currentViewUid, shouldAutoAdvance)
        }.start()

        // The next screen is placed off-screen before its animation starts, so it never flashes at
        // its final position.
        nextView.translationX = nextEnterX
        nextView.animate().translationX(0f).setDuration(animDuration).start()

        // The step changes as soon as the animation starts, so listeners firing during the slide
        // already see the new step.
        currentStep = nextViewUid
    }

    fun validateRequiredFields(constraintLayout: View, requiredFields: List<String>, refreshViewErrorMsg: Boolean = false): Boolean {
        for (fieldName in requiredFields) {
            // A layout resource with the field's name wins; getIdentifier gives 0 when none
            // exists, and then the id from fieldDataMap is used. A field found in neither gives a
            // null view.
            val id = resources.getIdentifier(fieldName, "id", packageName).takeIf { it != 0 } ?: fieldDataMap[fieldName]?.id
            // Fields absent from fieldDataMap count as required.
            val required = fieldDataMap[fieldName]?.required ?: true
            val view = id?.let { constraintLayout.findViewById<View>(it) }
            // In refresh mode every field is visited so each one updates its error display, and
            // the result is then always true.
            if (!isFieldValid(view, required, refreshViewErrorMsg) && !refreshViewErrorMsg)
                return false
        }
        return true
    }

    fun buildDescriptionText(
        description: List<PrismicContentManager.TextElement>,
        slice: PrismicContentManager.Slice
    ): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        val drawable = ContextCompat.getDrawable(this, 2131230877)!!
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

        for (element in description) {
            when (element.type) {
                "paragraph" -> builder.append(element.text.ifEmpty { "\n" })
                "image" -> {
                    // Image elements use their own dimensions tripled, for example 20x10 becomes
                    // 60x30; without dimensions the intrinsic size stays.
                    element.dimensions?.let { drawable.setBounds(0, 0, it.width * 3, it.height * 3) }
                    DrawableCompat.setTint(
                        drawable,
                        ContextCompat.getColor(this, if (slice.primary.value == "MT4") 2131100641 else 2131099677)
                    )
                    // A single space is appended as a placeholder and the image span covers just
                    // that last character.
                    builder.append(" ").setSpan(
                        ImageSpan(drawable),
                        builder.length - 1,
                        builder.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                "list-item" -> builder.append("    " + element.text + "\n")
            }
        }
        return builder.append("\n")
    }

    fun getConsentGiven(): Boolean = consentGiven

    fun getAgreedToTerms(): Boolean = agreedToTerms

    fun onCheckboxChanged() {
        val parentLayout = viewsByUid[currentStep] as ConstraintLayout
        val scrollView = parentLayout.getChildAt(0) as ScrollView
        val linearLayout = scrollView.getChildAt(0) as LinearLayout
        // The page value is rebuilt from scratch as the checked labels joined with commas, with a
        // trailing one, for example "A,B,".
        prismicDocument!!.position = ""
        var validFlag = false

        for (index in 0 until linearLayout.childCount) {
            val childView = linearLayout.getChildAt(index)
            if (childView is CheckBox && childView.isChecked) {
                if (contentManager.language != "en") {
                    // Outside English the shown label is mapped through getLinkTexts, falling back
                    // to the shown text when no entry exists.
                    val buttonText = contentManager.linkTexts[childView.text.toString()] ?: childView.text.toString()
                    prismicDocument!!.position += "${buttonText},"
                } else prismicDocument!!.position += "${childView.text},"
                validFlag = true
            }
        }

        // The step is valid only while at least one box is checked.
        fieldValidity[currentStep!!] = validFlag
        updateContinueAlpha()
    }

    fun checkApplicantStatus() {
        AppLog.info("Checking Applicant Status")
        var email = SignupFieldRules.findFieldValue(formData, "email")
        val brandId = SignupFieldRules.findFieldValue(formData, "brand_id")
        // The email from the form falls back to OnboardingAPI; if both are empty the flow stops
        // with a message.
        if (email.isEmpty())
            email = OnboardingAPI.getEmail()

        if (email.isEmpty()) {
            Toast.makeText(this, "Invalid data, please sign up again", Toast.LENGTH_SHORT).show()
            LoadingDialogs.dismiss()
            return
        }

        SumsubAPI.fetchReviewStatus(email, brandId) { status -> onApplicantStatus(status ?: "") }
    }

    fun setOnboardingData(data: OnboardingAPI.PlatformSelectionData) {
        onboardingData = data
    }

    fun attachCheckListener(chkButton: CompoundButton) {
        chkButton.setOnCheckedChangeListener(checkChangeListener)
    }

    fun setConsentGiven(value: Boolean) {
        consentGiven = value
    }

    fun attachListenersToViews(view: View) {
        when (view) {
            is CheckBox -> view.setOnCheckedChangeListener(checkChangeListener)
            is EditText -> {
                view.addTextChangedListener(textChangeListener)
                view.setOnEditorActionListener { v, actionId, event -> onEditorAction(this, v, actionId, event) }
            }
            // A card group built from the page's slices has no resource id; its answers go through cardGroupListener.
            is RadioGroup -> view.setOnCheckedChangeListener(
                if (fieldDataMap.any { it.key.startsWith("cardGroup_ob_") && it.value.id == view.id }) cardGroupListener else radioChangeListener)
            is ViewGroup -> for (index in 0 until view.childCount)
                attachListenersToViews(view.getChildAt(index))
        }
    }

    suspend fun checkPrismicAndHandleLogin(signupResultToken: String) {
        // Wait until the Prismic content has been loaded
        while (contentManager.pagesByUid.isEmpty()) {
            delay(100L)
        }

        val email = PreferencesManager.getString("social_email", "")
        if (email.isEmpty()) {
            withContext(Dispatchers.Main) {
                Toast.makeText(this@OnboardingActivity, "Invalid data, please sign up again", Toast.LENGTH_SHORT).show()
                LoadingDialogs.dismiss()
            }
        } else {
            onSignUpSuccess(signupResultToken, email)
        }
    }

    fun validatePage(uid: String) {
        val view = viewsByUid[uid] ?: return
        fieldValidity[uid] = validateRequiredFields(view, collectFieldNames(prismicDocument!!, uid))
        updateContinueAlpha()
    }

    fun setCurrentPageData(pageData: PrismicContentManager.PageData) {
        prismicDocument = pageData
    }

    fun setFieldValidity(isValid: Boolean, vararg editTexts: TextInputEditText) {
        for (view in editTexts) {
            (view.parent?.parent as? TextInputLayout)?.let {
                it.isErrorEnabled = true

                if (isValid) {
                    it.error = null
                    it.setBoxBackgroundColor(ContextCompat.getColor(it.context, R.color.mw_bg_secondary))
                    ContextCompat.getColorStateList(it.context, R.color.input_field_selected)?.let { color -> it.setBoxStrokeColorStateList(color) }
                } else {
                    // An empty error string puts the field into the error state without showing a
                    // message.
                    it.error = ""
                    it.setBoxBackgroundColor(ContextCompat.getColor(it.context, R.color.input_field_error_secondary))
                    ContextCompat.getColorStateList(it.context, R.color.input_field_error)?.let { color -> it.setBoxStrokeColorStateList(color) }
                }
            }
        }
    }

    fun setAgreedToTerms(value: Boolean) {
        agreedToTerms = value
    }

    fun setRestarted(value: Boolean) {
        isRestarted = value
    }

    fun setAddressQuery(query: String) {
        addressQuery = query
    }

    fun updateSectionProgress(section: String?) {
        if (section == null) {
            findViewById<LinearLayout>(2131362507).visibility = View.GONE
            return
        }

        findViewById<LinearLayout>(2131362507).visibility = View.VISIBLE
        val firstIcon = findViewById<ImageView>(2131362439)
        val secondIcon = findViewById<ImageView>(2131362440)
        val firstLabel = findViewById<TextView>(2131363313)
        val secondLabel = findViewById<TextView>(2131363314)
        // Both icons and labels are reset to pending first so marks from an earlier section do not
        // remain.
        val pendingDrawable = ContextCompat.getDrawable(this, 2131231385)
        firstIcon.setImageDrawable(pendingDrawable)
        secondIcon.setImageDrawable(pendingDrawable)
        firstLabel.setTextColor(ContextCompat.getColor(this, 2131100634))
        secondLabel.setTextColor(ContextCompat.getColor(this, 2131100634))
        val doneDrawable = ContextCompat.getDrawable(this, 2131231386)

        when (section) {
            "Personal Details" -> {
                firstIcon.setImageDrawable(doneDrawable)
                firstLabel.text = "Personal Details"
                secondLabel.text = "Financial Profile"
                firstLabel.tag = "Personal Details"
                secondLabel.tag = "Financial Profile"
                firstLabel.setTextColor(ContextCompat.getColor(this, 2131100641))
            }
            "Financial Profile" -> {
                firstIcon.setImageDrawable(doneDrawable)
                firstLabel.text = "Financial Profile"
                secondLabel.text = "ID Check"
                firstLabel.tag = "Financial Profile"
                secondLabel.tag = "ID Check"
                firstLabel.setTextColor(ContextCompat.getColor(this, 2131100641))
            }
            "ID Check" -> {
                firstIcon.setImageDrawable(doneDrawable)
                secondIcon.setImageDrawable(doneDrawable)
                firstLabel.text = "Financial Profile"
                secondLabel.text = "ID Check"
                firstLabel.tag = "Financial Profile"
                secondLabel.tag = "ID Check"
                firstLabel.setTextColor(ContextCompat.getColor(this, 2131100641))
                secondLabel.setTextColor(ContextCompat.getColor(this, 2131100641))
            }
            "Set Up" -> {
                firstLabel.text = "Financial Profile"
                secondLabel.text = "ID Check"
                firstLabel.tag = "Financial Profile"
                secondLabel.tag = "ID Check"
            }
        }
    }

    fun setRequiredFieldIds(fieldIds: List<String>) {
        requiredFieldIds = fieldIds
    }

    /**
     * Both map levels are copied, so adding or removing inner entries leaves the source intact;
     * the values themselves are shared.
     */
    fun Map<String, Map<String, Any?>>.deepMutableCopy(): MutableMap<String, MutableMap<String, Any?>> =
        mapValues { it.value.toMutableMap() }.toMutableMap()

    fun findAddresses(
        query: String,
        countryCode: String,
        container: String?,
        onComplete: (PrismicContentManager.AddressResult) -> Unit
    ) {
        val client = OkHttpClient()
        var url = OnboardingAPI.addressUrl + "Capture/Interactive/Find/v1.10/json3.ws?Text=" +
            URLEncoder.encode(query, "utf-8") + "&Countries=" + countryCode +
            "&language=en&Key=YOUR_ADDRESSY_KEY&limit=20"
        // The container is added, encoded, only when one is given.
        url = container?.let { url + "&Container=" + URLEncoder.encode(it, "utf-8") } ?: url

        client.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            // Failures are dropped, so onComplete runs only when a response arrives.
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                val result = Gson().fromJson(response.body?.string(), PrismicContentManager.AddressResult::class.java)
                // onComplete runs on the OkHttp callback thread, not the main thread.
                onComplete(result)
            }
        })
    }

    /**
     * Back first closes the overlay, then leaves from the welcome step, and is ignored while
     * submitting or while the submit button is hidden.
     */
    override fun onBackPressed() {
        val overlay = findViewById<View>(2131362445)
        if (overlay != null && overlay.visibility == View.VISIBLE) {
            overlay.visibility = View.GONE
            return
        }

        if (currentStep == "welcome") {
            onBackPressedDispatcher.onBackPressed()
            overridePendingTransition(R.anim.onboarding_back_enter, R.anim.onboarding_back_exit)
            return
        }

        if (submitButton.visibility == View.GONE || isSubmitting)
            return

        goToPreviousView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OnboardingAPI.init(this)
        
        // Let the window extend beyond the screen edges
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        setContentView(R.layout.activity_onboarding)
        
        disableAutofill()
        
        // button listeners
        continueButton.isEnabled = true
        updateContinueAlpha()
        continueButton.setOnClickListener { onContinueClicked(this, it) }
        submitButton.setOnClickListener { onBackClicked(this, it) }
        submitButton.setOnLongClickListener {
            onExitClicked(this, it) }

        setupSignUpView()
        viewsByUid["welcome"] = findViewById(R.id.introSection)
        // The welcome page's e-mail slice is collected from the sign-up e-mail field.
        fieldDataMap["txt_ob_email"] = FieldData(R.id.email, true)

        contentManager.stepsListener = object : PrismicContentManager.StepsListener {
            override fun onResult(pageData: String) {
                CoroutineScope(Dispatchers.Default).launch {
                    pageLoadedCoroutine() }
            }
        }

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
                LoadingDialogs.show(this)
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        // Caps the translation load at 10 seconds. On timeout the block is
                        // cancelled, and only that timeout is handled here.
                        withTimeout(10000L) {
                            runLanguageSelection(chosenLanguage)
                        }
                    } catch (e: TimeoutCancellationException) {
                        // The coroutine runs on Dispatchers.Default, so the toast and the LoadingDialogs call
                        // are posted to the main thread.
                        runOnUiThread {
                            LoadingDialogs.hide()
                            Toast.makeText(this@OnboardingActivity, "Translation loading timed out", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }


        }
        contentManager.translationsListener = object : PrismicContentManager.TranslationsListener {
            override fun onResult(translations: String) {
                translationsLoaded = true
                val languages = mutableListOf<String>()
                // Reads welcome -> data -> slices -> primary. Only slices with slice_id 1 add a
                // language, and repeats are skipped in first-seen order. A missing level at any
                // point gives an empty list.
                // The welcome translation holds one header slice per language; its data is a JSONObject.
                val welcomeData = prismicManager.translationsByUid["welcome"] as? Map<*, *>
                val data = welcomeData?.get("data") as? JSONObject
                val slices = data?.optJSONArray("slices")
                (0 until (slices?.length() ?: 0)).map { slices!!.getJSONObject(it) }.forEach { slice ->
                    val primary = slice.optJSONObject("primary")
                    val sliceId = primary?.optInt("slice_id")
                    if (sliceId == 1) {
                        val language = primary?.optString("language")?.takeIf { it.isNotEmpty() }
                        if (language != null && !languages.contains(language)) {
                            languages.add(language)
                        }
                    }
                }
                showLanguageOptions(languages)
            }
        }
        // Set up content listener
        contentManager.disclaimerListener = object : PrismicContentManager.DisclaimerListener {
            override fun onResult(pageData: String) {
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
        }

        contentManager.conditionListener = object : PrismicContentManager.ConditionListener {}

        /**
         * Tag of the first configured locale, for example "en-GB".
         */
        val displayLanguage = resources.configuration.locales[0].toLanguageTag()


        /**
         * lifecycleScope cancels this work when the activity is destroyed.
         */
        lifecycleScope.launch {
            localize(displayLanguage)
        }

        // Start fetching content
        contentManager.loadContent()

        // Attach listeners to the created views
        viewsByUid.forEach { (_, view) -> attachListenersToViews(view) }
        findViewById<View>(R.id.onboardingScroll)
            .viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        
        updateSectionProgress(null)
        
        restoreSignUpDetails()

        pingDomain(getString(R.string.api_url))
        
        // Handle signup token from intent
        val deepLinkToken = intent.getStringExtra("signup_token")
        /**
         * The value "redirect" is treated as if no token were passed.
         */
        if (!deepLinkToken.isNullOrEmpty() && deepLinkToken != "redirect") {
            // Show loading dialog and handle the token
            LoadingDialogs.show(this)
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
            .viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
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
                    val intent = Intent().setClassName(this, "com.pribeza.finsamobile.LoginActivity")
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
    /** Once the content has loaded: the first step becomes the current page and the welcome texts are applied. */
    private suspend fun pageLoadedCoroutine() = withContext(Dispatchers.Main) {
        if (prismicDocument == null) prismicDocument = contentManager.goToStep()
        prismicDocument?.let { contentCache[currentStep] = it }
        contentManager.applyPlatformStrings()
        refreshLanguage(contentManager.language, false)
        updateContinueAlpha()
    }

    /** Applies a saved language choice once its translations are in. */
    private suspend fun runLanguageSelection(lang: String) {
        while (!translationsLoaded) delay(100)
        withContext(Dispatchers.Main) {
            refreshLanguage(lang, currentStep != "welcome")
            LoadingDialogs.hide()
        }
    }

    /** Offers the languages that the content lists, when it lists any. */
    private fun showLanguageOptions(codes: List<String>) {
        if (codes.isEmpty()) return
        runOnUiThread {
            findViewById<Spinner>(R.id.language_spinner).adapter = ArrayAdapter(
                this, android.R.layout.simple_dropdown_item_1line, codes.map { languages[it] ?: it }
            )
        }
    }

    /** The identity check passed and the applicant is registered: the sign-up goes on. */
    private fun showAccountApprovedDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Account approved")
            .setMessage("Your identity has been verified.")
            .setPositiveButton("Continue") { _, _ -> advanceToNextField() }
            .show()
    }

    /** Fills the declined page's information sheet with the texts of the page's slices. */
    fun onSelectionClicked(uid: String?, view: View) {
        val sheet = view as? ViewGroup ?: return
        val page = contentCache[uid] ?: prismicDocument ?: return
        page.data?.slices?.forEach { slice ->
            sheet.addView(TextView(this).apply { text = buildDescriptionText(slice.primary.description ?: emptyList(), slice) })
        }
    }

    fun collectFieldNames(currentPageData : PrismicContentManager.PageData? = pageData, uid : String? = sessionToken): List<String> {
        val names = mutableListOf<String>()

        if (currentPageData != null) {
            currentPageData.matchingFieldSlices(formData)?.forEach { slice ->
                val prefix = when (slice.variation) {
                    "textfield" -> "txt_ob_"
                    "emailTextfield" -> "txt_ob_"
                    "passwordTextfield" -> "txt_ob_"
                    "phoneTextfield" -> "txt_ob_"
                    "datefield" -> "txt_ob_"
                    "addressSearchfield" -> "txt_ob_"
                    "checkbox" -> "chk_"
                    "searchfield" -> "search_"
                    "cardGroup", "radioGroup" -> "cardGroup_ob_"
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

    companion object {
        private fun onTwoFactorCodeSent(activity: OnboardingActivity, response: Response) {
            LoadingDialogs.dismiss()
            // The loading dialog is dismissed on every response, and only a non-200 code shows an
            // error. The toast is posted to the UI thread because this callback may arrive on
            // another thread.
            if (response.code != 200) {
                activity.runOnUiThread { showTwoFactorError(activity, response) }
            }
        }

        private fun onIncompleteSignupPosted(result: Any?) {
            if (result != null) {
                println("Post Incomplete Signup Data Success: $result")
            }
        }

        private fun dismissDialog(dialog: androidx.appcompat.app.AlertDialog, view: View) {
            dialog.dismiss()
        }

        private fun showTwoFactorError(activity: OnboardingActivity, response: Response) {
            Toast.makeText(activity, "Failed to send 2FA code. Error code: ${response.code}", Toast.LENGTH_SHORT).show()
        }

        private fun findBackButton(activity: OnboardingActivity): MaterialButton {
            return activity.findViewById(2131362029)
        }

        private fun attachInflatedView(
            layout: ConstraintLayout, view: View, uid: String?, activity: OnboardingActivity,
            isFillIncompleteData: Boolean, latch: CountDownLatch
        ) {
            // Index 0 puts the new view beneath the existing children. It stays hidden until a
            // transition shows it.
            layout.addView(view, 0)
            view.visibility = View.GONE
            when (uid) {
                "phone-number" -> activity.setupCountrySelector()
                "declined-account" -> activity.populateContent()
                "platform-selection" -> activity.populatePlatforms(isFillIncompleteData)
                "sumsub-verification" -> activity.populateSumsubScreen(uid)
                "country-of-residence" -> activity.setupScreen()
                "phone-number-verification" -> activity.setupPhoneVerification()
                else -> activity.initializeDefaultPage(uid ?: "", view)
            }
            // Stored values are filled in after the per-screen setup, so they land on views that
            // setup has already populated.
            if (isFillIncompleteData) {
                activity.fillFields(uid ?: "", view)
            }
            if (uid == "mt4-password") {
                val currency = SignupFieldRules.findFieldValue(activity.formData, "currency")
                val accounts: List<OnboardingAPI.AccountOption> =
                    OnboardingAPI.getPlatformData().accountData.accountsByCurrency[currency] ?: emptyList()
                // With no accounts for the chosen currency, the options keep whatever visibility
                // they already had.
                if (accounts.size == 1) {
                    // Only the option matching the single available account type is shown and selected
                    activity.choiceViews.forEachIndexed { index, optionView ->
                        val type = accounts[0].type
                        // Standard accounts map to the first option and raw accounts to the
                        // second. Any other type hides every option and leaves none selected.
                        val visible = if (type == "standard_account") index == 0 else type == "raw_account" && index == 1
                        optionView.visibility = if (visible) View.VISIBLE else View.GONE
                        optionView.isSelected = visible
                    }
                } else if (accounts.size > 1) {
                    for (optionView in activity.choiceViews) {
                        optionView.visibility = View.VISIBLE
                    }
                }
            }
            // This runs only after the view is attached, populated and optionally filled, so a
            // thread waiting on the latch sees a finished view. An exception thrown earlier leaves
            // the latch uncounted.
            latch.countDown()
        }

        private fun onInstrumentCardClicked(
            slice: PrismicContentManager.Slice, builder: SpannableStringBuilder,
            activity: OnboardingActivity, view: View
        ) {
            val value = slice.primary?.value ?: ""
            val derivativeType = slice.primary?.derivativeType ?: ""
            val instruments = OnboardingAPI.getInstrumentData()?.instruments ?: emptyList()
            val instrument = instruments.firstOrNull { it.value == value && it.derivativeType == derivativeType }
            // Falls back to a fixed id when no instrument matches both value and derivativeType.
            val instrumentId = instrument?.id ?: 1009
            builder.append("\n\n")
            val title = slice.primary!!.title.firstOrNull()?.text ?: ""
            val imageUrl = slice.primary!!.image?.url ?: ""
            val learnMoreText = slice.primary!!.summarisedDescription?.firstOrNull()?.text ?: "Learn More"
            val summaryTexts = slice.primary!!.summarisedDescription?.mapNotNull { it.text } ?: emptyList()
            val summaryUrls = slice.primary!!.summarisedDescription?.mapNotNull { it.url } ?: emptyList()
            val topColorHex = slice.primary!!.backgroundTopColor ?: ""
            val bottomColorHex = slice.primary!!.backgroundBottomColor ?: ""
            OnboardingAPI.setInstrumentCard(
                OnboardingAPI.InstrumentCard(
                    value = value,
                    title = title,
                    derivativeType = derivativeType,
                    id = instrumentId,
                    imageUrl = imageUrl,
                    learnMoreText = learnMoreText,
                    description = builder,
                    summaryTexts = summaryTexts,
                    summaryUrls = summaryUrls,
                    backgroundTopColor = topColorHex,
                    backgroundBottomColor = bottomColorHex,
                    instrument = instrument
                )
            )
            activity.findViewById<View>(2131362445).visibility = View.GONE
            val imageView = activity.findViewById<ImageView>(2131363251)
            SignupViews.helper.loadWithGradient(
                imageView,
                slice.primary?.image?.url ?: "",
                Color.parseColor(slice.primary!!.backgroundTopColor)
            )
            val titleView = activity.findViewById<TextView>(2131363252)
            titleView.text = OnboardingAPI.getPlatformData().title
            activity.findViewById<TextView>(2131363250).text = OnboardingAPI.getPlatformData().subtitle
            activity.findViewById<TextView>(2131363252).setTextColor(Color.parseColor(slice.primary!!.textColor))
            activity.findViewById<TextView>(2131363250).setTextColor(Color.parseColor(slice.primary!!.textColor))
            val header: View = activity.findViewById<LinearLayout>(2131362518)
            val topColor = Color.parseColor(slice.primary!!.backgroundTopColor)
            val bottomColor = Color.parseColor(slice.primary!!.backgroundBottomColor)
            val orientation = GradientDrawable.Orientation.TOP_BOTTOM
            // The three colours are spread evenly. The top colour runs solid over the upper half,
            // then blends into the bottom colour by the lower edge.
            header.background = GradientDrawable(orientation, intArrayOf(topColor, topColor, bottomColor))
            val footer = activity.findViewById<View>(2131361992)
            // 0 is fully transparent, so the footer fades from nothing into the header's bottom
            // colour.
            val drawable = GradientDrawable(orientation, intArrayOf(0, bottomColor, bottomColor))
            drawable.shape = GradientDrawable.RECTANGLE
            drawable.gradientType = GradientDrawable.LINEAR_GRADIENT
            drawable.setGradientCenter(0.5f, 0.35f)
            footer.background = drawable
        }

        private fun onContinueClicked(activity: OnboardingActivity, view: View) {
            if (!activity.isTransitioning) {
                // Validation and collection run before any routing, so the checks below see this
                // step's current values.
                activity.validatePage(activity.currentStep)
                activity.collectFormData()
                for (step in activity.questionnaireSteps) {
                    // Branch steps are keyed "step,branch", so a questionnaire step matches either
                    // bare or with any branch suffix. The first match runs the score check and
                    // returns, skipping the validity check below.
                    if (!activity.currentStep.startsWith("$step,") && activity.currentStep != step) {
                        continue
                    }
                    activity.checkScoreForLastPage()
                    return
                }
                // The first-deposit step goes to the deposit warning instead of the validity
                // check.
                if (activity.currentStep == "first-deposit") {
                    activity.showDepositWarningIfNeeded()
                    return
                }
                // A step with no recorded validity counts as invalid, so nothing advances until
                // validateView has stored a result for it.
                if (activity.fieldValidity[activity.currentStep] ?: false) {
                    activity.advanceToNextField()
                    return
                }
                // The button is only dimmed here, not disabled. Only country-of-residence also
                // scrolls to and highlights the error.
                activity.continueButton.alpha = 0.5f
                val stepView = activity.viewsByUid[activity.currentStep] as? ViewGroup
                var scrollView: ScrollView? = null
                if (activity.currentStep == "country-of-residence" && stepView != null) {
                    scrollView = stepView.findViewById(2131362762)
                }
                if (scrollView != null) {
                    SignupViews.highlightError(scrollView)
                }
            }
        }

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
                activity.runOnUiThread { activity.showUserExistsDialog() }
                LoadingDialogs.hide()
            } else {
                SumsubAPI.setApplicantId("")
                OnboardingAPI.loadConfig { items, onError -> activity.onConfigLoaded(items, onError) }
            }
        }

        private fun onSumsubDismissed(activity: OnboardingActivity, dialog: DialogInterface, which: Int) {
            activity.finish()
        }

        private fun onEnterManuallyClicked(activity: OnboardingActivity, view: View) {
            // Refreshes the applicant_id history entry before it is read below.
            activity.updateApplicantId()
            val applicantEntry = activity.prismicDocument?.fieldValues?.firstOrNull { it.first == "applicant_id" }
            val applicantId = applicantEntry?.second?.toString()
            // Manual entry continues only with a non-empty applicant id. Otherwise the user is
            // told to submit again.
            if (applicantEntry != null && applicantId != null && applicantId.length != 0) {
                activity.contentManager.isAutoAdvance = true
                // The auto-advance flag is also recorded in the history as enter_info_manually
                // before the form data is collected.
                activity.prismicDocument?.fieldValues!!.add(Pair("enter_info_manually", activity.contentManager.isAutoAdvance))
                activity.collectFormData()
                activity.advanceToNextField()
                return
            }
            Toast.makeText(activity, "Invalid applicant id. Please submit sumsub again.", Toast.LENGTH_SHORT).show()
        }

        private fun onSubmitSumsub(activity: OnboardingActivity, view: View) {
            activity.launchSumsubFlow()
        }

        private fun updateApplicantId(activity: OnboardingActivity, sumsubApiResponse: SumsubAPI.SumsubApiResponse?, errorMessage: String?) {
            // Priority is a non-empty response id, then a non-empty SumsubAPI.getApplicantId(), then
            // "". An empty id is still stored, and onEnterManuallyClicked then rejects it.
            val applicantId = sumsubApiResponse?.id?.takeIf { it.isNotEmpty() } ?: if (!SumsubAPI.getApplicantId().isNullOrEmpty()) SumsubAPI.getApplicantId() else ""
            val applicantItem = Pair("applicant_id", applicantId)
            // Replaces an existing entry so the history holds one applicant_id. If prismicDocument
            // is null, the add below throws.
            val existingIndex = activity.prismicDocument?.fieldValues?.indexOfFirst { it.first == "applicant_id" } ?: -1
            if (existingIndex != -1) activity.prismicDocument?.fieldValues!!.set(existingIndex, applicantItem)
            else activity.prismicDocument?.fieldValues!!.add(applicantItem)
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
                activity.advanceToNextField()
            }
        }

        /**
         * Hides the loading dialog, refreshes the header and language,
         * then moves to the welcome screen or the pending route.
         */
        private fun finishInitialSetup(activity: OnboardingActivity) {
            LoadingDialogs.hide()

            // The header and language are refreshed before any screen change, so the next screen
            // shows current text.
            activity.updateSectionProgress(activity.prismicDocument?.data?.section)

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
                    activity.continueButton.performClick()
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
            activity.storeFieldValue(uid, name ?: "", rawId ?: "", label ?: "")

            // The source question also updates its related field
            if (uid == "source-question") {
                activity.updateOtherField(uid, name ?: "", rawId ?: "")
            }
            activity.restoreFormData(uid)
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
            if (!ValidationRules.isValidEmail(email) || !ValidationRules.isStrongPassword(password)) {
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
            activity.isTransitioning = false
            view.visibility = View.GONE
            view.translationX = startX

            // Show main submit button, hide during intro screens
            if (activity.prismicDocument?.data?.disableBack == true) {
                activity
                    .submitButton
                    .visibility = View.GONE
            } else {
                activity
                    .submitButton
                    .visibility = View.VISIBLE
            }
            when (uidOfView) {
                "welcome", "platform-selection", "sumsub-verification", "declined-account" -> {
                    activity
                        .submitButton
                        .visibility = View.GONE
                }
            }

            // Phone-number-verification hides only the continue button. The submit button keeps
            // its state from above.
            activity.continueButton.visibility =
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
            activity.validatePage(uidOfView)

            // Only the first slice is checked, and this throws if slices is empty or prismicData
            // is null.
            if (activity.prismicDocument!!
                    .data!!
                    .slices[0]
                    .primary
                    .allowMultipleSelection ==
                true
            ) {
                activity.onCheckboxChanged()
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
                activity.onSignUpSuccess(loginResponse.access_token ?: "", email)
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
                    activity.hideKeyboardOnTouch(activity, view, event)
                }
            }
        }

    private fun handleSumsubState(activity: OnboardingActivity) {
            // The dialog and status updates go through runOnUiThread, so this may be called off
            // the main thread.
            activity.runOnUiThread { dismissSumsubDialog() }
            activity.updateApplicantId()
            val state = activity.sumsubState
            // Every state other than Approved, including failures, takes the not-approved path.
            if (state != SNSSDKState.Approved) {
                activity.runOnUiThread { activity.onStatusNotApproved() }
            }
        }

        private fun onScrollFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) SignupViews.scrollOnFocus(view.findViewById<ScrollView>(R.id.scroll))
    }

        private fun dismissSumsubDialog() {
    LoadingDialogs.dismiss()
        }

        private fun OnboardingActivity.onDateFieldFocus(field: TextInputEditText, hasFocus: Boolean) {
        // Only an empty field gets the "DD/MM/YYYY" placeholder, the error state and a fresh
        // validation of the current step.
        if (hasFocus && field.text.toString().isEmpty()) {
            field.setText("DD/MM/YYYY")
            (field.parent.parent as? TextInputLayout)?.apply { error = StringsManager.getMessages()["invalid_date_format"]
                setBoxBackgroundColor(ContextCompat.getColor(context, R.color.error_color))
            }
            validatePage(currentStep)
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
        val state = sumsubState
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
            sheet.setItems(slice.items)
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
        view.findViewById<TextInputEditText>(R.id.country_pick_search).setText(countryName)
        // The picked label carries a 5-character prefix before the country name
        val property = countryName.substring(5)
        // Every option whose name matches adds its own history entry, so duplicate names add
        // several ISO3 pairs; a missing ISO3 code is stored as an empty string.
        countryOptions.forEach { option ->
            if (option["country_of_residence_name"] == property) {
                view.findViewById<TextInputEditText>(R.id.country_pick_search).tag = (option["option"] as? Map<*, *>)?.get("value") as? String
                prismicDocument!!.fieldValues.add(Pair("country_iso3_code", option["country_iso3_code"] ?: ""))
            }
        }
        this.validatePage(currentStep)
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
        view.findViewById<TextInputEditText>(R.id.country_pick_search).setText(item.label as String?)
        view.findViewById<TextInputEditText>(R.id.country_pick_search).tag = item.value
    }

    private fun OnboardingActivity.onRejectDismissed(dialog: DialogInterface) {
        setPendingState(false)
    }

    private fun hideKeyboard2(inputMethod: InputMethodManager, countryText: TextInputEditText) {
        inputMethod.hideSoftInputFromWindow(countryText.windowToken, 0)
    }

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

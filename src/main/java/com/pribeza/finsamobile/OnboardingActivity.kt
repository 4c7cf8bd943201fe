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
import base.BaseActivity
import com.pribeza.finsamobile.onboarding.FormState
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.SelectableOptionView
import com.pribeza.finsamobile.onboarding.SumsubAPI
import com.google.android.material.button.MaterialButton
import com.ixrevan.sns.core.data.model.SNSSDKState
import dialogs.LoadingDialogs
import helpers.ScreenHelper
import app.logging.AppLog
import okhttp3.Response
import utils.OnboardingUtils
import utils.ViewUtils
import java.util.concurrent.CountDownLatch

class OnboardingActivity : BaseActivity() {

    /**
     * required is a var so a field's requirement can change after it is registered.
     */
    data class FieldData(val id: Int, var required: Boolean)

    private var autoCompleteView: AutoCompleteTextView? = null
    private var branchValue: String? = null
    private var currentSlice: PrismicContentManager.Slice? = null
    private var isPlatformInit = false
    private var phoneWatcher: TextWatcher? = null
    private var codeWatcher: TextWatcher? = null
    private var isDeclined = false
    private var instrumentData: OnboardingAPI.InstrumentData? = null
    lateinit var sumsubState: SNSSDKState
    private var isMT4PasswordSet = false
    lateinit var addressResult: PrismicContentManager.AddressResult
    private var depositWarningShown = false
    private var screenHelper: ScreenHelper? = null
    private var currentPageData: PrismicContentManager.PageData? = null
    private var isTransitioning = false
    private var isSubmitting = false
    private var countDownTimer: CountDownTimer? = null
    private var isFinished = false
    private var activityCreated = false
    private val viewValidity = HashMap<String, Boolean>()
    private val backButton: MaterialButton by lazy { findBackButton(this) }
    private val continueButton: MaterialButton by lazy { findContinueButton(this) }
    private val contentManager = PrismicContentManager()
    private val fieldData: MutableMap<String, FieldData> = LinkedHashMap()
    private var itemsByUid: MutableMap<String, List<PrismicContentManager.Item>> = LinkedHashMap()
    private var formData: MutableMap<String, Map<String, Any?>> = LinkedHashMap()
    private var email = ""
    private var phoneNumber = ""
    private var previousUid = ""
    private var chosenIds: MutableList<String> = ArrayList()
    private val languages: Map<String, String> = mapOf(
        "en" to "English \ud83c\uddec\ud83c\udde7",
        "id" to "Indonesian \ud83c\uddee\ud83c\udde9",
        "de-ch" to "Swiss German \ud83c\udde8\ud83c\udded"
    )

    // State kept between views
    private var viewsByUid = LinkedHashMap<String, View>()
    private val contentCache = LinkedHashMap<String, PrismicContentManager.PageData>()

    private var currentStep = "welcome"

    // Steps whose continue button triggers the score check instead of the plain validity check
    private val questionnaireSteps = listOf(
        "knowledge-questions", "experience-questions", "qualifier-questions",
        "asset-worth"
    )
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { adjustForKeyboard(this) }
    private var sumsubApplicantId = ""
    private var accountOptionViews: MutableList<SelectableOptionView> = ArrayList()
    private var selectedPlatformId = ""
    private val storageFieldMapping: MutableMap<String, String> = LinkedHashMap()
    private var countryCodesContent: List<Map<String, Any>> = emptyList()
    private var formState = FormState()
    private val formTextWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // One watcher is shared by every field, and afterTextChanged gives no view. The edit
            // is therefore credited to the focused EditText. Text set on an unfocused field is not
            // forwarded, but validation still runs.
            val focused = this@OnboardingActivity.currentFocus
            if (focused is EditText) {
                onFieldChanged(this@OnboardingActivity, focused, editable.toString())
            }
            validateView(getSessionToken())
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }
    private val multiSelectionListener =
        CompoundButton.OnCheckedChangeListener { button, isChecked -> onMultiSelectionToggled(this, button, isChecked) }
    private val cardGroupListener =
        RadioGroup.OnCheckedChangeListener { group, checkedId -> onCardGroupChecked(this, group, checkedId) }
    private val displayValues = LinkedHashMap<String, String>()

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
            updateSectionHeader(currentPageData?.data?.section)
            // Set before the transition so onContinueClicked ignores taps until the animation
            // finishes.
            isTransitioning = true
            val targetUid = OnboardingUtils.getPreviousUid(viewsByUid, currentStep)
            previousUid = targetUid
            currentPageData = contentCache[targetUid]
            // The language refresh is told whether the target is anything other than the welcome
            // screen.
            refreshLanguage(contentManager.getLanguage(), targetUid != "welcome")
            // For "a,b" the branch becomes "b". Any parts after the second are ignored.
            if (targetUid.contains(",")) {
                branchValue = targetUid.split(",")[1]
            }
            AppLog.log("$currentStep to previous: $targetUid")
            animateScreenTransition(currentStep, targetUid, false)
        }
    }

    // Merges the stored form values of a view into the fields of the current page
    private fun restoreFormData(uid: String) {
        val map = formData[uid]
        if (map != null) {
            for ((key, value) in map) {
                // Throws if stored data exists for the view but currentPageData or its fields are
                // null.
                val existing = currentPageData?.fields!!.firstOrNull { it.first == key }
                if (existing != null) {
                    val index = currentPageData?.fields!!.indexOf(existing)
                    // A stored value replaces an existing field only when it is truthy, so empty
                    // stored values never clear page content. Keys missing from the page are
                    // appended whatever their value.
                    if (isTruthyValue(value)) {
                        currentPageData?.fields!![index] = Pair(key, value)
                    }
                } else {
                    currentPageData?.fields!!.add(Pair(key, value))
                }
            }
        }
    }

    private fun startSumsubVerification() {
        SumsubAPI.fetchAccessToken(
            OnboardingUtils.findFormValue(formData, "brand_id"),
            OnboardingUtils.findFormValue(formData, "email")
        ) { response, message -> updateApplicantId(this, response, message) }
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

        private fun dismissDialog(dialog: androidx.appcompat.app.a_2, view: View) {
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
                "phone-number-verification" -> activity.setupOtpScreen()
                else -> activity.bindSliceLayout(uid, view)
            }
            // Stored values are filled in after the per-screen setup, so they land on views that
            // setup has already populated.
            if (isFillIncompleteData) {
                activity.fillFields(uid, view)
            }
            if (uid == "mt4-password") {
                val currency = OnboardingUtils.findFormValue(activity.formData, "currency")
                val accounts: List<OnboardingAPI.AccountOption> =
                    OnboardingAPI.getPlatformData().accountData.accountsByCurrency[currency] ?: emptyList()
                // With no accounts for the chosen currency, the options keep whatever visibility
                // they already had.
                if (accounts.size == 1) {
                    // Only the option matching the single available account type is shown and selected
                    activity.accountOptionViews.forEachIndexed { index, optionView ->
                        val type = accounts[0].type
                        // Standard accounts map to the first option and raw accounts to the
                        // second. Any other type hides every option and leaves none selected.
                        val visible = if (type == "standard_account") index == 0 else type == "raw_account" && index == 1
                        optionView.visibility = if (visible) View.VISIBLE else View.GONE
                        optionView.isSelected = visible
                    }
                } else if (accounts.size > 1) {
                    for (optionView in activity.accountOptionViews) {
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
            ViewUtils.loadImage(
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
                activity.validateView(activity.currentStep)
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
                if (activity.viewValidity[activity.currentStep] ?: false) {
                    activity.navigateForward()
                    return
                }
                // The button is only dimmed here, not disabled. Only country-of-residence also
                // scrolls to and highlights the error.
                activity.getContinueButton().alpha = 0.5f
                val stepView = activity.viewsByUid[activity.currentStep] as? ViewGroup
                var scrollView: ScrollView? = null
                if (activity.currentStep == "country-of-residence" && stepView != null) {
                    scrollView = stepView.findViewById(2131362762)
                }
                if (scrollView != null) {
                    ViewUtils.highlightError(scrollView)
                }
            }
        }
    }
}

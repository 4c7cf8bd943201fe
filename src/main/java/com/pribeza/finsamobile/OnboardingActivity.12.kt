package com.pribeza.finsamobile

import android.graphics.Color
import android.graphics.Typeface
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.SumsubAPI
import com.pribeza.finsamobile.util.PreferencesManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.textfield.TextInputEditText
import com.ixrevan.sns.core.data.model.SNSSDKState
import java.util.concurrent.CountDownLatch
import app.logging.AppLog
import app.signup.SignupFieldRules
import app.signup.SignupViews
import ui.LoadingDialogs

class OnboardingActivity : BaseActivity() {

    private lateinit var contentManager: PrismicContentManager
    private lateinit var viewsByUid: LinkedHashMap<String, View>
    private lateinit var formData: MutableMap<String, MutableMap<String, Any>>
    private lateinit var currentStep: String
    private val contentCache = LinkedHashMap<String, PrismicContentManager.PageData>()
    private val fieldValidity = HashMap<String, Boolean>()
    @JvmField
    var sumsubState: SNSSDKState? = null
    private var auth0Provider: F2.a_2? = null
    private lateinit var prismicDocument: PrismicContentManager.PageData
    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    data class FieldData(
        val id: Int,
        var required: Boolean
    )

    private val apiClient by lazy { findViewById<MaterialButton>(R.id.submit_onboarding_button) }
    private val submitButton get() = apiClient

    private var currentField: String = "placeholder"
    private val fieldNames: List<String> = emptyList()

    private var addressQuery: String? = null
    private var currentSlice: PrismicContentManager.Slice? = null

    private var isFinished = false
    private var isSubmitting = false
    private var isProcessing = false
    private var apiConfig: OnboardingAPI.PlatformData? = null

    private var countdownTimer: CountDownTimer? = null

    var currentSliceUid: String? = null
        private set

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
            prismicDocument.hiddenFieldSlice.primary.defaultValue?.toInt()!!

        val allowedDeposit = (annualIncome + assetWorth) * (defaultPercentage * .01)

        if (allowedDeposit < firstDeposit) {
            val dialogView = layoutInflater.inflate(R.layout.deposit_warning_dialog, null)
            dialogView.findViewById<ImageView>(R.id.image_loading).visibility = View.INVISIBLE

            val depositData = prismicDocument.modalSlice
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
        OnboardingAPI.requestPhoneCode(phoneNumber) { handleResponse(activity, it) }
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
            populateStepView(stepContainer, inflated, uid, this, isFillIncompleteData, layoutSignal)
        }

        layoutSignal.await()

        if (uid != "phone-number") {
            attachListenersToViews(inflated)
        }

        if (viewsByUid.containsKey(currentField)) {
            AppLog.root.info("Removing view with uid: $uid")
            stepContainer.removeView(viewsByUid[currentField])
            viewsByUid[currentField] = inflated
            inflated.visibility = View.VISIBLE
        }

        return inflated
    }

    // Stores the Sumsub applicant id in the submission fields, replacing an existing entry
    fun updateApplicantId() {
        val fields = prismicDocument.additionalFields
        if (SumsubAPI.applicantId.length == 0) {
            return
        }
        val existing = fields.firstOrNull { it.first == "applicant_id" }
        if (existing != null) {
            fields[fields.indexOf(existing)] = Pair("applicant_id", SumsubAPI.applicantId)
            return
        }
        fields.add(Pair("applicant_id", SumsubAPI.applicantId))
    }

    fun populatePlatforms(isFillIncompleteData: Boolean) {
        val title = findViewById<TextView>(R.id.platform_intro_title)
        val platformDescription = findViewById<TextView>(R.id.platform_intro_description)
        title.text = prismicDocument.prismicData.title[0].text
        platformDescription.text = prismicDocument.prismicData.description[0].text

        val platformWrapper = findViewById<LinearLayout>(R.id.platform_card_wrapper)
        var isFirstPlatform = true
        val slices = prismicDocument.prismicData?.slices?.sortedWith(SlicePriorityComparator()) ?: emptyList()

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
                text = buildDescriptionText(slice.primary.summarisedDescription, slice)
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

            card.setOnClickListener { onPlatformCardClicked(slice, descriptionSpan, this, it) }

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

    fun showMessage(message: String) = runOnUiThread { displayMessage(message, this@OnboardingActivity) }

    fun onSignUpSuccess(accessToken: String, email: String) {
        isSubmitting = true
        PreferencesManager.saveAccessToken(accessToken)
        if (!isFinished) {
            PreferencesManager.saveString("signup_email", email)
            PreferencesManager.saveString(
                "signup_password",
                findViewById<TextInputEditText>(R.id.auth0_password_input).text.toString()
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
        getContinueButton().alpha = if (isContinueEnabled) 1f else 0.3f
    }

}

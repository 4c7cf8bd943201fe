package com.pribeza.finsamobile

import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.constraintlayout.widget.ConstraintLayout
import signup.SignupNavigation
import app.signup.StringsManager
import signup.TextFormatting
import app.logging.AppLog
import dialogs.LoadingDialogs
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.SumsubAPI
import com.pribeza.finsamobile.util.PreferencesManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.ixrevan.sns.core.data.model.SNSSDKState
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.delay
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import base.BaseActivity
import java.io.IOException
import java.net.URLEncoder

class OnboardingActivity : BaseActivity() {

	private lateinit var contentManager: PrismicContentManager

	/**
	 * Keyed by page uid.
	 */
	private val fieldValidity = HashMap<String, Boolean>()

	private var savedInput: String? = null
	private var isReady: Boolean = false

	private var onboardingData: OnboardingAPI.OnboardingData? = null

	lateinit var sumsubState: SNSSDKState

	private var agreedToTerms: Boolean = false
	private var consentGiven: Boolean = false
	private var isSubmitting: Boolean = false
	private var isRestarted: Boolean = false

	private var formData: Map<String, Map<String, Any>>? = null

	private val fieldNames = mutableListOf<String>()

	lateinit var addressResult: PrismicContentManager.AddressResult

	private var currentStep: String? = null
	private var currentFieldName: String? = null
	private var currentPageData: PrismicContentManager.PageData? = null

	private var requiredFieldIds: List<String>? = null

	private lateinit var fieldDataMap: Map<String, FieldData>
	/**
	 * Keeps screens in insertion order.
	 */
	private lateinit var viewsByUid: LinkedHashMap<String, View>

	private var addressQuery: String? = null

	data class FieldData(val id: Int, var required: Boolean)

	private val apiClient by lazy { OkHttpClient() }

	fun retrieveAddress(id: String) {
		findViewById<LinearLayout>(2131362636).visibility = View.VISIBLE
		findViewById<LinearLayout>(2131361943).visibility = View.GONE
		val client = OkHttpClient()
		val encodedId = URLEncoder.encode(id, "utf-8")
		client.newCall(
			Request.Builder()
				.url("https://api.addressy.com/Capture/Interactive/Retrieve/v1/json3.ws?Id=" + encodedId + "&Key=YOUR_ADDRESSY_KEY")
				.build()
		).enqueue(object : Callback {
			override fun onFailure(call: Call, e: IOException) {}

			override fun onResponse(call: Call, response: Response) {
				val body = response.body?.string()
				val addressResponse = Gson().fromJson(body, PrismicContentManager.SingleAddressResponse::class.java)
				val activity = this@OnboardingActivity
				// OkHttp callbacks run off the main thread; view updates have to be posted to it.
				activity.runOnUiThread {
					(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
						.hideSoftInputFromWindow(activity.findViewById<TextView>(2131362031).windowToken, 0)
					activity.findViewById<TextView>(2131362031).text =
						activity.getPrismicManager().getStrings()["searchForAnotherText"] ?: "Search for Another address"

					// Fill the address form with the first returned address
					if (addressResponse.items.isNotEmpty()) {
						activity.findViewById<TextInputEditText>(2131363244).setText(addressResponse.items[0].line1)
						activity.findViewById<TextInputEditText>(2131363245).setText(addressResponse.items[0].line2)
						activity.findViewById<TextInputEditText>(2131363243).setText(addressResponse.items[0].city)
						activity.findViewById<TextInputEditText>(2131363246).setText(addressResponse.items[0].postalCode)
						// Text set in code on unfocused fields is not reported by
						// textChangeListener, which follows only the focused view, so the postal
						// code change is passed on here.
						onFieldChanged(activity, activity.findViewById<EditText>(2131363246), addressResponse.items[0].postalCode)
					}
				}
			}
		})
	}

	fun animateScreenTransition(currentViewUid: String, nextViewUid: String, forward: Boolean) {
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
						TextFormatting.Spans.DrawableSpan(drawable),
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
		currentPageData!!.prismicData = ""
		var validFlag = false

		for (index in 0 until linearLayout.childCount) {
			val childView = linearLayout.getChildAt(index)
			if (childView is CheckBox && childView.isChecked) {
				if (contentManager.getLanguage() != "en") {
					// Outside English the shown label is mapped through getLinkTexts, falling back
					// to the shown text when no entry exists.
					val buttonText = contentManager.getLinkTexts()[childView.text.toString()] ?: childView.text.toString()
					currentPageData!!.prismicData += "${buttonText},"
				} else currentPageData!!.prismicData += "${childView.text},"
				validFlag = true
			}
		}

		// The step is valid only while at least one box is checked.
		fieldValidity[currentStep!!] = validFlag
		updateContinueAlpha()
	}

	fun checkApplicantStatus() {
		AppLog.root.log("Checking Applicant Status")
		var email = StringsManager.getFieldValue(formData, "email")
		val brandId = StringsManager.getFieldValue(formData, "brand_id")
		// The email from the form falls back to OnboardingAPI; if both are empty the flow stops
		// with a message.
		if (email.isEmpty())
			email = OnboardingAPI.getEmail()

		if (email.isEmpty()) {
			Toast.makeText(this, "Invalid data, please sign up again", Toast.LENGTH_SHORT).show()
			LoadingDialogs.dismiss()
			return
		}

		SumsubAPI.getApplicantStatus(email, brandId) { status -> handleApplicantStatus(this, status) }
	}

	fun setOnboardingData(data: OnboardingAPI.OnboardingData) {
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
			is RadioGroup -> view.setOnCheckedChangeListener(radioChangeListener)
			is ViewGroup -> for (index in 0 until view.childCount)
				attachListenersToViews(view.getChildAt(index))
		}
	}

	suspend fun checkPrismicAndHandleLogin(signupResultToken: String) {
		// Wait until the Prismic content has been loaded
		while (!contentManager.isLoaded()) {
			delay(100L)
		}

		val email = PreferencesManager.getString("social_email", "")
		if (email.isEmpty()) {
			Toast.makeText(this, "Invalid data, please sign up again", Toast.LENGTH_SHORT).show()
			LoadingDialogs.dismiss()
		} else {
			onSignUpSuccess(signupResultToken, email)
		}
	}

	fun validatePage(uid: String) {
		val view = viewsByUid[uid] ?: return
		fieldValidity[uid] = validateRequiredFields(view, collectFieldNames(currentPageData!!, uid))
		updateContinueAlpha()
	}

	fun setCurrentPageData(pageData: PrismicContentManager.PageData) {
		currentPageData = pageData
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
	fun Map<String, Map<String, Any>>.deepMutableCopy(): MutableMap<String, MutableMap<String, Any>> =
		mapValues { it.value.toMutableMap() }.toMutableMap()

	fun findAddresses(
		query: String,
		countryCode: String,
		container: String?,
		onComplete: (PrismicContentManager.AddressResult) -> Unit
	) {
		val client = OkHttpClient()
		var url = "https://api.addressy.com/Capture/Interactive/Find/v1.10/json3.ws?Text=" +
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
			SignupNavigation.navigateTo(SignupNavigation.getStartScreen())
			overridePendingTransition(2130772002, 2130772003)
			return
		}

		if (getSubmitButton().visibility == View.GONE || isSubmitting)
			return

		navigateBack()
	}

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

			onFieldChanged(this@OnboardingActivity, currentView, s.toString())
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
		val isValid = this.validateRequiredFields(toggleGroupParent, collectFieldNames(currentPageData ?: return@OnCheckedChangeListener, currentStep ?: return@OnCheckedChangeListener))

		if (isValid)
			// A valid choice advances at once by pressing the submit button.
			getSubmitButton().performClick()

		fieldValidity[currentStep!!] = isValid
		updateContinueAlpha()
	}
}

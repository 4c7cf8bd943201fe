package com.pribeza.finsamobile

import android.graphics.Color
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import base.BaseActivity
import colors.ColorStateListLoader
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.OnboardingInfoSheet
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.SelectableOptionView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.ixrevan.sns.core.data.model.SNSSDKState
import fonts.FontResolver
import app.logging.AppLog
import app.signup.SignupFieldRules
import app.signup.SignupViews

class OnboardingActivity : BaseActivity() {

    private var selectedFieldName: String? = null
    private var currentSlice: PrismicContentManager.Slice? = null
    var sumsubState: SNSSDKState? = null
    private var prismicDocument: PrismicContentManager.PageContent? = null

    private var isDataSetupComplete = false
    private var isGeneralLayoutSetupComplete = false

    private val fieldValidity = HashMap<String, Boolean>()
    private lateinit var contentManager: PrismicContentManager
    /**
     * Insertion order follows the order views are added to the page. Keys carry a prefix for the
     * kind of view: txt_ob_, chk_, search_, cardGroup_ob_, multiSelection_ob_, default_, title_,
     * description_.
     */
    private val fieldDataMap: MutableMap<String, FieldData> = LinkedHashMap()
    private lateinit var groupItems: MutableMap<String, List<PrismicContentManager.Item>>
    private lateinit var formData: Map<String, Map<String, Any>>
    private var pendingValue: String? = null
    private var storedValue: String? = null
    private lateinit var currentPageUid: String
    private var choiceViews: MutableList<SelectableOptionView> = ArrayList()
    private var resultValue: String? = null
    /**
     * Maps a link's clickValue to the id of the modal slice it opens, for the checkbox slice being
     * built.
     */
    private val answers2 = LinkedHashMap<String, String>()

    /**
     * id is the view registered for a field. required can change after registration, as it does
     * for the "source-question" text field.
     */
    data class FieldData(val id: Int, var required: Boolean)

    /**
     * Builds the page's views from prismicDocument into ll_parent_open_account and records each
     * field in fieldDataMap. prismicDocument must be set and formData, groupItems and
     * currentPageUid initialized before calling, or the !! and lateinit reads throw.
     */
    private fun initializeDefaultPage(uid: String, layout: View) {

        val image = layout.findViewById<ImageView>(R.id.imgThumbnail)
        val title = layout.findViewById<TextView>(R.id.title)

        // With no icon URL, "mt4-password" shows the bundled MT4 drawable and hides the title.
        // Every other page collapses the image to zero height.
        if (prismicDocument!!.prismicData?.icon?.url == null) {
            if (uid == "mt4-password") {
                image.setImageResource(R.drawable.fin_icon_mt4)
                title.visibility = View.GONE
            } else {
                val params = image.layoutParams
                params.height = 0
                image.layoutParams = params
            }
        } else {
            SignupViews.helper.loadUrl(image, prismicDocument!!.prismicData!!.icon!!.url)
            val params = image.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The image height is three times the declared icon height in pixels, e.g. 40 becomes
            // 120. With no dimensions, the height is 0 and the image collapses.
            params.height = (3 *
                    (prismicDocument?.prismicData?.icon?.dimensions?.height ?: 0)
                    )
            image.layoutParams = params
        }
        val description = layout.findViewById<TextView>(R.id.description)
        title.text = prismicDocument?.prismicData?.title?.getOrNull(0)?.text ?: ""
        description.text = prismicDocument?.prismicData?.description?.getOrNull(0)?.text ?: ""

        // Page title and description are registered under keys built from the uid, with '-' turned
        // into '_', e.g. "mt4-password" gives "title_mt4_password".
        val name = "title_${uid.replace("-", "_")}"
        fieldDataMap[name] = FieldData(title.id, false)

        val namedr = "description_${uid.replace("-", "_")}"
        fieldDataMap[namedr] = FieldData(description.id, false)

        // Center alignment applies to the header only. Views added for slices keep their own
        // gravity.
        if (prismicDocument?.prismicData?.textAlign == "center") {
            title.gravity = Gravity.CENTER
            description.gravity = Gravity.CENTER
            image.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        // Slices are handled in list order and each branch appends to the same container, so the
        // slice order is the on-screen order. return@forEach skips only the current slice.
        prismicDocument?.visibleSlices?.forEach { slice ->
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
                            FontResolver.getFont(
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

                    input_layout.boxStrokeColorStateList =
                        ColorStateListLoader.load(this@OnboardingActivity, R.color.textfield_box_stroke_color)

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
                        FontResolver.getFont(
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
                            onScrollFocusChange(layout, v, hasFocus)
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
                    if (currentPageUid.contains(",")) {
                        // The page id check is a substring match, so on a page id "income,savings"
                        // only slices whose fieldName occurs in that text are built. The last
                        // matching slice becomes selectedFieldName.
                        if (!currentPageUid.contains(fieldName)) return@forEach
                        selectedFieldName = fieldName
                    }
                    // Outside "extra-details", each choice slice's title replaces the page title,
                    // so with several slices the last one wins.
                    if (currentPageUid != "extra-details") {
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
                            FontResolver.getFont(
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
                                FontResolver.getFont(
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
                        // Single selection builds one RadioGroup per field. groupItems keeps all
                        // of the slice's items, including ones filtered out below.
                        val group = RadioGroup(this@OnboardingActivity)
                        group.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        group.id = View.generateViewId()
                        fieldDataMap["cardGroup_ob_${slice.primary.fieldName}"] =
                            FieldData(group.id, slice.primary.required ?: false)
                        AppLog.root.debug("cardGroup_ob_${slice.primary.fieldName}id: ${group.id}")
                        groupItems[slice.primary.fieldName] = slice.items

                        for (item in slice.items) {
                            val itemConditionalField = item.showConditionalField ?: ""
                            val itemConditionalValue = item.showConditionalValue ?: ""
                            if (!SignupFieldRules.helper.isVisible(itemConditionalField, itemConditionalValue, formData)) {
                                continue
                            }

                            // On "account-currency", only currencies present in the selected
                            // platform's backend currency map are offered. If that map is
                            // unavailable, nothing is filtered and an error is logged.
                            if (currentPageUid == "account-currency") {
                                val currencies = OnboardingAPI.selectedPlatform?.backend?.currency
                                if (currencies != null) {
                                    if (!currencies.containsKey(item.value)) {
                                        AppLog.root.debug(
                                            "Skipping currency ${item.value} as it's not in the backend.currency map"
                                        )
                                        continue
                                    }
                                } else {
                                    AppLog.root.error("SelectedPlatform or its backend or currency is null")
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
                                FontResolver.getFont(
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
                            FontResolver.getFont(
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
                    editText.setOnClickListener { onSliceClick(slice, this, searchView, it) }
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
                            choiceView.description =
                                slice.primary.let { primary -> primary.defaultText?.getOrNull(0)?.text ?: "" }
                            choiceView.title = slice.primary.let { primary -> primary.defaultTitle?.getOrNull(0)?.text ?: "" }
                            choiceView.fieldName = slice.primary.fieldName
                            choiceView.fieldValue = slice.primary.fieldValue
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
                                choiceView.title = it.text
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
                                choiceView.description = it.text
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
                            choiceView.textColor =
                                if (slice.items[0].textColor != null) Color.parseColor(
                                    slice.items[0].textColor
                                ) else
                                    Color.parseColor("#FFFFFF")
                            choiceView.titleColor =
                                if (slice.items[0].titleColor != null) Color.parseColor(
                                    slice.items[0].titleColor
                                ) else
                                    Color.parseColor("#FFFFFF")

                            // The item card dims to 0.6 opacity, the default card to 0.5.
                            if (slice.items[0].hasOpacity == true)
                                choiceView.setOpacity(0.6F)
                        } else {
                            choiceView.description =
                                slice.primary.let { primary -> primary.defaultText?.getOrNull(0)?.text ?: "" }
                            choiceView.title =
                                slice.primary.let { primary -> primary.defaultTitle?.getOrNull(0)?.text ?: "" }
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
                            choiceView.textColor =
                                if (slice.primary.defaultTextColor != null) Color.parseColor(
                                    slice.primary.defaultTextColor
                                ) else
                                    Color.parseColor("#FFFFFF")
                            choiceView.titleColor =
                                if (slice.primary.defaultTitleColor != null) Color.parseColor(
                                    slice.primary.defaultTitleColor
                                ) else
                                    Color.parseColor("#FFFFFF")
                            if (slice.primary.defaultHasOpacity == true)
                                choiceView.setOpacity(0.5F)
                        }
                        choiceView.fieldName = slice.primary.fieldName
                        choiceView.fieldValue = slice.primary.fieldValue

                        // With "Top" alignment, the icon is pinned to the start of its box 8dp
                        // below the top and the text uses larger sizes. Any other value centers
                        // the icon and gives the whole card a 20dp top margin.
                        if (slice.primary.defaultIconAlign == "Top") {
                            choiceView.iconView.scaleType = ImageView.ScaleType.FIT_START
                            choiceView.setTextSizes(22F, 17F)
                            choiceView.titleView.typeface =
                                FontResolver.getFont(this@OnboardingActivity, R.font.poppins_medium)
                            choiceView.descriptionView.typeface =
                                FontResolver.getFont(this@OnboardingActivity, R.font.poppins_light)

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
                            AppLog.root.debug("Storing unconditional modal slice for UID: $uid")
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
                            AppLog.root.debug("modalAlert: $uid")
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
                            FontResolver.getFont(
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

                    input_layout.boxStrokeColorStateList = ColorStateListLoader.load(
                        this@OnboardingActivity,
                        R.color.textfield_box_stroke_color
                    )
                    val field = TextInputEditText(input_layout.context)
                    val fieldParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    field.layoutParams = fieldParams
                    field.inputType =
                        (InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)

                    field.setTypeface(
                        FontResolver.getFont(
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
                    input_layout.boxStrokeColorStateList =
                        ColorStateListLoader.load(this@OnboardingActivity, R.color.textfield_box_stroke_color)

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
                        onDateFieldFocus(label, this, v, hasFocus)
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
                        FontResolver.getFont(this@OnboardingActivity, R.font.poppins_light)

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

                    // answers2 only holds the links of the checkbox slice being built. It is
                    // emptied each time a checkbox slice is built.
                    answers2.clear()
                    slice.items.forEach { item ->
                        val i_checker = i + (item.text as String).length
                        if (item.clickValue != null) {
                            // Counts the visible modal slices to find the one this link points to
                            var loopIndex = 0
                            for (sliceNew in prismicDocument?.prismicData!!.slices) {
                                val conditionalFieldNew = sliceNew.primary.showConditionalField ?: ""
                                val conditionalValueNew = sliceNew.primary.showConditionalValue ?: ""
                                if (SignupFieldRules.helper.isVisible(conditionalFieldNew, conditionalValueNew, formData)) {


                                    // Only a modal slice of the "default" variation can be a link
                                    // target, but every visible modal slice counts toward
                                    // loopIndex.
                                    if (sliceNew.variation == "default" && sliceNew.slice_type == "modal" && item.clickValue == loopIndex.toString()) {
                                        AppLog.root.debug(
                                            "id ${sliceNew.id} clickValue ${item.clickValue} loopIndex $loopIndex"
                                        )
                                        // Maps the item's clickValue to the id of the modal slice
                                        // it opens. The span's click handler reads this mapping
                                        // when tapped, not when it is built.
                                        answers2.put(item.clickValue as String, sliceNew.id)
                                        break
                                    }
                                    if (sliceNew.slice_type == "modal") {
                                        loopIndex++
                                    }
                                }
                            }
                            // On tap, the page data is read again and every slice whose id matches
                            // the stored one is shown in an OnboardingInfoSheet.
                            spannableString.setSpan(object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    val prismicData = getPageData()
                                    for (sliceNew in prismicData?.prismicData!!.slices) {
                                        if (sliceNew.id == answers2[item.clickValue as String]) {
                                            AppLog.root.debug(
                                                "id ${sliceNew.id} clickValue ${answers2[item.clickValue as String]}"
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


                    val editText1 = searchView.findViewById<TextInputEditText>(R.id.txt_ob_address_line_1)
                    val parent1 = editText1.parent
                    val editText2 = searchView.findViewById<TextInputEditText>(R.id.txt_ob_address_line_2)
                    val parent2 = editText2.parent
                    val editText3 = searchView.findViewById<TextInputEditText>(R.id.txt_ob_city)
                    val parent3 = editText3.parent
                    val editText4 = searchView.findViewById<TextInputEditText>(R.id.txt_ob_postal_code)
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
                    contentManager.translatedStrings.put("manualEntryText", slice.primary.manualEntryText)
                    contentManager.translatedStrings.put("searchForAnotherText", slice.primary.searchForAnotherText)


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
}

/*
 * Downloads signup-step and translation documents from a content search API, keeps them keyed by
 * uid, and moves a user through the signup pages based on the answers collected so far.
 * loadContent first gets a content ref and then runs the document searches over OkHttp; their
 * completions swap in pagesByUid and translationsByUid and then notify the listeners. goToStep
 * stores a page's field values in SignupData, then resolveRedirect and nextStepFrom choose the
 * next page and its first matching card-group slice, so pages must be loaded before steps are
 * taken. getPageContent overlays a language's translation onto a copy of a page, and
 * loadWarningTranslation builds disclaimer text from disclaimer documents. The nested data classes
 * give the Gson shape of a page, and PageData wraps one page and answers which of its slices show
 * under given conditions.
 */
package com.pribeza.finsamobile.onboarding

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.URLSpan
import androidx.annotation.Keep
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.logging.AppLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import app.signup.SignupFieldRules
import java.io.IOException
import java.net.URLEncoder

/**
 * Holds the state the step methods share: loaded pages, the SignupData answers, the first and
 * current step and the visited uids. Apart from the two volatile map references the fields are
 * plain, and the network completions write them from whatever thread runs the callback.
 */
class PrismicContentManager {
    var isShowProgress = false
    var isAllowBack = false
    var skipValidation = false
    var isAutoAdvance = false
    /**
     * language is compared with the language field of translation slices and decides whether
     * getPageContent translates at all, since "en" returns the stored page; locale is compared
     * with a document's lang in loadWarningTranslation.
     */
    var country = "UK"
    var locale = "en-gb"
    var language = "en"
    /**
     * A getter, so OnboardingAPI.contentUrl is read again on every access and each request uses
     * its current value.
     */
    private val apiUrl get() = OnboardingAPI.contentUrl + "api/v2"
    @Volatile var pagesByUid:MutableMap<String, Map<String, Any?>> = mutableMapOf()
        private set
    /**
     * Same shape as pagesByUid, filled from translation documents; getPageContent and
     * applyPlatformStrings read it, so both work from an empty map until loadTranslations has
     * completed.
     */
    @Volatile var translationsByUid:MutableMap<String, Map<String, Any?>> = mutableMapOf()
        private set
    private var disclaimersByUid = mutableMapOf<String, Map<String, Any?>>()
    private val defaults:MutableMap<String, Any?> = mutableMapOf()
    /**
     * Maps the translated first description text of an item to its original first text, filled by
     * getPageContent when a translated item replaces a page item's description.
     */
    val linkTexts: MutableMap<String, String> = mutableMapOf()
    /**
     * Flat strings keyed by field or key name, written by getPageContent and applyPlatformStrings;
     * a later write under the same key replaces an earlier one, so the last translated slice
     * processed wins.
     */
    val translatedStrings : MutableMap<String, String> = mutableMapOf()
    /**
     * firstStep is taken from the document flagged isFirstStep; currentStep is the page goToStep
     * last moved to.
     */
    private var firstStep: PageData? = null
    private var currentStep: PageData? = null
    /**
     * Answers collected so far, grouped by page uid; findMatchingSlices and resolveRedirect read
     * it to decide which slices and redirects apply.
     */
    private val signupData = SignupData()
    var signupComplete = false
    // Callbacks
    var stepsListener: StepsListener? = null
    var translationsListener: TranslationsListener? = null
    var disclaimerListener: DisclaimerListener? = null
    var conditionListener: ConditionListener? = null
    /**
     * Uids of visited steps in first-visit order, starting with welcome; goToStep appends a uid
     * only when it is not already present.
     */
    private var stepHistory: MutableList<String> = mutableListOf("welcome")
    /**
     * Field-to-value conditions read by the second redirect pass of resolveRedirect; the PageData
     * methods take a condition map as a parameter instead of reading this field.
     */
    var currentCondition: Map<String, String> = mutableMapOf()
    /**
     * Re-evaluated on each access like apiUrl; fetchSearchRef reads a ref from it and
     * fetchDisclaimersByRef searches under it.
     */
    private val searchBaseUrl get() = OnboardingAPI.contentUrl + "disclaimer/api/v2"

    /**
     * Three cases: with no argument it restarts at firstStep; a page without a base document comes
     * back unchanged and currentStep is left as is; otherwise the page's field values are merged
     * into signupData under its uid before the next step is chosen, so the redirect rules see the
     * answers just given. The result is null when firstStep has not been loaded yet.
     */
    fun goToStep(data: PageData? = null): PageData? {
        return when {
            data == null -> {
                currentStep = firstStep
                currentStep
            }
            data.base == null -> data
            else -> {
                signupData.mergeGroup(data.uid, data.fieldValues)
                data.index
                // nextStepFrom returns a PageData with the same base, and resolveNextStep reads
                // only that base, so the step chosen here comes from the redirect of the page just
                // answered; when no redirect applies the result is the end page with uid end.
                currentStep = nextStepFrom(data).let(::resolveNextStep)
                // currentStep is non-null here because resolveNextStep returns a PageData in both
                // of its branches.
                if (!stepHistory.contains(currentStep!!.uid)) {
                    stepHistory.add(currentStep!!.uid)
                }
                currentStep
            }
        }
    }

    /**
     * Moves to the next required card-group slice of the same page whose show conditions match the
     * signup answers. index starts at -1 for a fresh page, so the first call picks slice 0; with
     * two matching slices, index 0 goes to 1, and index 1 returns the same PageData because no
     * third slice exists. The list is recomputed on every call, so new answers can change which
     * slices count. data.base must be non-null.
     */
    fun nextStepFrom(data: PageData): PageData {
        val slices = findMatchingSlices(data.base!!, signupData)
        val shouldGoNext = data.index + 1

        return if (slices.size > shouldGoNext) {
            PageData(data.base, slices[shouldGoNext]).also {
                it.index = shouldGoNext
            }
        } else {
            data
        }
    }

    /**
     * Looks up the continue redirect of data's page and opens the target page at its first
     * matching card-group slice through nextStepFrom. The target uid must be in pagesByUid:
     * otherwise the PageData gets no base and the base!! in nextStepFrom throws. An empty redirect
     * yields a PageData with no base and uid end, which goToStep returns unchanged if it is passed
     * back in.
     */
    fun resolveNextStep(data: PageData): PageData {
        val redirect = resolveRedirect(data.base!!, signupData)
        return if (redirect.isNotEmpty())
            PageData(pagesByUid[redirect]).let(::nextStepFrom)
        else
            PageData().apply { uid = "end" }
    }

    /**
     * Starts the step and translation loads side by side; each first fetches the API ref, so up to
     * four requests go out and the two completions can finish in either order. A listener gets
     * "success" when its half arrives; a failed half prints a message and leaves the previous map
     * in place.
     */
    fun loadContent() {
        loadSignupSteps { result ->
            if (result != null) {
                val newPages: MutableMap<String, Map<String, Any?>> = mutableMapOf()
                for (entry in result) {
                    // Each entry is expected to be a map with a uid and a data JSONObject; an
                    // entry that is not a Map makes this cast throw and ends the loop.
                    val page = entry as Map<String, Any?>
                    page["uid"].let {
                        val uid = it as? String
                        uid?.let {
                            newPages[uid] = page.toMutableMap()
                        }
                    }
                    val data = page["data"] as? JSONObject
                    // optBoolean gives false when the key is missing; if several documents are
                    // flagged, the last one in the result list becomes firstStep.
                    val isFirstStep = data?.optBoolean("isFirstStep")
                    if (isFirstStep == true) {
                        firstStep = PageData(page)
                    }
                }

                // The map is filled completely before it replaces pagesByUid, so readers see
                // either the old set or the new one, never a half-filled map.
                pagesByUid = newPages

                // Only a session that has not started, with no current step and no stored answers,
                // is placed at the first step, so a reload does not move a user who is part-way
                // through.
                if (currentStep == null && signupData.getCount() <= 0) {
                    currentStep = firstStep
                }
                stepsListener?.onResult("success") ?: println("Failed to fetch signup steps")
            } else {
                println("Failed to fetch signup steps")
            }
        }

        loadTranslations { result ->
            if(result != null) {
                val newTranslations: MutableMap<String, Map<String, Any?>> = mutableMapOf()
                for (entry in result) {
                    val page = entry as Map<String, Any?>
                    page["uid"].let {
                        val uid = it as? String
                        uid?.let {
                            newTranslations[uid] = page.toMutableMap()
                        }
                    }
                }
                // Replaced as a whole like pagesByUid; entries from an earlier load that are
                // absent now are dropped.
                translationsByUid = newTranslations
                translationsListener?.onResult("success")
            } else {
                println("Failed to fetch translations")
            }
        }
    }

    /**
     * For English it returns the stored page map itself, not a copy. For other languages it
     * deep-copies the page and patches the copy from the slices of the same-uid translation
     * document whose language equals language. When only one of the two documents exists, that one
     * is returned untranslated.
     */
    fun getPageContent(id:String) : Map<String, Any?>? {
        if(language == "en") {
            return pagesByUid[id] ?: return null
        }
        else{
            val pageByUid = pagesByUid[id] ?: return translationsByUid[id]
            // The puts below go into this copy; its JSON was re-parsed by deepCopyMap, so they do
            // not reach the map held in pagesByUid.
            val page = deepCopyMap(pageByUid);

            val translatePage =  translationsByUid[id] ?: return pagesByUid[id]

            val pageData = page["data"] as? JSONObject;
            val translateData =  translatePage["data"] as? JSONObject;
            val pageSlices =  pageData?.get("slices") as? JSONArray;
            val translateSlices =  translateData?.get("slices") as? JSONArray;
            var matchId = -1;

            // translateSlices!! throws when the translation has no slices array, and getJSONObject
            // and getString throw JSONException when a slice lacks primary, variation or language;
            // nothing in this method catches them.
            for (i in 0 until translateSlices!!.length()) {
                val tSlice = translateSlices.getJSONObject(i)
                val tPrimary = tSlice.getJSONObject("primary");
                val variationData = tSlice.getString("variation");

                val tLanguage = tPrimary.getString("language");
                if (tLanguage == language){
                    // A slice_id of -1 (missing) or 0 is page-level. Example: slice_id 1 with
                    // variation default and slice_type field goes to the page-level else branch,
                    // while slice_id 1 of type action_button_translation, or slice_id 3 of any
                    // type, patches the page slice with that slice_id.
                    val tSliceId = tPrimary.optInt("slice_id", -1)
                    // Slice-level translation, except the default header slice (id 1) of ordinary slice types
                    val shouldMatch = tSliceId != -1 && tSliceId != 0 &&
                            !(tSliceId == 1 && variationData == "default" &&
                                    tSlice.getString("slice_type") != "sumsub_verification_translation" &&
                                    tSlice.getString("slice_type") != "action_button_translation")

                    if(shouldMatch){
                        matchId = tSliceId;
                        // Every page slice whose primary slice_id equals the translated id is
                        // patched, so slices sharing an id get the same text. pageSlices!! throws
                        // if the page has no slices array.
                        for (j in 0 until pageSlices!!.length()){
                            val pSlice = pageSlices.getJSONObject(j)
                            val pPrimary = pSlice?.getJSONObject("primary");
                            val pSliceId = pPrimary?.optInt("slice_id", -1);
                            if (pSliceId == matchId){
                                // These two use optString without a null fallback, so a key
                                // missing from the translation writes an empty string over the
                                // page value.
                                pPrimary?.put("placeholder", tPrimary.optString("placeholder"))
                                pPrimary?.put("countrySelectorPlaceholder", tPrimary.optString("countrySelectorPlaceholder"))

                                // Extra keys copied for particular page uids; empty or missing
                                // values leave the page value untouched and are not written to
                                // translatedStrings.
                                if(id == "phone-number-verification"){
                                    for (key in listOf("resendCodeInText", "tapHereText", "didNotReceiveText", "clickHereText")) {
                                        val value = tPrimary.optString(key).takeIf { !it.isNullOrEmpty() }
                                        value?.let {
                                            pPrimary?.put(key, it)
                                            translatedStrings[key] = it
                                        }
                                    }
                                }

                                if(id == "sumsub-verification"){
                                    for (key in listOf("bearWithUsMessage", "longerThanExpectedMessage", "enterInformationManually")) {
                                        val value = tPrimary.optString(key).takeIf { !it.isNullOrEmpty() }
                                        value?.let {
                                            pPrimary?.put(key, it)
                                            translatedStrings[key] = it
                                        }
                                    }
                                }
                                if(id == "address" || id == "address-sumsub"){
                                    for (key in listOf("manualEntryText", "searchForAnotherText", "searchAddressText", "cantFindText", "line1Placeholder", "line2Placeholder", "cityPlaceholder", "postcodePlaceholder")) {
                                        val value = tPrimary.optString(key).takeIf { !it.isNullOrEmpty() }
                                        value?.let {
                                            pPrimary?.put(key, it)
                                            // Of the address keys, only these two are also written
                                            // to translatedStrings.
                                            if(key == "manualEntryText" || key == "searchForAnotherText")
                                                translatedStrings[key] = it
                                        }
                                    }
                                }
                                for (key in listOf("name", "displayText", "text", "changeText", "buttonText", "secondButtonText")) {
                                    // optString with a null fallback returns null for a missing
                                    // key and takeIf drops empty strings, so only real text
                                    // replaces the page value.
                                    val value = tPrimary.optString(key, null).takeIf { !it.isNullOrEmpty() }
                                    value?.let {
                                        pPrimary?.put(key, it)
                                        translatedStrings[key] = it
                                    }
                                }
                                for (key in listOf("label", "title", "text", "defaultTitle", "defaultText", "summarisedDescription", "summarisedTitle")) {
                                    // Rich-text arrays are copied whether present or not: putting
                                    // a null value into a JSONObject removes the key, so a key the
                                    // translation lacks as an array is removed from the page
                                    // slice.
                                    pPrimary?.put(key,tPrimary.optJSONArray(key))
                                }

                                // Paragraph and list-item entries of the translated description
                                // replace the first page entry of the same type, or are appended
                                // when the page has none; on platform-selection they replace by
                                // position instead. Page entries past the end of the translated
                                // list get empty text. Example: translation [paragraph], page
                                // [paragraph, list-item]: i = 0 replaces page[0], i = 1 blanks the
                                // text of page[1].
                                val descriptionList = tPrimary.optJSONArray("description")
                                if(descriptionList != null) {
                                    val descriptionList2 = pPrimary?.optJSONArray("description")

                                    val maxLength = maxOf(
                                        descriptionList.length(),
                                        descriptionList2?.length() ?: 0
                                    )

                                    for (i in 0 until maxLength) {
                                        if (i < descriptionList.length()) {
                                            val listItemObject = descriptionList.getJSONObject(i)
                                            val listItemType = listItemObject.optString("type")

                                            if (listItemType == "list-item" || listItemType == "paragraph") {
                                                if (id != "platform-selection") {
                                                    var isReplaced = false;
                                                    for (j in 0 until (descriptionList2?.length() ?: 0)) {
                                                        val linkedObject = descriptionList2?.getJSONObject(j);
                                                        val linkedList = linkedObject?.optString("type");
                                                        if (linkedList == listItemType) {
                                                            descriptionList2?.put(j,  listItemObject);
                                                            isReplaced = true;
                                                            break;
                                                        }
                                                    }

                                                    if (!isReplaced) {
                                                        descriptionList2?.put(listItemObject);
                                                    }
                                                } else {
                                                    descriptionList2?.put(i, listItemObject);
                                                }
                                            }
                                        } else {
                                            // Reached only when i is past the translated list, so
                                            // i is below the page list's length, which set
                                            // maxLength.
                                            val emptyObject = descriptionList2?.getJSONObject(i);
                                            emptyObject?.put("text", "");
                                            descriptionList2?.put(i, emptyObject);
                                        }
                                    }
                                    // When the page has no description array, descriptionList2 is
                                    // null, the safe calls above do nothing and this put removes
                                    // the description key.
                                    pPrimary?.put("description",  descriptionList2)
                                }

                                // Page items are patched one at a time from the translation items.
                                // An item with a clickValue makes the whole items array be
                                // replaced by the translation's items and ends the loop, so later
                                // page items are not visited.
                                val itemsList = pSlice?.optJSONArray("items")
                                if(itemsList != null) {
                                    val itemsList2 = tSlice.optJSONArray("items")
                                    var replacedWithTranslation = false
                                    for (i in 0 until itemsList.length()) {
                                        val item1 = itemsList.getJSONObject(i)
                                        if(!item1.has("clickValue")) {
                                            var selectedConditionFound = false;
                                            for (j in 0 until (itemsList2?.length() ?: 0)) {
                                                val item2 = itemsList2?.getJSONObject(j);
                                                val value2 = item2?.optString("value");
                                                // Items are paired by value; a translated item with
                                                // a non-empty description replaces the page item's
                                                // description, and when the page item had one too,
                                                // linkTexts maps the translated first text to the
                                                // original first text.
                                                if(value2 == item1.optString("value") && (item2?.optJSONArray("description")?.length() ?: 0) != 0) {
                                                    if(item1.optJSONArray("description") != null && item1.optJSONArray("description").length() != 0) {
                                                        linkTexts[(item2?.optJSONArray("description")?.get(0) as JSONObject).optString("text")] = (item1.optJSONArray("description")?.get(0) as JSONObject).optString("text")
                                                    }
                                                    item1.put("description", item2?.optJSONArray("description"));
                                                }
                                                val conditionalField = item2?.optString("conditionalField")
                                                var conditionalValue = item2?.optString("conditionalValue")
                                                if (conditionalValue != null) {
                                                    // The translated conditionalValue is rewritten with
                                                    // this replacement before it is compared with the
                                                    // page item's value.
                                                    conditionalValue = conditionalValue.replace("BSC", "SCB")
                                                }
                                                // A conditional match needs a non-empty field and
                                                // equal field and value strings; then a non-empty
                                                // text or conditionalDescription, either array or
                                                // string, replaces the page value, and title is set
                                                // from the translation, or removed when the
                                                // translation has no title array.
                                                if(!conditionalField.isNullOrEmpty() && conditionalField == item1.optString("conditionalField") && conditionalValue == item1.optString("conditionalValue")) {
                                                   if (item2?.has("text") == true) {
                                                        val textValue = item2?.get("text")
                                                        when (textValue) {
                                                            is JSONArray -> {
                                                                if (textValue.length() > 0) {
                                                                    item1.put("text", textValue)
                                                                }
                                                            }
                                                            is String -> {
                                                                if (textValue.isNotEmpty()) {
                                                                    item1.put("text", textValue)
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (item2?.has("conditionalDescription") == true) {
                                                        val conditionalDescriptionValue = item2?.get("conditionalDescription")
                                                        when (conditionalDescriptionValue) {
                                                            is JSONArray -> {
                                                                if (conditionalDescriptionValue.length() > 0) {
                                                                    item1.put("conditionalDescription", conditionalDescriptionValue)
                                                                }
                                                            }
                                                            is String -> {
                                                                if (conditionalDescriptionValue.isNotEmpty()) {
                                                                    item1.put("conditionalDescription", conditionalDescriptionValue)
                                                                }
                                                            }
                                                        }
                                                    }
                                                    item1.put("title",item2?.optJSONArray("title"));
                                                    selectedConditionFound = true;
                                                } else {
                                                    val showConditionalField = item2?.optString("showConditionalField")
                                                    val showConditionalValue = item2?.optString("showConditionalValue")

                                                    // The show-condition match is used only while no
                                                    // conditional match has been found for this page
                                                    // item in this scan; selectedConditionFound starts
                                                    // false again for the next page item.
                                                    if(selectedConditionFound == false && !showConditionalField.isNullOrEmpty() && showConditionalField == item1.optString("showConditionalField") && showConditionalValue == item1.optString("showConditionalValue")) {
                                                        if (item2?.has("text") == true) {
                                                            val textValue = item2?.get("text")
                                                            when (textValue) {
                                                                is JSONArray -> {
                                                                    if (textValue.length() > 0) {
                                                                        item1.put("text", textValue)
                                                                    }
                                                                }
                                                                is String -> {
                                                                    if (textValue.isNotEmpty()) {
                                                                        item1.put("text", textValue)
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        item1.put("title",item2?.optJSONArray("title"));
                                                    }
                                                }
                                            }
                                            // item1 was changed in place, so this put stores the
                                            // same object back at its index.
                                            itemsList.put(i, item1);
                                        } else {
                                            pSlice?.put("items", itemsList2)
                                            replacedWithTranslation = true
                                            break
                                        }
                                    }
                                    if (!replacedWithTranslation) {
                                        pSlice?.put("items", itemsList)
                                    }
                                }

                                // These puts write into the copy's JSON; pSlice and pPrimary are
                                // the objects edited above.
                                pSlice?.put("primary", pPrimary)
                                pageSlices.put(j, pSlice)
                            }
                        }
                    }
                    else {
                        // Page-level slice (id -1, 0 or the default header): non-empty title,
                        // description and bottomInfo arrays replace the page's data values.
                        // pageData!! throws if the copied page has no data object.
                        val title = tPrimary.optJSONArray("title");
                        title?.let {
                            if (it.length() > 0) {
                                pageData!!.put("title",  title);
                            }
                        }
                        val description = tPrimary.optJSONArray("description");
                        description?.let {
                            if (it.length() > 0) {
                                pageData!!.put("description",  description);
                            }
                        }
                        val bottomInfo = tPrimary.optJSONArray("bottomInfo");
                        bottomInfo?.let {
                            if (bottomInfo.length() > 0) {
                                pageData!!.put("bottomInfo", bottomInfo);
                            }
                        }
                    }
                }
            }
            // pageSlices is the array edited above, so this stores it back; a null value would
            // remove the slices key.
            pageData?.put("slices", pageSlices);
            return page;
        }
    }

    /**
     * Keeps slices with variation cardGroup and required true whose show conditions are met by the
     * answers in signupData, in document order. Comma-separated fields and values pair up by
     * position, and a field repeated in the list accepts any of its values. Example: fields
     * country, country, plan with values UK, IE, pro pass when some group holds country=IE and
     * some group holds plan=pro. Only String answers match.
     */
    fun findMatchingSlices(data: Map<String, Any?>, signupData: SignupData): List<Map<String, Any?>> {
        val matched = mutableListOf<Map<String, Any?>>()
        val pageData = data["data"] as? JSONObject
        val slices = pageData?.get("slices") as? JSONArray ;

        slices?.let {
            for (i in 0 until it.length()) {
                val slice = it.getJSONObject(i)
                val variation = slice.getString("variation");

                if (variation != "cardGroup")
                    continue
                val primary = slice.getJSONObject("primary");
                try {
                    // A required value that is not a JSON boolean, such as the string "true",
                    // counts as not required.
                    val isRequired = primary.opt("required") as? Boolean

                    if (isRequired != true)
                        continue

                    // getString throws when either condition key is missing; the catch below logs
                    // it and the slice is skipped, so a required card group needs both keys to be
                    // returned.
                    val showField = primary.getString("showConditionalField")
                    val showValue = primary.getString("showConditionalValue");

                    val fields = showField.split(",").map { it.trim() }
                    val values = showValue.split(",").map { it.trim() }

                    // split never returns an empty list, so this drops only slices whose counts
                    // differ, such as fields a,b with the single value x.
                    if (fields.size != values.size || fields.isEmpty())
                        continue

                    val fieldValueMap = mutableMapOf<String, MutableList<String>>()
                    for (index in fields.indices) {
                        fieldValueMap.getOrPut(fields[index]) { mutableListOf() }.add(values[index].toString())
                    }

                    // Every required field must have one of its accepted values in the signup data
                    var allMatched = true
                    for ((fieldName, acceptableValues) in fieldValueMap) {
                        var matchFound = false
                        // Groups are scanned in insertion order, and a match in any group
                        // satisfies the field, whichever page the answer came from.
                        for (signup in signupData.getGroups()) {
                            for (member in signup) {
                                val memberValue = member.second
                                if (member.first == fieldName && memberValue is String && acceptableValues.contains(memberValue)) {
                                    matchFound = true
                                    break
                                }
                            }
                            if (matchFound)
                                break
                        }
                        if (!matchFound) {
                            allMatched = false
                            break
                        }
                    }
                    if (allMatched) {
                        // jsonToMap converts only the top level, so primary and items stay JSON
                        // objects inside the returned map.
                        matched.add(jsonToMap(slice))
                    }
                }
                catch (ex: java.lang.Exception){
                    AppLog.logThrowable(ex)
                }
            }
        }
        return matched
    }

    /**
     * Finds the target uid for a page's continue button. The last action_button slice whose
     * actionType is continue is used; its items are tried against the signup answers, then against
     * currentCondition, and finally the button's defaultRedirect is returned. An empty string
     * means no redirect.
     */
    fun resolveRedirect(data: Map<String, Any?>, signupData: SignupData): String {
        val pageData = data["data"] as? JSONObject
        val slices = pageData?.optJSONArray("slices");

        val slicesAsList = mutableListOf<Map<String, Any?>>()

        slices?.let {
            for (i in 0 until slices.length()) {
                val slice = slices.optJSONObject(i)
                slice?.let {
                    slicesAsList.add(jsonToMap(it))
                }
            }
        }

        // Filter for actionType == "continue"

        val filters = mutableListOf<Map<String, Any?>>()
        for (slice in slicesAsList) {
            if (slice["slice_type"] != "action_button")
                continue
            val primary = slice["primary"] as? JSONObject
            // get throws JSONException when an action_button primary lacks actionType, and nothing
            // here catches it.
            if (primary?.get("actionType") == "continue") {
                filters.add(slice)
            }
        }
        val continueAction = filters.lastOrNull();

        // Find the redirectTo based on signupData

        continueAction?.let {
            var items = it["items"]
            var array = mutableListOf<Map<String, Any?>>()

            if (items is JSONArray) {
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val map = mutableMapOf<String, Any?>()
                    val keys = item.keys()
                    keys.forEachRemaining { key -> map[key] = item.get(key) }
                    array.add(map)
                }
            }

            // The first matching item wins. A matching item without redirectTo returns an empty
            // string, which ends the flow instead of falling through to the later passes.
            for (item in array) {
                val conditionalField = item["conditionalField"] as? String
                val conditionalValue = item["conditionalValue"] as? String
                val redirectTo = item["redirectTo"] as? String

                // Early guard: Ensure we have both conditional field and value to evaluate
                if (conditionalField == null) continue
                val fields = conditionalField.split(",").map { it.trim() }
                if (conditionalValue == null) continue
                val values = conditionalValue.split(",").map { it.trim() }

                // Early guard: Fields and values must align
                if (fields.size != values.size) continue

                val expectedMap = mutableMapOf<String, String>()
                // Answers are keyed by group, and SignupFieldRules.helper.findFieldValue looks
                // each condition field up in them; a field with no answer becomes an empty string
                // in expectedMap.
                val signupValues = signupData.toMap().mapValues { entry -> entry.value.toMutableMap() }.toMutableMap()
                for (i in fields.indices) {
                    val field = fields[i]
                    val exactValue = SignupFieldRules.helper.findFieldValue(signupValues, fields[i]) ?: ""
                    expectedMap[field] = exactValue
                }

                // If the condition matches,return the redirect URL
                if (SignupFieldRules.helper.matchesCondition(SignupFieldRules.helper.parseConditionMap(conditionalField, conditionalValue), expectedMap)) {
                    return redirectTo ?: ""
                }
            }

            // Cast extracted items to a JSONArray
            var itemsArray = continueAction["items"] as? JSONArray

            // Iterate over each item in the 'items' array
            if (itemsArray != null) {
                // Second pass over the same items, now comparing each item's conditions with
                // currentCondition; optString turns a missing conditionalField or conditionalValue
                // into an empty string, and getString throws if a matching item lacks redirectTo.
                for (i in 0 until itemsArray.length()) {
                    val item = itemsArray.getJSONObject(i)
                    // Build condition based on item's properties
                    val conditionMap = buildConditionMap(
                        item.optString("conditionalField"),
                        item.optString("conditionalValue")
                    )

                    // Check if the condition matches the current state
                    if (SignupFieldRules.helper.matchesCondition(conditionMap, currentCondition)) {
                        return item.getString("redirectTo") // Return redirectTo if condition matches
                    }
                }
            }

            // If no condition matches, use the default redirectTo value
            val primary = continueAction["primary"] as? JSONObject
            // get throws JSONException when primary has no defaultRedirect; a value that is not a
            // String falls through to the empty result.
            val redirectTo = primary?.get("defaultRedirect")
            if (redirectTo is String) {
                return redirectTo
            }
        }

        // Return empty string if no redirect condition matches
        return ""
    }

    /**
     * Searches for documents of type signupstep under the given ref. The predicate is URL-encoded
     * for the query string; page=1 with pageSize=100 asks for at most 100 documents and no further
     * page is requested. The response goes to DocumentsCallback together with this manager.
     */
    fun fetchSignupStepsByRef(
        ref: String,
        completion: (List<Any?>?) -> Unit
    ) {
        val q = java.net.URLEncoder.encode(
            "[[at(document.type,\"signupstep\")]]",
            "UTF-8"
        )
        val searchURL = "$apiUrl/documents/search?ref=$ref&q=$q&page=1&pageSize=100"

        val client = OkHttpClient()
        val request = Request.Builder().url(searchURL).build()

        client.newCall(request).enqueue(DocumentsCallback(completion, this))
    }

    /**
     * Same search as fetchSignupStepsByRef but for translation documents, parsed inline:
     * completion gets one jsonToMap map per result, or null on a network failure, a non-2xx
     * status, a missing body or JSON that cannot be read. completion runs on OkHttp's callback
     * thread.
     */
    fun fetchTranslationsByRef(ref: String, completion: (List<Any?>?) -> Unit) {
        val q = java.net.URLEncoder.encode(
            "[[at(document.type,\"translation\")]]",
            "UTF-8"
        )
        val searchURL = "${apiUrl}/documents/search?ref=${ref}&q=${q}&page=${1}&pageSize=100"

        val client = OkHttpClient()
        val request = Request.Builder()
            .url(searchURL)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                completion(null)
            }

            override fun onResponse(call: Call, response: Response) {
                // The failed response is closed here; on success, string() reads the body and
                // closes it.
                if (!response.isSuccessful) {
                    response.close()
                    completion(null)
                    return
                }

                response.body?.string()?.let { body ->
                    try {
                        val json = JSONObject(body)
                        val results = mutableListOf<Map<String, Any?>>()
                        // getJSONArray throws when results is missing, and the catch turns that
                        // into completion(null).
                        val resultsArray = json.getJSONArray("results")
                        for (i in 0 until resultsArray.length()) {
                            val item = resultsArray[i]
                            val jsonObject = item as JSONObject
                            results.add(jsonToMap(jsonObject))
                        }
                        completion(results)
                    } catch (e: Exception) {
                        completion(null)
                    }
                } ?: completion(null)
            }
        })
    }

    /**
     * Searches the disclaimer base for translation or disclaimer documents; lang=* asks for
     * documents in every language, and loadWarningTranslation then picks one by its lang field. At
     * most 100 results on one page.
     */
    fun fetchDisclaimersByRef(ref: String, completion: (List<Any?>?) -> Unit) {
        val q = java.net.URLEncoder.encode(
            "[[any(document.type,[\"translation\",\"disclaimer\"])]]",
            "UTF-8"
        )
        val searchURL = "$searchBaseUrl/documents/search?ref=$ref&q=$q&page=1&pageSize=100&lang=*"
        AppLog.info("searchURL: $searchURL")
        val client = OkHttpClient()
        val request = Request.Builder().url(searchURL).build()

        client.newCall(request).enqueue(DocumentsListCallback(completion, this))
    }



    /**
     * Pairs comma-separated fields with values by position; a count mismatch is reported to
     * Crashlytics and the extra entries are dropped. Example: a,b,c with 1,2 gives {a=1, b=2}.
     * Parts are not trimmed, so a, b yields the key " b", and a repeated field keeps its last
     * value.
     */
    fun buildConditionMap(
        showConditionalField: String,
        showConditionalValue: String
    ): Map<String, String> {
        val fields = showConditionalField.split(",")
        val values = showConditionalValue.split(",")

        if (fields.size != values.size) {
            FirebaseCrashlytics.getInstance().recordException(java.lang.Exception("Mismatch between conditional fields and values: Fields Count = ${fields.size}, Values Count = ${values.size}, Fields = ${fields.joinToString()}, Values = ${values.joinToString()}"))
        }

        // Safe zip
        val minSize = minOf(fields.size, values.size)
        return fields.take(minSize)
            .zip(values.take(minSize)) { field, value -> field to value }
            .toMap()
    }

    /**
     * A GET on the disclaimer base; ScopedRefCallback passes on the first scoped ref from the
     * response.
     */
    fun fetchSearchRef(completion: (String?) -> Unit) {
        val searchURL = searchBaseUrl

        val client = OkHttpClient()
        val request = Request.Builder().url(searchURL).build()

        client.newCall(request).enqueue(ScopedRefCallback(completion))
    }

    /**
     * Gets the ref used for step and translation searches; RefFetchCallback handles the response
     * of a GET on apiUrl.
     */
    fun fetchApiRef(completion: (String?) -> Unit) {
        val searchURL = apiUrl

        val client = OkHttpClient()
        val request = Request.Builder().url(searchURL).build()

        client.newCall(request).enqueue(RefFetchCallback(completion))
    }

    /**
     * Recursively copies nested maps and lists; JSONObject and JSONArray values are copied by
     * serialising and parsing them again. Other values, such as strings, numbers and
     * JSONObject.NULL, are shared. The casts assume String keys in nested maps.
     */
    fun deepCopyMap(original: Map<String, Any?>): MutableMap<String, Any?> {
        val copy = mutableMapOf<String, Any?>()
        for ((key, value) in original) {
            when (value) {
                is Map<*, *> -> {
                    copy[key] = deepCopyMap(value as Map<String, Any?>)
                }
                is List<*> -> {
                    copy[key] = deepCopyList(value as List<Any?>)
                }
                is JSONObject -> {
                    // Re-parse to get an independent copy
                    copy[key] = JSONObject(value.toString())
                }
                is JSONArray -> {
                    // Re-parse to get an independent copy
                    copy[key] = JSONArray(value.toString())
                }
                else -> {
                    copy[key] = value
                }
            }
        }
        return copy
    }

    /**
     * List counterpart of deepCopyMap, with the same copying rules.
     */
    fun deepCopyList(original: List<Any?>): List<Any?> {
        val copy = mutableListOf<Any?>()
        for (item in original) {
            when (item) {
                is Map<*, *> -> copy.add(deepCopyMap(item as Map<String, Any?>))
                is List<*> -> copy.add(deepCopyList(item as List<Any?>))
                is JSONObject -> {
                    // Re-parse to get an independent copy
                    copy.add(JSONObject(item.toString()))
                }
                is JSONArray -> {
                    // Re-parse to get an independent copy
                    copy.add(JSONArray(item.toString()))
                }
                else -> copy.add(item)
            }
        }
        return copy
    }

    /**
     * Converts only the top level: nested objects and arrays stay JSONObject and JSONArray, which
     * is why other methods cast data and primary to JSONObject. opt returns JSONObject.NULL for an
     * explicit JSON null and null only for a missing key, which cannot happen for keys from
     * keys().
     */
    fun jsonToMap(jsonObject: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val keys = jsonObject.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.opt(key)
            map[key] = value ?: JSONObject.NULL
        }
        return map
    }

    /**
     * Built anew on each read: the declined-account page opened at its first matching card-group
     * slice. If that page is not loaded, PageData has no base and nextStepFrom throws.
     */
    val declinedAccountStep: PageData
        get() {
            return nextStepFrom(PageData(pagesByUid["declined-account"]))
        }

    /**
     * With a ref the search runs at once; without one the API ref is fetched first, so two
     * requests run in sequence, and completion gets null if the ref cannot be fetched.
     */
    fun loadSignupSteps(ref: String? = null, completion: (List<Any?>?) -> Unit) {
        if (ref != null) {
            fetchSignupStepsByRef(ref, completion)
        } else {
            fetchApiRef { fetchedRef ->
                if (fetchedRef != null) {
                    fetchSignupStepsByRef(fetchedRef, completion)
                } else {
                    println("Failed to fetch REF")
                    completion(null)
                }
            }
        }
    }

    /**
     * Same ref handling as loadSignupSteps, for translation documents.
     */
    fun loadTranslations(ref: String? = null, completion: (List<Any?>?) -> Unit) {
        if (ref != null) {
            fetchTranslationsByRef(ref, completion)
        } else {
            fetchApiRef { fetchedRef ->
                if (fetchedRef != null) {
                    fetchTranslationsByRef(fetchedRef, completion)
                } else {
                    println("Failed to fetch REF")
                    completion(null)
                }
            }
        }
    }

    /**
     * Disclaimers use the scoped ref from fetchSearchRef instead of the API ref.
     */
    fun loadDisclaimers(ref: String? = null, completion: (List<Any?>?) -> Unit) {
        if (ref != null) {
            fetchDisclaimersByRef(ref, completion)
        } else {
            fetchSearchRef { fetchedRef ->
                if (fetchedRef != null) {
                    fetchDisclaimersByRef(fetchedRef, completion)
                } else {
                    println("Failed to fetch REF")
                    completion(null)
                }
            }
        }
    }

    /**
     * Missing keys become empty strings through optString, except other_trading_platforms, which
     * falls back to an English default. If several slices share language, the last one wins.
     */
    fun applyPlatformStrings() {
        // Reads the translation document with uid mobile-specific, so it has an effect only after
        // loadTranslations has filled translationsByUid.
        translationsByUid["mobile-specific"]?.let {
            val pageData = it["data"] as? JSONObject
            val slices = pageData?.optJSONArray("slices")

            slices?.let {
                for (i in 0 until it.length()) {
                    val slicePrimary = it.getJSONObject(i).optJSONObject("primary")

                    if (slicePrimary != null && slicePrimary.optString("language") == language) {
                        translatedStrings["our_trading_platforms"] = slicePrimary.optString("our_trading_platforms")
                        translatedStrings["trade_your_way"] = slicePrimary.optString("trade_your_way")
                        translatedStrings["other_trading_platforms"] = slicePrimary.optString("other_trading_platforms", "Our other trading platforms")

                        // These keys are written only for a slice whose language matches; with no
                        // matching slice, translatedStrings keeps the values it already had.
                        for (key in listOf(
                            "change_platform", "thank_you", "msg_after_signup", "msg_after_signup_2",
                            "go_to_overview", "search_country", "mt4_password_desc", "mt4_password_select",
                            "resume_signup", "resume_signup_desc", "btn_cancel", "btn_continue", "lbl_or",
                            "no_internet_connection", "wrong_email_password", "user_exists",
                            "login_to_continue", "btn_ok", "sumsub_verification", "sumsub_desc", "btn_confirm", "wrong_tac", "phone_number_verified", "change_phone_number"
                        )) {
                            translatedStrings[key] = slicePrimary.optString(key)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the disclaimer text for the current locale and language and passes it to
     * disclaimerListener as a plain string. The coroutine only starts the request; the result is
     * handled in the completion. When the request fails the listener is not called; when no
     * document qualifies it gets an empty string.
     */
    fun loadWarningTranslation() {
        val text = SpannableStringBuilder()
        CoroutineScope(Dispatchers.IO).launch {
            loadDisclaimers { result ->
                if (result == null) {
                    println("Failed to fetch Warning")
                    return@loadDisclaimers
                }

                var selectedDocument: Map<*, *>? = null
                // For English the document must be of type disclaimer with lang equal to locale;
                // for other languages it must be the translation document with uid disclaimer and
                // the same lang. The first qualifying entry in result order is used.
                result.firstOrNull { entry ->
                    val result = entry as? Map<*, *> ?: return@firstOrNull false
                    val type = result["type"] as? String ?: return@firstOrNull false
                    return@firstOrNull if (language == "en") {
                        (result["lang"] as? String)?.let { it == locale } == true && type == "disclaimer"
                    } else {
                        val uid = result["uid"] as? String ?: return@firstOrNull false
                        (result["lang"] as? String)?.let { it == locale } == true && type == "translation" && uid == "disclaimer"
                    }
                }?.let {
                    selectedDocument = it as? Map<*, *>
                }

                if (selectedDocument == null) {
                    AppLog.info("No disclaimer found for locale: $locale, defaulting to English")
                    // The fallback accepts a disclaimer document whose lang equals locale, the
                    // same test the English branch applies.
                    result.firstOrNull { entry ->
                        val result = entry as? Map<*, *> ?: return@firstOrNull false
                        val type = result["type"] as? String ?: return@firstOrNull false
                        (result["lang"] as? String)?.let { it == locale } == true && type == "disclaimer"
                    }?.let {
                        selectedDocument = it as? Map<String, Any?>
                    }
                }

                selectedDocument?.let {
                    // Translation documents contribute the paragraphs of slices in the current
                    // language as plain text, each followed by a space; their spans are not read.
                    if (it["type"] == "translation") {
                        val data = it["data"] as? JSONObject
                        val slices = data?.optJSONArray("slices")
                        slices?.let { slicesArray ->
                            for (i in 0 until slicesArray.length()) {
                                val slice = slicesArray.getJSONObject(i)
                                val primary = slice.optJSONObject("primary")
                                primary?.let { primaryObj ->
                                    if (primaryObj.optString("language") == language) {
                                        val disclaimerTextRaw = primaryObj.optJSONArray("disclaimer_text")
                                        disclaimerTextRaw?.let { array ->
                                            for (j in 0 until array.length()) {
                                                val span = array.getJSONObject(j)
                                                val type = span.optString("type")
                                                val textValue = span.optString("text")
                                                if ((type == "paragraph") && textValue.isNotEmpty())
                                                    text.append(SpannableString("$textValue "))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        val data = it["data"] as? JSONObject
                        // optDouble returns NaN for a missing risk_percentage, so risk is null
                        // only when data itself is absent.
                        val risk = data?.optDouble("risk_percentage")

                        val disclaimerTextRaw = data?.optJSONArray("disclaimer_text");
                        disclaimerTextRaw?.let { array ->
                            for (j in 0 until array.length()) {
                                val span = array.getJSONObject(j)
                                val type = span.optString("type")
                                val textValue =  span.optString("text");

                                // Only paragraph and heading6 elements are kept; their strong and
                                // hyperlink spans become StyleSpan and URLSpan ranges, and other
                                // span types are ignored.
                                if (type == "paragraph" || type == "heading6") {
                                    val jsonSpans = span.optJSONArray("spans")
                                    val spans = mutableListOf<Triple<Int, Int, Any>>()

                                    jsonSpans?.let { spanArray ->
                                        for (k in 0 until spanArray.length()) {
                                            val spanObj = spanArray.getJSONObject(k)
                                            val start = spanObj.optInt("start")
                                            val end = spanObj.optInt("end")
                                            val styleType = spanObj.optString("type")

                                            if (styleType == "strong") {
                                                spans.add(Triple(start, end, StyleSpan(Typeface.BOLD)))
                                            } else if (styleType == "hyperlink") {
                                                val url = spanObj.optJSONObject("data")?.optString("url")
                                                url?.let { u ->
                                                    spans.add(Triple(start, end, URLSpan(u)))
                                                }
                                            }
                                        }
                                    }

                                    // Replacing [RiskPercentage] (16 characters) with the risk
                                    // changes the text length, so span offsets after it move.
                                    // Example: risk 74.5 gives "74.5" and offset 4 - 16 = -12;
                                    // with the placeholder at 6, a span 30-40 becomes 18-28 and a
                                    // span 0-23 covering it becomes 0-11.
                                    var updatedText = textValue
                                    var offset = 0

                                    risk?.let { riskValue ->
                                        val riskStr = riskValue.toString()
                                        val placeholder = "[RiskPercentage]"

                                        if (updatedText.contains(placeholder)) {
                                            val index = updatedText.indexOf(placeholder)
                                            val placeholderLength = placeholder.length
                                            val valueLength = riskStr.length
                                            offset = valueLength - placeholderLength

                                            for (index2 in spans.indices) {
                                                val newStart = spans[index2].first
                                                val newEnd = spans[index2].second
                                                val spanK = spans[index2].third
                                                if (newStart > index) {
                                                    spans[index2] = Triple(newStart + offset, newEnd + offset, spanK)
                                                } else if (newStart <= index && newEnd > index) {
                                                    spans[index2] = Triple(newStart, newEnd + offset, spanK)
                                                }
                                            }

                                            updatedText = textValue.replace(placeholder, riskStr)
                                        }
                                    }

                                    // The trailing space separates this element from the next;
                                    // span ends are clamped to the text length without it, so no
                                    // span covers the space.
                                    val spannable = SpannableString("$updatedText ")

                                    // A span whose start lies outside the text or past its end
                                    // makes setSpan throw; that span is logged and skipped, and
                                    // the element is still appended.
                                    spans.forEach { spanRange ->
                                        try {
                                            when (val spanK = spanRange.third) {
                                                is StyleSpan -> spannable.setSpan(spanK, spanRange.first, spanRange.second.coerceAtMost(updatedText.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                                is URLSpan -> spannable.setSpan(spanK, spanRange.first, spanRange.second.coerceAtMost(updatedText.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                            }
                                        } catch (e: Exception) {
                                            AppLog.error(e, "Error applying span at positions ${spanRange.first}-${spanRange.second} for text length ${updatedText.length}")
                                        }
                                    }

                                    text.append(spannable)
                                }
                            }
                        }
                    }
                }
                // toString returns the characters only, so the StyleSpan and URLSpan ranges set
                // above are not part of what the listener receives.
                disclaimerListener?.onResult(text.toString())
            }
        }
    }

    @Keep
    data class Slice(
        val variation: String,
        val version: String,
        val items: List<Item>,
        val primary: PrimaryField,
        val id: String,
        val slice_type: String,
        val slice_label: Any?,
        var language: String,
    )

    /**
     * Gson shape of a slice's primary object. Its keys include the ones getPageContent patches in
     * the JSON, such as placeholder, the address texts, buttonText and the rich-text title,
     * description and summarised fields.
     */
    @Keep
    data class PrimaryField(
        val title: List<TextElement>,
        val description: List<TextElement>,
        val label: List<TextElement>?,
        val slice_id: Int,
        val icon: Icon?,
        val required: Boolean?,
        val placeholder:String,
        val fieldName : String?,
        val value: String?,
        val fieldValue: String?,
        val allowMultipleSelection: Boolean?,
        val showConditionalField: String?,
        val showConditionalValue: String?,
        val defaultValue: String?,
        val hasEditIcon: Boolean,
        // Card placeholder item fields
        val defaultTitle: List<TextElement>?,
        val defaultText: List<TextElement>?,
        val defaultTextColor: String?,
        val defaultTitleColor: String?,
        val defaultBackgroundColor: String?,
        val defaultIcon: Icon?,
        val defaultIconAlign: String?,
        val defaultHasOpacity: Boolean?,
        val summarisedDescription: List<TextElement>?,
        val summarisedTitle: List<TextElement>?,
        val api: String?,
        val countrySelectorPlaceholder: String?,
        val wordSeparator: String?,
        // Address slice fields
        val manualEntryText: String?,
        val searchForAnotherText: String?,
        val searchAddressText: String?,
        val cantFindText: String?,
        val line1Placeholder: String?,
        val line2Placeholder: String?,
        val cityPlaceholder: String?,
        val postcodePlaceholder: String?,
        val displayText: String?,
        val image: Icon?,
        val derivativeType: String?,
        val platformType: String?,
        val backgroundTopColor: String?,
        val backgroundBottomColor: String?,
        val buttonText: String?,
        val secondButtonText: String?,
        val textColor: String?,
        val passingScore: Int?
    )

    /**
     * One entry of a slice's items. The condition pairs hold comma-separated field and value
     * lists; text is Any because the JSON may hold either a string or a rich-text array, the two
     * forms getPageContent handles, and a clickValue makes getPageContent take the translated
     * items wholesale.
     */
    @Keep
    data class Item(
        val value: String?,
        val label: Any?,
        val title: List<TextElement>?,
        val description: List<TextElement>?,
        val text: Any?,
        val clickValue: String?,
        val textfieldOnClick: Boolean?,
        val conditionalDescription: List<TextElement>?,
        val conditionalField: String?,
        val conditionalValue: String?,
        val showConditionalField: String?,
        val showConditionalValue: String?,
        val textColor: String?,
        val titleColor: String?,
        val backgroundColor: String?,
        val icon: Icon?,
        val hasOpacity: Boolean?,
        val score: Int?,
    )

    /**
     * Image reference with its dimensions and url; also the type of PrimaryField's image and icon
     * fields.
     */
    @Keep
    data class Icon(
        val dimensions: Dimensions,
        val alt: Any?,
        val copyright: Any?,
        val url: String
    )

    @Keep
    data class Dimensions(val width: Int, val height: Int)

    @Keep
    data class AddressItem(
        @SerializedName("Id") val id: String,
        @SerializedName("Type") val type: String,
        @SerializedName("Text") val text: String,
        @SerializedName("Highlight") val highlight: String,
        @SerializedName("Description") val description: String,
    )

    /**
     * Wraps the Items list of such a response.
     */
    @Keep
    data class AddressResult(@SerializedName("Items") val items: List<AddressItem>)

    /**
     * A resolved address with its lines, city and postal code, read with the same capitalised key
     * style.
     */
    @Keep
    data class FinalAddressItem(
        @SerializedName("Id") val id: String,
        @SerializedName("City") val city: String,
        @SerializedName("Line1") val line1: String,
        @SerializedName("Line2") val line2: String,
        @SerializedName("PostalCode") val postalCode: String,
        @SerializedName("Type") val type: String,
    )

    @Keep
    data class SingleAddressResponse(@SerializedName("Items") val items: List<FinalAddressItem>)

    /**
     * Stores answers as two parallel lists: groups holds group names and keys holds each group's
     * field-value pairs at the same index, so every change must update both lists together. Groups
     * keep insertion order and no method here removes one.
     */
    class SignupData {
        private val groups: ArrayList<String> = arrayListOf()
        private val keys: ArrayList<List<Pair<String, Any?>>> = arrayListOf()

        // Returns the internal list itself behind a read-only type, so callers see later changes.
        fun getGroups(): List<List<Pair<String, Any?>>> = keys
        fun getCount(): Int {
            return groups.size
        }

        // Replaces a group's pairs wholesale, or appends a new group at the end.
        fun putGroup(key: String, value: List<Pair<String, Any?>>) {
          val index = groups.indexOf(key)
            if(index != -1) {
                keys[index] = value
            } else {
                groups.add(key)
                keys.add(value)
            }
        }



        fun toMap(): Map<String, Map<String, Any?>> {
            val dict: MutableMap<String, Map<String, Any?>> = mutableMapOf()
            for (i in 0 until groups.size) {
                // toMap on the pairs keeps the last value when a field name repeats within a
                // group.
                dict[groups[i]] = keys[i].toMap()
            }
            return dict
        }

        // Example: existing [(a,1),(b,2)] merged with [(b,3),(c,4)] gives [(a,1),(b,3),(c,4)]:
        // matching names are overwritten in place and new ones appended. A group not yet stored is
        // added as given.
        fun mergeGroup(key: String, newValue: List<Pair<String, Any?>>) {
            val index = groups.indexOf(key)

            if (index != -1) {
                val existingGroup = keys[index].toMutableList()

                for (newItem in newValue) {
                    val newKey = newItem.first
                    val newValueData = newItem.second

                    val existingIndex = existingGroup.indexOfFirst { it.first == newKey }

                    if (existingIndex != -1) {
                        existingGroup[existingIndex] = Pair(newKey, newValueData)
                    } else {
                        existingGroup.add(Pair(newKey, newValueData))
                    }
                }

                keys[index] = existingGroup
            } else {
                putGroup(key, newValue)
            }
        }
    }

    /**
     * Wraps one page document (base) and optionally one of its slices; the init block parses
     * base's data JSON into PrismicData with Gson. index is the position of the current slice
     * among the page's matching card-group slices, -1 before the first.
     */
    class PageData(
        val base: Map<String, Any?>? = null,
        private val currentSlice: Map<String, Any?>? = null,
        var data: PrismicData? = null,
    ) {
        var index = -1
        val fieldValues: MutableList<Pair<String, Any?>> = ArrayList()
        /** The option and field whose choice shows the free-text "other" input, and that input's key. */
        var previousUid: String? = null
        var nextUid: String? = null
        var otherFieldKey: String = ""
        /** Comma-separated checked labels of a multi-choice page. */
        var position: String = ""
        var uid = ""
        var title = ""
        var subtitle = ""
        var message = ""
        var note = ""

        init {
            if (base != null) {
                val uidValue = base["uid"]
                if (uidValue != null) {
                    // A uid that is not a String makes this cast throw. A missing data entry gives
                    // a null JSON string, for which Gson returns null, leaving data null.
                    uid = uidValue as String
                    val json = (base["data"] as? JSONObject)?.toString()
                    data = Gson().fromJson(json, PrismicData::class.java)
                }
            }
        }

        /**
         * Slices of the types the page shows directly, in document order.
         */
        fun displaySlices(): List<Slice> {
            return (data?.slices ?: emptyList()).filter {
                it.slice_type == "field" || it.slice_type == "info_box" || it.slice_type == "modal"
            }
        }

        /**
         * Collects distinct field names of card-group slices whose conditions match
         * currentCondition or are empty, and returns the first only when there are at least two; a
         * page with one question or none returns null.
         */
        fun firstCardGroupField(currentCondition: Map<String, String>): String? {
            val pageData = data ?: return null
            val slices = pageData.slices
            val fieldNames = LinkedHashSet<String>()
            for (slice in slices) {
                if (slice.variation == "cardGroup") {
                    val conditions = SignupFieldRules.helper.sliceConditions(slice)
                    if (!SignupFieldRules.helper.matchesCondition(conditions, currentCondition) && conditions.isNotEmpty()) {
                        continue
                    }
                    slice.primary.fieldName?.let { fieldNames.add(it) }
                }
            }
            // On these two pages, question_amount picks that many questions at random and rewrites
            // data.slices to just those slices in the picked order; slices with other or no
            // fieldName leave data. Example: q1, q2, q3 with amount 2 could give [q3, q1], and q3
            // is returned. toInt throws on a non-numeric amount.
            if (listOf("knowledge-questions", "qualifier-questions").contains(uid)) {
                val questionAmount = currentCondition["question_amount"]?.toInt() ?: fieldNames.size
                if (questionAmount != fieldNames.size) {
                    // Pick a random subset of questions and keep the slices in that order
                    val picked = fieldNames.shuffled().take(questionAmount)
                    fieldNames.clear()
                    fieldNames.addAll(picked)
                    pageData.slices = slices.filter { fieldNames.contains(it.primary.fieldName) }
                        .sortedBy { picked.indexOf(it.primary.fieldName) }
                        .toMutableList()
                }
            }
            if (fieldNames.size > 1) {
                return fieldNames.first()
            }
            return null
        }

        fun hiddenFieldSlice(): Slice? {
            return data?.slices?.firstOrNull { it.slice_type == "hidden_field" }
        }

        /**
         * Keeps slices with a non-empty fieldName whose conditions are empty or match. For each
         * condition key, SignupFieldRules.helper.findFieldValue looks the value up in the nested
         * answers map, and keys with no value are left out of the compared map.
         */
        fun matchingFieldSlices(currentCondition: Map<String, Map<String, Any?>>): List<Slice> {
            val result = ArrayList<Slice>()
            val slices = data?.slices
            if (slices != null) {
                for (slice in slices) {
                    val fieldName = slice.primary.fieldName
                    if (fieldName != null && fieldName.isNotEmpty()) {
                        val conditions = SignupFieldRules.helper.sliceConditions(slice)
                        val currentValues = LinkedHashMap<String, String>()
                        for (key in conditions.keys) {
                            val value = SignupFieldRules.helper.findFieldValue(currentCondition, key)
                            if (value != null) {
                                currentValues[key] = value
                            }
                        }
                        if (!SignupFieldRules.helper.matchesCondition(conditions, currentValues) && conditions.isNotEmpty()) {
                            continue
                        }
                        result.add(slice)
                    }
                }
            }
            return result
        }

        fun modalSlice(): Slice? {
            return data?.slices?.firstOrNull { it.slice_type == "modal" }
        }

        /**
         * Walks slices in order, skipping those whose non-empty conditions fail, and returns the
         * fieldName of the first card-group slice after the one named targetFieldName. Null when
         * the target is last or not found; data must be non-null.
         */
        fun nextCardGroupField(targetFieldName: String, currentCondition: Map<String, String>): String? {
            var targetFound = false
            for (slice in data!!.slices) {
                val conditions = SignupFieldRules.helper.sliceConditions(slice)
                if (!SignupFieldRules.helper.matchesCondition(conditions, currentCondition) && conditions.isNotEmpty()) {
                    continue
                }
                if (targetFound && slice.variation == "cardGroup") {
                    return slice.primary.fieldName
                }
                if (slice.variation == "cardGroup" && slice.primary.fieldName == targetFieldName) {
                    targetFound = true
                }
            }
            return null
        }

        fun infoBoxSlice(): Slice? {
            return data?.slices?.firstOrNull { it.slice_type == "info_box" }
        }

        /**
         * index counts modal slices alone, so 0 is the first modal whatever precedes it; an
         * out-of-range index gives null.
         */
        fun modalSliceAt(index: Int): Slice? {
            val modals = data?.slices?.filter { it.slice_type == "modal" }
            if (modals != null && index >= 0 && index < modals.size) {
                return modals[index]
            }
            return null
        }

        /**
         * Throws when data has not been parsed; otherwise an empty list means no slice uses the
         * field.
         */
        fun slicesForField(fieldName: String): List<Slice> {
            val slices = data?.slices ?: throw Exception("Slice not found:" + fieldName)
            return slices.filter { it.primary.fieldName == fieldName }
        }

        /**
         * Answers whether matchedCardGroupDisplay sits at position among the page's visible
         * card-group questions. question_amount caps how many matching slices count toward the
         * last one, except on experience-questions where the cap stays 99. Example: visible q1 to
         * q5 with amount 3: lastField is q3, so is_last holds for q3 and not_last for the others.
         * Pages with fewer than two distinct fields give false.
         */
        fun isCardGroupAt(matchedCardGroupDisplay: String, position: String, currentCondition: Map<String, String>): Boolean {
            val slices = data?.slices ?: return false
            val fieldNames = LinkedHashSet<String>()
            var limit = 99
            var firstField: String? = null
            if (uid != "experience-questions") {
                val amount = currentCondition["question_amount"]?.toString()
                if (amount != null && amount != "null") {
                    amount.toIntOrNull()?.let { limit = it }
                }
            }
            // On asset-worth an exact is_last returns true for any field, before any slice is
            // checked.
            if (uid == "asset-worth" && position == "is_last") {
                return true
            }
            var counted = 0
            var lastField: String? = null
            for (slice in slices) {
                if (slice.variation == "cardGroup") {
                    val conditions = SignupFieldRules.helper.sliceConditions(slice)
                    if (!SignupFieldRules.helper.matchesCondition(conditions, currentCondition) && conditions.isNotEmpty()) {
                        continue
                    }
                    val fieldName = slice.primary.fieldName
                    if (fieldName != null) {
                        fieldNames.add(fieldName)
                        if (firstField == null) {
                            firstField = fieldName
                        }
                        // Only the first `limit` questions count towards the last position
                        if (counted < limit) {
                            counted++
                            lastField = fieldName
                        }
                    }
                }
            }
            if (fieldNames.size <= 1) {
                return false
            }
            // position is compared case-insensitively; multiple is true whenever this point is
            // reached, since pages with one field returned above.
            return when (position.lowercase()) {
                "is_first" -> firstField == matchedCardGroupDisplay
                "multiple" -> fieldNames.size > 1
                "not_last" -> lastField != matchedCardGroupDisplay
                "is_last" -> lastField == matchedCardGroupDisplay
                else -> false
            }
        }
    }

    /**
     * Called by loadContent with "success" once pagesByUid has been replaced.
     */
    interface StepsListener {
        fun onResult(pageData: String)
    }

    /**
     * Called by loadContent with "success" once translationsByUid has been replaced.
     */
    interface TranslationsListener {
        fun onResult(pageData: String)
    }

    interface ConditionListener

    /**
     * Receives the assembled disclaimer text from loadWarningTranslation.
     */
    interface DisclaimerListener {
        fun onResult(pageData: String)
    }

    /**
     * Gson shape of a page's data object. slices is a var because firstCardGroupField replaces it
     * with the picked question slices.
     */
    @Keep
    data class PrismicData(
        val icon: Icon,
        val title: List<TextElement>?,
        val description: List<TextElement>,
        val textAlign: String,
        val canSkip: Boolean,
        val disableBack: Boolean,
        val bottomInfo: List<Any?>,
        val section: String,
        val isFirstStep: Boolean,
        var slices: List<Slice>,
    )

    /**
     * One rich-text block: type names the block, such as the paragraph, list-item and heading6
     * types checked elsewhere here, and spans mark ranges of its text.
     */
    @Keep
    data class TextElement(
        val type: String,
        val text: String,
        val spans: List<ObSpan>,
        val url: String?,
        val dimensions: Dimensions?,
    )

    /**
     * start and end are character offsets into the element's text, as loadWarningTranslation uses
     * them in the raw JSON; data carries the link of a hyperlink span.
     */
    @Keep
    data class ObSpan(
        val start: Int,
        val end: Int,
        val type: String,
        val data: ObData,
    )

    @Keep
    data class ObData(
        val link_type:String,
        val url: String,
        val target: String,
    )
}

/**
 * Turns the API description into a ref: the first object of scopedRefs supplies ref. An empty or
 * missing array, a non-2xx status, a missing body or unreadable JSON passes null to completion,
 * which runs on OkHttp's callback thread.
 */
private class ScopedRefCallback(
    private val completion: (String?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        completion(null)
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            response.close()
            completion(null)
            return
        }

        response.body?.string()?.let {
            try {
                val json = JSONObject(it)
                val refs = json.getJSONArray("scopedRefs")
                val ref = refs.getJSONObject(0).getString("ref")
                completion(ref)
            } catch (e: Exception) {
                completion(null)
            }
        } ?: completion(null)
    }
}

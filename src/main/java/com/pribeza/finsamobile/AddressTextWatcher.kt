/*
 * Watches the address field and, after qualifying edits, looks up addresses and shows them in a
 * dropdown with the typed text in bold. The lookup callback stores the result on the activity,
 * builds the styled lines and posts the dropdown to the UI thread.
 */
package com.pribeza.finsamobile

import android.graphics.Typeface
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.widget.ArrayAdapter
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.component.CustomAutoCompleteTextView
import kotlin.jvm.internal.Ref

class AddressTextWatcher(
    private val skipNext: Ref.BooleanRef,
    private val activity: OnboardingActivity,
    private val view: CustomAutoCompleteTextView
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s.toString()
        // Text containing "Addresses" returns before skipNext is checked, so a pending skip is
        // still waiting afterwards.
        if (text.contains("Addresses")) return
        // Both a set flag and text equal to currentSliceUid clear the flag, so one skip request
        // covers one change.
        if (skipNext.element || activity.currentSliceUid == text) {
            skipNext.element = false
            return
        }
        // Only look up addresses while the user types one character at a time
        if (text.length - activity.currentSliceUid.length <= 1) {
            // For example, uid "Main St" (7 chars) and text "Main Str" (8 chars) differ by 1, so a
            // search runs. A pasted longer value does not start a search. Deletions give a
            // negative difference, so they do start one.
            activity.setAddressQuery(text)
            // The casts throw if the country entry is missing or has another type.
            val section = (activity.formData["country-of-residence"] as Map<*, *>)["country_of_residence"] as String
            activity.findAddresses(
                activity.currentSliceUid,
                section,
                null
            ) { result ->
                onAddressesLoaded(activity, view, result)
            }
        }
    }

    private fun onAddressesLoaded(
        activity: OnboardingActivity,
        view: CustomAutoCompleteTextView,
        result: PrismicContentManager.AddressResult
    ) {
        activity.addressResult = result
        val values = result.items
            .filter { !(it.text.isBlank() && it.description.isBlank()) }
            .map { "${it.text} ${it.description}" }

        val highlighted = values.map { desc ->
            SpannableString(desc).apply {
                // Only the first case-insensitive match is bolded: uid "main" in "12 Main St"
                // bolds indexes 3 to 7.
                val i = desc.indexOf(activity.currentSliceUid, ignoreCase = true)
                if (i != -1) {
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        i,
                        i + activity.currentSliceUid.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        // Unlike addressListCoroutine, this list is not capped at ten.
        activity.runOnUiThread {
            showAddressDropdown(activity, highlighted, view)
        }
    }

    private fun showAddressDropdown(
        activity: OnboardingActivity,
        list: List<SpannableString>,
        view: CustomAutoCompleteTextView
    ) {
        // ArrayAdapter sets CharSequence items directly, so the bold spans are kept.
        val adapter = ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, list)
        view.setAdapter(adapter)
        view.showDropDown()
    }
}

/*
 * Performs the same steps as addressListCoroutine: up to ten non-blank address lines from the
 * result are shown in the autocomplete dropdown.
 */
package com.pribeza.finsamobile

import com.pribeza.finsamobile.onboarding.HighlightArrayAdapter
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.component.CustomAutoCompleteTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addressListRetryCoroutine(
    result: PrismicContentManager.AddressResult,
    activity: OnboardingActivity,
    view: CustomAutoCompleteTextView
) {
    // An entry with only one blank part is kept, which gives a line with a leading or trailing
    // space.
    val values = result.items
        .filter { !(it.text.isBlank() && it.description.isBlank()) }
        .map { "${it.text} ${it.description}" }
        .take(10)

    // The list is built on the caller's dispatcher, and only the adapter and dropdown calls switch
    // to the main thread.
    withContext(Dispatchers.Main) {
        val adapter = HighlightArrayAdapter(
            activity,
            android.R.layout.simple_dropdown_item_1line,
            values,
            activity.currentSliceUid
        )
        view.setAdapter(adapter)
        view.showDropDown()
    }
}

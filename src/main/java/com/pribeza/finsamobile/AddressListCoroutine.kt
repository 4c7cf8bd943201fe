/*
 * Turns an address lookup result into at most ten dropdown lines and shows them under the
 * autocomplete field.
 */
package com.pribeza.finsamobile

import com.pribeza.finsamobile.onboarding.HighlightArrayAdapter
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.pribeza.finsamobile.onboarding.component.CustomAutoCompleteTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addressListCoroutine(
    result: PrismicContentManager.AddressResult,
    activity: OnboardingActivity,
    view: CustomAutoCompleteTextView
) {
    // Items are dropped only if both text and description are blank, and the ten-item cap counts
    // only the items that are kept.
    val values = result.items
        .filter { !(it.text.isBlank() && it.description.isBlank()) }
        .map { "${it.text} ${it.description}" }
        .take(10)

    // Adapter and dropdown calls touch widgets, so they switch to the main thread.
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

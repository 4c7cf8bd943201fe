/*
 * When the bottom sheet reports its content is ready, asks the activity to handle a selection
 * click for the current page's uid, using the sheet's view.
 */
package com.pribeza.finsamobile

import androidx.fragment.app.Fragment
import com.pribeza.finsamobile.onboarding.ContentBottomSheet

class FragmentReadyCallback(
    private val activity: OnboardingActivity,
    private val sheet: ContentBottomSheet
) : ContentBottomSheet.OnContentReadyListener {

    override fun onReady(fragment: Fragment) {
        activity.onSelectionClicked(activity.pageData?.uid, sheet.requireView())
    }
}

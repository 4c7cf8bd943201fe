package com.pribeza.finsamobile

import androidx.fragment.app.o_2
import com.pribeza.finsamobile.onboarding.ContentBottomSheet

class FragmentReadyCallback(
    private val activity: OnboardingActivity,
    private val sheet: ContentBottomSheet
) : ContentBottomSheet.OnContentReadyListener {

    /**
     * requireView() throws if the sheet has no view. A null pageData passes a null uid.
     */
    override fun onReady(fragment: o_2) {
        activity.onSelectionClicked(activity.pageData?.uid, sheet.requireView())
    }
}

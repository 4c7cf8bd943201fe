/*
 * Orders slices by the priority of the platform selection screen whose value and derivative type
 * match each slice.
 */
package com.pribeza.finsamobile

import com.pribeza.finsamobile.onboarding.OnboardingAPI
import com.pribeza.finsamobile.onboarding.PrismicContentManager

class SlicePriorityComparator : Comparator<PrismicContentManager.Slice> {
    override fun compare(first: PrismicContentManager.Slice, second: PrismicContentManager.Slice): Int {
        // A slice with no matching screen, or no platform selection at all, gets Int.MAX_VALUE and
        // sorts last. Two such slices compare as equal.
        val priorityFirst = OnboardingAPI.platformSelection?.screens
            ?.find { it.value == first.primary.value && it.derivativeType == first.primary.derivativeType }
            ?.priority ?: Int.MAX_VALUE

        val prioritySecond = OnboardingAPI.platformSelection?.screens
            ?.find { it.value == second.primary.value && it.derivativeType == second.primary.derivativeType }
            ?.priority ?: Int.MAX_VALUE

        return compareValues(priorityFirst, prioritySecond)
    }
}

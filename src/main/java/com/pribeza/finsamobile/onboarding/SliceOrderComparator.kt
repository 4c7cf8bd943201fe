/*
 * Orders slices by the position of primary.fieldName in the given list. A name absent from the
 * list gets index -1 from indexOf and so sorts before every listed one.
 */
package com.pribeza.finsamobile.onboarding

import java.util.Comparator

class SliceOrderComparator(private val order: List<String>) :
    Comparator<PrismicContentManager.Slice> {
    override fun compare(
        o1: PrismicContentManager.Slice,
        o2: PrismicContentManager.Slice
    ): Int {
        val index1 = order.indexOf(o1.primary.fieldName)
        val index2 = order.indexOf(o2.primary.fieldName)
        return index1.compareTo(index2)
    }
}

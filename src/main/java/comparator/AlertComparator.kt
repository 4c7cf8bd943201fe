package comparator

import com.pribeza.finsamobile.rest.models.AlertInfo

/**
 * Active alerts first, then the rest; within each, the newest creation time first.
 */
class AlertComparator : Comparator<AlertInfo> {
    override fun compare(a: AlertInfo, b: AlertInfo): Int {
        val activeA = a.alertStatus == "Active"
        val activeB = b.alertStatus == "Active"
        if (activeA != activeB) return if (activeA) -1 else 1
        return (b.creationTime ?: "").compareTo(a.creationTime ?: "")
    }
}

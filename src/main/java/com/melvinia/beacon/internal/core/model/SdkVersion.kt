/*
 * Compares numerically, so "5.10" sorts after "5.9", unlike a plain string comparison.
 */
package com.melvinia.beacon.internal.core.model

/** A dotted version such as "5.2.1", compared part by part. */
data class SdkVersion(val value: String) : Comparable<SdkVersion> {
    override fun compareTo(other: SdkVersion): Int {
        val mine = parts()
        val theirs = other.parts()
        for (i in 0 until maxOf(mine.size, theirs.size)) {
            // A missing part counts as 0, so "5.2" equals "5.2.0". A part that is not a whole
            // number also counts as 0.
            val diff = mine.getOrElse(i) { 0 }.compareTo(theirs.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    private fun parts() = value.split('.').map { it.toIntOrNull() ?: 0 }

    companion object {
        @JvmField
        val DEFAULT = SdkVersion("0.0.0")
    }
}

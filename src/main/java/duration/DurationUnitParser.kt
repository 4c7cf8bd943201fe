/*
 * Turns ISO 8601 duration unit letters and short unit names into kotlin.time DurationUnit values,
 * throwing IllegalArgumentException for anything else.
 */
package duration

import kotlin.time.DurationUnit
import kotlin.time.DurationUnit.*

class DurationUnitParser : DurationBase() {

    companion object {

        /**
         * Only D is accepted outside the time component and only H, M or S inside it, so M means
         * minutes only as a time unit and throws elsewhere.
         */
        @JvmStatic
        fun fromIsoUnit(isoChar: Char, isTimeComponent: Boolean): DurationUnit {
            return when {
                !isTimeComponent && isoChar == 'D' -> DAYS
                isTimeComponent && isoChar == 'H' -> HOURS
                isTimeComponent && isoChar == 'M' -> MINUTES
                isTimeComponent && isoChar == 'S' -> SECONDS
                else -> throw IllegalArgumentException(
                    if (isTimeComponent) "Invalid duration ISO time unit: $isoChar"
                    else "Invalid or unsupported duration ISO non-time unit: $isoChar"
                )
            }
        }

        /**
         * Matching is exact and case-sensitive: "m" is minutes, while "M" or "sec" throw.
         */
        @JvmStatic
        fun fromShortName(shortName: String): DurationUnit {
            return when (shortName) {
                "ns" -> NANOSECONDS
                "us" -> MICROSECONDS
                "ms" -> MILLISECONDS
                "s" -> SECONDS
                "m" -> MINUTES
                "h" -> HOURS
                "d" -> DAYS
                else -> throw IllegalArgumentException("Unknown duration unit short name: $shortName")
            }
        }
    }
}

/*
 * Checks how ISO-8601 duration designators and short unit names map to kotlin.time.DurationUnit.
 * The boolean tells fromIsoUnit whether the character comes from the time part. D is accepted
 * outside the time part and refused inside it, and H is accepted inside and refused outside. Each
 * mismatch throws IllegalArgumentException with a message naming the character.
 */
package duration

import kotlin.time.DurationUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DurationUnitParserTest {

    @Test
    fun mapsIsoAndShortNamesAndRefusesUnknownOnes() {
        assertEquals(DurationUnit.DAYS, DurationUnitParser.fromIsoUnit('D', false))
        assertEquals(DurationUnit.HOURS, DurationUnitParser.fromIsoUnit('H', true))
        // M reads as minutes when it is in the time part.
        assertEquals(DurationUnit.MINUTES, DurationUnitParser.fromIsoUnit('M', true))
        assertEquals(DurationUnit.SECONDS, DurationUnitParser.fromIsoUnit('S', true))
        assertEquals(DurationUnit.MICROSECONDS, DurationUnitParser.fromShortName("us"))
        assertEquals(DurationUnit.MILLISECONDS, DurationUnitParser.fromShortName("ms"))
        assertEquals(DurationUnit.DAYS, DurationUnitParser.fromShortName("d"))

        val timeDay = assertThrows(IllegalArgumentException::class.java) { DurationUnitParser.fromIsoUnit('D', true) }
        assertEquals("Invalid duration ISO time unit: D", timeDay.message)
        val dateHour = assertThrows(IllegalArgumentException::class.java) { DurationUnitParser.fromIsoUnit('H', false) }
        assertEquals("Invalid or unsupported duration ISO non-time unit: H", dateHour.message)
        // A short name with no mapping, such as w, throws as well.
        assertThrows(IllegalArgumentException::class.java) { DurationUnitParser.fromShortName("w") }
    }
}

/*
 * Compares cubeRoot with kotlin.math.cbrt for large, small, fractional and negative inputs,
 * allowing a relative error of 1e-4.
 */
package mathutil

import kotlin.math.cbrt
import org.junit.Assert.assertEquals
import org.junit.Test

class FloatMathTest {

    @Test
    fun cubeRootIsCloseToTheTrueValue() {
        for (x in floatArrayOf(27f, 1000f, 0.001f, 2f, 123456.7f, -8f)) {
            val expected = cbrt(x)
            assertEquals("cube root of $x", expected, cubeRoot(x), Math.abs(expected) * 1e-4f)
        }
    }
}

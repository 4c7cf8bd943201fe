/*
 * Checks that FaceSampler.INSTANCE.sampleAverageColor returns a uniformly filled bitmap's colour
 * together with a luminance on a 0 to 200 scale, and the pair (0, 0f) for a null bitmap.
 */
package com.ixrevan.sns.prooface.domain

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaceSamplerTest {

    @Test
    fun samplesTheColourAndItsLuminanceAndFallsBackToZeroOnFailure() {
        val face = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(0x33, 0x66, 0x99)) }
        val (colour, luminance) = FaceSampler.INSTANCE.sampleAverageColor(face)
        assertEquals(Color.rgb(0x33, 0x66, 0x99), colour)
        // Channels 51, 102 and 153 are 0.2, 0.4 and 0.6 of 255, so this is 200 × (0.04252 +
        // 0.28608 + 0.04332) ≈ 74.38, and the 0.01 tolerance absorbs float rounding.
        val expected = 200 * (0.2126 * 0x33 / 255 + 0.7152 * 0x66 / 255 + 0.0722 * 0x99 / 255)
        assertEquals(expected.toFloat(), luminance, 0.01f)

        assertEquals(0 to 0f, FaceSampler.INSTANCE.sampleAverageColor(null))
    }
}

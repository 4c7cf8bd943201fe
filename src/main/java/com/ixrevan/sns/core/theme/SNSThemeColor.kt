package com.ixrevan.sns.core.theme

import androidx.annotation.ColorInt

/* A pair of colors: one that is used in light mode, and the other - in dark mode. */
class SNSThemeColor(
    /* The color to use in light mode. */
    @ColorInt
    val light: Int,
    /* The color to use in dark mode. */
    @ColorInt
    val dark: Int = light
) {

    /**
     * Both colors are compared, so SNSThemeColor(c) equals SNSThemeColor(c, c).
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SNSThemeColor) return false

        if (light != other.light) return false

        return dark == other.dark
    }

    override fun hashCode(): Int {
        // For example, light=1 and dark=2 give 1*31+2 = 33. Int overflow wraps silently.
        return light.hashCode() * 31 + dark.hashCode()
    }

    override fun toString(): String {
        return "SNSThemeColor(light=$light, dark=$dark)"
    }
}

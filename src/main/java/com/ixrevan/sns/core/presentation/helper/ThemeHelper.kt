package com.ixrevan.sns.core.presentation.helper

import com.ixrevan.sns.core.theme.SNSMetricElement
import com.ixrevan.sns.core.theme.SNSTheme
import com.ixrevan.sns.core.theme.SNSThemeMetric

/** The theme that the SDK was launched with, and the card style that it asks for. */
object ThemeHelper {
    private var theme: SNSTheme? = null

    fun setCurrentTheme(theme: SNSTheme?) {
        this.theme = theme
    }

    fun currentTheme(): SNSTheme? = theme

    /** Cards are bordered when the theme gives them a border width; otherwise the default style stands. */
    fun cardStyle(theme: SNSTheme, default: Int): Int {
        val borderWidth = (theme.metrics[SNSMetricElement.CARD_BORDER_WIDTH] as? Number)?.toFloat() ?: 0f
        return if (borderWidth > 0f) SNSThemeMetric.CardStyle.BORDERED.value else default
    }
}

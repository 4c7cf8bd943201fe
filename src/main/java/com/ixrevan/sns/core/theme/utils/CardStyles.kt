package com.ixrevan.sns.core.theme.utils

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.ixrevan.sns.core.presentation.helper.ThemeHelper
import com.ixrevan.sns.core.theme.SNSMetricElement
import com.ixrevan.sns.core.theme.SNSThemeMetric
import kotlin.math.roundToInt

/** Draws this view as a card: a bordered card is outlined with the theme's border width (1dp by default). */
fun View.applyStyle(style: SNSThemeMetric.CardStyle) {
    val density = resources.displayMetrics.density
    val borderDp = (ThemeHelper.currentTheme()?.metrics?.get(SNSMetricElement.CARD_BORDER_WIDTH) as? Number)?.toFloat() ?: 1f
    background = GradientDrawable().apply {
        cornerRadius = 8 * density
        setColor(Color.WHITE)
        if (style == SNSThemeMetric.CardStyle.BORDERED) {
            setStroke((borderDp * density).roundToInt().coerceAtLeast(1), Color.rgb(0xA3, 0xAA, 0xB2))
        }
    }
}

package com.ixrevan.sns.core.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.ixrevan.sns.core.theme.SNSThemeMetric
import com.ixrevan.sns.core.theme.utils.applyStyle

/** A verification step shown as a card; it starts in the given card style. */
open class SNSStepView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int,
    cardStyle: Int
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    init {
        SNSThemeMetric.CardStyle.values().firstOrNull { it.value == cardStyle }?.let { applyStyle(it) }
    }

    companion object {
        const val DEFAULT_CARD_STYLE = 0
    }
}

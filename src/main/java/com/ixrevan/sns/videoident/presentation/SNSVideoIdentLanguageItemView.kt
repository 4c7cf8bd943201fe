/*
 * Language list item that is drawn as a step card view and re-applies the bordered card style
 * whenever its drawable state changes and the current theme selects that style.
 */
package com.ixrevan.sns.videoident.presentation

import android.content.Context
import android.util.AttributeSet
import com.ixrevan.sns.R
import com.ixrevan.sns.core.presentation.helper.ThemeHelper
import com.ixrevan.sns.core.theme.SNSThemeMetric
import com.ixrevan.sns.core.theme.utils.applyStyle
import com.ixrevan.sns.core.widget.SNSStepView

open class SNSVideoIdentLanguageItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.sns_VideoIdentLanguageItemViewStyle,
    defStyleRes: Int = R.style.Widget_SNSVideoIdentLanguageItemView
) : SNSStepView(context, attrs, defStyleAttr, defStyleRes,
    DEFAULT_CARD_STYLE) {

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // With no current theme, the inherited styling is left unchanged.
        ThemeHelper.currentTheme()?.let {
            val cardStyle = ThemeHelper.cardStyle(it, DEFAULT_CARD_STYLE)
            // Any other card style value leaves the superclass styling as it is.
            if (cardStyle == SNSThemeMetric.CardStyle.BORDERED.value) {
                applyStyle(SNSThemeMetric.CardStyle.BORDERED)
            }
        }
    }
}

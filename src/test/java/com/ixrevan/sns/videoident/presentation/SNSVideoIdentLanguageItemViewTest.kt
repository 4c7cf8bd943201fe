/*
 * Checks that an SNSVideoIdentLanguageItemView's GradientDrawable background gets a stroke only
 * when the current theme's metrics set a card border width. ThemeHelper holds the current theme as
 * shared state, so the @After step resets it to null and later tests start unthemed.
 */
package com.ixrevan.sns.videoident.presentation

import android.graphics.drawable.GradientDrawable
import com.ixrevan.sns.core.presentation.helper.ThemeHelper
import com.ixrevan.sns.core.theme.SNSTheme
import com.ixrevan.sns.core.theme.metrics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SNSVideoIdentLanguageItemViewTest {

    @After
    fun clearTheme() = ThemeHelper.setCurrentTheme(null)

    @Test
    fun itemsAreBorderedOnlyWhenTheThemeGivesCardsABorderWidth() {
        val context = RuntimeEnvironment.getApplication()
        val plain = SNSVideoIdentLanguageItemView(context)
        plain.refreshDrawableState()
        assertEquals(0, shadowOf(plain.background as GradientDrawable).strokeWidth)

        // The 2f width reaches the drawable as an integer stroke width of 2, and only a view built
        // after the theme is set is checked for it.
        ThemeHelper.setCurrentTheme(SNSTheme { metrics { setCardBorderWidth(2f) } })
        val bordered = SNSVideoIdentLanguageItemView(context)
        bordered.refreshDrawableState()
        assertEquals(2, shadowOf(bordered.background as GradientDrawable).strokeWidth)
    }
}

package com.ixrevan.sns.core.theme

/**
 * Color setters used inside SNSTheme.colors { }, one per element. Each takes a light/dark pair. In
 * ColorsScopeImpl a null argument is ignored, so passing an optional value never clears a color
 * that was set earlier.
 */
@Suppress("FunctionName")
interface ColorsScope {

    /// The color for the background of primary screens.
    fun setBackgroundCommon(value: SNSThemeColor?)

    /// The color for the background of secondary screens.
    fun setBackgroundNeutral(value: SNSThemeColor?)

    /// The background color for bottomsheets.
    fun setBottomSheetBackground(value: SNSThemeColor?)

    /// The color of neutral texts and labels.
    fun setContentNeutral(value: SNSThemeColor?)

    /// The color of strong labels.
    fun setContentStrong(value: SNSThemeColor?)

    /// The color of other secondary texts and labels.
    fun setContentWeak(value: SNSThemeColor?)

    /// The text color within the editing form fields.
    fun setFieldContent(value: SNSThemeColor?)

    /// The tint color for editing form fields.
    fun setFieldTint(value: SNSThemeColor?)

    /// The background color for primary action buttons.
    fun setPrimaryButtonBackground(value: SNSThemeColor?)

    /// The background color for highlighted primary action buttons.
    fun setPrimaryButtonBackgroundHighlighted(value: SNSThemeColor?)

    /// The background color for disabled primary action buttons.
    fun setPrimaryButtonBackgroundDisabled(value: SNSThemeColor?)

    /// The foreground color for primary action buttons.
    fun setPrimaryButtonContent(value: SNSThemeColor?)

    /// The foreground color for highlighted primary action buttons.
    fun setPrimaryButtonContentHighlighted(value: SNSThemeColor?)

    /// The foreground color for disabled primary action buttons.
    fun setPrimaryButtonContentDisabled(value: SNSThemeColor?)

    /// The background color for secondary action buttons.
    fun setSecondaryButtonBackground(value: SNSThemeColor?)

    /// The foreground color for secondary action buttons.
    fun setSecondaryButtonContent(value: SNSThemeColor?)

}

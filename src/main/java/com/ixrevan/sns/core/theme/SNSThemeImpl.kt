/*
 * Defines the theme as two read-only maps keyed by element enums, plus a mutable implementation
 * that hands those same maps to its colour and metric scopes. Any element that is never set is
 * simply absent from its map. ThemeHelper.cardStyle and applyStyle read CARD_BORDER_WIDTH by key
 * for exactly that reason.
 */
package com.ixrevan.sns.core.theme

import java.util.HashMap

/** The identity SDK's theme: colours and metrics per screen element, as SNSTheme { } builds them. */
interface SNSTheme {
    val colors: Map<SNSColorElement, SNSThemeColor>
    val metrics: Map<SNSMetricElement, Any>
}

internal class SNSThemeImpl : SNSTheme {
    override val colors = HashMap<SNSColorElement, SNSThemeColor>()
    override val metrics = HashMap<SNSMetricElement, Any>()
    /**
     * Receives the very HashMap that colors returns, not a copy.
     */
    val colorsScope: ColorsScope = ColorsScopeImpl(colors)
    val metricsScope: MetricsScope = MetricsScopeImpl(metrics)
}

enum class SNSColorElement {
    BACKGROUND_COMMON, BACKGROUND_NEUTRAL, BOTTOM_SHEET_BACKGROUND, CONTENT_NEUTRAL, CONTENT_STRONG, CONTENT_WEAK,
    FIELD_CONTENT, FIELD_TINT, PRIMARY_BUTTON_BACKGROUND, PRIMARY_BUTTON_BACKGROUND_DISABLED,
    PRIMARY_BUTTON_BACKGROUND_HIGHLIGHTED, PRIMARY_BUTTON_CONTENT, PRIMARY_BUTTON_CONTENT_DISABLED,
    PRIMARY_BUTTON_CONTENT_HIGHLIGHTED, SECONDARY_BUTTON_BACKGROUND, SECONDARY_BUTTON_CONTENT
}

/**
 * There is a single metric key. Its value is stored as Any, and readers accept any Number.
 */
enum class SNSMetricElement { CARD_BORDER_WIDTH }

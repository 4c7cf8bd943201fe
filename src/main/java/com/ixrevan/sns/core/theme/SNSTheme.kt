package com.ixrevan.sns.core.theme

/*
Creates a theme and populates its contents using a builder syntax.
*/
internal fun SNSTheme(block: SNSTheme.() -> Unit): SNSTheme {
    // The block runs on a new SNSThemeImpl. colors and metrics cast to that class and throw
    // ClassCastException for any other SNSTheme.
    return SNSThemeImpl().apply {
        block()
    }
}

/*
Populates colors for all supported elements.
*/
internal fun SNSTheme.colors(block: ColorsScope.() -> Unit) {
    (this as SNSThemeImpl).colorsScope.block()
}

/*
Populates metrics for all supported elements.
*/
internal fun SNSTheme.metrics(block: MetricsScope.() -> Unit) {
    (this as SNSThemeImpl).metricsScope.block()
}

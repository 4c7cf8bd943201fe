package com.ixrevan.sns.core.theme

/** Theme metrics that are a choice rather than a number. */
object SNSThemeMetric {
    /** How a card is drawn. */
    enum class CardStyle(val value: Int) {
        PLAIN(0),
        BORDERED(1)
    }
}

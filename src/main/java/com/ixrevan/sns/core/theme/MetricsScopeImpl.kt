/*
 * Stores a non-null card border width into the caller's map; null leaves the entry unchanged.
 */
package com.ixrevan.sns.core.theme

import java.util.HashMap

internal class MetricsScopeImpl(private val map: HashMap<SNSMetricElement, Any>) : MetricsScope {

    override fun setCardBorderWidth(value: Float?) {
        if (value != null) {
            map[SNSMetricElement.CARD_BORDER_WIDTH] = value
        }
    }
}

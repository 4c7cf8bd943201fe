/*
 * Declares the configurable metrics; card border width is its only setter.
 */
package com.ixrevan.sns.core.theme

@Suppress("FunctionName")
interface MetricsScope {

    fun setCardBorderWidth(value: Float?)
}

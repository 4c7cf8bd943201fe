/*
 * Holds a dialog's message and positive and negative button texts, each possibly null, compared by
 * value.
 */
package com.ixrevan.sns.internal.presentation.screen.verification

internal data class ConfirmExitDialog(
    val message: CharSequence?,
    val buttonPositive: CharSequence?,
    val buttonNegative: CharSequence?
)

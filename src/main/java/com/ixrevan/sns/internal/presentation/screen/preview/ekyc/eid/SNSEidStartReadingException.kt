package com.ixrevan.sns.internal.presentation.screen.preview.ekyc.eid

/**
 * Holds the joined PIN digits. cardCan is null when no CAN was given. Its text, as logged or
 * reported, leaves both out.
 */
internal data class SNSEidStartReadingException(
    val cardPin: String,
    val cardCan: String?
) : EidException(false, "Authentication is not started") {
    override fun toString() = super.toString()
}

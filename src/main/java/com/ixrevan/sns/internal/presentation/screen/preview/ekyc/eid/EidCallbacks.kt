package com.ixrevan.sns.internal.presentation.screen.preview.ekyc.eid

import de.authada.library.api.authentication.AuthenticationCallback
import de.authada.library.api.authentication.Pin
import de.authada.library.api.pinChanger.PinChangerCallback
import de.authada.library.api.pinChanger.TPin

/** The eID screen's listener for a PIN authentication. */
internal interface PinAuthCallback

/** The eID screen's listener for a transport PIN change. */
internal interface PinChangeCallback

/** Hands the eID library's PIN authentication events on to the screen, with the PIN that was sent. */
internal class PinAuthenticationCallback(val callback: PinAuthCallback, val pin: Pin) : AuthenticationCallback

/** Hands the eID library's PIN change events on to the screen, with the PINs that were sent. */
internal class PinChangeListener(
    val callback: PinChangeCallback,
    val oldPin: TPin,
    val newPin: Pin,
    val lastPinDigit: Int?
) : PinChangerCallback

/** A failure of an eID step; fatal ones end the eID flow. */
internal open class EidException(val isFatal: Boolean, message: String) : Exception(message)

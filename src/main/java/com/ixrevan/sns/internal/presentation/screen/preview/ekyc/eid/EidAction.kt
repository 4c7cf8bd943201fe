/*
 * Describes each eID request a caller can hand to EidController.dispatch as one value. The data
 * classes carry their inputs, a success callback, and an errorCallback that receives any thrown
 * error. The three objects stop a running flow.
 */
package com.ixrevan.sns.internal.presentation.screen.preview.ekyc.eid

import de.authada.library.api.Can
import de.authada.library.api.authentication.Pin
import de.authada.library.api.authentication.StartCallback
import de.authada.library.api.pinChanger.TPin
import de.authada.library.api.unblock.Puk
import de.authada.library.api.unblock.UnblockerCallback
import java.net.URL

internal sealed class EidAction {

    /**
     * Starting stops any running authentication, pin change and unblock before a new
     * authentication is created.
     */
    data class Start(
        val mobileToken: String,
        val url: URL,
        val hash: String,
        val callback: StartCallback,
        val errorCallback: (Throwable) -> Unit
    ) : EidAction()

    /**
     * can is optional; when it is null, the controller leaves the running authentication's CAN
     * unset.
     */
    data class PinAuthentication(
        val pin: Pin,
        val can: Can?,
        val callback: PinAuthCallback,
        val errorCallback: (Throwable) -> Unit
    ) : EidAction()

    /**
     * When lastPinDigit is not null, it is passed to the pin changer before the change starts; can
     * works as in PinAuthentication.
     */
    data class PinChange(
        val oldPin: TPin,
        val newPin: Pin,
        val can: Can?,
        val lastPinDigit: Int?,
        val callback: PinChangeCallback,
        val errorCallback: (Throwable) -> Unit
    ) : EidAction()

    data class PinUnblock(
        val puk: Puk,
        val callback: UnblockerCallback,
        val errorCallback: (Throwable) -> Unit
    ) : EidAction()

    object StopPinChange : EidAction()

    object StopUnblock : EidAction()

    object StopAuthentication : EidAction()
}

/*
 * Runs the eID card flows of the authentication library for one activity. dispatch routes each
 * EidAction to a method that creates or reuses a library object and reports thrown errors to the
 * action's errorCallback instead of rethrowing them. The three nullable fields hold the running
 * authentication, pin changer and unblocker, and each stop method ends its object and clears its
 * field. start must run before authenticatePin, because PIN entry only uses the authentication
 * that start stored. start stops every flow first, while changePin and unblock replace only their
 * own object.
 */
package com.ixrevan.sns.internal.presentation.screen.preview.ekyc.eid

import android.app.Activity
import de.authada.library.api.AuthadaAuthenticationLibrary
import de.authada.library.api.AuthadaAuthenticationLibraryConfig
import de.authada.library.api.Can
import de.authada.library.api.authentication.Authentication
import de.authada.library.api.authentication.Pin
import de.authada.library.api.authentication.StartCallback
import de.authada.library.api.pinChanger.PinChanger
import de.authada.library.api.pinChanger.TPin
import de.authada.library.api.unblock.Puk
import de.authada.library.api.unblock.Unblocker
import de.authada.library.api.unblock.UnblockerCallback
import java.lang.ref.WeakReference
import java.net.URL

internal class EidController(activity: Activity) {

    /**
     * Held weakly so the controller does not keep the activity alive; start, changePin and unblock
     * read it on each call and report an IllegalStateException through errorCallback once it is
     * gone.
     */
    val activityRef = WeakReference(activity)

    /**
     * Set by start and cleared by stopAuthentication; authenticatePin checks it to decide whether
     * a flow is running.
     */
    var authentication: Authentication? = null
    var pinChanger: PinChanger? = null
    var unblocker: Unblocker? = null

    /**
     * Unpacks the action's fields into the matching method; the stop objects carry nothing.
     */
    fun dispatch(action: EidAction) {
        when (action) {
            is EidAction.Start -> start(action.mobileToken, action.url, action.hash, action.callback, action.errorCallback)
            is EidAction.PinAuthentication -> authenticatePin(action.pin, action.can, action.callback, action.errorCallback)
            is EidAction.PinChange -> changePin(action.oldPin, action.newPin, action.can, action.lastPinDigit, action.callback, action.errorCallback)
            is EidAction.PinUnblock -> unblock(action.puk, action.callback, action.errorCallback)
            is EidAction.StopPinChange -> stopPinChanger()
            is EidAction.StopUnblock -> stopUnblocker()
            is EidAction.StopAuthentication -> stopAuthentication()
        }
    }

    fun stopAll() {
        stopAuthentication()
        stopPinChanger()
        stopUnblocker()
    }

    fun start(mobileToken: String, url: URL, hash: String, callback: StartCallback, errorCallback: (Throwable) -> Unit) {
        stopAll()
        try {
            val activity = activityRef.get() ?: error("Activity is null")
            val authenticationConfig = AuthadaAuthenticationLibraryConfig.newInstance(
                url,
                hash,
                activity
            )
            // If authenticate throws, the field keeps the null that stopAll left, so a later
            // authenticatePin reports the not-started error.
            authentication = AuthadaAuthenticationLibrary.authenticate(authenticationConfig)
            authentication?.start(mobileToken, callback)
        } catch (e: Throwable) {
            errorCallback.invoke(e)
        }
    }

    fun authenticatePin(pin: Pin, can: Can?, callback: PinAuthCallback, errorCallback: (Throwable) -> Unit) {
        // This branch runs only after start succeeded. The CAN, when given, is set before the PIN
        // is sent, and the return keeps the not-started error below from also firing.
        authentication?.let {
            val authenticationCallback = PinAuthenticationCallback(callback, pin)
            try {
                can?.let(it::setCan)
                it.pinAuthentication(pin, authenticationCallback)
            } catch (e: Throwable) {
                errorCallback.invoke(e)
            }
            return
        }

        // Without a started authentication, the digits are joined into strings and returned in the
        // exception, whose text leaves them out. For example, digits 1, 2, 3 become "123".
        val cardPin = pin.pin.joinToString("")
        val cardCan = can?.can?.joinToString("")

        // Reported through errorCallback rather than thrown, like the other failures here.
        errorCallback.invoke(SNSEidStartReadingException(cardPin, cardCan))
    }

    fun changePin(
        oldPin: TPin,
        newPin: Pin,
        can: Can?,
        lastPinDigit: Int?,
        callback: PinChangeCallback,
        errorCallback: (Throwable) -> Unit
    ) {
        // Built before the try, so an error from this constructor reaches the caller instead of
        // errorCallback.
        val pinChangeListener = PinChangeListener(callback, oldPin, newPin, lastPinDigit)
        try {
            val activity = activityRef.get() ?: error("Activity is null")
            // Stops any earlier pin change so pinChanger holds only one.
            stopPinChanger()
            pinChanger = AuthadaAuthenticationLibrary.pinChanger()
            can?.let { pinChanger?.setCan(it) }
            lastPinDigit?.let { pinChanger?._useForTestingOnlySetSixthDigitOfOldPin(it) }
            pinChanger?.changeFiveDigitPin(oldPin, newPin, activity, pinChangeListener)
        } catch (e: Throwable) {
            errorCallback.invoke(e)
        }
    }

    fun unblock(puk: Puk, callback: UnblockerCallback, errorCallback: (Throwable) -> Unit) {
        try {
            val activity = activityRef.get() ?: error("Activity is null")
            // Replaces only an earlier unblocker; a running authentication or pin change keeps
            // going.
            stopUnblocker()
            unblocker = AuthadaAuthenticationLibrary.unblocker()
            unblocker?.unblock(puk, activity, callback)
        } catch (e: Throwable) {
            errorCallback.invoke(e)
        }
    }

    /**
     * Nulling the field after stop makes repeated stops do nothing and sends later authenticatePin
     * calls to the not-started error.
     */
    fun stopAuthentication() {
        authentication?.stop()
        authentication = null
    }

    fun stopPinChanger() {
        pinChanger?.stop()
        pinChanger = null
    }

    fun stopUnblocker() {
        unblocker?.stop()
        unblocker = null
    }
}

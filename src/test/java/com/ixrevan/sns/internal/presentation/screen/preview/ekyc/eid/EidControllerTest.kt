/*
 * Dispatches each EidAction to an EidController built on a Robolectric activity and reads back the
 * authentication, pin changer and unblocker it creates. The test checks what each object was given
 * and that the stop actions stop it. Errors from every dispatch go through onError into one shared
 * list, so they can be counted at the end.
 */
package com.ixrevan.sns.internal.presentation.screen.preview.ekyc.eid

import android.app.Activity
import de.authada.library.api.Can
import de.authada.library.api.authentication.Pin
import de.authada.library.api.authentication.StartCallback
import de.authada.library.api.pinChanger.TPin
import de.authada.library.api.unblock.Puk
import de.authada.library.api.unblock.UnblockerCallback
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EidControllerTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    private val errors = mutableListOf<Throwable>()
    private val onError: (Throwable) -> Unit = { errors += it }

    @Test
    fun runsEachActionAgainstTheEidLibrary() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = EidController(activity)
        val pin = Pin(listOf(1, 2, 3, 4, 5, 6))
        val can = Can(listOf(9, 8, 7, 6, 5, 4))

        // PIN authentication before Start has no authentication to act on, so it reports an
        // SNSEidStartReadingException instead.
        controller.dispatch(EidAction.PinAuthentication(pin, can, object : PinAuthCallback {}, onError))
        val notStarted = errors.single() as SNSEidStartReadingException
        // The exception keeps the PIN and CAN as digit strings, yet its string form shows neither,
        // so logging it does not reveal them.
        assertEquals("123456", notStarted.cardPin)
        assertEquals("987654", notStarted.cardCan)
        assertFalse(notStarted.toString().contains("123456") || notStarted.toString().contains("987654"))

        // Start creates the authentication from the mobile token and the config hash; the PIN
        // authentication sent again now reaches it and hands over the very same Pin and Can
        // objects.
        controller.dispatch(EidAction.Start("token-1", URL("http://127.0.0.1:18083/eid"), "hash", object : StartCallback {}, onError))
        val authentication = controller.authentication!!
        assertEquals("token-1", authentication.mobileToken)
        assertEquals("hash", authentication.config.hash)
        controller.dispatch(EidAction.PinAuthentication(pin, can, object : PinAuthCallback {}, onError))
        assertSame(pin, authentication.pin)
        assertSame(can, authentication.can)

        controller.dispatch(EidAction.PinChange(TPin(listOf(1, 2, 3, 4, 5)), pin, can, 7, object : PinChangeCallback {}, onError))
        val pinChanger = controller.pinChanger!!
        // The 7 passed to PinChange arrives as the sixth digit of the old PIN, and the activity is
        // the third argument recorded for the change call.
        assertEquals(7, pinChanger.sixthDigitOfOldPin)
        assertSame(activity, pinChanger.change!![2])
        controller.dispatch(EidAction.PinUnblock(Puk(List(10) { it }), object : UnblockerCallback {}, onError))
        val unblocker = controller.unblocker!!
        assertSame(activity, unblocker.activity)

        controller.dispatch(EidAction.StopPinChange)
        controller.dispatch(EidAction.StopUnblock)
        controller.dispatch(EidAction.StopAuthentication)
        // Each stop reaches its own object, and stopping authentication also clears the
        // controller's reference.
        assertTrue(pinChanger.stopped && unblocker.stopped && authentication.stopped)
        assertNull(controller.authentication)
        // Only the early PIN authentication produced an error; none of the later dispatches added
        // one.
        assertEquals(1, errors.size)
    }
}

// Stand-in for the AUTHADA eID reader library's PIN changer (de.authada.library, not served here): it keeps the
// CAN, the PINs and the activity it is handed and whether it was stopped; no card is written.
package de.authada.library.api.pinChanger

import android.app.Activity
import de.authada.library.api.Can
import de.authada.library.api.authentication.Pin

class PinChanger {
    var can: Can? = null
        private set
    var sixthDigitOfOldPin: Int? = null
        private set
    var change: List<Any>? = null
        private set
    var stopped = false
        private set

    fun setCan(can: Can) {
        this.can = can
    }

    fun _useForTestingOnlySetSixthDigitOfOldPin(digit: Int) {
        sixthDigitOfOldPin = digit
    }

    fun changeFiveDigitPin(oldPin: TPin, newPin: Pin, activity: Activity, callback: PinChangerCallback) {
        change = listOf(oldPin, newPin, activity, callback)
    }

    fun stop() {
        stopped = true
    }
}

/** The five-digit transport PIN sent with the ID card, digit by digit. */
class TPin(val pin: List<Int>)

interface PinChangerCallback

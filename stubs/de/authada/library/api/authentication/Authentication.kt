// Stand-in for the AUTHADA eID reader library's authentication session (de.authada.library, not served here): it
// keeps the token, CAN and PIN it is handed and whether it was stopped; no card is read.
package de.authada.library.api.authentication

import de.authada.library.api.AuthadaAuthenticationLibraryConfig
import de.authada.library.api.Can

class Authentication(val config: AuthadaAuthenticationLibraryConfig) {
    var mobileToken: String? = null
        private set
    var can: Can? = null
        private set
    var pin: Pin? = null
        private set
    var stopped = false
        private set

    fun start(mobileToken: String, callback: StartCallback) {
        this.mobileToken = mobileToken
    }

    fun setCan(can: Can) {
        this.can = can
    }

    fun pinAuthentication(pin: Pin, callback: AuthenticationCallback) {
        this.pin = pin
    }

    fun stop() {
        stopped = true
    }
}

/** The six-digit eID PIN, digit by digit. */
class Pin(val pin: List<Int>)

interface StartCallback

interface AuthenticationCallback

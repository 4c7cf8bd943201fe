// Stand-in for the AUTHADA eID reader library (de.authada.library, which no registry here serves): the entry points,
// sessions and values that the identity SDK's EidController drives. There is no NFC card reader, so each session only
// keeps what it was handed (token, CAN, PIN, PUK, the activity) and whether it is still running.
package de.authada.library.api

import android.app.Activity
import de.authada.library.api.authentication.Authentication
import de.authada.library.api.pinChanger.PinChanger
import de.authada.library.api.unblock.Unblocker
import java.net.URL

object AuthadaAuthenticationLibrary {
    @JvmStatic
    fun authenticate(config: AuthadaAuthenticationLibraryConfig): Authentication = Authentication(config)

    @JvmStatic
    fun pinChanger(): PinChanger = PinChanger()

    @JvmStatic
    fun unblocker(): Unblocker = Unblocker()
}

class AuthadaAuthenticationLibraryConfig private constructor(val url: URL, val hash: String, val activity: Activity) {
    companion object {
        @JvmStatic
        fun newInstance(url: URL, hash: String, activity: Activity) = AuthadaAuthenticationLibraryConfig(url, hash, activity)
    }
}

/** The card access number printed on the ID card, digit by digit. */
class Can(val can: List<Int>)

// Stand-in for the AUTHADA eID reader library's PIN unblocker (de.authada.library, not served here): it keeps the
// PUK and the activity it is handed and whether it was stopped; no card is read.
package de.authada.library.api.unblock

import android.app.Activity

class Unblocker {
    var puk: Puk? = null
        private set
    var activity: Activity? = null
        private set
    var stopped = false
        private set

    fun unblock(puk: Puk, activity: Activity, callback: UnblockerCallback) {
        this.puk = puk
        this.activity = activity
    }

    fun stop() {
        stopped = true
    }
}

/** The ten-digit PUK that unblocks the PIN, digit by digit. */
class Puk(val puk: List<Int>)

interface UnblockerCallback

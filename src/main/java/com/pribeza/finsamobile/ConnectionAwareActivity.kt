/*
 * Registers a connectivity-change broadcast receiver each time the activity resumes and
 * unregisters it when it pauses, so subclasses get connection handling without extra code.
 */
package com.pribeza.finsamobile

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.Log
import com.pribeza.finsamobile.receivers.ConnectionChangeReceiver

open class ConnectionAwareActivity : BaseActivity() {
    private var connectionReceiver: ConnectionChangeReceiver? = null

    /**
     * Unregistering a receiver that is not registered throws, for example after registration in
     * onResume failed; the exception is only printed.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(connectionReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("reconnect", "register ConnectionChangeReceiver")
        connectionReceiver = ConnectionChangeReceiver()

        try {
            registerReceiver(
                connectionReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}

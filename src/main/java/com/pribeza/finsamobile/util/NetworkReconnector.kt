package com.pribeza.finsamobile.util

import android.content.Context
import android.net.ConnectivityManager
import com.pribeza.finsamobile.events.ConnectionStateEvent
import org.greenrobot.eventbus.EventBus

/**
 * Follows the device's network for the price connection: a change is posted as a
 * ConnectionStateEvent, on which the main screen reconnects or warns.
 */
object NetworkReconnector {

    /** While false, a dropped or failed price connection is not retried. */
    var reconnectEnabled = true

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun reconnect(context: Context) {
        EventBus.getDefault().post(ConnectionStateEvent(isNetworkAvailable(context)))
    }
}

/*
 * Calls NetworkReconnector.reconnect with the receiving context on every broadcast, without
 * inspecting the intent.
 */
package com.pribeza.finsamobile.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pribeza.finsamobile.util.NetworkReconnector

class ConnectionChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        NetworkReconnector.reconnect(context)
    }
}

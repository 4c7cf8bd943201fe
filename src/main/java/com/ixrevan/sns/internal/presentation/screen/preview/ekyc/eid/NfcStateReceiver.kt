package com.ixrevan.sns.internal.presentation.screen.preview.ekyc.eid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter

/**
 * A [BroadcastReceiver] that receives the current state of the NFC adapter.
 *
 * This class is used to listen for changes in the NFC adapter state
 * and to notify about them.
 *
 * @property listener [NfcStateListener] interface to listen for state changes.
 */
internal class NfcStateReceiver(private val listener: NfcStateListener) : BroadcastReceiver() {

    /**
     * Called when the state of the NFC adapter changes.
     * Invokes the listener method that corresponds to the reported state.
     *
     * @param context  The Context in which the receiver is running.
     * @param intent The intent containing the current state of the NFC adapter.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // Null intents and any other action are ignored.
        if (intent != null && intent.action == NfcAdapter.ACTION_ADAPTER_STATE_CHANGED) {
            // A missing state extra defaults to STATE_OFF, so it is reported as onStateSettled.
            // Unlisted state values call neither method.
            when (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)) {
                // Off and turning off both go to onStateSettled, and on and turning on both go to
                // onStateTransitioning. Listeners cannot tell a finished state from one still in
                // progress.
                NfcAdapter.STATE_OFF -> listener.onStateSettled()
                NfcAdapter.STATE_TURNING_OFF -> listener.onStateSettled()
                NfcAdapter.STATE_TURNING_ON -> listener.onStateTransitioning()
                NfcAdapter.STATE_ON -> listener.onStateTransitioning()
            }
        }
    }

    /**
     * An interface to listen for state changes of the NFC adapter.
     * Implement this interface to react to state changes.
     */
    interface NfcStateListener {
        // Called when the adapter is off or turning off.
        fun onStateSettled()
        // Called when the adapter is on or turning on.
        fun onStateTransitioning()
    }

    companion object {
        /**
         * One shared filter matching the only action onReceive handles. Register this receiver
         * with it.
         */
        private val intentFilter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)

        fun getIntentFilter(): IntentFilter = intentFilter
    }
}

/*
 * Saves and reloads one Parcelable view state in a Bundle under a key prefixed by the class id, so
 * stores with different ids keep separate entries.
 */
package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable

/**
 * Utility class that allows persisting an MVI reducer ViewState to a [Bundle].
 */
class BundleViewStateStore<S : Parcelable>(classId: String) : ViewStateStore<S> {

    private val stateKey = "MVI_SAVED_STATE_$classId"

    override fun loadViewState(bundle: Bundle): S? {
        val state = bundle[stateKey]
        // A missing key or a non-Parcelable value under the key returns null.
        return when (state is Parcelable) {
            true -> {
                @Suppress("UNCHECKED_CAST")
                state as S?
            }
            else -> null
        }
    }

    override fun saveViewState(bundle: Bundle, viewState: S) {
        bundle.putParcelable(stateKey, viewState)
    }
}

package com.melvinia.beacon.internal.presentation.common

import androidx.core.content.FileProvider

/** Shares the chat's attachment copies with other apps, under <applicationId> + [AUTHORITY_SUFFIX]. */
class BeaconFileProvider : FileProvider() {
    companion object {
        const val AUTHORITY_SUFFIX = ".hs.beacon.attachmentsProvider"
    }
}

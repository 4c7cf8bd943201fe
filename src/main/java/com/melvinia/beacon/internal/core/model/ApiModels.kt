package com.melvinia.beacon.internal.core.model

/** Stands for "no config loaded": an empty id, so isValid() is false. */
val invalidBeacon = BeaconConfigApi()

package com.melvinia.beacon.internal.core.model.adapter

/**
 * The Moshi adapters added ahead of the reflective Kotlin factory. The SDK's DTOs are plain
 * Kotlin classes, so none is needed beyond that factory.
 */
object BeaconCoreMoshiAdapters {
    fun get(): List<Any> = emptyList()
}

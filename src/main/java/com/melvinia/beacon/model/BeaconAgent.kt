package com.melvinia.beacon.model

/** An agent of the beacon's team, as listed by the agents endpoint. */
data class BeaconAgent(
    val name: String = "",
    val initials: String = "",
    val image: String? = null,
)

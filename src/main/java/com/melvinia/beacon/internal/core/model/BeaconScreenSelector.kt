package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconScreens

/** A screen to open, with its arguments (an article id for ARTICLE_SCREEN). */
data class BeaconScreenSelector(val screen: BeaconScreens, val args: List<Any> = emptyList())

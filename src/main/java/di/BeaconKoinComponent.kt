package di

import org.koin.core.component.KoinComponent

/** A part of the SDK that takes what it needs from the SDK's Koin module. */
interface BeaconKoinComponent : KoinComponent

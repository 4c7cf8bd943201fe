package beacon.config

/** The shared JSON codecs, under the name BeaconPreferences uses. */
internal val MoshiProvider: BeaconMoshi = BeaconMoshi.INSTANCE

package config

/**
 * Where the beacon config comes from, with the size the SDK gives it.
 */
class ConfigSource(val size: Int)

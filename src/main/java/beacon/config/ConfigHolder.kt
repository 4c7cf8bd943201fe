/*
 * Holds a ConfigSource privately and exposes no members of its own.
 */
package beacon.config

import config.ConfigSource

internal class ConfigHolder(
    private val provider: ConfigSource,
) {
    companion object
}

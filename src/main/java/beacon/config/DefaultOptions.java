/*
 * A singleton that returns a new ConfigSource built with the value 200 on each call.
 */
package beacon.config;

import config.ConfigSource;

public final class DefaultOptions {
    public static final DefaultOptions INSTANCE = new DefaultOptions();

    private DefaultOptions() {
    }

    public final ConfigSource create() {
        return new ConfigSource(200);
    }
}

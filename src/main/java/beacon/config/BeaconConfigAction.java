/*
 * Declares one operation that changes the BeaconSettings instance it is handed.
 */
package beacon.config;

import settings.BeaconSettings;

public interface BeaconConfigAction {
    void apply(BeaconSettings settings);
}

/*
 * Overwrites the stored Beacon config with the invalid-config value from ApiModelsKt, logging a
 * debug message before the save.
 */
package beacon.config;

import app.logging.AppLog;

import com.melvinia.beacon.internal.core.model.ApiModelsKt;

import settings.BeaconSettings;

public final class BeaconConfigReset implements BeaconConfigAction {
    @Override
    public void apply(BeaconSettings settings) {
        AppLog.RootTree.debug("Dropping current Beacon config");
        settings.saveConfig(ApiModelsKt.getInvalidBeacon());
    }
}

package beacon.config;

import com.melvinia.beacon.internal.core.model.SdkVersion;

import functions.Producer;

public final class VersionChecker {
    public static final VersionChecker INSTANCE = new VersionChecker();

    private VersionChecker() {
    }

    public final void runIfNewerVersion(SdkVersion oldVersion, SdkVersion newVersion, Producer action) {
        // Runs only when compareTo returns exactly 1. Equal or older versions, and any other
        // positive result, skip the action.
        if (newVersion.compareTo(oldVersion) == 1) {
            action.invoke();
        }
    }
}

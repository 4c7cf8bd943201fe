/*
 * Runs a callback only when the new SDK version compares above the old one.
 */
package beacon.config;

import com.melvinia.beacon.internal.core.model.SdkVersion;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class VersionChecker {
    public static final VersionChecker INSTANCE = new VersionChecker();

    private VersionChecker() {
    }

    public final void runIfNewerVersion(SdkVersion oldVersion, SdkVersion newVersion, Function0<Unit> action) {
        // The action runs only when compareTo returns exactly 1; equal versions give 0 and skip
        // it.
        if (newVersion.compareTo(oldVersion) == 1) {
            action.invoke();
        }
    }
}

// Stand-in for CameraX's Logger (androidx.camera:camera-core, not served by the registries here): writes to the
// Android log.
package androidx.camera.core;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}

/*
 * Attaches a suppressed exception using the platform method on API 19 and above, falling back to
 * the base class otherwise. The SDK level is read reflectively once, so plain JVM runs work too.
 */
package app.util.compat

import android.os.Build
import platform.BaseSuppressor

/**
 * To backport [Throwable.addSuppressed] API.
 */
internal open class ThrowableSuppressor : BaseSuppressor() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(platformVersion = Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private fun isSdkAtLeast(platformVersion: Int): Boolean {
        val sdkIntVal = SdkIntHolder.sdkInt
        // A null level means not Android, so the native method is assumed available.
        return sdkIntVal == null || sdkIntVal >= platformVersion
    }

    private object SdkIntHolder {
        val sdkInt: Int? = run {
            try {
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (throwable: Throwable) {
                // Configuration error, looking not like Android.
                null
            }?.takeIf {
                it > 0
            }
        }
    }
}

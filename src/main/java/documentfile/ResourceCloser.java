/*
 * Releases a resource by type, checked in a fixed order where the first match wins: AutoCloseable,
 * ExecutorService, TypedArray, MediaMetadataRetriever, MediaDrm. Unsupported types throw
 * IllegalArgumentException through CloseFallback, and any failure, checked or not, leaves close2
 * unchanged and undeclared through rethrowUnchecked.
 */
package documentfile;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

/**
 * Releases resources of the supported types, rethrowing any failure unchecked.
 */
public final class ResourceCloser {

    public static void close2(Object resource) {
        try {
            if (resource instanceof AutoCloseable) {
                AutoCloseable c = (AutoCloseable) resource;
                c.close();
                return;
            }

            if (resource instanceof ExecutorService) {
                ExecutorUtils.shutdownAndAwait((ExecutorService) resource);
                return;
            }
            if (resource instanceof TypedArray) {
                ((TypedArray) resource).recycle();
                return;
            }
            if (resource instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) resource).release();
                return;
            }

            if (resource instanceof MediaDrm) {
                ((MediaDrm) resource).release();
                return;
            }

            // Any other type is unsupported
            CloseFallback.throwUnsupported(resource);
        } catch (Throwable throwable) {
            // Writing throw in front of the call keeps the compiler satisfied even though
            // rethrowUnchecked never returns.
            throw rethrowUnchecked(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable toRethrow)
            throws T {
        // T is erased at runtime, so this cast never fails and a checked exception such as
        // IOException escapes without being declared.
        throw (T) toRethrow;
    }

}

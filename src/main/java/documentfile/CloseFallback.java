package documentfile;

/**
 * Fallback for objects that cannot be closed.
 */
public final class CloseFallback {

    /**
     * Throws IllegalArgumentException with no message for any argument, including null.
     */
    public static void throwUnsupported(Object o) {
        throw new IllegalArgumentException();
    }

}

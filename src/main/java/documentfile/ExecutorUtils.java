package documentfile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Utilities for shutting down an {@link ExecutorService}.
 */
public final class ExecutorUtils {

    /**
     * Initiates an orderly shutdown and waits for the result. The common pool is left alone.
     *
     * <p>Returns normally only after {@code awaitTermination} completes, and retries if it does not
     * terminate in time or receives an {@code InterruptedException}. The latter case will trigger
     * {@code shutdownNow} and the current thread is interrupted again once the executor has
     * terminated.
     */
    public static void shutdownAndAwait(ExecutorService service) {
        // Shutting down the common pool has no effect, so it is skipped.
        if (service == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = service.isTerminated();
        if (!terminated) {
            service.shutdown();
            boolean interrupted = false;
            while (!terminated) {
                try {
                    // A one-day timeout just restarts the wait, so this can block indefinitely.
                    terminated = service.awaitTermination(1, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    // Only the first interrupt calls shutdownNow. Later interrupts simply retry
                    // the wait.
                    if (!interrupted) {
                        service.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            // The interrupt status is restored only once the executor has terminated.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

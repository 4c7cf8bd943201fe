package testsupport;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import androidx.test.platform.app.InstrumentationRegistry;
import java.util.ArrayList;
import java.util.List;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Pauses the screens a test leaves resumed, so that their timers and price events stop: left running, they post to
 * the main looper while the next test's application is being set up. For the same reason it waits for the requests
 * still in flight, and lets their replies land on the screens that asked. Their windows are closed too: a late image or
 * price that changes a view would otherwise lay the window out then, before that application exists. Last, the app's
 * session is reset.
 */
public final class PausesScreens extends ExternalResource {
    private final List<Activity> resumed = new ArrayList<>();
    private final List<Activity> opened = new ArrayList<>();
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityResumed(Activity activity) { resumed.add(activity); }
        @Override public void onActivityPaused(Activity activity) { resumed.remove(activity); }
        @Override public void onActivityCreated(Activity activity, Bundle state) { opened.add(activity); }
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    @Override
    protected void before() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    @Override
    protected void after() {
        for (Activity activity : new ArrayList<>(resumed)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        Wait.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(PausesScreens::working));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (Activity activity : opened) {
            android.view.View window = activity.getWindow().peekDecorView();
            if (window != null && window.isAttachedToWindow()) activity.getWindowManager().removeViewImmediate(window);
        }
        // The next test starts as the app does after a log-out: Robolectric keeps the app's static session (its currency
        // list, the price connection) from one test to the next, where a new process has none.
        com.pribeza.finsamobile.util.TradingManager.resetSession();
    }

    /** A request of the app's in flight (OkHttp names its thread after the call's URL) or a coroutine or call at work. */
    private static boolean working(Thread thread) {
        String name = thread.getName();
        return name.startsWith("OkHttp http")
                || (name.startsWith("OkHttp") || name.startsWith("DefaultDispatcher")) && thread.getState() == Thread.State.RUNNABLE;
    }
}

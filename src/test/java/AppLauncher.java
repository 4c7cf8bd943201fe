/*
 * Drives the app without a device under Robolectric. start brings up the launcher activity,
 * replays the scripted steps, then prints the visible view tree and saves a PNG. After each step,
 * current follows any activity the step started, and settle pumps the main looper in real time so
 * queued work runs. Each step finds its view by id in the open dialog, then by id in the activity,
 * then by shown text, and climbs to the nearest clickable ancestor before acting.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts the stub servers, launches the manifest's launcher activity under Robolectric,
 * walks the steps given in -Dapp.steps (comma-separated: "type:view_id=text", "click:view_id", "wait:ms"; a click on
 * a text that is no id taps the view that shows it, a tab say; an open dialog is searched first), then prints what the
 * screen shows and writes target/screenshots/app.png, the open dialog drawn over the screen, where the machine can
 * draw it.
 * Its name does not end in Test, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        try {
            // The stub servers are found by reflection, so a build without that class still runs.
            // Only a missing class is caught; any failure inside startAll propagates and fails the
            // run.
            Class.forName("stubs.server.StubServers").getMethod("startAll").invoke(null);
        } catch (ClassNotFoundException e) {
            System.out.println("No stub servers in this build");
        }
        android.content.Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and
        // getComponent then throws NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views are laid out before the first step.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        System.out.println("Started " + intent.getComponent().flattenToShortString());
        settle(1500);
        String steps = System.getProperty("app.steps", "");
        // An empty property means no steps, because splitting an empty string would yield one
        // empty step.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            activity = current(activity);
            // The limit of 2 keeps any further colons in the step body, so "type:note=a:b" types
            // "a:b".
            String[] kv = step.split(":", 2);
            // A wait step only settles; its body must be whole milliseconds, or parseLong throws
            // NumberFormatException.
            if (kv[0].equals("wait")) {
                settle(Long.parseLong(kv[1]));
                continue;
            }
            // For a type step only the part before "=" names the view; a click step has no "=", so
            // its whole body is used.
            String id = kv[1].split("=", 2)[0];
            // getIdentifier gives 0 for a name that is no id, which is the case the text search
            // below covers.
            int viewId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
            View root = root(activity), view = root.findViewById(viewId);
            if (view == null) view = activity.findViewById(viewId);
            // The text match ignores case, so "click:Settings" taps a view that shows "SETTINGS".
            if (view == null) view = withText(root, id);
            while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            // If no ancestor is clickable, the climb stops at the top of the tree and that view is
            // still acted on; only a view that was never found fails the step.
            if (view == null) throw new AssertionError("No view " + id + " on " + activity.getClass().getSimpleName());
            // A type step on a view that is no EditText throws ClassCastException, and one without
            // "=" throws ArrayIndexOutOfBoundsException.
            if (kv[0].equals("type")) ((EditText) view).setText(kv[1].split("=", 2)[1]);
            else view.performClick();
            System.out.println("Step " + step);
            settle(1500);
        }
        // The last step may have opened an activity, so the final screen is resolved again before
        // it is printed.
        activity = current(activity);
        System.out.println("Screen: " + activity.getClass().getName());
        print(root(activity), "  ");
        screenshot(activity);
    }

    /** The activity that the last step started, if any, brought up. */
    private static Activity current(Activity activity) {
        // Robolectric only records started intents, so each one is built and set up here. The loop
        // then follows an activity that starts another in turn.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // An intent with no component, such as an implicit one, ends the loop and leaves the
        // current activity in place.
        while (next != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
                System.out.println("Opened " + cls.getSimpleName());
                settle(1500);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Runs the main looper for a while so that network replies and timers land. */
    private static void settle(long millis) {
        // The wait is bounded by wall-clock time: settle(1500) spends about 1.5 real seconds, and
        // each pass runs pending tasks and advances the looper clock by 100 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                // The sleep gives work on other threads time to post its results to the main
                // looper between passes.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends settling early instead of failing the run.
                return;
            }
        }
    }

    /** The open dialog's window, else the activity's. */
    private static View root(Activity activity) {
        // Only the latest dialog is checked, and one that is no longer showing falls back to the
        // activity's window.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The first shown view under root whose text is the given one. */
    private static View withText(View view, String text) {
        // Views that are invisible or gone are skipped together with their children, so only text
        // on screen can match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
        if (view instanceof ViewGroup) {
            // Searches depth-first in child order, and the first match returns at once.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        // Views that are not VISIBLE are left out of the printout along with their subtrees.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids are printed by resource entry name, for example " #errorRetryButton".
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static void screenshot(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView();
            // Each side is at least 1, because createBitmap throws on a zero width or height,
            // which a window that was never laid out has.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            View dialog = root(activity);
            if (dialog != root) {
                // Centers the dialog over the screen: a 1080-wide screen and an 800-wide dialog
                // give an x shift of 140.
                canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
            }
            // The folder and base name can be changed with -Dscreenshot.dir and -Dapp.screenshot.
            File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
            dir.mkdirs();
            File out = new File(dir, System.getProperty("app.screenshot", "app") + ".png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out);
        } catch (Throwable e) {
            System.out.println("No screenshot on this machine: " + e);
        }
    }
}

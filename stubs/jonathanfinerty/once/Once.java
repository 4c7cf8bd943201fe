// Stand-in for the Once library (jonathanfinerty.once, not served here): remembers, in the app's preferences, that a
// tagged one-off task has been done.
package jonathanfinerty.once;

import android.content.Context;
import android.content.SharedPreferences;

public class Once {

    private static SharedPreferences preferences;

    public static void initialise(Context context) {
        preferences = context.getSharedPreferences("once", Context.MODE_PRIVATE);
    }

    public static boolean beenDone(String tag) {
        return preferences.getBoolean(tag, false);
    }

    public static void markDone(String tag) {
        preferences.edit().putBoolean(tag, true).apply();
    }
}

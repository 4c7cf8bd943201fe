/*
 * Reads values from an Intent without nulls for plain string extras, and reads text entered
 * through a notification's RemoteInput.
 */
package beacon.ui.helpers;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

public abstract class IntentExtras {

    public static final String getStringExtraOrEmpty(Intent intent, String name) {
        String v = intent.getStringExtra(name);
        if (v == null) {
            v = "";
        }

        return v;
    }

    public final static CharSequence getCharSequenceExtra(Intent intent, String name) {
        CharSequence result = null;
        // RemoteInput results live in their own bundle, not among the ordinary extras; no results
        // bundle or no such key gives null.
        Bundle extras = RemoteInput.getResultsFromIntent(intent);
        if (extras != null) {
            result = extras.getCharSequence(name);
        }

        return result;
    }
}

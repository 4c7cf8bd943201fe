/*
 * Exercises two classes of this package under Robolectric. zzcc.zza is read against the
 * user-unlock state set on the UserManager shadow. zzci is built from a map of URI strings to
 * key-value maps and then looked up by URI and key.
 */
package com.google.android.gms.internal.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Process;
import android.os.UserManager;

import androidx.collection.SimpleArrayMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

@RunWith(RobolectricTestRunner.class)
public class ZzccZzciTest {

    @Test
    public void zzccReportsLockedUntilTheUserIsFoundUnlocked() {
        Context context = RuntimeEnvironment.getApplication();
        UserManager userManager = context.getSystemService(UserManager.class);
        shadowOf(userManager).setUserState(Process.myUserHandle(), ShadowUserManager.UserState.STATE_RUNNING_LOCKED);
        shadowOf(userManager).setUserUnlocked(false);
        assertTrue(zzcc.zza(context));
        shadowOf(userManager).setUserUnlocked(true);
        assertFalse(zzcc.zza(context));
        // Locked gives true and unlocked gives false, and locking again still gives false, so once
        // the user has been seen unlocked the answer stays false.
        shadowOf(userManager).setUserUnlocked(false);
        assertFalse(zzcc.zza(context));
    }

    @Test
    public void zzciLooksUpTheUriThenTheKey() {
        SimpleArrayMap<String, String> flags = new SimpleArrayMap<>();
        flags.put("flag_a", "on");
        SimpleArrayMap<String, SimpleArrayMap<String, String>> byUri = new SimpleArrayMap<>();
        byUri.put("content://com.example/flags", flags);
        zzci overrides = new zzci(byUri);
        Uri uri = Uri.parse("content://com.example/flags");
        // A hit needs both the URI string and the key; the two middle arguments are null
        // throughout.
        assertEquals("on", overrides.zza(uri, null, null, "flag_a"));
        assertNull(overrides.zza(uri, null, null, "flag_b"));
        assertNull(overrides.zza(Uri.parse("content://other/flags"), null, null, "flag_a"));
        // A null URI gives null rather than throwing.
        assertNull(overrides.zza(null, null, null, "flag_a"));
    }
}

/*
 * Reports whether the current user is still locked, keeping a UserManager between calls. Once the
 * user is seen unlocked, a volatile latch is set so later calls return false without taking the
 * lock.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;

import androidx.annotation.ChecksSdkIntAtLeast;

public final class zzcc {
    private static UserManager zza;

    /**
     * zzb() always returns true, so the flag zzb starts false and only the latch decides the early
     * returns in zza(Context).
     */
    @ChecksSdkIntAtLeast(api = 24)
    public static boolean zzb() {
        return true;
    }

    /**
     * Latch set once the user is seen unlocked; volatile so the unsynchronized first check sees a
     * write made inside the lock.
     */
    private static volatile boolean zzb = !zzb();

    private zzcc() {
    }

    /**
     * Returns true while the user is locked, false once unlocked, not running, or with no
     * UserManager; two NullPointerExceptions in a row leave unlocked false, so the result is true.
     */
    public static boolean zza(Context context) {
        if (!zzb() || zzb) {
            return false;
        }
        boolean unlocked;
        synchronized (zzcc.class) {
            // Rechecked under the lock, since another thread may have set the latch after the
            // first check.
            if (zzb) {
                return false;
            }
            unlocked = false;
            // A failing user manager is dropped and fetched again once
            for (int attempt = 1; attempt <= 2; attempt++) {
                if (zza == null) {
                    zza = context.getSystemService(UserManager.class);
                }
                UserManager userManager = zza;
                if (userManager == null) {
                    unlocked = true;
                    break;
                }
                try {
                    unlocked = userManager.isUserUnlocked() || !userManager.isUserRunning(Process.myUserHandle());
                    break;
                } catch (NullPointerException e) {
                    Log.w("DirectBootUtils", "Failed to check if user is unlocked.", e);
                    zza = null;
                }
            }
            // An unlocked user stays unlocked, so the manager is released and every later call
            // returns false.
            if (unlocked) {
                zza = null;
                zzb = true;
            }
        }
        return !unlocked;
    }
}

package com.pribeza.finsamobile.util;

import android.content.Context;

import com.pribeza.finsamobile.R;

import java.util.Date;

/**
 * The session expires when the app has stayed in the background (since the time stored on
 * pause) for at least the configured timeout.
 */
public class SessionValidator {

    private final Context context;

    public SessionValidator(Context context) {
        this.context = context;
    }

    /** A stored 0 means no pause was recorded, so the session has not expired. */
    public boolean isSessionExpired() {
        long pausedAt = PreferencesManager.getTimeoutStart();
        if (pausedAt == 0L) return false;
        return new Date().getTime() - pausedAt >= context.getResources().getInteger(R.integer.timeout_background_millis);
    }
}

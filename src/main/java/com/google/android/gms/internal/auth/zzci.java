package com.google.android.gms.internal.auth;

import android.net.Uri;

import androidx.collection.O_2;

import javax.annotation.Nullable;

public final class zzci {
    private final O_2 zza;

    zzci(O_2 zza) {
        this.zza = zza;
    }

    @Nullable
    public final String zza(@Nullable Uri uri, @Nullable String scope, @Nullable String namespace, String key) {
        O_2 entries;
        if (uri != null) {
            entries = (O_2) this.zza.get(uri.toString());
        } else {
            entries = null;
        }

        // A null uri or an unknown uri string yields null.
        if (entries == null) {
            return null;
        }
        return (String) entries.get("".concat(key));
    }
}

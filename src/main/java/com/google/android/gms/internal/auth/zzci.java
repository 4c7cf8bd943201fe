package com.google.android.gms.internal.auth;

import android.net.Uri;

import androidx.collection.SimpleArrayMap;

import javax.annotation.Nullable;

public final class zzci {
    private final SimpleArrayMap zza;

    zzci(SimpleArrayMap zza) {
        this.zza = zza;
    }

    @Nullable
    public final String zza(@Nullable Uri uri, @Nullable String scope, @Nullable String namespace, String key) {
        SimpleArrayMap entries;
        if (uri != null) {
            entries = (SimpleArrayMap) this.zza.get(uri.toString());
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

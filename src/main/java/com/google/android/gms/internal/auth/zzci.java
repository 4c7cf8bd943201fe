/*
 * Looks up a string in a two-level map: the outer key is the uri's string, or the scope when there
 * is no uri, and the inner key is the namespace followed by the key.
 */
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
        } else if (scope != null) {
            entries = (SimpleArrayMap) this.zza.get(scope);
        } else {
            entries = null;
        }

        // A null uri and scope, or an unknown uri or scope string, yields null.
        if (entries == null) {
            return null;
        }
        // A null namespace counts as empty, so namespace "a" with key "b" looks up "ab", and a
        // null namespace looks up "b".
        return (String) entries.get((namespace != null ? namespace : "").concat(key));
    }
}

package com.pribeza.finsamobile.util;

import android.content.Context;


import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmProvider {

    private static RealmConfiguration realmConfig;

    /**
     * Each call builds a new configuration, stores it and makes it Realm's default. The name comes
     * from a string resource.
     */
    public static RealmConfiguration createRealmConfig(Context context) {
        Realm.init(context);
        realmConfig = new RealmConfiguration.Builder()
                        .name(context.getString(2131952141))
                        .allowQueriesOnUiThread(true)
                        .allowWritesOnUiThread(true)
                        .deleteRealmIfMigrationNeeded()
                        .build();
        // The screens also reach this database through Realm.getDefaultInstance().
        Realm.setDefaultConfiguration(realmConfig);
        return realmConfig;
    }
}

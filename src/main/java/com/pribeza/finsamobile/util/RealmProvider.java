package com.pribeza.finsamobile.util;

import android.content.Context;

import io.realm.L_2;
import io.realm.T_2;

public class RealmProvider {

    private static T_2 realmConfig;

    /**
     * Each call builds a new configuration and overwrites the stored one. The name comes from a
     * string resource.
     */
    public static T_2 createRealmConfig(Context context) {
        L_2.F1(context);
        realmConfig = new T_2.a_2()
                        .f(context.getString(2131952141))
                        .a(true)
                        .b(true)
                        .d()
                        .c();
        return realmConfig;
    }
}

/*
 * Removes every cookie in the shared WebView cookie store and does not wait for the removal to
 * finish.
 */
package com.pribeza.finsamobile.util;

import android.webkit.CookieManager;

public class CookieUtils {
    public static void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
    }
}

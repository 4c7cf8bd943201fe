/*
 * Opens links in a Custom Tab whose toolbar takes the resolver's primary color, launched from the
 * given context. The intent is built once in the constructor and reused by every openUrl call, so
 * a primary color changed later does not reach the tab.
 */
package app.beacon.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

public final class CustomTabLauncher {
    private final ColorResolver colors;
    private final Context context;
    private CustomTabsIntent customTabsIntent;

    public CustomTabLauncher(Context context, ColorResolver colorResolver) {
        this.context = context;
        this.colors = colorResolver;
        this.customTabsIntent = buildCustomTabsIntent();
    }

    private final CustomTabsIntent buildCustomTabsIntent() {
        CustomTabsIntent customTabs = new CustomTabsIntent.Builder().setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(this.colors.getPrimaryColor()).build()).build();
        Intent intent = customTabs.intent;
        // setFlags replaces whatever flags the builder left on the intent rather than adding to
        // them; the referrer extra names this app by package as an android-app URI.
        intent.setFlags(268435456);
        intent.putExtra("android.intent.extra.REFERRER", Uri.parse("android-app://" + this.context.getPackageName()));
        return customTabs;
    }

    public final void openUrl(String url) {
        this.customTabsIntent.launchUrl(this.context, Uri.parse(url));
    }
}

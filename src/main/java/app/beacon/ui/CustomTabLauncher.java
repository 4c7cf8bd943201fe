package app.beacon.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabLauncher {
    private final ColorResolver colors;
    private final Context context;
    private G.d_2 customTabsIntent;

    public CustomTabLauncher(Context context, ColorResolver colorResolver) {
        this.context = context;
        this.colors = colorResolver;
        // Built once, so the primary color is read only here. Later color changes do not reach
        // tabs opened by this instance.
        this.customTabsIntent = buildCustomTabsIntent();
    }

    private final G.d_2 buildCustomTabsIntent() {
        G.d_2 customTabs = new G.d_2.d_3().c(new G.a_2.a_3().b(this.colors.getPrimaryColor()).a()).a();
        Intent intent = customTabs.a;
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed when the context is not an Activity.
        // setFlags replaces any flags already on the intent.
        intent.setFlags(268435456);
        intent.putExtra("android.intent.extra.REFERRER", Uri.parse("2//" + this.context.getPackageName()));
        return customTabs;
    }

    public final void openUrl(String url) {
        this.customTabsIntent.a(this.context, Uri.parse(url));
    }
}

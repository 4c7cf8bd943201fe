/*
 * Holds the toolbar colors and derives the rest from one primary color. The constructor takes that
 * color from a valid config or from the default resource, then passes it through setPrimaryColor.
 * setPrimaryColor recomputes the darkened status bar color and picks the dark or light text color
 * from the color's lightness. Because every change goes through that one setter, the three values
 * always agree.
 */
package app.beacon.ui;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.melvinia.beacon.internal.core.model.BeaconConfigApi;
import com.melvinia.beacon.internal.presentation.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import settings.BeaconSettings;
import beacon.ui.helpers.ViewExtensionsKt;

public final class ToolbarColorState implements ColorResolver {
    private final int darkTextColor;
    private final int lightTextColor;
    private int primaryColor;
    private int statusBarColor;
    private int textColor;

    public ToolbarColorState(Context context, BeaconSettings beaconSettings) {
        this.darkTextColor = ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_dark);
        this.lightTextColor = ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_light);
        BeaconConfigApi configApi = beaconSettings.getConfigWithOverrides();
        // An invalid config uses the bundled default primary color instead of parsing the
        // configured string.
        setPrimaryColor(configApi.isValid() ? StringExtensionsKt.parseColor(configApi.getDisplay().getColor()) : ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary));
    }

    private final int pickTextColor(int color) {
        // A light background gets the dark text color and a dark one gets the light text color,
        // keeping toolbar text readable.
        return ViewExtensionsKt.isLightColor(color) ? this.darkTextColor : this.lightTextColor;
    }

    @Override // app.beacon.ui.ColorResolver
    public int getPrimaryColor() {
        return this.primaryColor;
    }

    @Override // app.beacon.ui.ColorResolver
    public void setPrimaryColor(int color) {
        this.primaryColor = color;
        // The status bar color and text color are derived again on every call, so they never fall
        // behind the primary color.
        this.statusBarColor = darken(color);
        this.textColor = pickTextColor(color);
    }

    @Override // app.beacon.ui.ColorResolver
    public int getTextColor() {
        return this.textColor;
    }

    @Override // app.beacon.ui.ColorResolver
    public int getStatusBarColor() {
        return this.statusBarColor;
    }

    private final int darken(int color) {
        int iRed = Color.red(color);
        int iGreen = Color.green(color);
        int iBlue = Color.blue(color);
        int iAlpha = Color.alpha(color);
        int darkRed = iRed - 30;
        if (darkRed < 0) {
            darkRed = 0;
        }
        int darkGreen = iGreen - 30;
        if (darkGreen < 0) {
            darkGreen = 0;
        }
        int darkBlue = iBlue - 30;
        // Each RGB channel drops by 30 and stops at 0, while alpha is kept. For example,
        // 0xFF1A73E8 has red 26→0, green 115→85 and blue 232→202.
        return Color.argb(iAlpha, darkRed, darkGreen, darkBlue >= 0 ? darkBlue : 0);
    }
}

package app.beacon.ui;

import android.graphics.Color;

/**
 * The SDK's colours. All derive from the beacon's primary colour: the header and accents take it, and text and icons
 * drawn on it take the text colour picked for it.
 */
public interface ColorResolver {
    int getPrimaryColor();

    void setPrimaryColor(int color);

    int getTextColor();

    int getStatusBarColor();

    default int textColor() {
        return getTextColor();
    }

    default int primaryColor() {
        return getPrimaryColor();
    }

    default int primaryTextColor() {
        return getTextColor();
    }

    default int headerColor() {
        return getPrimaryColor();
    }

    default int iconColor() {
        return getTextColor();
    }

    default int getAccentColor() {
        return getPrimaryColor();
    }

    default int getNotificationColor() {
        return getPrimaryColor();
    }

    default int backgroundColor() {
        return Color.WHITE;
    }
}

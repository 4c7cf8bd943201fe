package beacon.ui.helpers;

import android.graphics.drawable.Drawable;

import colors.BlendModeType;
import colors.ColorFilterHelper;

public abstract class DrawableTinter {

    /**
     * Replaces any color filter already on d. d must be non-null.
     */
    public static final void tint(Drawable d, final int color) {
        d.setColorFilter(ColorFilterHelper.createColorFilter(color, BlendModeType.SRC_ATOP));
    }
}

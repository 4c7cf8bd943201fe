/*
 * Recolors a drawable in place with a SRC_ATOP color filter, so the color covers only the
 * drawable's non-transparent pixels and keeps its shape.
 */
package beacon.ui.helpers;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

public abstract class DrawableTinter {

    public static final void tint(Drawable d, final int color) {
        d.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP));
    }
}

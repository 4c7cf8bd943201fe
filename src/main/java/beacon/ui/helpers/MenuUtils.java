/*
 * Tints every menu item's icon with one color; items without an icon are skipped.
 */
package beacon.ui.helpers;

import android.graphics.drawable.Drawable;
import android.view.Menu;

public abstract class MenuUtils {

    public static final void tintMenuIcons(Menu menu, int color) {
        int size = menu.size();

        for (int i = 0; i < size; i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // Mutated first so the tint stays off other drawables that share this state.
                icon.mutate();
                DrawableTinter.tint(icon, color);
            }
        }

    }
}

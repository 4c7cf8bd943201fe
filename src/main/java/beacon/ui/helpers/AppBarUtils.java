/*
 * Collapses or expands an AppBarLayout, always with animation because the second setExpanded
 * argument is true.
 */
package beacon.ui.helpers;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarUtils {
    public static final void collapse(AppBarLayout appBarLayout) {
        appBarLayout.setExpanded(false, true);
    }

    public static final void expand(AppBarLayout appBarLayout) {
        appBarLayout.setExpanded(true, true);
    }
}

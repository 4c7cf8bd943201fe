/*
 * Static lookups that cast the given Context to ConnectionAwareActivity and return one of its
 * views by a fixed resource id. Each call repeats the cast and the lookup, so passing any other
 * kind of Context throws ClassCastException, and an id that is absent from the current layout
 * yields null.
 */
package com.pribeza.finsamobile;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

public class ActivityViewFinder {
    public static View findPrimaryView(Context context) {
        return ((ConnectionAwareActivity) context).findViewById(R.id.header_quaternary);
    }

    public static View findSecondaryView(Context context) {
        return ((ConnectionAwareActivity) context).findViewById(R.id.trade_row_content);
    }

    public static View findTertiaryView(Context context) {
        return ((ConnectionAwareActivity) context).findViewById(R.id.header_primary);
    }

    public static View findQuaternaryView(Context context) {
        return ((ConnectionAwareActivity) context).findViewById(R.id.header_secondary);
    }

    public static View findSenaryView(Context context) {
        return ((ConnectionAwareActivity) context).findViewById(R.id.logging_drawer_layout) ;
    }
    /**
     * The result is typed as CompoundButton through findViewById's generic return, so a view of
     * another type under this id fails with ClassCastException when it is returned.
     */
    public static CompoundButton findToggleCheckBox(Context context) {
        return ((ConnectionAwareActivity) context).findViewById(R.id.switch_websocket) ;
    }

}

/*
 * Animation listener that acts only when the animation ends: it re-enables the activity's order
 * layout, hides it with GONE, and clears the activity's hasOrders flag.
 */
package com.pribeza.finsamobile;

import android.view.View;
import android.view.animation.Animation;

class CollapseAnimationListener implements Animation.AnimationListener {
    final MarketDetailActivity activity;

    CollapseAnimationListener(MarketDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The layout is re-enabled before it is hidden because MarketResponseCallback can disable
        // it, and it should be enabled the next time it is shown.
        MarketDetailActivity.getOrderLayout(activity).setEnabled(true);
        MarketDetailActivity.getOrderLayout(activity).setVisibility(View.GONE);
        activity.hasOrders = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

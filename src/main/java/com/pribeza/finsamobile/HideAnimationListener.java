/*
 * Animation listener whose end handler does the same as CollapseAnimationListener's. It re-enables
 * and hides the activity's order layout and clears hasOrders, and it ignores start and repeat
 * events.
 */
package com.pribeza.finsamobile;

import android.view.View;
import android.view.animation.Animation;

class HideAnimationListener implements Animation.AnimationListener {
    final MarketDetailActivity activity;

    HideAnimationListener(MarketDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        MarketDetailActivity.getOrderLayout(activity).setEnabled(true);
        MarketDetailActivity.getOrderLayout(activity).setVisibility(View.GONE);
        activity.hasOrders = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

/*
 * Animation listener that, once a hide animation ends, re-enables the activity's order layout,
 * sets it to GONE so it takes no space, and clears the activity's hasOrders flag; start and repeat
 * events do nothing.
 */
package com.pribeza.finsamobile;

import android.view.View;
import android.view.animation.Animation;

class ButtonHideListener implements Animation.AnimationListener {
    final MarketDetailActivity activity;

    ButtonHideListener(final MarketDetailActivity activity) {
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

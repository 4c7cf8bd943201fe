package com.pribeza.finsamobile;

import android.view.View;
import android.view.animation.Animation;

/**
 * When the hide animation ends, the deal panel is enabled again, removed from layout with GONE,
 * and prices are flagged as not loaded.
 */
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
        MarketDetailActivity.getDealPanel(activity).setEnabled(true);
        MarketDetailActivity.getDealPanel(activity).setVisibility(View.GONE);
        MarketDetailActivity.setPricesLoaded(activity, false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

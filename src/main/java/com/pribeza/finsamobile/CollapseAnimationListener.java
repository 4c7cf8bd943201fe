package com.pribeza.finsamobile;

import android.view.View;
import android.view.animation.Animation;

/**
 * This does the same end steps as HideAnimationListener: the panel is re-enabled, set to GONE, and
 * prices are flagged as not loaded.
 */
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
        MarketDetailActivity.getDealPanel(activity).setEnabled(true);
        MarketDetailActivity.getDealPanel(activity).setVisibility(View.GONE);
        MarketDetailActivity.setPricesLoaded(activity, false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

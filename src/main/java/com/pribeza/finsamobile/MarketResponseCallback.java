/*
 * Retrofit callback that applies a freshly fetched Market to MarketDetailActivity. It first reads
 * the bet and this user's order from the market already held, then swaps in the response body. In
 * some cases it saves the new market to Realm together with a watchlist entry. It then resets the
 * closing flag, repopulates the screen and subscribes to live prices. The loading dialog is
 * dismissed on error, on failure and at the end of normal processing, but not on the isLoading
 * early return or when the activity finishes because the market has no name.
 */
package com.pribeza.finsamobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pribeza.finsamobile.pricing.PriceConnectionHandler;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.User;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.ToastWrapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import io.realm.Realm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class MarketResponseCallback implements Callback<Market> {
    final MarketDetailActivity activity;

    MarketResponseCallback(MarketDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<Market> call, Response<Market> response) {
        // An HTTP error only logs the message and dismisses the dialog, and the activity keeps its
        // previous market.
        if (!response.isSuccessful()) {
            Log.e("pribeza", "" + response.message());
            activity.dismissLoadingDialog();
            return;
        }

        // While the activity is loading, the response is dropped and the dialog stays up.
        if (activity.isLoading)
            return;


        // A body with no market name ends the activity with RESULT_OK and has_trade set to true.
        // When closingAllBets is set, processing continues with that body instead.
        if (response.body().getMarketName() == null && !activity.closingAllBets) {
            ToastWrapper.makeTextWithDuration(this.activity.context, "Market is currently not available. #" + activity.marketId, Toast.LENGTH_LONG).show();
            Intent data = new Intent();
            data.putExtra("has_trade", true);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
            return;
        }

        // The Realm may have been closed since the request started, so a fresh instance is opened
        // from the activity's configuration before any transaction uses it.
        if (this.activity.realm.isClosed()) {
            this.activity.realm = Realm.getInstance(this.activity.realmConfig);
        }

        try {
            // 99 is the order given to the new watchlist entry when the old market has no user
            // matching the stored username.
            int prevOrder = 99;

            // noBet stays true unless the previous market shows a display bet other than "0". With
            // no previous market it stays true, which forces the save branch below.
            boolean noBet = true;

            // Copy old orders
            if (this.activity.market != null) {
                if (this.activity.market.getDisplayBetPer() != null && !activity.market.getDisplayBetPer().equals("0")) {
                    noBet = false;
                }

                if (this.activity.market.getStatus() != null && !noBet && this.activity.market.getStatus().equals("-1"))
                    activity.isClosing = true;

                // If several users match the username, the order of the last one found is kept.
                for (int x = 0; x < this.activity.market.getUsers().size(); x++) {
                    User user = this.activity.market.getUsers().get(x);
                    if (user.getUsername().equals(
                            PreferencesManager.getUsername()
                    )) {
                        prevOrder = user.getOrder();
                    }
                }
            }

            // From here on the old market is replaced, and everything below reads the new body.
            this.activity.market = response.body();

            this.activity.marketName = (this.activity.market.getMarketName());

            // Example: an old display bet of "2.5" makes noBet false. If the new bet is then "1"
            // and the activity is initialized, the theme, the trading type and the Realm save are
            // all skipped.
            if (noBet || this.activity.market.getBetPer().equals("0") || !this.activity.initialized) {
                this.activity.applyTheme();
                this.activity.market.setMarketTradingType(PreferencesManager.getDefaultTrading());
                final int userOrder = prevOrder;

                // The market is copied first and then looked up again by the activity's marketId,
                // so the watchlist user and the order are attached to the stored copy.
                this.activity.realm.executeTransaction(realm -> {
                    realm.copyToRealm(MarketResponseCallback.this.activity.market);

                    if (MarketResponseCallback.this.activity.hasWatchlist) {
                        User defaultUser = new User(PreferencesManager.getUsername(), userOrder, PreferencesManager.getSelectedWatchlist());

                        realm.where(Market.class).equalTo("MarketID", MarketResponseCallback.this.activity.marketId).findFirst().getUsers().add(defaultUser);
                        realm.where(Market.class).equalTo("MarketID", MarketResponseCallback.this.activity.marketId).findFirst().setOrder(userOrder);
                    }
                });
            }

            // Boolean.parseBoolean gives false for null or any text other than "true" in any case.
            // A status of "-1" then forces isClosing to true, whatever the tradable value was.
            this.activity.isClosing = Boolean.parseBoolean(this.activity.market.getTradable());

            if (this.activity.market.getStatus() != null && this.activity.market.getStatus().equals("-1"))
                activity.isClosing = true;

            // populateMarket runs only after market, marketName and isClosing have all been set.
            this.activity.populateMarket();
            this.activity.buyManualMode = true;

            // When closing all bets, the order layout is shown. If the market is not closing, the
            // layout is also disabled, recoloured and followed by a closed toast.
            if (this.activity.closingAllBets) {
                MarketDetailActivity.getOrderLayout(activity).setVisibility(View.VISIBLE);
                if (!activity.isClosing) {
                    MarketDetailActivity.getOrderLayout(activity).setEnabled(false);
                    // The cast requires the layout's background to be a GradientDrawable.
                    GradientDrawable bgShape = (GradientDrawable) MarketDetailActivity.getOrderLayout(activity).getBackground();
                    bgShape.setColor(Color.parseColor("#9a9a9a"));
                    ToastWrapper.makeTextWithDuration(this.activity, "Market closed.", Toast.LENGTH_SHORT).show();
                }
            }

            try {
                // Subscribe prices
                PriceConnectionHandler priceConnectionHandler = PriceConnectionHandler.instance;
                // If no PriceConnectionHandler instance exists, no subscription is made. The quote
                // id is narrowed to int.
                if (priceConnectionHandler != null) {
                    priceConnectionHandler.subscribeQuote((int) this.activity.market.getQuoteID());
                }

            } catch (Exception e) {
                // Any exception while subscribing is shown to the user and reported to Crashlytics
                // with the market id and the market serialized as JSON.
                ToastWrapper.makeTextWithDuration(this.activity, this.activity.getString(R.string.msg_market_unavailable), Toast.LENGTH_SHORT).show();
                FirebaseCrashlytics.getInstance().setCustomKey("MarketID", this.activity.market.getMarketID());
                FirebaseCrashlytics.getInstance().setCustomKey("Market Json", new Gson().toJson(this.activity.market));
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                // The dialog is dismissed whether or not the subscription succeeded.
                activity.dismissLoadingDialog();
            }
        }catch (IllegalStateException ex){
            // An IllegalStateException is printed and swallowed, and the loading dialog is
            // dismissed.
            ex.printStackTrace();
            activity.dismissLoadingDialog();
        }
    }

    @Override
    public void onFailure(Call<Market> call, Throwable t) {
        // A network failure only logs the message and dismisses the dialog.
        Log.e("error", "" + t.getMessage());
        activity.dismissLoadingDialog();
    }
}

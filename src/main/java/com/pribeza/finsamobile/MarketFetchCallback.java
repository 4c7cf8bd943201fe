/*
 * Handles the Retrofit reply for one market fetch and applies it to the owning
 * MarketDetailActivity. A transport failure or non-2xx reply only logs and dismisses the loading
 * dialog. A reply that comes while the activity is loading is dropped. A body with no market name
 * finishes the activity unless all bets are being closed. Otherwise it replaces owner.market and,
 * when the header must be reset, stores the market in Realm with the user's watchlist entry; it
 * then recomputes isClosing, repopulates the screen and subscribes to the quote's price feed.
 */
package com.pribeza.finsamobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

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

class MarketFetchCallback implements Callback<Market> {
    private final MarketDetailActivity owner;

    MarketFetchCallback(final MarketDetailActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Call<Market> call, Throwable t) {
        Log.e("error", t.getMessage() + "");

        owner.dismissLoadingDialog();
    }

    @Override
    public void onResponse(@NonNull Call<Market> call, @NonNull Response<Market> response) {
        if (!response.isSuccessful()) {
            Log.e("pribeza", response.message() + "");
            owner.dismissLoadingDialog();
            return;
        }

        // A reply that arrives while owner.isLoading is set is dropped without touching the dialog
        // or the market.
        if (owner.isLoading) {
            return;
        }

        // response.body() is dereferenced without a check. A null market name ends the screen, and
        // the caller gets RESULT_OK with has_trade=true, unless closingAllBets is set; in that
        // case handling goes on and the order layout below is still shown.
        if (response.body().getMarketName() == null && !owner.closingAllBets) {
            ToastWrapper.makeTextWithDuration(owner.context, "The market is currently unavailable.", Toast.LENGTH_LONG)
                .show();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("has_trade", true);
            owner.setResult(Activity.RESULT_OK, returnIntent);
            owner.finish();

            return;
        }

        try {
            // The owner's Realm is reopened from owner.realmConfig if it is closed, so the
            // transaction below does not run against a closed instance.
            if (owner.realm.isClosed()) {
                owner.realm = Realm.getInstance(owner.realmConfig);
            }

            // resetHeader is read from the previous market before it is replaced. It is true when
            // there is no previous market, when either bet-per value is null or "0", or when the
            // activity is not initialized; for example, a previous BetPer of "0" forces a reset.
            boolean resetHeader = owner.market == null || owner.market.getDisplayBetPer() == null ||
                    owner.market.getBetPer() == null ||
                    owner.market.getBetPer().equals("0") || owner.market.getDisplayBetPer().equals("0") ||
                    !owner.initialized;

            if (!resetHeader
                && owner.market.getStatus() != null
                && owner.market.getStatus().equals("-1")) {
                owner.isClosing = true;
            }

            // 99 is the default watchlist position when there is no previous market or when no
            // user in it has the stored username. If several users match, the last one wins.
            int lastWatchlistSequence = 99;
            if (owner.market != null) {
                for (int a = 0; a < owner.market.getUsers().size(); a++) {
                    User tempUser = owner.market.getUsers().get(a);
                    if (tempUser.getUsername().equals(PreferencesManager.getUsername())) {
                        lastWatchlistSequence = tempUser.getOrder();
                    }
                }
            }

            owner.market = response.body();

            owner.marketName = (owner.market.getMarketName());

            if (resetHeader) {
                // Refresh theme.
                owner.applyTheme();

                // Carry the watchlist order over from the previous market data.
                owner.market.setMarketTradingType(PreferencesManager.getDefaultTrading());
    
                // A lambda may capture only effectively final locals, hence this copy of
                // lastWatchlistSequence.
                int wlSequenceFinal = lastWatchlistSequence;
                // The transaction copies the new market into Realm. When the activity has a
                // watchlist, it also adds a User row for the current user and selected watchlist
                // and sets the stored market's order to the carried-over position. Both lookups
                // are by owner.marketId.
                owner.realm.executeTransaction(bgRealm -> {
                    bgRealm.copyToRealm(owner.market);

                    if (owner.hasWatchlist) {
                        Market marketRealm = bgRealm.where(Market.class)
                                .equalTo("MarketID", owner.marketId)
                                .findFirst();
    
                        marketRealm.getUsers().add(
                                new User(PreferencesManager.getUsername(), wlSequenceFinal, PreferencesManager.getSelectedWatchlist())
                        );
    
                        Market marketRealm2 = bgRealm.where(Market.class)
                                .equalTo("MarketID", owner.marketId)
                                .findFirst();
    
                        marketRealm2.setOrder(wlSequenceFinal);
                    }
                });
            }

            // isClosing is rebuilt from the new market. Boolean.parseBoolean gives true only for
            // "true", ignoring case, and false for null; status "-1" then forces it to true.
            owner.isClosing = Boolean.parseBoolean(owner.market.getTradable());

            if (owner.market.getStatus() != null
                    && owner.market.getStatus().equals("-1")) {
                owner.isClosing = true;
            }

            owner.populateMarket();

            owner.buyManualMode = true;
        
            // When all bets are being closed, the order layout is shown. If isClosing is false,
            // the layout is disabled and its background turned grey; the cast requires that
            // background to be a GradientDrawable.
            if (owner.closingAllBets) {
                MarketDetailActivity.getOrderLayout(owner).setVisibility(View.VISIBLE);

                if (!owner.isClosing) {
                    //Disable the buttons if the market is not tradable.
                    MarketDetailActivity.getOrderLayout(owner).setEnabled(false);
                    GradientDrawable bgShape = (GradientDrawable) MarketDetailActivity.getOrderLayout(owner).getBackground();
                    bgShape.setColor(Color.parseColor("#9a9a9a"));
                }
            }
        } catch (IllegalStateException ignored) {
            // An IllegalStateException anywhere in the block above ends handling: the dialog is
            // dismissed and no price subscription is made.
            owner.dismissLoadingDialog();
            return;
        }

        try {
            // The quote id is narrowed to int before subscribing. On any failure the user gets a
            // toast, and the market id, the market as Gson JSON and the exception are sent to
            // Crashlytics.
            PriceConnectionHandler.instance.subscribeQuote((int) owner.market.getQuoteID());
        }
        catch(Exception e) {
            ToastWrapper.makeTextWithDuration(owner, "Market feed is currently not available. Please try again later.", Toast.LENGTH_SHORT)
                .show();
    
            FirebaseCrashlytics.getInstance().setCustomKey("MarketID", owner.market.getMarketID());
            String jsonMarket = new Gson().toJson(owner.market);
            FirebaseCrashlytics.getInstance().setCustomKey("Market Json", jsonMarket);
    
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // finally dismisses the dialog whether or not the subscription succeeded.
            owner.dismissLoadingDialog();
        }
    }
}

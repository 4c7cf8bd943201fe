/*
 * Refreshes the locally stored market catalogue from a get-all-markets response and reconciles the
 * activity's current market list with it. Inside one Realm transaction it replaces every
 * MarketGroupInfo and MarketBrief row, then checks each entry of mainActivity.markets against the
 * new briefs. Entries with no brief are collected in hiddenMarketIndexes and deleted; entries
 * whose quote ID changed get the new quote, subscription flag and super group, and are subscribed
 * for prices. It then renames stored Market rows from their briefs and, after the transaction,
 * reapplies the watchlists. The activity's realm, markets, hiddenMarketIndexes and
 * watchlistAdapter are shared state read and written here.
 */
package com.pribeza.finsamobile;

import android.util.Log;

import com.pribeza.finsamobile.pricing.PriceConnectionHandler;
import com.pribeza.finsamobile.rest.models.GetAllMarketResponse;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.MarketBrief;
import com.pribeza.finsamobile.rest.models.MarketGroupInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.sentry.Sentry;

import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class MarketGroupResponseCallback implements Callback<GetAllMarketResponse> {
    final MainActivity mainActivity;

    MarketGroupResponseCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onResponse(Call<GetAllMarketResponse> call, final Response<GetAllMarketResponse> response) {
        try {
            // A non-success response leaves the stored data untouched and applies no watchlists.
            if (!response.isSuccessful()) {
                return;
            }

            // The transaction needs an open Realm, so a closed instance on the activity is
            // replaced with a new one built from the activity's configuration.
            if (mainActivity.realm.isClosed()) {
                mainActivity.realm = Realm.getInstance(mainActivity.realmConfig);
            }

            Log.d("pribeza", "Update MarketGroupInfo");
            final MarketGroupResponseCallback self = this;
            mainActivity.realm.executeTransaction(
                    realm -> {
                        // Replace the stored group and market briefs with the fresh response
                        realm.delete(MarketGroupInfo.class);
                        realm.copyToRealm(response.body().GetAllMarketGroupInfos());
                        realm.delete(MarketBrief.class);
                        realm.copyToRealm(response.body().GetAllMarketInfos());

                        // Markets are matched to briefs by their market ID as a string. A null
                        // markets list skips the reconciliation, the deletions, the renaming and
                        // the adapter refresh, though the brief tables are still replaced.
                        if (self.mainActivity.markets != null) {
                            for (int i = 0; i < self.mainActivity.markets.size(); i++) {
                                MarketBrief brief =
                                        realm.where(MarketBrief.class)
                                                .equalTo(
                                                        "ID",
                                                        String.valueOf(self.mainActivity.markets.get(i).getMarketID()))
                                                .findFirst();

                                if (brief == null) {
                                    // Positions without a brief are only recorded here, not
                                    // deleted, so later indices in this loop still point at the
                                    // same entries.
                                    self.mainActivity.hiddenMarketIndexes.add(i);
                                    // The report names the stored market at this position, and is
                                    // sent only for positions within the response's brief list.
                                    if (i < response.body().GetAllMarketInfos().size()) {
                                        Sentry
                                                .captureMessage(
                                                        "Market from popular markets does not exist. MID: "
                                                                + self.mainActivity.markets.get(i).getMarketID());
                                    }
                                } else {
                                    try {
                                        // When the brief's quote ID differs from the stored one,
                                        // the market takes the new quote, subscription flag and
                                        // super group, and the price feed is subscribed to the new
                                        // quote. For example, a stored quote 10 with a brief QID
                                        // of 12 ends with quote 12 subscribed.
                                        if (!brief.getQID().equals(self.mainActivity.markets.get(i).getQuoteID())) {
                                            self.mainActivity
                                                    .markets
                                                    .get(i)
                                                    .setQuoteID(brief.getQID());
                                            self.mainActivity
                                                    .markets
                                                    .get(i)
                                                    .setSubscription(brief.getSUB().equals("1"));
                                            self.mainActivity
                                                    .markets
                                                    .get(i)
                                                    .setSuperGroupID(brief.getSID());
                                            PriceConnectionHandler.instance
                                                    .subscribeQuote(
                                                            (int) self.mainActivity.markets.get(i).getQuoteID());
                                        }

                                        // Even with an unchanged quote, a non-null SUB refreshes
                                        // the subscription flag, which is true only for "1", and
                                        // the super group ID. An exception while updating one
                                        // market is recorded to Crashlytics, and the loop
                                        // continues with the next position.
                                        if (brief.getSUB() != null) {
                                            self.mainActivity
                                                    .markets
                                                    .get(i)
                                                    .setSubscription(brief.getSUB().equals("1"));
                                            self.mainActivity
                                                    .markets
                                                    .get(i)
                                                    .setSuperGroupID(brief.getSID());
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }

                            try {
                                    // Indices are deleted from highest to lowest so that each
                                    // removal leaves the positions still to be removed unshifted.
                                    // For example, hidden indexes [1, 3] delete 3 first and then
                                    // 1, and any index outside the list is skipped.
                                    Collections.sort(self.mainActivity.hiddenMarketIndexes, Collections.reverseOrder());
                                    for (int idx : self.mainActivity.hiddenMarketIndexes) {
                                        if (idx >= 0 && idx < self.mainActivity.markets.size()) {
                                            self.mainActivity.markets.deleteFromRealm(idx);
                                        }
                                    }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            if (self.mainActivity.watchlistAdapter != null) {
                                self.mainActivity.watchlistAdapter.notifyDataSetChanged();
                            }
                            // Indices are cleared whether or not an adapter exists.
                            self.mainActivity.hiddenMarketIndexes.clear();

                            // Every stored Market, in name order, takes its display name from the
                            // brief with the same ID. A missing brief is reported to Sentry and
                            // leaves the name as it was. The adapter is notified after each
                            // rename.
                            for (Market m : realm.where(Market.class).sort("MarketName").findAll()) {
                                MarketBrief brief =
                                        realm.where(MarketBrief.class)
                                                .equalTo("ID", String.valueOf(m.getMarketID()))
                                                .findFirst();
                                if (brief == null) {
                                    Sentry
                                            .captureMessage("Market Brief does not exist. MarketID: " + m.getMarketID());
                                } else {
                                    m.setMarketName(brief.getN());
                                    if (self.mainActivity.watchlistAdapter != null) {
                                        self.mainActivity.watchlistAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    });

            // This runs only after the transaction has finished, so the watchlists see the
            // replaced briefs and the renamed markets.
            mainActivity.applyWatchlists(null);
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught. It is printed, and any remaining steps,
            // including applyWatchlists, are skipped.
            e.printStackTrace();
        }
    }

    /**
     * A failed request is ignored, and the stored data stays as it was.
     */
    @Override
    public void onFailure(Call<GetAllMarketResponse> call, Throwable t) {

    }
}

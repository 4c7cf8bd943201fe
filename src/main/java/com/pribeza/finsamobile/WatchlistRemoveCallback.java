/*
 * Retrofit callback for removing the current market from the user's selected watchlist. On
 * success, a single Realm transaction deletes the market's user entries that match both the stored
 * username and the selected watchlist. It then clears hasWatchlist, switches the favourite icon to
 * the add icon and confirms with a toast. On a network failure the icon goes back to ic_watchlist
 * and local data is not touched.
 */
package com.pribeza.finsamobile;

import android.util.Log;
import android.widget.Toast;

import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.Response;
import com.pribeza.finsamobile.rest.models.User;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.ToastWrapper;

import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;

class WatchlistRemoveCallback implements Callback<Response> {
    final MarketDetailActivity activity;

    WatchlistRemoveCallback(MarketDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
        // On an HTTP error the favourite icon returns to ic_watchlist and the local data is left unchanged.
        if (!response.isSuccessful()) {
            Log.e("pribeza", "" + response.message());
            ToastWrapper.makeTextWithDuration(this.activity.context, "Failed to remove. Please try again.", Toast.LENGTH_SHORT).show();
            MarketDetailActivity.getOptionsMenu(this.activity).findItem(R.id.action_favorite).setIcon(R.drawable.ic_watchlist);
            return;
        }

        this.activity.realm.executeTransaction(realm -> {
            try {
                // The query finds a market whose users include this username. The loop below also
                // requires the watchlist to match, so the same user's entries for other watchlists
                // are kept.
                Market market = realm.where(Market.class).equalTo("MarketID", this.activity.marketId).equalTo("users.username", PreferencesManager.getUsername()).findFirst();

                if (market != null) {
                    // Every matching entry is removed, not just the first one.
                    for (Iterator<User> iterator = market.getUsers().iterator(); iterator.hasNext(); ) {
                        User user = iterator.next();

                        if (user.getUsername().equals(PreferencesManager.getUsername()) && user.getWatchlist().equals(PreferencesManager.getSelectedWatchlist()))
                            iterator.remove();
                    }
                }

            } catch (Exception ex) {
                // Errors during lookup or removal are printed and swallowed, and the finally block
                // still updates the UI and toasts as if the removal succeeded.
                ex.printStackTrace();
            } finally {
                // hasWatchlist is cleared even when no matching market or entry was found.
                this.activity.hasWatchlist = false;
                MarketDetailActivity.getOptionsMenu(this.activity).findItem(R.id.action_favorite).setIcon(R.drawable.ic_watchlist_add);
                ToastWrapper.makeTextWithDuration(this.activity, MarketDetailActivity.getMarketName(this.activity) + " has been removed from " + PreferencesManager.getSelectedWatchlist() + " Watchlist", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onFailure(Call<Response> call, Throwable t) {
        ToastWrapper.makeTextWithDuration(this.activity.context, "Failed to remove. Please try again.", Toast.LENGTH_SHORT).show();
        MarketDetailActivity.getOptionsMenu(this.activity).findItem(R.id.action_favorite).setIcon(R.drawable.ic_watchlist);
    }
}

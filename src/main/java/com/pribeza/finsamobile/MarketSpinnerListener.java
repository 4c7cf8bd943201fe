/*
 * Reacts to a choice in the watchlist spinner, and only asks the user to wait while the watchlist
 * recycler is not yet set up. Choosing the entry that matches a fixed string resource opens a
 * dialog to name a new watchlist, unless the label list already holds 12 or more entries. The new
 * name is inserted into TradingManager.currencyLabels and saved as the selected watchlist, and the
 * browse screen is opened to pick markets. Any other choice becomes the selected watchlist,
 * unsubscribing the current markets' quotes if it changed, and the activity then reloads open
 * bets, markets, the adapter and prices.
 */
package com.pribeza.finsamobile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pribeza.finsamobile.pricing.PriceConnectionHandler;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.TradingManager;
import com.jaredrummler.materialspinner.MaterialSpinner;

class MarketSpinnerListener implements MaterialSpinner.OnItemSelectedListener<String> {
    final MainActivity mainActivity;

    MarketSpinnerListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onItemSelected(final MaterialSpinner spinner, int position, long id, final String item) {
        if (!(mainActivity.watchlistRecycler == null)) {
            if (item != null && item.equals(mainActivity.getString(2131951644))) {
                // The spinner is set back to the previously selected watchlist, so the add entry
                // does not stay selected.
                mainActivity.currencySpinner.setSelectedIndex(mainActivity.selectedWatchlistIndex);
                // A label list of 12 or more entries blocks adding another; the dialog's button
                // only closes it.
                if (TradingManager.currencyLabels.size() >= 12) {
                    new AlertDialog.Builder(
                            mainActivity.activityContext, 2132017496)
                            .setTitle("Watchlist limit reached")
                            .setMessage("You have reached the limit for the number of watchlist you can add. Please remove some and try again.")
                            .setCancelable(false)
                            .setPositiveButton(
                                    "Ok",
                                    new NoOpDialogClickListener(this))
                            .show();
                    return;
                }

                LayoutInflater inflater = LayoutInflater.from(mainActivity.activityContext);
                View dialogView = inflater.inflate(2131558733, null);

                final AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(mainActivity.activityContext, 2132017496);
                alertDialogBuilder.setView(dialogView);

                final EditText userInput = dialogView.findViewById(R.id.editTextDialogUserInput);

                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton(
                                "Add",
                                (dialog, id12) -> {
                                    String userText = userInput.getText().toString();
                                    // The new name goes before the last two labels, which keeps
                                    // those two at the end. For example, with 5 labels it is
                                    // inserted at index 3, and with fewer than 2 labels it goes to
                                    // index 0.
                                    int customSpinnerSize = TradingManager.currencyLabels.size() - 2;
                                    customSpinnerSize = customSpinnerSize < 0 ? 0 : customSpinnerSize;
                                    TradingManager.currencyLabels.add(customSpinnerSize, userText);
                                    // The new watchlist is selected and marked as changed before
                                    // the browse screen is started with request code 1228.
                                    PreferencesManager.setSelectedWatchlist(userText);
                                    PreferencesManager.setHasWatchlistChanges(true);
                                    Intent intent = new Intent(mainActivity.activityContext, BrowseActivity.class);
                                    mainActivity.startActivityForResult(intent, 1228);
                                    mainActivity.overridePendingTransition(
                                            2130772041, 2130772044);
                                    Toast.makeText(
                                            mainActivity, "Select a market to watch.", Toast.LENGTH_SHORT)
                                            .show();
                                })
                        .setNegativeButton(
                                "Cancel",
                                (dialog, id1) -> dialog.cancel());

                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
                // The keyboard is brought up for the name field right after the dialog is shown.
                // The cast requires the activity context to be an Activity.
                TradingManager.showKeyboard(userInput, (Activity) mainActivity.activityContext);

                return;
            }

            // The label at this position is compared with the watchlist selected so far, so the
            // old markets are unsubscribed only when the selection changes; then the item is saved.
            mainActivity.selectedWatchlistIndex = position;
            if (!TradingManager.currencyLabels
                    .get(position)
                    .equals(PreferencesManager.getSelectedWatchlist())) {
                // Unsubscribing runs off the main thread as one background task per market, each
                // capturing its quote ID as an int.
                for (final Market market : mainActivity.markets) {
                    final int quoteID = (int) market.getQuoteID();
                    AsyncTask.execute(
                            () -> PriceConnectionHandler.instance.unsubscribeQuote(quoteID));
                }
            }
            PreferencesManager.setSelectedWatchlist(item);

            // With the new selection saved, open bets are resubscribed, and then the markets, the
            // adapter and the prices are reloaded in this order.
            new MainActivity.OpenBetSubscriber().subscribeOpenBets();
            mainActivity.loadMarkets();
            mainActivity.setupWatchlistAdapter();
            mainActivity.refreshMarketPrices();
        } else {
            // Without a watchlist recycler the selection is ignored, and only this message is
            // shown.
            Toast.makeText(
                    mainActivity.activityContext,
                    "Please wait while loading the market..",
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
}

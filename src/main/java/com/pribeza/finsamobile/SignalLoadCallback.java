/*
 * Receives results from the signal service for MainActivity. Loaded signal markets are copied into
 * TradingManager.signalMarkets and then, on the UI thread, handed to the signal adapter, while an
 * error is only logged. Both paths attach the signal adapter to its recycler on the UI thread if
 * none is set yet.
 */
package com.pribeza.finsamobile;

import android.util.Log;

import com.pribeza.finsamobile.signals.SignalService;
import com.pribeza.finsamobile.signals.models.SignalMarket;
import com.pribeza.finsamobile.util.TradingManager;

import java.util.ArrayList;
import java.util.List;

class SignalLoadCallback implements SignalService.SignalListener {
    final MainActivity mainActivity;

    SignalLoadCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onError(String error) {
        Log.e("signal", "Error loading signals: " + error);
        final SignalLoadCallback self = this;
        mainActivity.runOnUiThread(() -> {
            if (self.mainActivity.signalRecycler.getAdapter() == null)
                self.mainActivity.signalRecycler.setAdapter(self.mainActivity.signalAdapter);
        });
    }

    @Override
    public void onSignalsLoaded(List<? extends SignalMarket> signalMarkets) {
        // A new list is stored, so later changes to the passed list do not reach the shared field.
        // The adapter is given that shared field, not the argument.
        TradingManager.signalMarkets = new ArrayList<>(signalMarkets);
        final SignalLoadCallback self = this;
        mainActivity.runOnUiThread(() -> {
            if (self.mainActivity.signalRecycler.getAdapter() == null)
                self.mainActivity.signalRecycler.setAdapter(self.mainActivity.signalAdapter);
            self.mainActivity.signalAdapter.setData(TradingManager.signalMarkets);
            Log.d("signal", "Signal Size is: " + TradingManager.signalMarkets.size());
        });
    }
}

/*
 * Receives the server's reply after the user accepts a requote in the dialog built by
 * PollReferralCallback, and reaches the trade details through that callback's task. A non-2xx
 * reply is only logged. A successful reply tracks an accepted event and then shows the result
 * through showResultAndFinish, worded as for a status 2 fill. Transport failures are ignored.
 */
package com.pribeza.finsamobile;

import android.util.Log;

import androidx.annotation.NonNull;

import com.pribeza.finsamobile.rest.models.TradeRequest;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RequoteAcceptCallback implements  Callback<TradeRequest> {
    /**
     * The poll callback that created this one; only its task field is used, for the activity, the
     * trade details and showResultAndFinish.
     */
    final PollReferralCallback callback;

    RequoteAcceptCallback(final PollReferralCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(@NonNull Call<TradeRequest> call, @NonNull Response<TradeRequest> response) {
        // A non-2xx reply logs its message and stops; the body is not read and nothing is shown to
        // the user.
        if (!response.isSuccessful()) {
            Log.e("pribeza", response.message() + "");
            return;
        }
        
        // Tracking errors are swallowed so the result below is still shown.
        try{
            Map<String, String> logEvent = new HashMap<>();
            logEvent.put("Market", MarketDetailActivity.getMarketName(callback.task.activity));
            logEvent.put("Stake", MarketDetailActivity.ReferralPollTask.getStatusText(callback.task));
            logEvent.put("Direction", MarketDetailActivity.ReferralPollTask.getHedgeEnabled(callback.task) ? "BUY" : "SELL");
            App.trackEvent("M Close Requote Accepted", logEvent);
        }
        catch(Exception ignored){

        }

        // An opening trade reads "Trade Executed … opened", a closing one "Position Closed …
        // closed". The side picks Buy over Sell.
        callback.task.showResultAndFinish(callback.task.activity.context,
                        (MarketDetailActivity.ReferralPollTask.getGuaranteeEnabled(callback.task)
                                ? ("Trade Executed\n" + (MarketDetailActivity.ReferralPollTask.getHedgeEnabled(callback.task) ? "Buy " : "Sell ") + MarketDetailActivity.ReferralPollTask.getStatusText(callback.task) + " @ " + MarketDetailActivity.ReferralPollTask.getRedirectTarget(callback.task) + " opened")
                                : ("Position Closed\n"
                                + (MarketDetailActivity.ReferralPollTask.getHedgeEnabled(callback.task) ? "Buy " : "Sell ")
                                + MarketDetailActivity.ReferralPollTask.getStatusText(callback.task) + " @ "
                                + MarketDetailActivity.ReferralPollTask.getRedirectTarget(callback.task)
                                + " closed"))
                );
    }

    /**
     * An empty body: a transport failure leaves the screen as it is, with no message or retry.
     */
    @Override
    public void onFailure(@NonNull Call<TradeRequest> call, @NonNull Throwable t) {

    }
}

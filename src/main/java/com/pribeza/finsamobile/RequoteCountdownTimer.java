/*
 * Counts down a requote offer's validity. On every tick it rewrites the requote dialog's message
 * with the seconds left; when time runs out it dismisses the dialog and tracks an expired event.
 * It reads the trade details from the poll callback's task and the offer price from the poll
 * response it was built with.
 */
package com.pribeza.finsamobile;

import android.os.CountDownTimer;

import androidx.appcompat.app.AlertDialog;

import com.pribeza.finsamobile.rest.models.PollReferralResponse;

import java.util.HashMap;
import java.util.Map;

class RequoteCountdownTimer extends CountDownTimer {
    final PollReferralCallback callback;
    final AlertDialog dialog;
    final PollReferralResponse response;

    RequoteCountdownTimer(final PollReferralCallback callback,
                          long runLengthMs,
                          long tickLengthMs,
                          AlertDialog dialog,
                          PollReferralResponse response) {
        // Both lengths are in milliseconds; PollReferralCallback passes the offer's seconds times
        // 1000 and a 1000 ms tick.
        super(runLengthMs, tickLengthMs);
        this.callback = callback;
        this.dialog = dialog;
        this.response = response;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Seconds left use integer division, so 14999 ms remaining shows as 14.
        dialog.setMessage(String.format("Submitted %s%s %s Trade at %s \n\nStatus: Requoted at %s \n\n(valid for %d seconds)",
                callback.task.activity.market.getCurrency(),
                MarketDetailActivity.ReferralPollTask.getStatusText(callback.task),
                MarketDetailActivity.ReferralPollTask.getHedgeEnabled(callback.task) ? "Buy" : "Sell",
                MarketDetailActivity.ReferralPollTask.getRedirectTarget(callback.task),
                response.getOfferPrice(),
                millisUntilFinished / 1000));
    }

    @Override
    public void onFinish() {
        // Nothing in these classes cancels the timer when the user answers, so the dialog is
        // dismissed and the expired event tracked even after Accept or Reject.
        dialog.dismiss();
        
        try{
            Map<String, String> logEvent = new HashMap<>();
            logEvent.put("Market", MarketDetailActivity.getMarketName(callback.task.activity));
            logEvent.put("Stake", MarketDetailActivity.ReferralPollTask.getStatusText(callback.task));
            logEvent.put("Direction", MarketDetailActivity.ReferralPollTask.getHedgeEnabled(callback.task) ? "BUY" : "SELL");
            App.trackEvent("M Close Requote Expired", logEvent);
        }
        catch(Exception ignored){
        
        }
    }
}

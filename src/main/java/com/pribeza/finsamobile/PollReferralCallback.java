/*
 * Handles each reply of the referral poll run by MarketDetailActivity.ReferralPollTask, reading
 * and clearing state on the task's activity. A null refreshTimer means polling has stopped, so
 * later replies are ignored. Transport failures and non-2xx replies log status -1, show an error
 * toast, cancel the timer and dismiss the dialogs. Status 0 changes nothing; 1 retitles the
 * progress dialog and polling goes on; any other status stops polling. Every nonzero status is
 * logged to analytics before the switch reports the outcome, and status 7 opens a requote dialog
 * whose Accept goes through RequoteAcceptCallback and whose countdown RequoteCountdownTimer runs.
 */
package com.pribeza.finsamobile;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.pribeza.finsamobile.rest.models.PollReferralResponse;
import com.pribeza.finsamobile.util.ToastWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PollReferralCallback implements Callback<PollReferralResponse> {
    /**
     * The poll task whose activity, trade details and result helper every branch uses;
     * RequoteAcceptCallback and RequoteCountdownTimer reach it through this field.
     */
    final MarketDetailActivity.ReferralPollTask task;

    PollReferralCallback(final MarketDetailActivity.ReferralPollTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(@NonNull Call<PollReferralResponse> call,
                           @NonNull Response<PollReferralResponse> response) {
        // refreshTimer doubles as the still-polling flag: each stop path in this class cancels it
        // and sets it to null, so a reply that lands after a stop does nothing.
        if (task.activity.refreshTimer == null) {
            return;
        }

        // A non-2xx reply ends polling the same way onFailure does.
        if (!response.isSuccessful()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Poll Referral");
            bundle.putInt("Status", -1);
            App.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

            ToastWrapper.makeTextWithDuration(task.activity.context, "There is an issue with the trade. Please try again.", Toast.LENGTH_LONG)
                    .show();
            Log.e(task.activity.getPackageName(), response.message() + "");
            task.activity.refreshTimer.cancel();
            task.activity.refreshTimer = null;

            // Each dialog is dismissed only if it exists and is showing, so a missing or already
            // hidden dialog is skipped.
            if (task.activity.progressDialog != null && task.activity.progressDialog.isShowing()) {
                task.activity.progressDialog.dismiss();
            }

            if (task.activity.loadingDialog != null && task.activity.loadingDialog.isShowing()) {
                task.activity.loadingDialog.dismiss();
            }
            task.activity.dismissLoadingDialog();

            return;
        }

        PollReferralResponse res = response.body();

        // Status 0 returns before any logging and leaves the timer running, so the next poll is
        // made.
        if (res.getStatus() == 0) {
            return;
        }

        if (res.getStatus() == 1) {
            // Status 1 keeps polling. progressDialog is used here without a null check, so it must
            // exist while polling runs.
            task.activity.progressDialog.setTitle("Picked up by dealer");
        } else {
            // Any status other than 0 and 1 is final: polling stops and the dialogs close before
            // the outcome is shown.
            task.activity.refreshTimer.cancel();
            task.activity.refreshTimer = null;

            if (task.activity.progressDialog != null && task.activity.progressDialog.isShowing()) {
                task.activity.progressDialog.dismiss();
            }

            if (task.activity.loadingDialog != null && task.activity.loadingDialog.isShowing()) {
                task.activity.loadingDialog.dismiss();
            }

            task.activity.dismissLoadingDialog();
        }

        //Response 7 requote always shows a pop up.
        //Response 2 trade is immediate.
        //Response 3 or 4, either trade is rejected by client or by dealer.
        //Reponses 5 and 6, either trade is expired or status reset.
        Bundle bundle = new Bundle();
        // Status carries the int and Status2 the same value as a string.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Poll Referral");
        bundle.putInt("Status", res.getStatus());
        bundle.putString("Status2", String.valueOf(res.getStatus()));
        App.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        switch (res.getStatus()) {
            case 2:
                // Status 2 passes a two-line message to showResultAndFinish. getGuaranteeEnabled
                // picks the opening wording over the closing one and getHedgeEnabled picks Buy
                // over Sell; for example, status text "5" and target "1.2" with both true give
                // "Trade Executed\nBuy 5 @ 1.2 opened".
                task.showResultAndFinish(task.activity.context,
                                (MarketDetailActivity.ReferralPollTask.getGuaranteeEnabled(task)
                                        ? ("Trade Executed\n" + (MarketDetailActivity.ReferralPollTask.getHedgeEnabled(task) ? "Buy " : "Sell ") + MarketDetailActivity.ReferralPollTask.getStatusText(task) + " @ " + MarketDetailActivity.ReferralPollTask.getRedirectTarget(task) + " opened")
                                        : ("Position Closed\n"
                                        + (MarketDetailActivity.ReferralPollTask.getHedgeEnabled(task) ? "Buy " : "Sell ")
                                        + MarketDetailActivity.ReferralPollTask.getStatusText(task) + " @ "
                                        + MarketDetailActivity.ReferralPollTask.getRedirectTarget(task)
                                        + " closed"))
                        );

                // Tracking is best-effort: any exception while building or sending the event is
                // swallowed, so it cannot stop the result flow.
                try{
                    Map<String, String> logEvent = new HashMap<>();
                    logEvent.put("Market", MarketDetailActivity.getMarketName(task.activity));
                    logEvent.put("Stake", MarketDetailActivity.ReferralPollTask.getStatusText(task));
                    logEvent.put("Direction", MarketDetailActivity.ReferralPollTask.getHedgeEnabled(task) ? "BUY" : "SELL");
                    App.trackEvent("M Requote Accepted", logEvent);
                }
                catch(Exception ignored){

                }

                break;
            case 3:
                // Statuses 3 and 4 show a non-cancelable dialog with the server's message, and its
                // Ok button only closes it. Both track the same rejected event.
                new AlertDialog.Builder(task.activity.context, R.style.AppTheme_MaterialDialogTheme)
                        .setTitle("Trade rejected by client")
                        .setMessage(res.getMessage())
                        .setCancelable(false)
                        .setPositiveButton("Ok", (dialog, which) -> {

                        })
                        .create().show();
    
                try{
                    Map<String, String> logEvent = new HashMap<>();
                    logEvent.put("Market", MarketDetailActivity.getMarketName(task.activity));
                    logEvent.put("Stake", MarketDetailActivity.ReferralPollTask.getStatusText(task));
                    logEvent.put("Direction", MarketDetailActivity.ReferralPollTask.getHedgeEnabled(task) ? "BUY" : "SELL");
                    App.trackEvent("M Requote Rejected", logEvent);
                }
                catch(Exception ignored){
        
                }

                break;
            case 4:
                // This case differs from case 3 only in the dialog title.
                new AlertDialog.Builder(task.activity.context, R.style.AppTheme_MaterialDialogTheme)
                        .setTitle("Trade rejected by dealer")
                        .setMessage(res.getMessage())
                        .setCancelable(false)
                        .setPositiveButton("Ok", (dialog, which) -> {

                        })
                        .create().show();
    
                try{
                    Map<String, String> logEvent = new HashMap<>();
                    logEvent.put("Market", MarketDetailActivity.getMarketName(task.activity));
                    logEvent.put("Stake", MarketDetailActivity.ReferralPollTask.getStatusText(task));
                    logEvent.put("Direction", MarketDetailActivity.ReferralPollTask.getHedgeEnabled(task) ? "BUY" : "SELL");
                    App.trackEvent("M Requote Rejected", logEvent);
                }
                catch(Exception ignored){

                }

                break;
            case 5:
                // Statuses 5 and 6 only show a toast and track an event; nothing is resubmitted.
                ToastWrapper.makeTextWithDuration(task.activity.context, "Trade expired. Please try again.", Toast.LENGTH_LONG)
                        .show();
    
                try{
                    Map<String, String> logEvent = new HashMap<>();
                    logEvent.put("Market", MarketDetailActivity.getMarketName(task.activity));
                    logEvent.put("Stake", MarketDetailActivity.ReferralPollTask.getStatusText(task));
                    logEvent.put("Direction", MarketDetailActivity.ReferralPollTask.getHedgeEnabled(task) ? "BUY" : "SELL");
                    App.trackEvent("M Requote Expired", logEvent);
                }
                catch(Exception ignored){

                }

                break;
            case 6:
                ToastWrapper.makeTextWithDuration(task.activity.context, "Trade reset. Please try again.", Toast.LENGTH_LONG)
                        .show();
                
                try{
                    Map<String, String> logEvent = new HashMap<>();
                    logEvent.put("Market", MarketDetailActivity.getMarketName(task.activity));
                    logEvent.put("Stake", MarketDetailActivity.ReferralPollTask.getStatusText(task));
                    logEvent.put("Direction", MarketDetailActivity.ReferralPollTask.getHedgeEnabled(task) ? "BUY" : "SELL");
                    App.trackEvent("M Requote Reset", logEvent);
                }
                catch(Exception ignored){

                }
                
                break;
            case 7:
                // Status 7 builds a non-cancelable requote dialog. The message shows currency and
                // status text run together, then the side, submitted target, offered price and
                // validity in seconds. RequoteCountdownTimer.onTick reuses this format string, so
                // the two must change together.
                AlertDialog requoteDialog = new AlertDialog.Builder(task.activity.context,
                    R.style.AppTheme_MaterialDialogTheme)
                    .setTitle("Requote")
                    .setMessage(String.format("Submitted %s%s %s Trade at %s \n\nStatus: Requoted at %s \n\n(valid for %d seconds)",
                            task.activity.market.getCurrency(),
                            MarketDetailActivity.ReferralPollTask.getStatusText(task),
                            MarketDetailActivity.ReferralPollTask.getHedgeEnabled(task) ? "Buy" : "Sell",
                            MarketDetailActivity.ReferralPollTask.getRedirectTarget(task),
                            res.getOfferPrice(),
                            res.getCountDownSec()))
                    .setCancelable(false)
                    .setPositiveButton("Accept", (dialog2, which) -> App.getApiClient().getService()
                            .acceptQuotePrice(MarketDetailActivity.ReferralPollTask.getUserToken(task),
                                    res.getReferralID(),
                                    MarketDetailActivity.ReferralPollTask.getReferralCode(task),
                                    res.getMarketID())
                            .enqueue(new RequoteAcceptCallback(this))
                    )
                    .setNegativeButton("Reject", (dialog2, which) -> {
                        
                        // Reject only tracks an event; nothing is sent to the server.
                        try{
                            Map<String, String> logEvent = new HashMap<>();
                            logEvent.put("Market", MarketDetailActivity.getMarketName(task.activity));
                            logEvent.put("Stake", MarketDetailActivity.ReferralPollTask.getStatusText(task));
                            logEvent.put("Direction", MarketDetailActivity.ReferralPollTask.getHedgeEnabled(task) ? "BUY" : "SELL");
                            App.trackEvent("M Close Requote Rejected", logEvent);
                        }
                        catch(Exception ignored){
            
                        }
                    })
                    .create();
                // The dialog is shown before the timer starts because the timer rewrites its
                // message and finally dismisses it.
                requoteDialog.show();
    
                // Countdown seconds are turned into milliseconds in long arithmetic, with one tick
                // per second; for example, 15 gives a 15000 ms run.
                new RequoteCountdownTimer(this, res.getCountDownSec() * 1000L, 1000L, requoteDialog, res)
                    .start();

                break;

            // Status 1 and any unlisted code end here with nothing more to do.
            default:
                break;
        }
    }

    @Override
    public void onFailure(@NonNull Call<PollReferralResponse> call, @NonNull Throwable t) {
        // Same stop guard as in onResponse.
        if (task.activity.refreshTimer == null) {
            return;
        }

        // Transport errors are logged with status -1, like non-2xx replies.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Poll Referral");
        bundle.putInt("Status", -1);
        App.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        ToastWrapper.makeTextWithDuration(task.activity.context, "There is an issue with the trade. Please try again.", Toast.LENGTH_LONG)
                .show();
        Log.e(task.activity.getPackageName(), t.getMessage() + "");
        task.activity.refreshTimer.cancel();
        task.activity.refreshTimer = null;

        if (task.activity.progressDialog != null && task.activity.progressDialog.isShowing()) {
            task.activity.progressDialog.dismiss();
        }

        if (task.activity.loadingDialog != null && task.activity.loadingDialog.isShowing()) {
            task.activity.loadingDialog.dismiss();
        }
        task.activity.dismissLoadingDialog();
    }
}

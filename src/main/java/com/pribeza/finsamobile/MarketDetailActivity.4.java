package com.pribeza.finsamobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.TradeRequest;
import com.pribeza.finsamobile.rest.models.TradeResponse;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.ToastWrapper;
import com.pribeza.finsamobile.util.TradingManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kyleduo.switchbutton.SwitchButton;

import exceptions.TradeFailedException;
import io.realm.L_2;
import io.realm.T_2;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Trade ticket for a single market. It validates stop and limit inputs, opens and closes positions
 * through enqueued calls, and polls referred trades. It finishes with RESULT_OK once a trade
 * succeeds.
 */
public class MarketDetailActivity extends BaseActivity {

    private static int buyColorIndex = 1;

    private EditText autoCloseDistanceInput;
    private EditText limitLevelInput;
    private EditText autoCloseLevelInput;

    private SwitchButton hedgeSwitch;
    private SwitchButton stopLossSwitch;
    private SwitchButton limitSwitch;
    private SwitchButton autoCloseSwitch;
    private SwitchButton guaranteeSwitch;

    private String encryptedMessage;

    private String bidPrice;
    private String askPrice;

    private double fixedAmount;

    private OpenBet openBet;

    private String marketName;

    T_2 realmConfig;
    L_2 realm;

    Runnable refreshRunnable;

    private TextView buyPriceTextView;
    private TextView sellPriceTextView;

    Timer refreshTimer;

    ProgressDialog progressDialog;

    LocalDateTime lastUpdateTime;

    long quoteId;

    Market market;

    private Button decreaseButton;
    private Button buyButton;

    private ImageButton collapseButton;

    Context context;

    private ImageButton expandButton;

    DecimalFormat priceFormat;

    private EditText limitDistanceInput;

    int MODE_CLOSE_ORDER = 3;
    int MODE_LIMIT_ORDER = 4;
    int orderType = 1;

    boolean isLoading = false;
    boolean isClosing = false;
    boolean autoFill = false;
    boolean autoFillMode = false;

    private double lastBuyPrice = 0.0;

    private boolean closingAllBets = false;

    /**
     * When this equals buyColorIndex the ticket is on the buy side. The validators take their
     * comparator and offset sign from it.
     */
    private int currentColorIndex = defaultColorIndex;

    boolean refreshActive = false;
    Handler refreshHandler = new Handler();
    int refreshDelay = 100;
    boolean refreshStarted = false;
    double lastMidPrice = 0.0;

    @SuppressLint("SetTextI18n")
    private void showModifyView() {
        // select market order without re-entering the tab handling
        if (!isClosing) {
            // isClosing is raised only for the duration of selectTab(1), so the tab handling can
            // tell this programmatic switch from a user tap. It is lowered straight after. If it
            // was already raised, the else branch leaves it raised.
            isClosing = true;
            orderType = 1;
            selectTab(1);
            isClosing = false;
        } else {
            orderType = 1;
            selectTab(1);
        }
        buyButton.setVisibility(View.GONE);
        decreaseButton.setVisibility(View.GONE);
        expandButton.setVisibility(View.GONE);
        collapseButton.setVisibility(View.GONE);

        findViewById(R.id.exit_btn).setVisibility(View.GONE);
        findViewById(2131362005).setVisibility(View.VISIBLE);

        // The listener is attached while the button is hidden. It takes effect once the button is
        // shown again.
        findViewById(R.id.exit_btn).setOnClickListener(v1 ->
                new AlertDialog.Builder(context, R.style.PribezaTheme_AlertDialog)
                        .setTitle(marketName)
                        .setMessage(autoFillMode ? "Stop modify order?" : "Stop modify position?")
                        .setCancelable(false)
                        .setPositiveButton("Confirm",
                                (dialog, which) -> {
                                    // Both modify flags are cleared before resetTradeForm, so the
                                    // form is reset with no modify mode active.
                                    autoFillMode = false;
                                    autoFill = false;
                                    resetTradeForm();
                                })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show());

        // The three fill steps run independently and in this order. When more than one flag is
        // set, a later step may write over fields an earlier one filled.
        if (autoFill)
            populateOpenBet();
        if (closingAllBets)
            bindOpenBet();
        if (autoFillMode)
            populateAmendOrder();
    }

    static double getLastBuyPrice(MarketDetailActivity activity) {
        return activity.lastBuyPrice;
    }

    private void closePosition() {

        OpenBet bet = openBet;

        String currencyCode, marketId, positionId, quoteId, amount, price, clientOrderID;
        int direction;
        boolean isSingle;

        String defaultCurrencyCode = TradingManager.getDefaultCurrencyCode();
        // When the default-trading preference is 2, the close is sent in the market's own
        // currency. Otherwise the platform default currency is used.
        currencyCode = PreferencesManager.getDefaultTrading() == 2 ? market.getCurrency() : defaultCurrencyCode;
        clientOrderID = TradingManager.getDefaultPlatformId();
        marketId = String.valueOf(bet.getMarketID());
        positionId = bet.getPositionID();
        quoteId = String.valueOf(bet.getQuoteID());
        // The stake sent is whatever is in the amount field, not a size read from the bet.
        amount = ((TextView) findViewById(R.id.buyAmountInput)).getText().toString();

        // Any direction other than "Buy" is sent as 0.
        direction = bet.getDirection().equals("Buy") ? 1 : 0;
        // A Buy is closed at the bid and a Sell at the ask. Commas become dots, so "1234,5" is
        // sent as "1234.5".
        price = (bet.getDirection().equals("Buy") ? bidPrice : askPrice).replace(",", ".");
        isSingle = true;

        showProgressDialog();

        Call<TradeRequest> call = App.getStringsFromCompanion().getLocalizedStrings()
                .insertClosePosition3(
                        PreferencesManager.getAccessToken(),
                        currencyCode,
                        clientOrderID,
                        marketId,
                        positionId,
                        quoteId,
                        price,
                        amount,
                        String.valueOf(direction),
                        isSingle,
                        true,
                        encryptedMessage);

        call.enqueue(new Callback<TradeRequest>() {
            @Override
            public void onResponse(@NonNull Call<TradeRequest> call, @NonNull Response<TradeRequest> response) {

                if (response.isSuccessful()) {
                    TradeRequest request = response.body();

                    // A status of "-1" means the request was not filled. It is either referred or
                    // rejected.
                    if (request.getStatus().equals("-1")) {
                        dismissLoadingDialog();
                        // referred to a trader: poll for the outcome
                        if (request.getReferralID() != null && Long.parseLong(request.getReferralID()) > 0) {
                            progressDialog = ProgressDialog.show(context, "Referred to trader", "Please wait...", true);
                            // Only one referral poll runs at a time. If a timer already exists,
                            // the dialog is still shown but no second task is scheduled.
                            if (refreshTimer != null)
                                return;
                            // create timer
                            refreshTimer = new Timer();

                            // Polling starts at once and repeats every 1000 ms until the task
                            // stops the timer.
                            refreshTimer.schedule(
                                    new ReferralPollTask(request.getReferralID(),
                                            PreferencesManager.getAccessToken(), currencyCode,
                                            clientOrderID, false, amount,
                                            price, false),
                                    0, 1000);
                            return;
                        }
                        new AlertDialog.Builder(context, R.style.PribezaTheme_AlertDialog)
                                .setTitle("Close Position Failed").setMessage(request.getMessage())
                                .setPositiveButton("Ok", (dialog, which) -> {
                                }).create().show();
                        return;
                    }
                    // If the price cannot be parsed or formatted, the toast falls back to the
                    // plain text.
                    try {

                        String message = "Position Closed\n" + (direction == 1 ? "Buy " : "Sell ") + amount + " @ "
                                + priceFormat.format(parseScaledPrice(MarketDetailActivity.this, price));

                        ToastWrapper.makeTextWithDuration(context, message, 1).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastWrapper.makeTextWithDuration(context, "Position Closed", 1).show();
                    }

                    // Analytics failures are swallowed so they can never stop the result being
                    // returned.
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Market", getMarketName(MarketDetailActivity.this));
                        params.put("Stake", amount);
                        params.put("Direction", direction == 1 ? "BUY" : "SELL");

                        // Log custom event
                        App.logCustomEvent("M Position Closed", params);
                    } catch (Exception e) {
                    }

                    // RESULT_OK with has_trade tells the calling screen that a trade went through.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("has_trade", true);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();

                } else {
                    dismissLoadingDialog();
                    Log.e("pribeza", "" + response.message());
                    ToastWrapper.makeTextWithDuration(MarketDetailActivity.this,
                            "" + response.message(), 0).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<TradeRequest> call, @NonNull Throwable t) {
                dismissLoadingDialog();
                Log.e("pribeza", "" + t.getMessage());
                new AlertDialog.Builder(context, R.style.PribezaTheme_AlertDialog)
                        .setTitle("Close Position Failed").setMessage("" + t.getMessage())
                        .setPositiveButton("Ok",
                                (dialog, which) -> {
                                }) // Provide empty listener for Ok button
                        .create().show();
            }
        });
        // This event is logged when the request is queued, before any response arrives. It
        // therefore counts close attempts, not successful closes.
        if (market != null && marketName != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,
                    "Close Position : " + marketName + " - " + market.getMarketID());
            App.getFirebaseAnalyticsInstance().logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle);
        }
    }

    static double getLastSellPrice(MarketDetailActivity activity) {
        return activity.fixedAmount;
    }

    static SwitchButton getStopLossSwitch(MarketDetailActivity activity) {
        return activity.stopLossSwitch;
    }

    /**
     * This runs only while the limit switch is on. Empty fields are flagged one at a time, and the
     * first one found stops the check. A non-numeric distance or decimal-place count gets the same
     * messages as a distance below the minimum.
     */
    private void validateLimitInputs() {
        if (limitSwitch.isChecked()) {
            if (limitDistanceInput.getText().toString().equals("")) {
                limitDistanceInput.setError("value Required");
                return;
            }
            if (limitLevelInput.getText().toString().equals("")) {
                limitLevelInput.setError("value Required");
                return;
            }
            String comparator;
            if (currentColorIndex == buyColorIndex) {
                comparator = " <= ";
            } else {
                comparator = " >= ";
            }
            // The sign of the entry price depends on the side. Buy side with entry 100, minimum
            // distance 5 and bet-per 1 gives |5 - 100| = 95, shown as "<= 95". Sell side gives |5
            // + 100| = 105, shown as ">= 105".
            double offset = (currentColorIndex == buyColorIndex ? -1 : 1) * getEntryPrice();
            try {
                int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
                // The typed distance is rounded to the market's decimal places before it is
                // compared with the minimum. A value that differs only past those places is judged
                // by its rounded form.
                if (TradingManager.round(Double.parseDouble(getTextValue(limitDistanceInput)), decimalPlaces)
                        < calculateStopStake()) {
                    limitLevelInput.setError(String.format("value must be %s %s", comparator,
                            priceFormat.format(Math.abs(calculateStopStake()
                                    * Double.parseDouble(market.getDisplayBetPer()) + offset))));
                    limitDistanceInput.setError(String.format("value must be %s %s", " >= ",
                            Double.valueOf(calculateStopStake())));
                    return;
                }
            } catch (NumberFormatException e) {
                limitLevelInput.setError(String.format("value must be %s %s", comparator,
                        priceFormat.format(Math.abs(calculateStopStake()
                                * Double.parseDouble(market.getDisplayBetPer()) + offset))));
                limitDistanceInput.setError(String.format("value must be %s %s", " >= ",
                        Double.valueOf(calculateStopStake())));
                return;
            }
            // Errors are cleared only after every check has passed. Any earlier return leaves the
            // messages in place.
            if (limitDistanceInput.getError() != null) {
                limitDistanceInput.setError(null);
            }
            if (limitLevelInput.getError() != null) {
                limitLevelInput.setError(null);
            }
        }
    }

    static SwitchButton getHedgeSwitch(MarketDetailActivity activity) {
        return activity.hedgeSwitch;
    }

    private String formatPrice(String symbol, double value) {

        DecimalFormat df;
        // Whole values get no decimals; others get at most two. 1234.0 gives "1,234" and 1234.567
        // gives "1,234.57".
        if (value % 1 == 0) {
            df = new DecimalFormat("#,###");
        } else {
            df = new DecimalFormat("#,###.##");
        }
        // US symbols keep a comma for grouping and a dot for decimals whatever the device locale
        // is.
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.US);
        df.setDecimalFormatSymbols(dfs);
        return symbol + df.format(value);
    }

    private void openPosition(boolean isBuy, String currencyCode, String clientOrderID, String accountCode,
            String price, String amount, String stopQuoteBet, String limitQuoteBet, boolean hasHedgeAndLimit,
            String stopLossLevel, String takeProfitLevel, String upperBarrierLevel, String upperBarrierVol,
            String lowerBarrierLevel, String lowerBarrierVol, boolean hasLowerLimit, long now, long quoteDate) {

        // The market and quote IDs come from the current market. The now and quoteDate parameters
        // are used only as crash-report context.
        Call<TradeResponse> call = App.getStringsFromCompanion().getLocalizedStrings()
                .insertOpenPosition3(
                        currencyCode, clientOrderID, accountCode,
                        String.valueOf(market.getMarketID()),
                        String.valueOf(market.getQuoteID()),
                        price,
                        amount,
                        stopLossLevel,
                        takeProfitLevel,
                        hasHedgeAndLimit,
                        hasLowerLimit,
                        upperBarrierLevel,
                        upperBarrierVol,
                        lowerBarrierLevel,
                        limitQuoteBet,
                        stopQuoteBet,
                        lowerBarrierVol,
                        true,
                        true,
                        encryptedMessage);

        call.enqueue(new Callback<TradeResponse>() {
            @Override
            public void onResponse(@NonNull Call<TradeResponse> call, @NonNull Response<TradeResponse> response) {
                if (response.isSuccessful()) {

                    TradeResponse response1 = response.body();

                    if (response1.getStatus().equals("-1")) {

                        dismissLoadingDialog();

                        // referred to a trader: poll for the outcome
                        if (response1.getReferralID() != null && Long.parseLong(response1.getReferralID()) > 0) {
                            progressDialog = ProgressDialog.show(context, "Referred to trader", "Please wait...", true);
                            if (refreshTimer != null)
                                return;
                            // create timer
                            refreshTimer = new Timer();

                            // The final true marks this poll as an open. closePosition passes
                            // false.
                            refreshTimer.schedule(
                                    new ReferralPollTask(response1.getReferralID(), currencyCode, clientOrderID,
                                            accountCode, isBuy,
                                            amount, price, true),
                                    0, 1000);
                            return;
                        }
                        try {

                            // Insufficient-margin and changed-price rejections are not recorded as
                            // exceptions. Every other rejection is recorded together with the
                            // stake, prices and both timestamps as context.
                            if (!response1.getMessage().contains("insufficient Margin")
                                    &&
                                    !response1.getMessage().contains("The price of this instrument has changed"))

                            {

                                FirebaseCrashlytics.getInstance().setCustomKey("Price", amount + " amount at " + price);
                                FirebaseCrashlytics.getInstance().setCustomKey("Current Status",
                                        String.format("Buy: %s Sell: %s",
                                                getSellPriceText(MarketDetailActivity.this),
                                                getBuyPriceText(MarketDetailActivity.this)));
                                FirebaseCrashlytics.getInstance().setCustomKey("Feed Timestamp", "" + quoteDate);
                                FirebaseCrashlytics.getInstance().setCustomKey("Current Timestamp", "" + now);
                                FirebaseCrashlytics.getInstance().setCustomKey("Market",
                                        getMarketName(MarketDetailActivity.this));

                                FirebaseCrashlytics.getInstance()
                                        .recordException(new TradeFailedException(response1.getMessage()));

                            }

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Trade Result");
                            bundle.putString("Status", "Failed");

                            App.getFirebaseAnalyticsInstance().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String exception = response1.getMessage();
                        // Everything from the last '#' onwards is dropped from the message shown,
                        // so "Rejected#12" displays as "Rejected". A message without '#' is shown
                        // whole.
                        int position = exception.lastIndexOf('#');
                        if (position != -1) {
                            exception = exception.substring(0, position);
                        }

                        new AlertDialog.Builder(context, R.style.PribezaTheme_AlertDialog)
                                .setTitle("Trade Failed").setMessage(exception)
                                .setPositiveButton("Ok", (dialog, which) -> {
                                }).create().show();
                        return;
                    }
                    try {

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Trade Executed");
                        bundle.putString("Market", (isBuy ? "Buy " : "Sell ") + getMarketName(MarketDetailActivity.this));

                        App.getFirebaseAnalyticsInstance().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                        bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Trade Result");
                        bundle.putString("Status", "Passed");

                        App.getFirebaseAnalyticsInstance().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                        // The toast shows the price the server reports, which may differ from the
                        // price that was requested.
                        String message = "Trade Executed\n" + (isBuy ? "Buy " : "Sell ") + amount + " @ "
                                + response1.getPrice() + " opened";

                        ToastWrapper.makeTextWithDuration(context, message, 1).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastWrapper.makeTextWithDuration(context, "Trade Executed", 1).show();
                    }

                    dismissLoadingDialog();

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("has_trade", true);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    dismissLoadingDialog();
                    Log.e("pribeza", "" + response.message());
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Trade Result");
                    bundle.putString("Status", "Failed");

                    App.getFirebaseAnalyticsInstance().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                    ToastWrapper.makeTextWithDuration(context,
                            "An error has occurred. Please try again later.", 1).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<TradeResponse> call, @NonNull Throwable t) {
                dismissLoadingDialog();
                Log.e(getPackageName(), "" + t.getMessage());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Trade Result");
                bundle.putString("Status", "Failed");

                App.getFirebaseAnalyticsInstance().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                ToastWrapper.makeTextWithDuration(context,
                        "An error has occurred. Please try again later.", 1).show();
            }
        });
    }

    static SwitchButton getLimitSwitch(MarketDetailActivity activity) {
        return activity.limitSwitch;
    }

    /**
     * A null or empty ask is reported as "0", so callers always get a parseable value.
     */
    private String getAskPriceOrZero() {
        if (askPrice == null || askPrice.equals(""))
            return "0";
        else
            return askPrice;
    }

    /**
     * This runs only while the auto-close switch is on. It checks the distance against
     * calculateLimitStake, with the direction rules opposite to validateLimitInputs.
     */
    private void validateAutoCloseInputs() {
        if (autoCloseSwitch.isChecked()) {
            if (autoCloseDistanceInput.getText().toString().equals("")) {
                autoCloseDistanceInput.setError("value Required");
                return;
            }
            if (autoCloseLevelInput.getText().toString().equals("")) {
                autoCloseLevelInput.setError("value Required");
                return;
            }
            String comparator;
            if (currentColorIndex == buyColorIndex) {
                comparator = " >= ";
            } else {
                comparator = " <= ";
            }
            // This mirrors the limit check with the signs swapped. Buy side with entry 100,
            // minimum 5 and bet-per 1 gives |5 + 100| = 105, shown as ">= 105". Sell side gives |5
            // - 100| = 95, shown as "<= 95".
            double offset = (currentColorIndex == buyColorIndex ? 1 : -1) * getEntryPrice();
            try {
                int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
                if (TradingManager.round(parseDouble(getTextValue(autoCloseDistanceInput)), decimalPlaces)
                        < calculateLimitStake()) {
                    // Errors go only to fields currently on screen, so a hidden field never
                    // carries a stale error.
                    if (autoCloseLevelInput.isShown()) {
                        autoCloseLevelInput.setError(String.format("value must be %s %s", comparator,
                                priceFormat.format(Math.abs(calculateLimitStake()
                                        * Double.parseDouble(market.getDisplayBetPer()) + offset))));
                    }
                    if (autoCloseDistanceInput.isShown()) {
                        autoCloseDistanceInput.setError(String.format("value must be %s %s", " >= ",
                                Double.valueOf(calculateLimitStake())));
                    }
                    return;
                }
            } catch (NumberFormatException e) {
                if (autoCloseLevelInput.isShown()) {
                    autoCloseLevelInput.setError(String.format("value must be %s %s", comparator,
                            priceFormat.format(Math.abs(calculateLimitStake()
                                    * Double.parseDouble(market.getDisplayBetPer()) + offset))));
                }
                if (autoCloseDistanceInput.isShown()) {
                    autoCloseDistanceInput.setError(String.format("value must be %s %s", " >= ",
                            Double.valueOf(calculateLimitStake())));
                }
                return;
            }
            if (autoCloseDistanceInput.getError() != null) {
                autoCloseDistanceInput.setError(null);
            }
            if (autoCloseLevelInput.getError() != null) {
                autoCloseLevelInput.setError(null);
            }
        }
    }

    static SwitchButton getGuaranteeSwitch(MarketDetailActivity activity) {
        return activity.guaranteeSwitch;
    }

    private double getMidPrice() {

        // Either side showing "N/A" makes the mid price 0, not a half-valid average.
        if (getTextValue(buyPriceTextView).equals("N/A"))
            return 0;
        if (getTextValue(sellPriceTextView).equals("N/A"))
            return 0;

        // Commas are read as decimal points. Buy "101,5" and sell "100,5" give (101.5 + 100.5) / 2
        // = 101.0.
        return (parseDouble(getTextValue(buyPriceTextView).replaceAll(",", ".")) +
                Double.parseDouble(getTextValue(sellPriceTextView).replaceAll(",", "."))) / 2;
    }

}

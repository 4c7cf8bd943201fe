package com.pribeza.finsamobile;

import F.q_2;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.pribeza.finsamobile.pricing.PriceConnectionHandler;
import com.pribeza.finsamobile.rest.models.AmendPositionResponse;
import com.pribeza.finsamobile.rest.models.ClientWebOptionInfoResponse;
import com.pribeza.finsamobile.rest.models.DeleteOrderResponse;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.OpeningOrder;
import com.pribeza.finsamobile.rest.models.ResultResponse;
import com.pribeza.finsamobile.rest.models.SignalDPOrderResponse;
import com.pribeza.finsamobile.rest.models.TradeRequestSimulateResponse;
import com.pribeza.finsamobile.rest.models.TradeResponse;
import com.pribeza.finsamobile.rest.services.ApiService;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.ToastWrapper;
import com.pribeza.finsamobile.util.TradingManager;
import com.kyleduo.switchbutton.SwitchButton;
import io.realm.T_2;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarketDetailActivity extends ConnectionAwareActivity {
    private EditText hedgeStakeInput;
    private SwitchButton stopLossSwitch;
    private SwitchButton limitSwitch;
    private SwitchButton guaranteeSwitch;
    private SwitchButton guaranteedSwitch;
    private double fixedAmount;
    private OpenBet openBet;
    private ClientWebOptionInfoResponse webOptionInfo;
    private OpeningOrder openingOrder;
    private String marketName;
    private SignalDPOrderResponse signalOrder;
    int MODE_CLOSE_ORDER = 3;
    int MODE_LIMIT_ORDER = 4;
    private EditText priceInput;
    LocalDateTime lastUpdateTime;
    private Menu optionsMenu;
    long quoteId;
    Market market;
    Context context;
    boolean chartLoaded;
    private EditText stakeInput;
    ProgressDialog progressDialog;
    DecimalFormat priceFormat;
    private EditText buyAmountInput;
    private boolean hasOrders = false;
    T_2 realmConfig;
    boolean isClosing = false;
    private int currentColorIndex = defaultColorIndex;
    double lastPrice = 0.0;

    private void updateSimulatedTradeView(TradeRequestSimulateResponse simulatedTrade) {
        try {
            findViewById(R.id.layout_notional_stakes).setVisibility(View.VISIBLE);
            findViewById(R.id.divider_layout_notional_stakes).setVisibility(View.VISIBLE);
            // Mode 1 shows only market-currency figures and hides the commission and pip rows.
            // When the market has no currency, "$" is used.
            if (PreferencesManager.getDefaultTrading() == 1) {
                findViewById(R.id.row_commission).setVisibility(View.GONE);
                findViewById(R.id.row_pip).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.tv_default_currency_stake))
                        .setText(String.format("%s", TradingManager.formatCurrencyForInstrument(String.valueOf(simulatedTrade.getNotionalMC()), market.getCurrency() == null ? "$" : market.getCurrency())));
                ((TextView) findViewById(R.id.tv_est_margin))
                        .setText(String.format("Est. Margin: %s", TradingManager.formatCurrencyForInstrument(String.valueOf(simulatedTrade.getMarginMC()), market.getCurrency() != null ? market.getCurrency() : "$")));
            } else {
                // Other modes show each figure in market currency, followed by the base currency
                // in brackets, both with the CFD suffix stripped.
                final String baseCCY = TradingManager.stripCfdSuffix(PreferencesManager.getCfdBaseCurrencyCode());
                final String marketCCY = TradingManager.stripCfdSuffix(market.getCurrency());

                // Commission and pip rows are filled only when the raw JSON has a Notional field.
                // Otherwise they keep whatever visibility they already had.
                if (simulatedTrade.getJson().contains("Notional")) {
                    findViewById(R.id.row_commission).setVisibility(View.VISIBLE);
                    findViewById(R.id.row_pip).setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.tv_default_currency_stake))
                            .setText(String.format("%s (%s)", formatPrice(marketCCY, simulatedTrade.getNotionalMC()), formatPrice(baseCCY, simulatedTrade.getNotionalCC())));

                    ((TextView) findViewById(R.id.tv_comm))
                            .setText(String.format("%s (%s)", formatPrice(marketCCY, simulatedTrade.getCommMC()), formatPrice(baseCCY, simulatedTrade.getCommCC())));

                    ((TextView) findViewById(R.id.tv_pip))
                            .setText(String.format("%s (%s)", formatPrice(marketCCY, simulatedTrade.getPipMC()), formatPrice(baseCCY, simulatedTrade.getPipCC())));
                }

                ((TextView) findViewById(R.id.tv_est_margin)).setText(String.format("Est. Margin: %s (%s)", formatPrice(marketCCY, simulatedTrade.getMarginMC()), formatPrice(baseCCY, simulatedTrade.getMarginCC())));
            }
        } catch (Exception e) {
            // Any failure while filling views is only printed. Rows already updated stay as they
            // are.
            e.printStackTrace();
        }
    }

    // Biometric confirmation; success resets the session timeout
    private void showBiometricPrompt() {
        q_2 biometricPrompt = new q_2(this,
                ContextCompat.getMainExecutor(this),
                new q_2.a_2() {
                    @Override
                    public void a(int errorCode, CharSequence errString) {
                        // a and b both send the user to the failure handler. Only c clears the
                        // timeout.
                        handleBiometricFailure(MarketDetailActivity.this);
                    }

                    @Override
                    public void c(q_2.b_2 result) {
                        // Setting the start to 0 restarts the session timeout after a successful
                        // check.
                        PreferencesManager.setTimeoutStart(0L);
                    }

                    @Override
                    public void b() {
                        handleBiometricFailure(MarketDetailActivity.this);
                    }
                });

        q_2.d_2 promptInfo = new q_2.d_2.a_2()
                .e(getString(R.string.biometric_title))
                .d(getString(R.string.biometric_subtitle))
                .c(getString(R.string.biometric_cancel))
                .a();

        // The prompt is built with title, subtitle and cancel text from resources before being
        // shown.
        biometricPrompt.a(promptInfo);
    }

    /**
     * Static accessors read private state from the given activity, which must not be null.
     */
    static boolean isPendingAction(MarketDetailActivity activity) {
        return activity.hasOrders;
    }

    static ClientWebOptionInfoResponse getClientOptionInfo(MarketDetailActivity activity) {
        return activity.webOptionInfo;
    }

    private void submitAmendOpenOrder() {
        showProgressDialog();

        boolean isBuy = (openingOrder.getDirection().equals("Buy"));

        String symbolId = TradingManager.getDefaultCurrencyCode();
        // Under default trading mode 2, the market's own currency replaces the default currency
        // code as the symbol.
        if (PreferencesManager.getDefaultTrading() == 2) {
            symbolId = market.getCurrency();
        }
        String platformId = TradingManager.getDefaultPlatformId();
        String orderId = openingOrder.getOrderID();
        // iStop is 0 only when both the stored stop price and the stored limit price are the
        // placeholder "-"; any real value on either side makes it 1.
        int iStop = openingOrder.getIDOStopOrderPrice().equals("-") && openingOrder.getIDOLimitOrderPrice().equals("-") ? 0 : 1;
        String price = getTextValue(priceInput);
        // Decimal commas are turned into dots so prices typed in comma locales still parse.
        price = price.replace(",", ".");
        String stake = getTextValue(stakeInput);

        String stopLoss;
        if (stopLossSwitch.isChecked()) {
            double stopStake = Double.parseDouble(getTextValue(buyAmountInput));

            // The stop sits DisplayBetPer times the entered amount away from the price, below it
            // for a buy and above it for a sell. For example, price 100, DisplayBetPer 0.01 and
            // amount 50 give 99.5 for a buy and 100.5 for a sell.
            stopLoss = isBuy ? priceFormat.format(parseDouble(price) - (Double.parseDouble(market.getDisplayBetPer()) * stopStake)) : priceFormat.format(parseDouble(price) + (Double.parseDouble(market.getDisplayBetPer()) * stopStake));
        } else{
            stopLoss = "0";
        }
        String hedgeStake;
        if (limitSwitch.isChecked()) {
            double stopStake = Double.parseDouble(getTextValue(hedgeStakeInput));

            // This mirrors the stop the other way: above the price for a buy and below it for a
            // sell. With the same numbers, that is 100.5 for a buy and 99.5 for a sell.
            hedgeStake = isBuy ? priceFormat.format(parseDouble(price) + (Double.parseDouble(market.getDisplayBetPer()) * stopStake)) : priceFormat.format(parseDouble(price) - (Double.parseDouble(market.getDisplayBetPer()) * stopStake));
        } else{
            hedgeStake = "0";
        }
        int hasLimit = 0;
        int hasStop = 0;
        String stopLimit = "0";
        // Limit alone gives stopLimit "1" and stop alone gives "2". The else-if means that with
        // both switches on, only the limit branch runs here, and the next block sets hasStop and
        // "3".
        if(limitSwitch.isChecked()){
            hasLimit = 1;
            stopLimit = "1";
        }else if(stopLossSwitch.isChecked()){
            hasStop = 1;
            stopLimit = "2";
        }
        if(stopLossSwitch.isChecked() && limitSwitch.isChecked()){
            hasStop = 1;
            stopLimit = "3";
        }
        // Combines the order's existing stop/limit prices with the current switch states
        int iLimit = 3;
        if (iStop != 0) {
            if (hasLimit == 0 && hasStop == 0) {
                iLimit = 2;
            }
        } else {
            iLimit = (hasLimit != 0 || hasStop != 0) ? 1 : 0;
        }
        // The price input is read again here with the same comma handling, so dPrice matches
        // price.
        double dPrice = Double.parseDouble(getTextValue(priceInput).replace(",", "."));

        String dCommission = getAtQuoteAtMarketCode();

        String sell_bid;
        if (isBuy) { // Buy
            sell_bid = getSellPriceText();
        } else { // Sell
            sell_bid = getBidPrice();
        }
        // Code "1" comes from the market value "2". In that case a nonzero fixedAmount replaces
        // the live quote as the reference price for the stop/limit choice.
        if (getAtQuoteAtMarketCode().equals("1")) {
            if (fixedAmount != 0) {
                sell_bid = String.valueOf(fixedAmount);
            }
        }

        String limit = "0";
        String stop = "0";
        String direction = "2";

        // The entered price is measured against the reference price. For a sell, below it is a
        // limit (direction "2"), and equal or above is a stop ("1"). For a buy it is the other way
        // round. sell_bid must parse as a number or Double.parseDouble throws.
        if (!isBuy) { // Sell
            if (dPrice < Double.parseDouble(sell_bid)) { // LIMIT
                limit = String.valueOf(dPrice);
                stop = "0";
                direction = "2";
            } else {
                stop = String.valueOf(dPrice);
                limit = "0";
                direction = "1";
            }
        } else {  // if Buy
            if (dPrice < Double.parseDouble(sell_bid)) {
                stop = String.valueOf(dPrice);
                limit = "0";
                direction = "1";
            } else {
                limit = String.valueOf(dPrice);
                stop = "0";
                direction = "2";
            }
        }

        String guaranteed = guaranteeSwitch.isChecked() ? "1" : "0";
        String hedged = guaranteedSwitch.isChecked() ? "1" : "0";

        ApiService apiService =
                App.getStringsFromCompanion().getLocalizedStrings();
        Call<ResultResponse> call = apiService.amendOpenOrder2(PreferencesManager.getAccessToken(),
                symbolId,
                platformId,
                orderId,
                stake,
                direction,
                "2",
                dCommission,
                stop,
                limit,
                String.valueOf(iLimit),
                guaranteed,
                stopLimit,
                hedgeStake,
                stopLoss,
                hedged);

        call.enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                // The progress dialog is dismissed before branching, so every outcome clears it,
                // including rejections.
                dismissLoadingDialog();

                if (response.isSuccessful()) {
                    ResultResponse positionsResp = response.body();
                    // Status "-1" is a rejection in a 2xx response. Its message goes into a
                    // dialog, and the activity stays open so the inputs can be changed and resent.
                    if (positionsResp.getStatus().equals("-1")) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialogStyle);
                        builder1.setTitle("Operation Unsuccessful")
                                .setMessage(positionsResp.getMessage())
                                .setPositiveButton("Ok", (dialog, id) -> {

                                });
                        AlertDialog dialog1 = builder1.create();
                        dialog1.show();
                    } else {
                        ToastWrapper.makeTextWithDuration(context, "Order #" + orderId + " updated", Toast.LENGTH_LONG).show();
                        try {
                            // Analytics failures are swallowed so they cannot stop the result from
                            // being set and the activity from finishing.
                            App.logCustomEvent("M Order Amended", new HashMap<String, String>() {
                                {
                                    put("Market", getMarketName(MarketDetailActivity.this));
                                    put("Stake", stake);
                                }
                            });
                        } catch (Exception ignored) {
                        }
                        Intent intent = new Intent();
                        // Callers get has_trade false after amending an opening order, and true
                        // after any close-order change.
                        intent.putExtra("has_trade", false);
                        setResult(Activity.RESULT_OK, intent);
                        finish();

                    }


                } else {
                    Log.e("pribeza", "" +response.message());
                    ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable t) {
                dismissLoadingDialog();
                Log.e(getPackageName(), "" + t.getMessage());
                ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showTooltip(View anchorView, String message) {
        // The tooltip is inflated without a parent, so its size comes only from the WRAP_CONTENT
        // window.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_tooltip, null);

        TextView text = popupView.findViewById(R.id.tooltipText);
        text.setText(message);

        // Create the popup window
        PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Outside-touchable plus focusable lets a tap outside the popup, or back, dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Shown directly under the anchor view with no offset.
        popupWindow.showAsDropDown(anchorView, 0, 0);
    }

    static Menu getOptionsMenu(MarketDetailActivity activity) {
        return activity.optionsMenu;
    }

    /**
     * Swaps the market's "1" and "2". Every other value, and a null market or null field, maps to
     * "0".
     */
    private String getAtQuoteAtMarketCode() {
        if(market == null || market.getAtQuoteAtMarket() == null){
            return "0";
        }
        switch (market.getAtQuoteAtMarket()){
            case "1":
                return "2";
            case "2":
                return "1";
            default:
                return "0";
        }
    }

    /**
     * Sends exactly one of three requests. It deletes the existing close order when both switches
     * are off and one exists, inserts a close order when the position has none, and otherwise
     * amends the existing one.
     */
    private void submitCloseOrder() {
        showProgressDialog();
        boolean isBuy = (openBet.getDirection().equals("Buy"));

        // The local copy refers to the same object as the field, so the later reads match the
        // direction read above.
        OpenBet openBet = this.openBet;
        String symbolId = TradingManager.getDefaultCurrencyCode();
        if (PreferencesManager.getDefaultTrading() == 2) {
            symbolId = market.getCurrency();
        }
        String platformID = TradingManager.getDefaultPlatformId();
        String marketID = String.valueOf(openBet.getMarketID());
        String quoteID = String.valueOf(openBet.getQuoteID());
        String expiryDate = openBet.getExpiryDate();
        String direction = openBet.getDirection();
        // The nested order ID, or "0" when the position has no open order. "0" later selects the
        // insert request over the amend request.
        String orderID = hasOpenOrder(openBet) ? openBet.getOpenBetsOrder().getOpenBetsOrder().getOrderID() : "0";
        String stake = String.valueOf(openBet.getStake());
        String positionID = openBet.getPositionID();
        double openingPrice = openBet.getOpeningPrice();

        String stopLoss;
        if (stopLossSwitch.isChecked()) {
            double stopStake = Double.parseDouble(getTextValue(buyAmountInput));
            stopLoss = isBuy ? priceFormat.format(openingPrice - (Double.parseDouble(market.getDisplayBetPer()) * stopStake)) : priceFormat.format(openingPrice + (Double.parseDouble(market.getDisplayBetPer()) * stopStake));
        } else {
            stopLoss = "0";
        }
        String hedgeStake;
        if (limitSwitch.isChecked()) {
            double stopStake = Double.parseDouble(getTextValue(hedgeStakeInput));
            hedgeStake = isBuy ? priceFormat.format(openingPrice + (Double.parseDouble(market.getDisplayBetPer()) * stopStake)) : priceFormat.format(openingPrice - (Double.parseDouble(market.getDisplayBetPer()) * stopStake));
        } else {
            hedgeStake = "0";
        }
        String dBetAmount = getTextValue(stakeInput);

        // Buy is sent as "1" and every other direction as "0".
        String dBuySell = openBet.getDirection().equals("Buy") ? "1" : "0";

        String dRelevance = limitSwitch.isChecked() ? "1" : "0";

        boolean limit = limitSwitch.isChecked();
        String stopLimit = dRelevance;

        if (stopLossSwitch.isChecked()) {
            // limit means "any switch on" from here on. It picks the delete path when false and
            // forces dCommission to "0".
            limit = true;
            stopLimit = "2";
        }

        if (stopLossSwitch.isChecked() && limitSwitch.isChecked()) {
            stopLimit = "3";
        }

        // The quote/market code is sent only when a stop or limit is set.
        String dCommission = limit ? getAtQuoteAtMarketCode() : "0";
        String hedged = guaranteedSwitch.isChecked() ? "1" : "0";
        // guaranteeSwitch feeds both waitToPrice (amend request) and guaranteed (insert request).
        // guaranteedSwitch feeds hedged in both.
        String waitToPrice = guaranteeSwitch.isChecked() ? "1" : "0";
        boolean guaranteed = guaranteeSwitch.isChecked();
        ApiService apiService =
                App.getStringsFromCompanion().getLocalizedStrings();
        Call<TradeResponse> call;
        Call<DeleteOrderResponse> deleteCall = null;
        Call<AmendPositionResponse> amendCall = null;

        // Both switches off on a position that has a close order: remove that order
        if (!limit && hasOpenOrder(openBet)) {
            // The delete needs only the nested close order's ID and the platform.
            deleteCall = apiService.deleteClientOrder(PreferencesManager.getAccessToken(),
                    openBet.getOpenBetsOrder().getOpenBetsOrder().getOrderID(),
                    platformID);
            deleteCall.enqueue(new Callback<DeleteOrderResponse>() {
                @Override
                public void onResponse(Call<DeleteOrderResponse> call, Response<DeleteOrderResponse> response) {
                    dismissLoadingDialog();

                    if (response.isSuccessful()) {
                        DeleteOrderResponse positionsResp = response.body();
                        if (positionsResp.getStatus().equals("-1")) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialogStyle);
                            builder1.setTitle("Operation Unsuccessful")
                                    .setMessage(positionsResp.getMessage())
                                    .setPositiveButton("Ok", (dialog, id) -> {

                                    });
                            AlertDialog dialog1 = builder1.create();
                            dialog1.show();
                        } else {
                            ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "Close order removed.", Toast.LENGTH_SHORT).show();

                            try {
                                App.logCustomEvent("M Close Order Removed", new HashMap<String, String>() {
                                    {
                                        put("Market", getMarketName(MarketDetailActivity.this));
                                        put("Stake", dBetAmount);
                                    }
                                });
                            } catch (Exception ignored) {
                            }
                            Intent intent = new Intent();
                            intent.putExtra("has_trade", true);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                    } else {
                        Log.e("pribeza", "" + response.message());
                        // Unlike the other calls, a delete error shows the HTTP message itself in
                        // the toast.
                        ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "" + response.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<DeleteOrderResponse> call, Throwable t) {
                    dismissLoadingDialog();
                    Log.e("pribeza", "" + t.getMessage());
                    ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            // Returning here keeps the insert and amend requests from being sent as well as the
            // delete.
            return;
        }

        if (orderID.equals("0")) {
            call = apiService.insertCloseOrder(
                    PreferencesManager.getAccessToken(),
                    symbolId,
                    platformID,
                    marketID,
                    quoteID,
                    dBuySell,
                    dBetAmount,
                    guaranteed,
                    stopLimit,
                    "2",
                    dCommission,
                    hedgeStake,
                    stopLoss,
                    hedged,
                    positionID);


            call.enqueue(new Callback<TradeResponse>() {
                @Override
                public void onResponse(Call<TradeResponse> call, Response<TradeResponse> response) {
                    dismissLoadingDialog();

                    if (response.isSuccessful()) {
                        TradeResponse positionsResp = response.body();
                        if (positionsResp.getStatus().equals("-1")) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialogStyle);
                            builder1.setTitle("Operation Unsuccessful")
                                    .setMessage(positionsResp.getMessage())
                                    .setPositiveButton("Ok", (dialog, id) -> {

                                    });
                            AlertDialog dialog1 = builder1.create();
                            dialog1.show();
                        } else {

                            // The success toast names the position ID for an insert. The amend
                            // path names the order ID.
                            ToastWrapper.makeTextWithDuration(context, "Position #" + positionID + " updated", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            intent.putExtra("has_trade", true);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }


                    } else {
                        Log.e("pribeza", "" + response.message());
                        ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<TradeResponse> call, Throwable t) {
                    dismissLoadingDialog();
                    Log.e(getPackageName(), "" + t.getMessage());
                    ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                }
            });


            // This analytics event is logged as soon as the request is queued, before the server
            // answers, so it records attempts as well as successes.
            if (market != null && marketName != null) {
                Bundle bundle = new Bundle();
                bundle.putString("content_type", "Insert Close Order : " + marketName + " - " + market.getMarketID());
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("Market", marketName);
                    params.put("Stake", dBetAmount);
                    params.put("Direction", isBuy ? "BUY" : "SELL");
                    App.logCustomEvent("M Position Amended", params);
                } catch (Exception ignored) {

                }
                App.getFirebaseAnalyticsInstance().a("select_item", bundle);
            }
            return;
        } else {

            String finalOrderID = orderID;
            // The amend request sends the position's own stake, expiry and direction rather than
            // the stake typed in.
            amendCall = apiService.amendCloseOrder(PreferencesManager.getAccessToken(),
                    symbolId,
                    platformID,
                    marketID,
                    expiryDate,
                    direction,
                    orderID,
                    stake,
                    stopLimit,
                    "2",
                    dCommission,
                    hedgeStake,
                    stopLoss,
                    hedged,
                    waitToPrice);
            amendCall.enqueue(new Callback<AmendPositionResponse>() {
                @Override
                public void onResponse(Call<AmendPositionResponse> call, Response<AmendPositionResponse> response) {
                    dismissLoadingDialog();

                    if (response.isSuccessful()) {
                        AmendPositionResponse positionsResp = response.body();
                        if (positionsResp.getStatus().equals("-1")) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialogStyle);
                            builder1.setTitle("Operation Unsuccessful")
                                    .setMessage(positionsResp.getMessage())
                                    .setPositiveButton("Ok", (dialog, id) -> {

                                    });
                            AlertDialog dialog1 = builder1.create();
                            dialog1.show();
                        } else {
                            ToastWrapper.makeTextWithDuration(context, "Position #" + finalOrderID + " updated", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            intent.putExtra("has_trade", true);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }


                    } else {
                        Log.e("pribeza", "" + response.message());
                        ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<AmendPositionResponse> call, Throwable t) {
                    dismissLoadingDialog();
                    Log.e(getPackageName(), "" + t.getMessage());
                    ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                }
            });


            if (market != null && marketName != null) {
                Bundle bundle = new Bundle();
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("Market", marketName);
                    params.put("Stake", dBetAmount);
                    params.put("Direction", isBuy ? "BUY" : "SELL");
                    App.logCustomEvent("M Position Amended", params);
                } catch (Exception ignored) {
                }
                bundle.putString("content_type", "Amend Close Order : " + marketName + " - " + market.getMarketID());
                App.getFirebaseAnalyticsInstance().a("select_item", bundle);
            }
        }

    }

    private void showSessionExpiredDialog() {
        final MarketDetailActivity activity = this;
        f4.b_2 builder1 = new f4.b_2(activity);
        builder1.setTitle("Session Expired");
        builder1.setMessage("Please Login Again");
        // Not cancelable, so the only way out is Ok, which leads to the login screen.
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                "Ok",
                (dialog, id) -> {
            // The shared price handler can be null. When present, it is disconnected before the
            // new login screen starts.
            PriceConnectionHandler handler = PriceConnectionHandler.instance;
            if (handler != null) {
                handler.disconnect();
            }
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
            // Zero animations make the switch to the login screen immediate.
            activity.overridePendingTransition(0, 0);
        });

        builder1.create().show();
    }

    static String getMarketName(MarketDetailActivity activity) {
        return activity.marketName;
    }
}

package com.pribeza.finsamobile;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.pribeza.finsamobile.rest.models.ClientWebOptionInfoResponse;
import com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse;
import com.pribeza.finsamobile.rest.models.LoginResponse;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.SignalDPOrderResponse;
import com.pribeza.finsamobile.signals.models.SignalMarket;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.ToastWrapper;
import com.pribeza.finsamobile.util.TradingManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kyleduo.switchbutton.SwitchButton;
import io.realm.T_2;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Market detail screen that builds and sends open orders for one market. A signal report, a signal
 * order or a close-all request can prefill the inputs, and the prices come from the Market model.
 */
public class MarketDetailActivity extends BaseActivity {

    Market market;
    private ClientWebOptionInfoResponse webOptionInfo;
    private TextView spreadView;
    private TextView lowView;
    private TextView highView;
    private TextView askView;
    private TextView askPriceView;
    private TextView dailyChangeView;

    Context context;
    Timer refreshTimer;
    T_2 realmConfig;

    LocalDateTime lastUpdateTime;

    DecimalFormat priceFormat;

    int MODE_CLOSE_ORDER = 3;
    int MODE_LIMIT_ORDER = 4;

    int orderType = 1;
    private double fixedAmount;

    boolean isLoading = false;
    boolean allowAutoFill = true;
    boolean allowGtdsStops = true;
    boolean cashMargin = false;
    boolean isClosing = false;

    String chartUrl = "";

    private String marketName;

    private SwitchButton autoCloseSwitch;
    private SwitchButton guaranteeSwitch;
    private SwitchButton guaranteedSwitch;
    private SwitchButton limitSwitch;
    private SwitchButton stopLossSwitch;

    boolean autoFill = false;
    boolean autoFillMode = false;
    boolean signalOrderApplied = false;

    private String encryptedMessage;
    private SignalDPOrderResponse signalOrder;
    long quoteId;

    ProgressDialog progressDialog;

    private SwitchButton hedgeSwitch;
    private String bidPrice;
    private String askPrice;

    private String openBetKey = "";

    private double minCloseDistance = 0;
    private double lastBuyPrice = 0;

    private boolean closingAllBets = false;
    private boolean fromMarketSignal = false;
    private boolean fromSignalOrder = false;
    private EditText stakeInput;
    private EditText buyAmountInput;
    private EditText hedgeStakeInput;
    private EditText priceInput;
    private EditText amendLimitEdit;
    private EditText amendStopEdit;
    private boolean bidAskLoaded = false;
    private boolean hasLimitOrder = false;
    private boolean allowClose = true;
    private int currentColorIndex = defaultColorIndex;
    private static int defaultPriceMode = 1;
    boolean dialogShown = false;

    double lastPrice = 0;

    private void placeEntryOrder() {
        showProgressDialog();

        // orderType 1 is the sell side, because populateMarket sets it for direction "1" and for
        // "Sell". Every other value is treated as a buy.
        boolean isBuy = orderType != 1;

        String currency = TradingManager.getDefaultCurrencyCode();
        int mode = PreferencesManager.getDefaultTrading();
        // Trading mode 2 sends the market's own currency instead of the account default.
        if (mode == 2) {
            currency = market.getCurrency();
        }

        String tradingPlatformID = TradingManager.getDefaultPlatformId();
        String marketIDText = String.valueOf(market.getMarketID());
        String quoteIDText = String.valueOf(market.getQuoteID());
        // A buy is priced from getSellPriceText and a sell from the bid. A quote that arrived as
        // "N/A" stops the order here.
        String priceText = isBuy ? getSellPriceText() : getBidPrice();

        if (priceText.equals("N/A")){
            ToastWrapper
                    .makeTextWithDuration(this, "Invalid price. Try again later.", Toast.LENGTH_SHORT)
                    .show();
            dismissLoadingDialog();
            return;
        }

        String stake = getTextValue(stakeInput);
        // The price field must hold a number. Double.parseDouble throws on blank or non-numeric
        // text.
        double selectedPrice = Double.parseDouble(getTextValue(priceInput));
        String stopLossAmount = "0";
        if (stopLossSwitch.isChecked()) {
            double click = Double.parseDouble(getTextValue(buyAmountInput));

            // The stop level moves the entered price against the position by the points times
            // DisplayBetPer. For example, a buy at 100.0 with DisplayBetPer 0.1 and 50 points
            // gives a stop at 95.0.
            String finalStopLossAmount = isBuy ? priceFormat.format(selectedPrice - (parseDouble(market.getDisplayBetPer()) * click)) :
                    priceFormat.format(selectedPrice + (parseDouble(market.getDisplayBetPer()) * click));
            stopLossAmount = finalStopLossAmount;
        }
        String limitAmount = "0";
        if (limitSwitch.isChecked()) {
            double click = Double.parseDouble(getTextValue(hedgeStakeInput));

            // The limit level moves the other way. A buy at 100.0 with DisplayBetPer 0.1 and 50
            // points gives a limit at 105.0.
            String finalLimitAmount = isBuy ? priceFormat.format(selectedPrice + (parseDouble(market.getDisplayBetPer()) * click)) :
                    priceFormat.format(selectedPrice - (parseDouble(market.getDisplayBetPer()) * click));
            limitAmount = finalLimitAmount;
        }
        // The flag is inverted: a checked hedge switch sends "0" and an unchecked one sends "1".
        String hedge = "";
        if (hedgeSwitch.isChecked()) {
            hedge = "0";
        } else {
            hedge = "1";
        }

        // Direction "0" is buy and "1" is sell. This local orderType shadows the field; it starts
        // at "2" and becomes "1" when the order is pending.
        String direction = isBuy ? "0" : "1";
        String orderType = "2";

        // 1 = limit, 2 = stop, 3 = both attached
        boolean hasAttachedOrders = false;
        String ord_deal_type = "0";
        if (limitSwitch.isChecked()) {
            hasAttachedOrders = true;
            ord_deal_type = "1";
        } else if (stopLossSwitch.isChecked()) {
            hasAttachedOrders = true;
            ord_deal_type = "2";
        }

        // This check must come after the if/else above, which picks limit over stop when both
        // switches are on.
        if (stopLossSwitch.isChecked() && limitSwitch.isChecked()) {
            ord_deal_type = "3";
            hasAttachedOrders = true;
        }

        String targetPrice = isBuy ? getSellPriceText() : getBidPrice();

        // With at-quote code "1" and a nonzero fixedAmount, that fixed amount replaces the live
        // price as the reference.
        if (getAtQuoteAtMarketCode().equals("1") && fixedAmount != 0) {
            targetPrice = String.valueOf(fixedAmount);
        }

        double priceVal = Double.parseDouble(targetPrice);

        // A buy below the reference, or a sell at or above it, counts as pending. For example, a
        // buy at 100.0 against an ask of 100.5 is pending.
        boolean isPending = isBuy ? selectedPrice < priceVal : !(selectedPrice < priceVal);

        if (isPending) orderType = "1";

        String guaranteed = getAtQuoteAtMarketCode();
        String openPrice = "0";
        String triggerPrice = "0";

        // Only one of openPrice and triggerPrice is set, and the other stays "0".
        if (isBuy) {
            boolean belowAsk = selectedPrice < Double.parseDouble(getSellPriceText());
            if (belowAsk) {
                openPrice = String.valueOf(selectedPrice);
            } else {
                triggerPrice = String.valueOf(selectedPrice);
            }
        } else {
            // belowBid is true when selectedPrice is at or above the bid.
            boolean belowBid = !(selectedPrice < Double.parseDouble(getBidPrice()));
            if (belowBid) {
                openPrice = String.valueOf(selectedPrice);
            } else {
                triggerPrice = String.valueOf(selectedPrice);
            }
        }

        String price = openPrice;
        String triggerPx = triggerPrice;
        String limitPrice = limitAmount;
        String stopPrice = stopLossAmount;
        boolean forceOpen = guaranteeSwitch.isChecked();
        String guaranteedStop = guaranteedSwitch.isChecked() ? "1" : "0";
        boolean isBuyFinal = isBuy;
        // The arguments are positional and must follow the order of insertOpenOrder2's parameters.
        App.getStringsFromCompanion().getLocalizedStrings().insertOpenOrder2(
                PreferencesManager.getAccessToken(),
                currency,
                tradingPlatformID,
                hedge,
                marketIDText,
                quoteIDText,
                direction,
                stake,
                orderType,
                "2",
                guaranteed,
                price,
                triggerPx,
                hasAttachedOrders,
                forceOpen,
                ord_deal_type,
                limitPrice,
                stopPrice,
                guaranteedStop)
                .enqueue(new Callback<com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse>() {
                    @Override
                    public void onResponse(Call<com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse> call, Response<com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse> response) {
                        // The dialog is dismissed first so that every exit path below clears it.
                        dismissLoadingDialog();
                        if (!response.isSuccessful()) {
                            Log.e("marketapp", "" + response.message());

                            ToastWrapper
                                    .makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();

                            return;
                        }
                        com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse insertOrderResponse = response.body();
                        // Status "-1" is a rejection. The server's message is shown, and the
                        // screen stays open.
                        if (insertOrderResponse.getStatus().equals("-1")) {
                            new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                                    .setTitle("Unsuccessful Order")
                                    .setMessage(insertOrderResponse.getMessage())
                                    .setPositiveButton("Ok", (dialog, which) -> { })
                                    .create().show();
                            return;
                        }
                        String successMsg = (isBuyFinal ? "Buy " : "Sell ") + getMarketName(MarketDetailActivity.this) + " order placed at " + selectedPrice;
                        ToastWrapper
                                .makeTextWithDuration(context, successMsg, Toast.LENGTH_LONG)
                                .show();
                        // The caller gets RESULT_OK with has_trade false before the screen closes.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("has_trade", false);
                        setResult(Activity.RESULT_OK,returnIntent);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse> call, Throwable t) {
                        dismissLoadingDialog();
                        Log.e(getPackageName(), "" + t.getMessage());

                        ToastWrapper
                                .makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();

                    }
                });
        // This runs right after enqueue, before any response arrives, so it records every attempt
        // whether or not the order succeeds.
        if (market != null && marketName != null) {

            Bundle params = new Bundle();
            params.putString(
                    FirebaseAnalytics.Param.CONTENT_TYPE,
                    "Order " + (isBuy ? "Buy" : "Sell") + " : " +
                            marketName +
                            " - " +
                            market.getMarketID()
            );
            App.getFirebaseAnalyticsInstance().logEvent(
                    FirebaseAnalytics.Event.SELECT_ITEM,
                    params
            );

            // Failures in the custom event are swallowed so they never affect the order flow.
            try {
                Map<String, String> eventAttributes = new HashMap<>();
                eventAttributes.put("Market", marketName);
                eventAttributes.put("Stake", stake);
                eventAttributes.put("Direction", isBuy ? "BUY" : "SELL");
                App.logCustomEvent("M Order Opened", eventAttributes);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Static accessors give code outside this class access to private view and state fields.
     */
    static SwitchButton getLimitSwitch(MarketDetailActivity activity) {
        return activity.limitSwitch;
    }

    /**
     * A null or empty bid reads as "0", which the display code treats as no price.
     */
    private String getBidPrice() {
        return bidPrice != null && !bidPrice.equals("") ? bidPrice : "0";
    }

    private void submitOrder(){
        showProgressDialog();
        boolean isBuy = orderType != 1;
        String currency = TradingManager.getDefaultCurrencyCode();
        int mode = PreferencesManager.getDefaultTrading();
        if (mode == 2) {
            currency = market.getCurrency();
        }
        String tradingPlatformID = TradingManager.getDefaultPlatformId();
        String price = isBuy ? getSellPriceText() : getBidPrice();

        if (price.equals("N/A")){
            ToastWrapper
                    .makeTextWithDuration(this, "Invalid price. Try again later.", Toast.LENGTH_SHORT)
                    .show();
            dismissLoadingDialog();
            return;
        }

        // A comma decimal separator becomes a dot before parsing, and the value is then
        // reformatted with priceFormat. If parsing fails, the raw text is sent.
        try {
            double nPrice = Double.parseDouble(price.replace(",", "."));

            price = priceFormat.format(nPrice);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        String stake = getTextValue(stakeInput);

        // The stake must parse as a BigDecimal. Blank or non-numeric text ends the submission
        // here.
        try {
            new BigDecimal(stake);
        } catch (NumberFormatException e) {
            ToastWrapper
                    .makeTextWithDuration(this, String.format("Invalid stake", getMinStake().stripTrailingZeros().toPlainString()), Toast.LENGTH_SHORT)
                    .show();
            dismissLoadingDialog();
            return;
        }

        placeOrder(isBuy, PreferencesManager.getAccessToken(), currency, tradingPlatformID, price, stake);
    }

    static int getCurrentColorIndex(MarketDetailActivity activity) {
        return activity.currentColorIndex;
    }

    /**
     * Fills the screen from market. It returns early when market or its GSL discount is null.
     * priceFormat must be built before any price is formatted, and the signal inputs must be set
     * before recalculatePrices and submitNormalOrder run.
     */
    private void populateMarket() {
        if (market == null || market.getGSLDis() == null) {
            return;
        }
        encryptedMessage = market.getEncryptedMessage();
        bidPrice = market.getBid();
        askPrice = market.getAsk();

        findViewById(R.id.market_title).setSelected(true);
        findViewById(R.id.lbl_outer_title).setSelected(true);

        String decimalPlaces = "0";
        if (market.getPrcGenDecimalPlaces().equals("")) {
            decimalPlaces = "0";
        }
        int decimalPlaceVal = Integer.parseInt(market.getPrcGenDecimalPlaces());
        // The loop adds n-1 zeros to the starting "0", so n decimal places give n zeros. For
        // example, 3 gives "0.000", while 0 still gives "0.0".
        for (int i = decimalPlaceVal - 1; i > 0; i--) {
            decimalPlaces += "0";
        }
        priceFormat = new DecimalFormat("0." + decimalPlaces);

        String guaranteedFee = market.getGSLDis();

        TextView txtGslPercent = findViewById(R.id.label_gsl_percentage);
        // The regex strips a dot followed only by zeros: "2.00" becomes "2" and "2.50" is kept.
        txtGslPercent.setText(market.getGSLCharge().replaceAll("\\.0*$", "") + (market.getIsGSLChargePercent().equals("1") ? "%" : ""));

        TextView txtGslVal = findViewById(R.id.label_gsl_value);
        // Only values with a dot lose their trailing zeros, then any dangling dot. So "1.500"
        // becomes "1.5", "2.000" becomes "2", and "100" is kept.
        txtGslVal.setText(
                (guaranteedFee.contains(".") ?
                        guaranteedFee.replaceAll("0*$", "").replaceAll("\\.$", "") : guaranteedFee)
                        + (market.getIsGSLPercent().equals("1") ? "%" : ""));

        // Guaranteed stops are disabled when the market sends "0". Otherwise the switch is enabled
        // only outside close-all and auto-fill.
        if (market.getAllowGtdsStops().equals("0")) {
            allowGtdsStops = false;
            guaranteeSwitch.setEnabled(false);
        } else {
            allowGtdsStops = true;

            if (!closingAllBets && !autoFill && !autoFillMode) {
                guaranteeSwitch.setEnabled(true);
            }
        }

        if (autoFill || autoFillMode || closingAllBets) {
            autoCloseSwitch.setEnabled(false);
        } else {
            if (fromMarketSignal) {
                autoCloseSwitch.setChecked(true);
                autoCloseSwitch.setEnabled(true);
                limitSwitch.setChecked(true);
                stopLossSwitch.setChecked(true);
            } else if (fromSignalOrder) {
                autoCloseSwitch.setChecked(true);
                autoCloseSwitch.setEnabled(true);
            }
            else {
                allowAutoFill = true;
                autoCloseSwitch.setChecked(!isClosing);
                autoCloseSwitch.setEnabled(isClosing);
            }
        }

        if (webOptionInfo != null) {
            restoreOrderDefaults();
        }

        // lastBuyPrice holds MinOpenOrderDisTicks, not a price.
        minCloseDistance = parseDouble(market.getMinCloseOrderDisTicks());
        lastBuyPrice = parseDouble(market.getMinOpenOrderDisTicks());

        if (allowClose) {
            if (fromMarketSignal) {
                // On this path openBetKey must parse as an int and key an entry in signalMarkets.
                // Report direction "1" selects the sell tab.
                SignalMarket signalMarket = com.pribeza.finsamobile.util.TradingManager.signalMarkets.get(Integer.parseInt(openBetKey));
                if (signalMarket.getReport().getDirection().equals("1")) {
                    orderType = 1;
                    selectTab(1);
                    priceInput.setText(signalMarket.getReport().getSellEntryTarget1());
                    // Point distances are |entry - target| / DisplayBetPer, rounded to a whole
                    // number by the "#" pattern. For example, 1.2500 - 1.2450 with DisplayBetPer
                    // 0.0001 gives 50.
                    hedgeStakeInput.setText(new DecimalFormat("#").format(Math.abs((parseDouble(signalMarket.getReport().getSellEntryTarget1()) -
                            parseDouble(signalMarket.getReport().getSellTarget1())) / parseDouble(market.getDisplayBetPer()))));
                    buyAmountInput.setText(new DecimalFormat("#").format(Math.abs((parseDouble(signalMarket.getReport().getStop()) -
                            parseDouble(signalMarket.getReport().getSellEntryTarget1())) / parseDouble(market.getDisplayBetPer()))));
                } else {
                    orderType = 2;
                    selectTab(2);
                    priceInput.setText(signalMarket.getReport().getBuyEntryTarget1());
                    String limit = new DecimalFormat("#").format(Math.abs((parseDouble(signalMarket.getReport().getBuyTarget1()) -
                            parseDouble(signalMarket.getReport().getBuyEntryTarget1())) / parseDouble(market.getDisplayBetPer())));
                    hedgeStakeInput.setText(limit);
                    String stop = new DecimalFormat("#").format(Math.abs((parseDouble(signalMarket.getReport().getBuyEntryTarget1()) -
                            parseDouble(signalMarket.getReport().getStop())) / parseDouble(market.getDisplayBetPer())));
                    buyAmountInput.setText(stop);
                }
                recalculatePrices();
            } else if (fromSignalOrder) {
                if (signalOrder.getDirection().equals("Sell")) {
                    orderType = 1;
                    selectTab(1);
                } else {
                    orderType = 2;
                    selectTab(2);
                }

                priceInput.setText(priceFormat.format(Math.abs(parseDouble(signalOrder.getTargetPrice()))));

                // An empty limit or stop price on the signal order leaves that switch and input
                // untouched.
                if (!signalOrder.getLimitOrderPrice().equals("")) {
                    limitSwitch.setChecked(true);
                    hedgeStakeInput.setText(new DecimalFormat("#").format(Math.abs((parseDouble(signalOrder.getTargetPrice()) -
                            parseDouble(signalOrder.getLimitOrderPrice())) / parseDouble(market.getDisplayBetPer()))));
                }
                if (!signalOrder.getStopOrderPrice().equals("")) {
                    stopLossSwitch.setChecked(true);
                    buyAmountInput.setText(new DecimalFormat("#").format(Math.abs((parseDouble(signalOrder.getStopOrderPrice()) -
                            parseDouble(signalOrder.getTargetPrice())) / parseDouble(market.getDisplayBetPer()))));
                }
                recalculatePrices();

                signalOrderApplied = true;
            } else {
                buyAmountInput.setText(String.valueOf(calculateStopStake()));
                hedgeStakeInput.setText(String.valueOf(calculateLimitStake()));
            }
        }

        // Close-all and auto-fill submit at once, so this must follow the input setup above.
        if (closingAllBets || autoFill) {
            submitNormalOrder();
        }

        // A price of "0" leaves the view's current text in place. askView is given the bid.
        if (!getSellPriceText().equals("0")) {
            askPriceView.setText(priceFormat.format(Double.parseDouble(getSellPriceText())));
        }

        if (!getBidPrice().equals("0")) {
            askView.setText(priceFormat.format(Double.parseDouble(getBidPrice())));
        }

        if (!market.getHigh().equals("0")) {
            highView.setText(priceFormat
                    .format(Double.valueOf(String.valueOf(market.getHigh()))));
        }

        if (!market.getLow().equals("0")) {
            lowView.setText(priceFormat
                    .format(Double.valueOf(String.valueOf(market.getLow()))));
        }
        try {
            // The spread in points is (ask - bid) / BetPer. For example, 100.5 - 100.0 with BetPer
            // 0.1 gives 5. Any failure leaves the view unchanged.
            double spread = (parseDouble(market.getAsk()) - parseDouble(market.getBid())) / parseDouble(market.getBetPer());
            NumberFormat formatter = new DecimalFormat("#.##");
            spreadView.setText(formatter.format(spread));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // "0.0" and an empty value leave the daily change text as it is.
        if (!market.getDailyChange().equals("")
                && !market.getDailyChange().equals("0.0")
                && market.getDailyChange() != null) {
            dailyChangeView.setText(priceFormat
                    .format(Double.valueOf(market.getDailyChange())));
        }

        // The sign bit is tested, so -0.0 also shows red.
        if (Double.doubleToRawLongBits(parseDouble(market.getDailyChange())) < 0) {
            dailyChangeView.setTextColor(Color.parseColor("#c23a3e"));
        } else {
            dailyChangeView.setTextColor(Color.parseColor("#1e81c5"));
        }

        if (allowClose) {
            if (getTextValue(buyAmountInput).equals("")) {
                buyAmountInput.setText(trimTrailingZeros(priceFormat.format(calculateStopStake())));
            }
            if (getTextValue(hedgeStakeInput).equals("")) {
                hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(calculateStopStake())));
            }
        }

        // The amend fields are offset from the open price by calculateStopStake times BetPer: the
        // limit above it and the stop below it. The ask is used when currentColorIndex equals
        // defaultPriceMode. The commas are replaced because DecimalFormat uses the default
        // locale's separator.
        if (allowClose) {
            if (!bidAskLoaded) {
                double openPrice = parseDouble(currentColorIndex == defaultPriceMode ? getSellPriceText() : getBidPrice());
                amendLimitEdit.setText(priceFormat.format(openPrice + (calculateStopStake() * Double.parseDouble(market.getBetPer()))).replace(",","."));
            }
            if (!hasLimitOrder) {
                double openPrice = parseDouble(currentColorIndex == defaultPriceMode ? getSellPriceText() : getBidPrice());
                amendStopEdit.setText(priceFormat.format(openPrice - (calculateStopStake() * Double.parseDouble(market.getBetPer()))).replace(",","."));
            }
        } else {
            recalculateAmounts();
        }

        // The token stays empty when there is no login response or reading it throws. A thrown
        // exception is also reported to Crashlytics.
        String token = "";
        try {
            LoginResponse loginResponse = com.pribeza.finsamobile.util.TradingManager.loginResponse;
            if (loginResponse != null)
                token = loginResponse.getToken();
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            token = "";
        }

        // token is reassigned in the catch, so it is not effectively final. This copy lets the
        // callback use it.
        String cot = token;

        App.getStringsFromCompanion().getLocalizedStrings().getChartURL(PreferencesManager.getAccessToken(), String.valueOf(market.getMarketID()),
                String.valueOf(market.getQuoteID()), TradingManager.getDefaultPlatformId()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    Log.e("marketapp", "" + response.message());
                    return;
                }
                // A response that arrives while isLoading is set is ignored.
                if (isLoading)
                    return;
                chartUrl = "https://chart.marketapp.example/";
                chartUrl = chartUrl + response.body() + String.format("&ots=%s", cot);
                submitOrderFromActivity(MarketDetailActivity.this);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("error", "" + t.getMessage());
            }
        });

        // This assignment runs synchronously. The callback above overwrites chartUrl later if its
        // response succeeds.
        chartUrl = this.getString(PreferencesManager.isDemoAccount() ? R.string.chartUrlDemo : R.string.chartUrl);

        Long marketId = market.getMarketID();
        Long marketQuoteId = market.getQuoteID();
        chartUrl += String.format("?SID=%s&MID=%s&QID=%s&ots=%s", PreferencesManager.getAccessToken(), marketId, marketQuoteId, token);

        String brand = this.getString(R.string.brandName);
        if (brand.equals("TN"))
            chartUrl += "&brand=TN";

        // cashMargin is true only when MarginType is the string "false".
        cashMargin = market.getMarginType().equals("false");

        quoteId = market.getQuoteID();

        try {
            if (marketName != null) {
                // The name is split on "-": the first part is the title and the second the
                // subtitle. For example, "Gold - Spot" gives "Gold" and "Spot". Further parts are
                // ignored.
                String[] parts = marketName.split("-");
                TextView headerSubtitle = findViewById(R.id.header_subtitle);
                TextView headerTitle = findViewById(R.id.header_title);
                if (parts.length > 0) {
                    headerTitle.setText(parts[0].trim());
                }
                if (parts.length > 1) {
                    headerSubtitle.setText(parts[1].trim());
                    headerSubtitle.setVisibility(View.VISIBLE);
                } else {
                    headerSubtitle.setVisibility(View.GONE);
                }
            }
            // Any exception here shows a non-cancelable dialog whose button closes the screen.
            loadMarketInfo(market.getMarketID());
        } catch (Exception e) {
            e.printStackTrace();
            ToastWrapper
                    .makeTextWithDuration(this, "Failed to read market detail. Please try again later.", Toast.LENGTH_LONG)
                    .show();
            new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                    .setTitle("Market Not Found")
                    .setMessage("Failed to read market detail. Please try again later.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialog, which) -> finish())
                    .create().show();
        }
    }

    static TextView getAskPriceView(MarketDetailActivity activity) {
        return activity.askPriceView;
    }

    private void updateGuaranteedLabel() {
        try {
            // The cost appears only while the switch is checked. On error the label keeps its
            // previous text.
            String gslApply = guaranteeSwitch.isChecked() ? "Guaranteed (Cost: " + TradingManager.formatCurrency(String.valueOf(calculateGslCharge())) + ")" : "Guaranteed";
            TextView lbl = findViewById(R.id.lbl_gsl);
            lbl.setText(gslApply);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static TextView getAskView(MarketDetailActivity activity) {
        return activity.askView;
    }

    private boolean isGuaranteedEnabled() {
        // A null market counts as allowing guaranteed stops, so only the switch decides.
        return guaranteeSwitch.isChecked() && (market == null || !market.getAllowGtdsStops().equals("0"));
    }
}

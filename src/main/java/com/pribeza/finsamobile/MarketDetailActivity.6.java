package com.pribeza.finsamobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MarginTierAdapter;
import dialog.LoadingDialog;
import drawable.DrawableTintUtil;
import app.logging.AppLog;

import com.androidadvance.topsnackbar.TSnackbar;
import com.pribeza.finsamobile.rest.models.ClientWebOptionInfoResponse;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.OpeningOrder;
import com.pribeza.finsamobile.util.MinStakeExemptions;
import com.pribeza.finsamobile.util.NumberParser;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.TradingManager;
import com.kyleduo.switchbutton.SwitchButton;

import resources.FontResolver;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MarketDetailActivity extends ConnectionAwareActivity {
    private RecyclerView marginTierList;
    private MarginTierAdapter listAdapter;
    //TRADING
    Market market;
    private OpeningOrder openingOrder;
    /**
     * orderType starts at MODE_BASIC, but elsewhere it is compared with the raw values 1 and 2.
     */
    int MODE_BASIC = 1;
    int MODE_SWITCHED =2;
    int MODE_CLOSE_ORDER = 3;
    int MODE_LIMIT_ORDER = 4;
    int MODE_OPEN_ORDER = 5;
    int orderType = MODE_BASIC;
    boolean autoFill = false;
    boolean autoFillMode = false;
    private boolean closingAllBets = false;
    private boolean buyManualMode = false;
    private boolean buyAmountMode = false;
    private boolean hasLimitOrder = false;
    private boolean hasOrders = false;
    private double stakeValue = 0.0;
    private ClientWebOptionInfoResponse webOptionInfo;
    private String marketName;
    private EditText stakeInput;
    private TextView minStakeText;
    private EditText priceInput;
    private TextView dailyChangeView;
    private TextView openInterestText;
    private TextView buyResultText;
    private EditText amendStopEdit;
    private SwitchButton stopLossSwitch;
    private EditText hedgeStakeInput;
    private SwitchButton limitSwitch;
    private EditText amendLimitEdit;
    private boolean isChartReady = false;
    private Button decreaseButton;
    private Button buyButton;
    private EditText buyAmountInput;
    private ImageButton collapseButton;
    private ImageButton expandButton;
    Context context;
    TSnackbar snackbar;
    private static int defaultColorIndex = 0;
    private static int defaultPriceMode = 1;
    /**
     * The index starts at 0. recalculateAmounts and recalculatePrices compare it with
     * defaultPriceMode, 1, to pick the price direction.
     */
    private int currentColorIndex = defaultColorIndex;
    private SwitchButton autoCloseSwitch;
    private OpenBet openBet;
    LoadingDialog loadingDialog;
    DecimalFormat priceFormat;
    /**
     * A single thread runs scheduled tasks one at a time, in submission order.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    Boolean crashlyticsEnabled = true;
    LocalDateTime lastUpdateTime;

    /**
     * Runs only while the stop-loss switch is on. It reads amendLimitEdit and writes
     * buyResultText.
     */
    private void updateBuyProfit() {
        if (!stopLossSwitch.isChecked()) {
            return;
        }

        final int mode = getCurrentMode();
        final double betPer = parseDouble(market.getBetPer());
        // Integer.parseInt throws NumberFormatException if the decimal places text is not a whole
        // number.
        final int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
        final int fractionalPrice = parseInt(market.getPrcGenFractionalPrice());

        // Only orderType 2 prices from the sell text. Every other value, including 0 set on reset,
        // uses getBidPrice.
        final double bid = parseDouble(orderType == 2 ? getSellPriceText() : getBidPrice());

        final double amendLimit = parseDouble(amendLimitEdit.getText().toString());
        final double stake = parseDouble(stakeInput.getText().toString());
        // In switched mode the entry is the price the user typed, not the live quote.
        final double entry = mode == MODE_SWITCHED ? parseDouble(priceInput.getText().toString()) : bid;

        double profitValue = 0.0d;

        // simple mode (BUY)
        if (mode == MODE_BASIC || mode == MODE_SWITCHED) {
            // Argument order sets the sign of the result. For orderType 1 the entry comes first,
            // for any other value the target does.
            if (orderType == 1) {
                profitValue = TradingManager.calculateProfitLoss(
                        entry, amendLimit, betPer, stake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendLimit, entry, betPer, stake, fractionalPrice, decimalPlaces
                );
            }
        }

        // closing order
        if (mode == MODE_CLOSE_ORDER || mode == MODE_OPEN_ORDER) {
            final double openPrice = openBet.getOpeningPrice();
            final double openStake = openBet.getStake();
            // Only an exact "Buy" direction takes the swapped order. Any other text is treated as
            // the opposite side.
            if (!openBet.getDirection().equals("Buy")) {
                profitValue = TradingManager.calculateProfitLoss(
                        openPrice, amendLimit, betPer, openStake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendLimit, openPrice, betPer, openStake, fractionalPrice, decimalPlaces
                );
            }
        }

        // open order
        if (mode == MODE_LIMIT_ORDER) {
            final double orderPrice = getOpeningOrderPrice();
            final double orderStake = parseDouble(openingOrder.getStake());
            if (!openingOrder.getDirection().equals("Buy")) {
                profitValue = TradingManager.calculateProfitLoss(
                        orderPrice, amendLimit, betPer, orderStake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendLimit, orderPrice, betPer, orderStake, fractionalPrice, decimalPlaces
                );
            }
        }

        // The profit is rounded to 3 places before priceFormat applies its own pattern.
        profitValue = TradingManager.roundHalfUp(profitValue, 3);
        // A null market currency falls back to "$".
        String finalProfitText = TradingManager.formatCurrencyForInstrument(priceFormat.format(profitValue), market.getCurrency() == null ? "$" : market.getCurrency());

        buyResultText.setText(finalProfitText);

        // Zero counts as a gain and is shown in the positive colour.
        if (profitValue < 0.0d) {
            buyResultText.setTextColor(Color.parseColor("#FF0000"));
        } else {
            buyResultText.setTextColor(Color.parseColor("#3399FF"));
        }
    }

    /**
     * This mirrors updateBuyProfit but is gated by limitSwitch, reads amendStopEdit and writes
     * openInterestText.
     */
    private void updateSellProfit() {
        if (!limitSwitch.isChecked()) {
            return;
        }

        final int mode = getCurrentMode();
        final double betPer = parseDouble(market.getBetPer());
        final int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
        final int fractionalPrice = parseInt(market.getPrcGenFractionalPrice());

        final double bid = parseDouble(orderType == 2 ? getSellPriceText() : getBidPrice());
        final double amendStop = parseDouble(amendStopEdit.getText().toString());
        final double stake = parseDouble(stakeInput.getText().toString());
        final double entry = mode == MODE_SWITCHED ? parseDouble(priceInput.getText().toString()) : bid;

        double profitValue = 0.0d;

        // simple mode (SELL)
        if (mode == MODE_BASIC || mode == MODE_SWITCHED) {
            if (orderType == 1) {
                profitValue = TradingManager.calculateProfitLoss(
                        entry, amendStop, betPer, stake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendStop, entry, betPer, stake, fractionalPrice, decimalPlaces
                );
            }
        }

        // closing order
        if (mode == MODE_CLOSE_ORDER || mode == MODE_OPEN_ORDER) {
            final double openPrice = openBet.getOpeningPrice();
            final double openStake = openBet.getStake();
            if (!openBet.getDirection().equals("Buy")) {
                profitValue = TradingManager.calculateProfitLoss(
                        openPrice, amendStop, betPer, openStake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendStop, openPrice, betPer, openStake, fractionalPrice, decimalPlaces
                );
            }
        }

        // open order
        if (mode == MODE_LIMIT_ORDER) {
            final double orderPrice = getOpeningOrderPrice();
            final double orderStake = parseDouble(openingOrder.getStake());
            if (!openingOrder.getDirection().equals("Buy")) {
                profitValue = TradingManager.calculateProfitLoss(
                        orderPrice, amendStop, betPer, orderStake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendStop, orderPrice, betPer, orderStake, fractionalPrice, decimalPlaces
                );
            }
        }

        profitValue = TradingManager.roundHalfUp(profitValue, 3);
        String finalProfitText = TradingManager.formatCurrencyForInstrument(priceFormat.format(profitValue), market.getCurrency() == null ? "$" : market.getCurrency());

        openInterestText.setText(finalProfitText);

        if (profitValue < 0.0d) {
            openInterestText.setTextColor(Color.parseColor("#FF0000"));
        } else {
            openInterestText.setTextColor(Color.parseColor("#3399FF"));
        }
    }

    private BigDecimal getMinStake() {
        // The default is 0.5 when no web option info has loaded.
        BigDecimal minStake = new BigDecimal("0.5");

        if (webOptionInfo != null) {
            minStake = webOptionInfo.getWebMinStake();
        }

        // An exemption match returns 0.1 and overrides the server minimum. Both the market id,
        // compared as an int, and the currency must be listed. The open bet is checked before the
        // market.
        if (openBet != null) {
            if (Arrays.asList(MinStakeExemptions.marketIds).contains((int) openBet.getMarketID()) &&
                    Arrays.asList(MinStakeExemptions.currencies).contains(openBet.getCurrency())) {
                return new BigDecimal("0.1");
            }
        }

        if (market != null) {
            if (Arrays.asList(MinStakeExemptions.marketIds).contains((int) market.getMarketID()) &&
                    Arrays.asList(MinStakeExemptions.currencies).contains(market.getCurrency())) {
                return new BigDecimal("0.1");
            }
        }

        return minStake;
    }

    private void recalculateAmounts() {
        Log.d("pribeza","verifyTheCloseOrder");
        double bid = NumberParser.parse(getSellPriceText());
        double offer = NumberParser.parse(getBidPrice());
        // When closing all bets, both sides use the bet's opening price, so distances are measured
        // from entry rather than from the live quote.
        if (closingAllBets) {
            bid = openBet.getOpeningPrice();
            offer = openBet.getOpeningPrice();
        }

        double betPer = parseDouble(market.getDisplayBetPer());
        if (autoFill || autoFillMode) {
            if (autoFill) {
                bid = openBet.getOpeningPrice();
                offer = openBet.getOpeningPrice();
            } else {
                bid = getOpeningOrderPrice();
                offer = getOpeningOrderPrice();
            }
        }

        double price = 0.0;

        boolean isAutoCloseChecked = autoCloseSwitch.isChecked();

        if (isAutoCloseChecked) {
            if (!getTextValue(priceInput).equals("")) {
                // Commas are turned into dots before parsing. An empty price field leaves price at
                // 0.
                price = NumberParser.parse(getTextValue(priceInput).replace(",", "."));
            }
        }

        if (stopLossSwitch.isChecked()) {
            // This branch adds the distance to offer. It is taken unless the form fills from a
            // "Buy" bet or order, or the default price mode is active. Those cases subtract the
            // distance from bid below.
            if (((!autoFill && !closingAllBets) || !openBet.getDirection().equals("Buy"))
                    && (!autoFillMode || !openingOrder.getDirection().equals("Buy"))
                    && currentColorIndex != defaultPriceMode) {
                if (!buyAmountMode) {
                    // The buy amount is a distance in betPer units. Offer 100.5, amount 20 and
                    // betPer 0.1 give a limit of 100.5 + 2 = 102.5.
                    amendLimitEdit.setText((priceFormat.format((isAutoCloseChecked ? price : offer) + NumberParser.parse(getTextValue(buyAmountInput)) * betPer).replace(",", ".")));
                } else {
                    // Skipped while the amount field has focus, so text the user is typing is not
                    // overwritten by the recomputed value.
                    if (!buyAmountInput.isFocused()) {
                        double v = isAutoCloseChecked ? price : offer;
                        // An empty limit falls back to the base price, which gives an amount of 0.
                        // A zero betPer divides by zero and yields a non-finite double.
                        String limitText = getTextValue(amendLimitEdit).equals("") ? String.valueOf(v) : getTextValue(amendLimitEdit);
                        // This is the inverse of the line above. A limit of 102.5 with base 100.5
                        // and betPer 0.1 gives (102.5 - 100.5) / 0.1 = 20.
                        buyAmountInput.setText(
                                trimTrailingZeros(
                                        priceFormat.format((NumberParser.parse(limitText) - v) / betPer)
                                )
                        );
                    }
                }
            } else {
                if (!buyAmountMode) {
                    amendLimitEdit.setText((
                            priceFormat.format((isAutoCloseChecked ? price : bid) - NumberParser.parse(getTextValue(buyAmountInput)) * betPer)
                                    .replace(",", ".")));
                } else {
                    if (!buyAmountInput.isFocused()) {
                        double v = isAutoCloseChecked ? price : bid;
                        String limitText = getTextValue(amendLimitEdit).equals("") ? String.valueOf(v) : getTextValue(amendLimitEdit);
                        buyAmountInput.setText(
                                trimTrailingZeros(
                                        priceFormat.format((v - NumberParser.parse(limitText)) / betPer)
                                )
                        );
                    }
                }
            }
        }

        if (limitSwitch.isChecked()) {
            if (((!autoFill && !closingAllBets) || !openBet.getDirection().equals("Buy"))
                    && (!autoFillMode || !openingOrder.getDirection().equals("Buy"))
                    && currentColorIndex != defaultPriceMode) {
                // The stop side mirrors the limit side with the sign flipped. Here hasLimitOrder
                // chooses between deriving the price from the stake field and deriving the stake
                // field from the price.
                if (!hasLimitOrder) {
                    amendStopEdit.setText((
                            priceFormat.format((isAutoCloseChecked ? price : offer) - NumberParser.parse(getTextValue(hedgeStakeInput)) * betPer)
                                    .replace(",", ".")));
                } else {
                    if (!hedgeStakeInput.isFocused()) {
                        double v = isAutoCloseChecked ? price : offer;
                        String stopText = getTextValue(amendStopEdit).equals("") ? String.valueOf(v) : getTextValue(amendStopEdit);
                        hedgeStakeInput.setText(
                                trimTrailingZeros(
                                        priceFormat.format((v - NumberParser.parse(stopText)) / betPer))
                        );
                    }
                }
            } else {
                if (!hasLimitOrder) {
                    amendStopEdit.setText((
                            priceFormat.format((isAutoCloseChecked ? price : bid) + NumberParser.parse(getTextValue(hedgeStakeInput)) * betPer)
                                    .replace(",", ".")));
                } else {
                    if (!hedgeStakeInput.isFocused()) {
                        double v = isAutoCloseChecked ? price : bid;
                        String stopText = getTextValue(amendStopEdit).equals("") ? String.valueOf(v) : getTextValue(amendStopEdit);
                        hedgeStakeInput.setText(
                                trimTrailingZeros(
                                        priceFormat.format((NumberParser.parse(stopText) - v) / betPer)
                                )
                        );
                    }
                }
            }
        }
        // The profit labels read the price fields just written, so they must be refreshed after
        // them.
        updateBuyProfit();
        updateSellProfit();
    }

    private double getOpeningOrderPrice() {
        // A limit price of "-" means the order has none, so the stop price is used instead. Either
        // text must parse as a number.
        return parseDouble(openingOrder.getLimitOrderPrice().equals("-") ? openingOrder.getStopOrderPrice() : openingOrder.getLimitOrderPrice());
    }

    private void recalculatePrices() {
        // This always rewrites the price fields from the amount fields, never the reverse. Unlike
        // recalculateAmounts, closingAllBets neither overrides the quotes nor affects the branch.
        double bid = NumberParser.parse(getSellPriceText());
        double offer = NumberParser.parse(getBidPrice());

        double betPer = parseDouble(market.getDisplayBetPer());
        if (autoFill || autoFillMode) {
            if (autoFill) {
                bid = openBet.getOpeningPrice();
                offer = openBet.getOpeningPrice();
            } else {
                bid = getOpeningOrderPrice();
                offer = getOpeningOrderPrice();
            }
        }

        double price = 0.0;

        boolean isAutoCloseChecked = autoCloseSwitch.isChecked();

        if (isAutoCloseChecked) {
            String priceText = getTextValue(priceInput).replace(",", ".");
            price = NumberParser.parse(priceText);
        }

        if (stopLossSwitch.isChecked()) {
            // This is the complement of the condition in recalculateAmounts, without its
            // closingAllBets term. The true branch subtracts from bid.
            if ((autoFill && openBet.getDirection().equals("Buy")) ||
                    (autoFillMode && openingOrder.getDirection().equals("Buy")) ||
                    currentColorIndex == defaultPriceMode) {
                amendLimitEdit.setText((
                        priceFormat.format(((isAutoCloseChecked ? price : bid) - NumberParser.parse(getTextValue(buyAmountInput)) * betPer))
                                .replace(",", ".")));
            } else {
                amendLimitEdit.setText((
                        priceFormat.format((isAutoCloseChecked ? price : offer) + NumberParser.parse(getTextValue(buyAmountInput)) * betPer)
                                .replace(",", ".")));
            }
        }

        if (limitSwitch.isChecked()) {
            if ((autoFill && openBet.getDirection().equals("Buy")) ||
                    (autoFillMode && openingOrder.getDirection().equals("Buy")) ||
                    currentColorIndex == defaultPriceMode) {
                amendStopEdit.setText((
                        priceFormat.format(((isAutoCloseChecked ? price : bid) + NumberParser.parse(getTextValue(hedgeStakeInput)) * betPer))
                                .replace(",", ".")));
            } else {
                amendStopEdit.setText((
                        priceFormat.format((isAutoCloseChecked ? price : offer) - NumberParser.parse(getTextValue(hedgeStakeInput)) * betPer)
                                .replace(",", ".")));
            }
        }
        updateBuyProfit();
        updateSellProfit();
    }

    private double calculateTriggerPrice(
            String bidPrice,
            String askPrice,
            String orderSide,
            String orderType,
            String priceOffsetText,
            double corprDelta,
            String switchMode,
            String decimalPlacesText,
            String fractionalPriceText
    ) {
        double priceOffset = parseDouble(priceOffsetText);
        // For bid 100 and ask 102 a "market" order gives 101. With side "Buy", mode "limit",
        // offset 5 and corprDelta 0.1 the result is 101 + 0.5 = 101.5, rounded to
        // decimalPlacesText places.
        double executionPrice = getExecutionPrice(bidPrice, askPrice, orderSide, orderType);

        // Stop mode adds the offset for a Sell and subtracts it otherwise. Limit mode does the
        // reverse. Any side other than exactly "Sell" counts as the buy side.
        boolean isAddition =
                switchMode.equals("stop") ? orderSide.equals("Sell") : !orderSide.equals("Sell");

        double offsetValue =
                (isAddition ? 1 : -1) *
                        (priceOffset * corprDelta);

        double finalValue = executionPrice + offsetValue;
        return TradingManager.roundHalfUp(finalValue, Integer.parseInt(decimalPlacesText));
    }

    private double getExecutionPrice(
            String bidPrice,
            String askPrice,
            String orderSide,
            String orderType
    ) {
        double bid = parseDouble(bidPrice);
        double ask = parseDouble(askPrice);

        if (orderType.equals("market")) {
            return (bid + ask) / 2.0;
        }

        // For any type other than "market", a Sell executes at the bid and every other side at the
        // ask.
        return orderSide.equals("Sell")
                ? bid
                : ask;
    }

    private int getCurrentMode() {
        // Order matters. closingAllBets wins over autoFill, which wins over autoFillMode. The
        // auto-close switch only decides when none of them is set.
        if (closingAllBets) {
            return MODE_OPEN_ORDER;
        }
        if (autoFill) {
            return MODE_CLOSE_ORDER;
        }
        if (autoFillMode) {
            return MODE_LIMIT_ORDER;
        }
        if (!autoCloseSwitch.isChecked()) {
            return MODE_BASIC;
        }
        return MODE_SWITCHED;
    }

    private void checkSessionTimeout() {
        long lastForegroundTime = PreferencesManager.getTimeoutStartTime();

        // A stored 0 means no background start was recorded, so no timeout applies.
        if (lastForegroundTime == 0L) {
            AppLog.verbose("No timeout start time set");
            return;
        }

        int timeout = getResources().getInteger(R.integer.timeout_background_millis);
        // The elapsed time is in milliseconds. If the clock moved backwards it is negative and
        // neither dialog is shown.
        long timeInBackground = new Date().getTime() - lastForegroundTime;

        AppLog.verbose("Timeout check - Start time: %d, Time in background: %d, Threshold: %d", lastForegroundTime, timeInBackground, timeout);
        AppLog.verbose("Biometric enabled: %b", PreferencesManager.isBiometricEnabled());

        // The threshold is inclusive. With biometrics enabled the prompt replaces the expired
        // dialog. Below the threshold nothing happens.
        if (timeInBackground >= timeout && PreferencesManager.isBiometricEnabled()) {
            AppLog.verbose("Showing biometric prompt - Background time exceeded threshold with biometrics enabled");
            showBiometricPrompt();
        } else if (timeInBackground >= timeout) {
            AppLog.verbose("Showing session expired - Background time exceeded threshold without biometrics");
            showSessionExpiredDialog();
        }
    }

    private void resetTradeForm() {
        findViewById(R.id.orderCard).setVisibility(View.GONE);
        findViewById(R.id.expertMode).setVisibility(View.VISIBLE);
        findViewById(R.id.orderContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.tradingHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.autoCloseSwitch).setEnabled(true);
        findViewById(R.id.autoCloseValue).setEnabled(true);
        findViewById(R.id.buyProfitContainer).setEnabled(true);
        findViewById(R.id.buyAmountContainer).setEnabled(true);
        findViewById(R.id.btnSetBuyAmount).setEnabled(true);
        findViewById(R.id.stopLossSwitch).setEnabled(true);
        findViewById(R.id.stopLossValue).setEnabled(true);
        findViewById(R.id.sellProfitContainer).setEnabled(true);
        findViewById(R.id.hedgeStakeContainer).setEnabled(true);
        findViewById(R.id.btnSetHedgeStake).setEnabled(true);
        // The set-stop and set-limit buttons start disabled, unlike the other controls restored
        // here.
        findViewById(R.id.btnSetStopLoss).setEnabled(false);
        findViewById(R.id.btnSetLimitLoss).setEnabled(false);
        findViewById(R.id.limitSwitch).setEnabled(true);
        findViewById(R.id.stopLossContainer).setEnabled(true);
        findViewById(R.id.limitLossContainer).setEnabled(true);
        decreaseButton.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
        collapseButton.setVisibility(View.VISIBLE);
        expandButton.setVisibility(View.VISIBLE);
        stakeInput.setEnabled(true);
        stakeInput.setText("0");
        findViewById(R.id.hedgePriceSeekBar).setEnabled(true);
        // The switches are cleared before selectTab so the profit methods, which return early when
        // unchecked, do nothing during the reset.
        stopLossSwitch.setChecked(false);
        limitSwitch.setChecked(false);
        findViewById(R.id.tabBuy).setVisibility(View.GONE);
        findViewById(R.id.tabSell).setVisibility(View.GONE);
        // 0 matches none of the MODE constants. The profit methods treat it like any non-1, non-2
        // type.
        orderType = 0;
        selectTab(orderType);
    }

    private void setupTradeViews() {
        // Only INVISIBLE tabs are restored. GONE tabs stay hidden.
        if (findViewById(R.id.tabs).getVisibility() == View.INVISIBLE) {
            findViewById(R.id.tabs).setVisibility(View.VISIBLE);
        }
        TextView balance = findViewById(R.id.balanceAmount);
        TradingManager.updateAccountSummaryViews(balance, findViewById(R.id.netEquityAmount), findViewById(R.id.freeEquityAmount), findViewById(R.id.usedMarginAmount), findViewById(R.id.marginIndicatorAmount), null, null);
    }

    private void applyTheme() {
        // Preferences must be initialized before any colour is read from them below.
        if (!PreferencesManager.isInitialized()) {
            PreferencesManager.initialize(this);
        }
        findViewById(R.id.collapsingToolbar).setElevation(0.0f);
        // Color.parseColor throws IllegalArgumentException on a malformed stored colour.
        getWindow().setNavigationBarColor(Color.parseColor(PreferencesManager.getBackgroundColor()));
        getWindow().setStatusBarColor(Color.parseColor(PreferencesManager.getBackgroundColor()));

        Drawable back = FontResolver.getDrawable(getResources(), R.drawable.arrow_back, null);
        back = DrawableTintUtil.wrap(back);
        DrawableTintUtil.setTint(back, Color.parseColor(PreferencesManager.getForegroundColor()));
        getSupportActionBar().v(back);

        findViewById(R.id.chart_container).setBackgroundColor(Color.parseColor(PreferencesManager.getBackgroundColor()));
        // The cast throws ClassCastException if the container background is not a
        // GradientDrawable.
        GradientDrawable backgroundRoundedShape = (GradientDrawable) findViewById(R.id.checkboxContainer).getBackground();
        // When the two colour resources resolve to the same value, the rounded container takes the
        // stored background colour instead of night gray.
        if (getResources().getColor(R.color.colorNightGray) == getResources().getColor(R.color.colorLightWhite)) {
            backgroundRoundedShape.setColor(Color.parseColor(PreferencesManager.getBackgroundColor()));
        } else {
            backgroundRoundedShape.setColor(getResources().getColor(R.color.colorNightGray));
        }

        ((TextView) findViewById(R.id.buyLabel)).setTextColor(Color.parseColor(PreferencesManager.getForegroundColor()));
        ((TextView) findViewById(R.id.tradingHeader)).setTextColor(Color.parseColor(PreferencesManager.getForegroundColor()));
        ((TextView) findViewById(R.id.buyAmountLabel)).setTextColor(Color.parseColor(PreferencesManager.getForegroundColor()));
        TradingManager.applySwitchColors(context, findViewById(R.id.hedgePriceSeekBar));
        TradingManager.applySwitchColors(context, findViewById(R.id.hedgeStakeSwitch));
        TradingManager.applySwitchColors(context, findViewById(R.id.btnSetHedgeStake));
        TradingManager.applySwitchColors(context, findViewById(R.id.btnSetStopLoss));
        TradingManager.applySwitchColors(context, findViewById(R.id.btnSetLimitLoss));
        TradingManager.applySwitchColors(context, findViewById(R.id.hedgeStakeContainer));
        findViewById(R.id.tradingBackgroundSignal).setBackgroundColor(Color.parseColor("#1c2a35"));
    }
}

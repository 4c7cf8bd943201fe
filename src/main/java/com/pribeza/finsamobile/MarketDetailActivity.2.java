package com.pribeza.finsamobile;

import app.adapter.MarginTierAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.pribeza.finsamobile.rest.models.ClientWebOptionInfoResponse;
import com.pribeza.finsamobile.rest.models.MarginTier;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.OpeningOrder;
import com.pribeza.finsamobile.rest.models.SignalDPOrderResponse;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kyleduo.switchbutton.SwitchButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarketDetailActivity extends ConnectionAwareActivity {

    private static int SIDE_SELL = 1;

    int MODE_CLOSE_ORDER = 3;
    int MODE_LIMIT_ORDER = 4;

    Market market;
    Context context;

    boolean autoFill = false;
    boolean autoFillMode = false;
    boolean dialogShown = false;

    private OpenBet openBet;
    private OpeningOrder openingOrder;
    private SignalDPOrderResponse signalOrder;

    private EditText stakeInput;
    private EditText priceInput;
    private EditText buyAmountInput;
    private EditText hedgeStakeInput;
    private EditText amendLimitEdit;
    private EditText amendStopEdit;
    private RelativeLayout orderLayout;

    private SwitchButton autoCloseSwitch;
    private SwitchButton stopLossSwitch;
    private SwitchButton limitSwitch;
    private SwitchButton guaranteeSwitch;
    private SwitchButton guaranteedSwitch;

    private String titleText;
    private String subtitleText;
    private String statusText;
    private double currentRate;

    private boolean orderInProgress = false;
    private boolean buyAmountMode = false;

    private double maxStake = 5.0;
    private double hedgeStep = 5.0;

    private long lastFeedSeconds = 0;
    private boolean isChartReady = false;
    private int currentColorIndex = SIDE_BUY;

    DecimalFormat priceFormat;
    long selectedMarketId;
    LocalDateTime lastUpdateTime;
    Runnable refreshRunnable;
    /**
     * Bound to the looper of the thread that builds the activity, so posted runnables run on that
     * thread.
     */
    Handler handler = new Handler();
    int stepCounter = 100;
    boolean refreshStopped = false;
    ProgressDialog progressDialog;
    double lastPrice = 0.0;
    /**
     * A single thread, so scheduled tasks run one at a time and in order.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private RecyclerView marginTierList;
    private MarginTierAdapter listAdapter;
    private List<MarginTier> marginTiers;

    // Static accessors used from listeners and callbacks
    static void refreshPrices(MarketDetailActivity activity) {
        activity.updateGuaranteedLabel();
    }

    static void refreshOrderPreview(MarketDetailActivity activity) {
        activity.recalculateAmounts();
    }

    static int getSellSide() {
        return SIDE_SELL;
    }

    static RelativeLayout getOrderLayout(MarketDetailActivity activity) {
        return activity.orderLayout;
    }

    static String trimZeros(String number) {
        return trimTrailingZeros(number);
    }

    static EditText getPriceInput(MarketDetailActivity activity) {
        return activity.priceInput;
    }

    static EditText getBuyAmountInput(MarketDetailActivity activity) {
        return activity.buyAmountInput;
    }

    static EditText getAmendLimitEdit(MarketDetailActivity activity) {
        return activity.amendLimitEdit;
    }

    static EditText getStakeInput(MarketDetailActivity activity) {
        return activity.stakeInput;
    }

    static EditText getHedgeStakeInput(MarketDetailActivity activity) {
        return activity.hedgeStakeInput;
    }

    static EditText getAmendStopEdit(MarketDetailActivity activity) {
        return activity.amendStopEdit;
    }

    static boolean isOrderInProgress(MarketDetailActivity activity) {
        return activity.orderInProgress;
    }

    static boolean checkChartReady(MarketDetailActivity activity) {
        return activity.isChartReady;
    }

    /**
     * Moves the rate down by one display step, rounded to the market's decimal places. For
     * example, 1.2345 with step 0.0001 at 4 places gives 1.2344. The profit labels refresh even
     * when parsing fails.
     */
    private void decreaseRate() {
        String priceText;
        double price;
        try {
            priceText = getTextValue(priceInput);
            price = com.pribeza.finsamobile.util.NumberParser.parse(priceText);
            double step = parseDouble(market.getDisplayBetPer());
            double newPrice = com.pribeza.finsamobile.util.TradingManager.roundHalfUp(
                    price - step, Integer.parseInt(market.getPrcGenDecimalPlaces()));
            priceInput.setText(priceFormat.format(newPrice));
            recalculatePrices();
        } catch (NumberFormatException e) {
            com.pribeza.finsamobile.util.ToastWrapper.makeTextWithDuration(this,
                    "Invalid rate", 0).show();
        }
        updateBuyProfit();
        updateSellProfit();
    }

    private void increaseRate() {
        String priceText;
        double price;
        try {
            priceText = getTextValue(priceInput);
            price = com.pribeza.finsamobile.util.NumberParser.parse(priceText);
            double step = parseDouble(market.getDisplayBetPer());
            double newPrice = com.pribeza.finsamobile.util.TradingManager.roundHalfUp(
                    price + step, Integer.parseInt(market.getPrcGenDecimalPlaces()));
            priceInput.setText(priceFormat.format(newPrice));
            recalculatePrices();
        } catch (NumberFormatException e) {
            com.pribeza.finsamobile.util.ToastWrapper.makeTextWithDuration(this,
                    "Invalid rate", 0).show();
        }
        updateBuyProfit();
        updateSellProfit();
    }

    private ClientWebOptionInfoResponse webOptionInfo;

    private void loadWebOptions(long tempId) {
        App.getStringsFromCompanion().getLocalizedStrings().getClientWebOptionInfo(
                PreferencesManager.getAccessToken(),
                PreferencesManager.getDefaultTrading() == 1 ? "0" : "1",
                com.pribeza.finsamobile.util.TradingManager.getDefaultPlatformId(),
                String.valueOf(tempId)
        ).enqueue(new Callback<ClientWebOptionInfoResponse>() {
            @Override
            public void onResponse(Call<ClientWebOptionInfoResponse> call, Response<ClientWebOptionInfoResponse> response) {
                if (response.isSuccessful()) {
                    // A response that arrives while loading is still in progress is ignored, so
                    // the defaults below do not overwrite fields being filled.
                    if (!isLoading) {
                        setClientOptionInfo(MarketDetailActivity.this, response.body());

                        // With take-profit on, the order defaults are applied. Otherwise the deal
                        // defaults are applied along with the one-click setting.
                        if (getTakeProfitSwitch(MarketDetailActivity.this).isChecked()) {

                            // "#0.##" keeps at most two decimals, so a stake of 10.50 shows as
                            // "10.5".
                            getStakeInput(MarketDetailActivity.this).setText(new DecimalFormat("#0.##").format(getClientOptionInfo(MarketDetailActivity.this).getOrderDefaultStake().stripTrailingZeros()));
                            getStopLossSwitch(MarketDetailActivity.this).setChecked(getClientOptionInfo(MarketDetailActivity.this).isOrderAlwayHedge());
                        } else {

                            getStakeInput(MarketDetailActivity.this).setText(new DecimalFormat("#0.##").format(getClientOptionInfo(MarketDetailActivity.this).getDealDefaultStake().stripTrailingZeros()));
                            getStopLossSwitch(MarketDetailActivity.this).setChecked(getClientOptionInfo(MarketDetailActivity.this).isDealAlwayHedge());
                            setPendingOrder(MarketDetailActivity.this, getClientOptionInfo(MarketDetailActivity.this).isOneClickTrade());
                        }
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(getString(R.string.insa_failed_error_message), response.body())));
                    // The options menu may not exist yet when the call fails, so the item is
                    // disabled only if the menu is present.
                    if (getOptionsMenu(MarketDetailActivity.this) != null) {
                        getOptionsMenu(MarketDetailActivity.this).findItem(R.id.action_options).setEnabled(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ClientWebOptionInfoResponse> call, Throwable t) {
                // Only the network failure path respects this flag. An unsuccessful response is
                // always recorded.
                if (crashlyticsEnabled) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(getString(R.string.insa_failed_error_message), t.getMessage())));
                }
                if (getOptionsMenu(MarketDetailActivity.this) != null) {
                    getOptionsMenu(MarketDetailActivity.this).findItem(R.id.action_options).setEnabled(false);
                }
            }
        });
    }

    boolean isLoading = false;

    Boolean crashlyticsEnabled = true;

    /**
     * webOptionInfo must be set before this is called. A hedgedMode of 1 sends the order-side
     * values and any other value sends the deal-side values.
     */
    private void saveWebOptions(final int hedgedMode) {
        showProgressDialog();
        App.getStringsFromCompanion().getLocalizedStrings().saveClientWebOption(
                PreferencesManager.getAccessToken(),
                PreferencesManager.getDefaultTrading() == 1 ? "0" : "1",
                com.pribeza.finsamobile.util.TradingManager.getPlatformId(),
                String.valueOf(hedgedMode),
                (hedgedMode == 1 ? webOptionInfo.getOrderDefaultStake() : webOptionInfo.getDealDefaultStake()).stripTrailingZeros().toPlainString(),
                String.valueOf(hedgedMode == 1 ? webOptionInfo.isOrderAlwayHedge() : webOptionInfo.isDealAlwayHedge()),
                String.valueOf(hedgedMode == 1 ? webOptionInfo.isOrderAlwayGuarantee() : webOptionInfo.isDealAlwayGuarantee()),
                String.valueOf(webOptionInfo.isOneClickTrade()),
                String.valueOf(webOptionInfo.getStopTypeID()),
                String.valueOf(webOptionInfo.getTradeOrderTypeID())
        ).enqueue(new Callback<com.pribeza.finsamobile.rest.models.Response>() {

            @Override
            public void onResponse(Call<com.pribeza.finsamobile.rest.models.Response> call, Response<com.pribeza.finsamobile.rest.models.Response> response) {
                // The progress dialog is dismissed on every outcome, so the screen is never left
                // blocked after the request ends.
                dismissLoadingDialog();
                if (!response.isSuccessful()) {
                    com.pribeza.finsamobile.util.ToastWrapper.makeText(MarketDetailActivity.this, "Setting save failed. Please try again.").show();
                }
            }

            @Override
            public void onFailure(Call<com.pribeza.finsamobile.rest.models.Response> call, Throwable t) {
                com.pribeza.finsamobile.util.ToastWrapper.makeText(MarketDetailActivity.this, "Setting save failed. Please try again.").show();
                dismissLoadingDialog();
            }
        });
    }

    private boolean hasLimitOrder = false;

    private void increaseQuantity() {
        if (amendLimitEdit.isFocused()) {
            amendLimitEdit.clearFocus();
        }
        if (amendStopEdit.isFocused()) {
            amendStopEdit.clearFocus();
        }

        if (autoFill || autoFillMode) {
            // An open bet takes its opening price from openBet and an opening order takes it from
            // getOpeningOrderPrice. The matching object must be set for whichever flag is on.
            double openingPrice = autoFill ? openBet.getOpeningPrice() : getOpeningOrderPrice();
            if (!getTextValue(buyAmountInput).equals("")) {
                maxStake = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(buyAmountInput));
            } else {
                // An empty field starts from the minimum plus one. The increment below then makes
                // the first press show the minimum plus two.
                maxStake = calculateStopStake() + 1;
            }
            maxStake++;
            buyAmountInput.setText(trimTrailingZeros(priceFormat.format(maxStake)));
            buyAmountInput.setCursorVisible(false);

            double price = 0;

            if (autoFill) {
                double direction = openBet.getDirection().equals("Buy") ? -1 : 1;
                // For an open bet, a Buy moves the limit below the opening price and a Sell moves
                // it above. For example, opening 100, stake 3 and step 0.5 on a Buy give 100 − 1.5
                // = 98.5.
                price = openingPrice + (direction * (maxStake * parseDouble(market.getDisplayBetPer())));
            } else {
                // A "-" limit price on the opening order marks the upward case. Any other value
                // puts the limit below the opening price.
                if (!openingOrder.getLimitOrderPrice().equals("-")) {
                    double direction = -1;
                    price = openingPrice + (direction * (maxStake * parseDouble(market.getDisplayBetPer())));
                } else {
                    price = openingPrice + ((maxStake * parseDouble(market.getDisplayBetPer())));
                }
            }

            amendLimitEdit.setText(priceFormat.format(price));

            // Limit mode is switched off only for the recalculation and then restored, so
            // recalculateAmounts treats the stake as the driving value without changing the mode
            // the user left.
            boolean savedBuyMode = buyAmountMode;
            buyAmountMode = false;
            recalculateAmounts();
            buyAmountMode = savedBuyMode;

        } else {
            if (!getTextValue(buyAmountInput).equals("")) {
                maxStake = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(buyAmountInput));
            } else {
                maxStake = calculateStopStake() + 1;
            }
            maxStake++;
            buyAmountInput.setText(trimTrailingZeros(priceFormat.format(maxStake)));
            buyAmountInput.setCursorVisible(false);
            double price;

            if (autoCloseSwitch.isChecked()) {
                price = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(priceInput));
            } else {
                price = (currentColorIndex == SIDE_SELL) ?
                        com.pribeza.finsamobile.util.NumberParser.parse(getSellPriceText()) :
                        com.pribeza.finsamobile.util.NumberParser.parse(getBidPrice());
            }

            int direction = (currentColorIndex == SIDE_SELL) ? -1 : 1;
            // From here on the field holds a signed stake, negative on the sell side. The next
            // press reads it back from the input text, not from this field.
            maxStake = direction * maxStake;
            // Buy side with price 100, stake 3 and step 0.5 gives 101.5; the sell side gives 98.5.
            // Commas are replaced so the field always shows a dot separator.
            amendLimitEdit.setText(priceFormat.format(price + (maxStake * parseDouble(market.getDisplayBetPer()))).replace(",", "."));
        }

        updateBuyProfit();
        amendLimitEdit.setCursorVisible(false);
        buyAmountMode = false;
        buyAmountInput.requestFocus();
        hideKeyboard();
    }

    private void decreaseQuantity() {
        if (amendLimitEdit.isFocused()) {
            amendLimitEdit.clearFocus();
        }
        if (amendStopEdit.isFocused()) {
            amendStopEdit.clearFocus();
        }

        if (autoFill || autoFillMode) {
            double openingPrice = autoFill ? openBet.getOpeningPrice() : getOpeningOrderPrice();
            // The text "-INF" is treated like an empty field and restarts from the minimum plus
            // one.
            if (!getTextValue(buyAmountInput).equals("") && !getTextValue(buyAmountInput).equals(
                    "-INF")) {
                maxStake = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(buyAmountInput));
            } else {
                maxStake = calculateStopStake() + 1;
            }

            if (maxStake < calculateStopStake()) {
                maxStake = calculateStopStake();
            }

            // Step down by one, but not below the minimum stake
            double newStake;
            // This holds only when the stake already equals the minimum, so the stake stays at the
            // minimum instead of going below it. With a minimum of 2, input 5 gives 4, input 2
            // stays 2, and input 1 is first clamped to 2.
            if ((maxStake - 1) == (calculateStopStake() - 1)) {
                newStake = calculateStopStake();
            } else {
                newStake = maxStake - 1;
                maxStake = newStake;
            }
            buyAmountInput.setText(trimTrailingZeros(priceFormat.format(newStake)));

            buyAmountInput.setCursorVisible(false);

            double price = 0;

            if (autoFill) {
                double direction = openBet.getDirection().equals("Buy") ? -1 : 1;
                price = openingPrice + (direction * (maxStake * parseDouble(market.getDisplayBetPer())));
            } else {
                if (!openingOrder.getLimitOrderPrice().equals("-")) {
                    double direction = -1;
                    price = openingPrice + (direction * (maxStake * parseDouble(market.getDisplayBetPer())));
                } else {
                    double direction = 1;
                    price = openingPrice + (direction * (maxStake * parseDouble(market.getDisplayBetPer())));
                }
            }

            amendLimitEdit.setText(priceFormat.format(price));
            boolean savedBuyMode = buyAmountMode;
            buyAmountMode = false;
            recalculateAmounts();
            buyAmountMode = savedBuyMode;

        } else {
            if (!getTextValue(buyAmountInput).equals("")) {
                maxStake = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(buyAmountInput));
            } else {
                maxStake = calculateStopStake() + 1;
            }

            // Here anything below the rounded minimum plus one is reset to the minimum. With a
            // minimum of 2, input 2.5 is below 3 and becomes 2, so this press leaves it at 2.
            if (maxStake < Math.rint(calculateStopStake() + 1)) {
                maxStake = calculateStopStake();
            }

            // Step down by one, but not below the minimum stake
            double newStake;
            if ((maxStake - 1) == (calculateStopStake() - 1)) {
                newStake = calculateStopStake();
            } else {
                newStake = maxStake - 1;
                maxStake = newStake;
            }
            buyAmountInput.setText(trimTrailingZeros(priceFormat.format(newStake)).replace(",", "."));
            buyAmountInput.setCursorVisible(false);

            double price;
            if (autoCloseSwitch.isChecked()) {
                price = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(priceInput));
            } else {
                price = (currentColorIndex == SIDE_SELL) ?
                        com.pribeza.finsamobile.util.NumberParser.parse(getSellPriceText()) :
                        com.pribeza.finsamobile.util.NumberParser.parse(getBidPrice());
            }

            int direction = (currentColorIndex == SIDE_SELL) ? -1 : 1;
            maxStake = direction * maxStake;
            amendLimitEdit.setText(priceFormat.format(price + (maxStake * parseDouble(market.getDisplayBetPer()))).replace(",", "."));
        }

        updateBuyProfit();
        amendLimitEdit.setCursorVisible(false);
        buyAmountMode = false;
        buyAmountInput.requestFocus();
        hideKeyboard();
    }

    /**
     * Drops by 11 only while above 10, so from 100 it goes 89, 78, … 12, 1 and then stays at 1. It
     * never goes negative.
     */
    private void decreaseStepCounter() {
        int counter = stepCounter;
        if (counter > 10) {
            counter -= 11;
            stepCounter = counter;
        }
    }

    /**
     * Strips trailing zeros, then a dangling dot, then turns commas into dots, so "12.500" becomes
     * "12.5" and "5.00" becomes "5". The zero pass runs first so that the dot pass can see the
     * exposed separator.
     */
    private static String trimTrailingZeros(String number) {
        return number.replaceAll("[0]*$", "").replaceAll("\\.$", "").replace(",", ".");
    }

    /**
     * Goes through Double.toString so the decimal text is rounded rather than the binary
     * expansion. For example, 2.675 becomes "2.675" and then 2.68, whereas new BigDecimal(2.675)
     * would hold 2.67499… and round down to 2.67.
     */
    private double roundTwoDecimals(double value) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    private void increaseHedgeStake() {
        if (amendLimitEdit.isFocused()) {
            amendLimitEdit.clearFocus();
        }
        if (amendStopEdit.isFocused()) {
            amendStopEdit.clearFocus();
        }

        if (autoFill || autoFillMode) {
            double openingPrice = autoFill ? openBet.getOpeningPrice() : getOpeningOrderPrice();
            if (!getTextValue(hedgeStakeInput).equals("") && !getTextValue(hedgeStakeInput).equals("-INF")) {
                hedgeStep = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(hedgeStakeInput));
            } else {
                hedgeStep = calculateLimitStake() + 1;
            }
            hedgeStep++;
            hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(hedgeStep)));
            hedgeStakeInput.setCursorVisible(false);
            double price = 0;

            if (autoFill) {
                // The hedge moves in the opposite direction to the limit, so on a Buy the stop
                // lies above the opening price.
                double direction = openBet.getDirection().equals("Buy") ? 1 : -1;
                price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
            } else {
                if (!openingOrder.getLimitOrderPrice().equals("-")) {
                    double direction = 1;
                    price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
                } else {
                    double direction = -1;
                    price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
                }
            }

            amendStopEdit.setText(priceFormat.format(price));
            boolean savedBuyMode = buyAmountMode;
            buyAmountMode = false;
            recalculateAmounts();
            buyAmountMode = savedBuyMode;

        } else {
            if (!getTextValue(hedgeStakeInput).equals("")) {
                hedgeStep = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(hedgeStakeInput));
            } else {
                hedgeStep = calculateLimitStake() + 1;
            }
            hedgeStep++;
            hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(hedgeStep)));
            hedgeStakeInput.setCursorVisible(false);

            double price;
            if (autoCloseSwitch.isChecked()) {
                price = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(priceInput));
            } else {
                price = (currentColorIndex == SIDE_SELL) ?
                        com.pribeza.finsamobile.util.NumberParser.parse(getSellPriceText()) :
                        com.pribeza.finsamobile.util.NumberParser.parse(getBidPrice());
            }

            int direction = (currentColorIndex == SIDE_SELL) ? -1 : 1;
            hedgeStep = direction * hedgeStep;
            // Subtracted, so the stop sits on the opposite side of the price from the limit. Buy
            // side with price 100, hedge 4 and step 0.5 gives 98.
            amendStopEdit.setText(priceFormat.format(price - (hedgeStep * parseDouble(market.getDisplayBetPer()))).replace(",", "."));
        }

        updateSellProfit();
        amendStopEdit.setCursorVisible(false);
        // Stepping the hedge clears this flag, while the stake buttons leave it alone.
        hasLimitOrder = false;
        hedgeStakeInput.requestFocus();
        hideKeyboard();
    }

    private void decreaseHedgeStake() {
        if (amendLimitEdit.isFocused()) {
            amendLimitEdit.clearFocus();
        }
        if (amendStopEdit.isFocused()) {
            amendStopEdit.clearFocus();
        }

        if (autoFill || autoFillMode) {
            double openingPrice = autoFill ? openBet.getOpeningPrice() : getOpeningOrderPrice();
            if (!getTextValue(hedgeStakeInput).equals("")) {
                hedgeStep = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(hedgeStakeInput));
            } else {
                hedgeStep = calculateLimitStake() + 1;
            }

            if (hedgeStep < calculateLimitStake()) {
                hedgeStep = calculateLimitStake();
            }

            // Step down by one, but not below the minimum stake
            double newStep;
            if ((hedgeStep - 1) == (calculateLimitStake() - 1)) {
                newStep = calculateLimitStake();
            } else {
                newStep = hedgeStep - 1;
                hedgeStep = newStep;
            }
            hedgeStakeInput.setText(this.trimTrailingZeros(this.priceFormat.format(newStep)));
            hedgeStakeInput.setCursorVisible(false);

            double price = 0;

            if (autoFill) {
                double direction = openBet.getDirection().equals("Buy") ? 1 : -1;
                price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
            } else {
                if (!openingOrder.getLimitOrderPrice().equals("-")) {
                    double direction = 1;
                    price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
                } else {
                    double direction = -1;
                    price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
                }
            }

            amendStopEdit.setText(priceFormat.format(price));
            boolean savedBuyMode = buyAmountMode;
            buyAmountMode = false;
            recalculateAmounts();
            buyAmountMode = savedBuyMode;

        } else {
            if (!getTextValue(hedgeStakeInput).equals("")) {
                hedgeStep = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(hedgeStakeInput));
            } else {
                hedgeStep = calculateLimitStake() + 1;
            }

            // Same clamp as the stake path: with a minimum of 2, a hedge value of 2.5 is reset to
            // 2 and stays there.
            if (hedgeStep < Math.rint(calculateLimitStake() + 1)) {
                hedgeStep = calculateLimitStake();
            }

            // Step down by one, but not below the minimum stake
            double newStep;
            if ((hedgeStep - 1) == (calculateLimitStake() - 1)) {
                newStep = calculateLimitStake();
            } else {
                newStep = hedgeStep - 1;
                hedgeStep = newStep;
            }
            hedgeStakeInput.setText(this.trimTrailingZeros(this.priceFormat.format(newStep)));
            hedgeStakeInput.setCursorVisible(false);

            double price;
            if (autoCloseSwitch.isChecked()) {
                price = com.pribeza.finsamobile.util.NumberParser.parse(getTextValue(priceInput));
            } else {
                price = (currentColorIndex == SIDE_SELL) ?
                        com.pribeza.finsamobile.util.NumberParser.parse(getSellPriceText()) :
                        com.pribeza.finsamobile.util.NumberParser.parse(getBidPrice());
            }

            int direction = (currentColorIndex == SIDE_SELL) ? -1 : 1;
            hedgeStep = direction * hedgeStep;
            amendStopEdit.setText(priceFormat.format(price - (hedgeStep * parseDouble(market.getDisplayBetPer()))).replace(",", "."));
        }

        updateSellProfit();
        amendStopEdit.setCursorVisible(false);
        hasLimitOrder = false;
        hedgeStakeInput.requestFocus();
        hideKeyboard();
    }

    private void buildMarginTiers(String tierData) {
        // A null value hides the whole margin section. An empty or unmatched string instead leaves
        // the section visible with no list attached.
        if (tierData == null) {
            findViewById(R.id.sectionMarginTier).setVisibility(View.GONE);
            return;
        }
        marginTiers = new ArrayList<>();
        // Tiers are separated by "|", each holding "index,from,to,percent"
        String[] tiers = tierData.split("\\|");
        for (String tier : tiers) {
            String[] parts = tier.split(",");
            // Entries with fewer than four comma-separated fields are skipped without error.
            if (parts.length >= 4) {
                String tierLabel = "Tier " + parts[0];
                String range = parts[1] + " - " + parts[2];
                String margin = parts[3] + "%";
                marginTiers.add(new MarginTier(tierLabel, range, margin));
            }
        }

        if (marginTiers.size() > 0) {
            marginTierList = findViewById(R.id.listMarginTier);
            marginTierList.setLayoutManager(new LinearLayoutManager(this));
            // The adapter receives the price as it stands at build time, so later changes to
            // lastPrice do not reach it through this call.
            listAdapter = new MarginTierAdapter(marginTiers, lastPrice);
            marginTierList.setAdapter(listAdapter);
        }
    }

    /**
     * Returns 0 for null or unparsable text. Commas become dots before parsing, so any value with
     * a decimal separator, such as "1,5", also gives 0.
     */
    private int parseInt(String s) {
        try {
            return Integer.parseInt(s.replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Accepts either separator, so "0,5" and "0.5" both give 0.5. Null or malformed text gives 0,
     * which makes any price step built from it zero and leaves derived prices equal to their base.
     */
    private double parseDouble(String s) {
        try {
            return Double.parseDouble(s.replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return 0d;
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Cancel keeps the current tab and its
     * pre-filled values.
     */
    private void showFirstTimeSetup(final int tabIndex) {
        final MarketDetailActivity a = this;
        new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setTitle("First Time Setup")
                .setMessage("You will lose the pre-filled order details if you click away.")
                .setCancelable(false)
                .setPositiveButton("Continue", (dialog, whichButton) -> {
                    if (a.stopLossSwitch.isChecked()) a.stopLossSwitch.setChecked(false);
                    if (a.limitSwitch.isChecked()) a.limitSwitch.setChecked(false);
                    // Both stake fields are reset to their minimums, and dialogShown is cleared
                    // before the tab switch so the switch does not reopen the dialog.
                    a.buyAmountInput.setText((a.calculateStopStake()) + "");
                    a.hedgeStakeInput.setText((a.calculateLimitStake()) + "");
                    a.dialogShown = false;
                    a.selectTab(tabIndex);
                })
                .setNegativeButton("Cancel", (dialog, whichButton) -> {
                })
                .create()
                .show();
    }

}

package com.pribeza.finsamobile;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import com.pribeza.finsamobile.pricing.PriceConnectionHandler;
import com.pribeza.finsamobile.rest.models.ClientWebOptionInfoResponse;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.OpeningOrder;
import com.pribeza.finsamobile.rest.models.TradeRequestSimulateResponse;
import com.pribeza.finsamobile.rest.services.ApiService;
import com.pribeza.finsamobile.util.NumberParser;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.ToastWrapper;
import com.pribeza.finsamobile.util.TradingManager;
import com.kyleduo.switchbutton.SwitchButton;

import java.text.DecimalFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import progress.ProgressSpinnerDialog;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarketDetailActivity extends ConnectionAwareActivity {

    int MODE_CLOSE_ORDER = 3;
    int MODE_LIMIT_ORDER = 4;

    private OpeningOrder openingOrder;

    int orderType = 1;
    private double fixedAmount;

    private ClientWebOptionInfoResponse webOptionInfo;

    boolean allowAutoFill = true;

    ProgressDialog progressDialog;
    private RelativeLayout actionButtonContainer;
    private EditText stakeInput;
    private EditText amendStopEdit, amendLimitEdit, hedgeStakeInput, buyAmountInput, priceInput;
    private SwitchButton stopLossSwitch, guaranteedSwitch, guaranteeSwitch;
    private SwitchButton limitSwitch, hedgeSwitch;
    private SwitchButton autoCloseSwitch;

    ProgressSpinnerDialog loadingDialog;

    boolean cashMargin = false;
    boolean isClosing = false;
    boolean autoFill = false;
    boolean autoFillMode = false;
    private boolean closingAllBets = false;

    private boolean buyManualMode = false;
    private boolean buyAmountMode = false;
    private boolean hasLimitOrder = false;

    private boolean hasOrders = false;

    private String marketName;
    private double stakeValue = 0.0;

    private boolean isChartReady = false;
    private int currentColorIndex = defaultColorIndex;
    private static int defaultPriceMode = 1;
    private static int defaultColorIndex;

    boolean isHedged = false;

    boolean bidAskLoaded = false;
    long quoteId;

    Market market;
    private String encryptedMessage;
    private OpenBet openBet;
    DecimalFormat priceFormat;

    LocalDateTime lastUpdateTime;
    double lastPrice = 0.0;
    /**
     * The executor is created with the activity; startFeedWatchdog replaces it once it has been
     * shut down.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    Boolean crashlyticsEnabled = Boolean.TRUE;

    /**
     * With autoCloseSwitch on, the order defaults apply; otherwise the deal defaults apply.
     */
    protected void restoreOrderDefaults() {
        if(autoCloseSwitch.isChecked() && webOptionInfo != null){
            stakeInput.setText(webOptionInfo.getOrderDefaultStake().stripTrailingZeros().toPlainString());
            hedgeSwitch.setChecked(webOptionInfo.isOrderAlwayHedge());

            // Guarantee is only switched on when the stop-loss switch is on and the options ask to
            // always guarantee.
            if(stopLossSwitch.isChecked() && webOptionInfo.isOrderAlwayGuarantee()){
                guaranteeSwitch.setChecked(true);
            }
            else{
                guaranteeSwitch.setChecked(false);
            }
        }
        else{
            stakeInput.setText(webOptionInfo.getDealDefaultStake().stripTrailingZeros().toPlainString());
            hedgeSwitch.setChecked(webOptionInfo.isDealAlwayHedge());

            // Deal mode copies the one-click-trade option into isChartReady.
            isChartReady = webOptionInfo.isOneClickTrade();
            guaranteeSwitch.setChecked(false);
        }
    }

    /**
     * Without cash margin the estimate is margin times the value, e.g. 2.5 * 10 = 25.00. With cash
     * margin it is a percent of the notional, e.g. 2 * (100 / 1) * (5 / 100) = 10.00. Both results
     * are rounded half-up to 2 places.
     */
    public void updateEstimatedMargin(double newVal) {
        // Only IllegalStateException is caught here.
        try {
            double value;
            if (!cashMargin)
                value = TradingManager.roundHalfUp(parseDouble(market.getMargin()) * newVal, 2);
            else
                value = TradingManager.roundHalfUp(newVal * (getMidPrice() / Double.parseDouble(market.getBetPer())) * (parseDouble(market.getMargin()) / 100), 2);
            // A null currency is shown as "$".
            String currency = market.getCurrency() == null ? "$" : market.getCurrency();
            ((TextView) findViewById(R.id.estMarginLabel)).setText("Est Margin: " + TradingManager.formatCurrencyForInstrument(String.valueOf(value), currency));
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every tab button is reset first, so only the chosen tab's buttons end up selected. The Info
     * and Chart tabs also mark Buy and Sell as selected.
     */
    public void selectTab(int n) {

        findViewById(R.id.selInfoBtn).setSelected(false);
        ((ImageButton) findViewById(R.id.selInfoBtn)).setColorFilter(getResources().getColor(R.color.colorWhite));
        findViewById(R.id.selBuyBtn).setSelected(false);
        findViewById(R.id.selSellBtn).setSelected(false);
        findViewById(R.id.selChartBtn).setSelected(false);
        ((ImageButton) findViewById(R.id.selChartBtn)).setColorFilter(getResources().getColor(R.color.colorWhite));

        // Phones are locked to portrait on every tab change; only the Chart tab frees rotation
        // again.
        if (!isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        switch (n) {
            // Info
            case 0:
                App.logScreenView(
                        "M Market Info",
                        MapFactory.singletonMap("Market", marketName)
                );
                findViewById(R.id.selInfoBtn).setSelected(true);
                findViewById(R.id.selSellBtn).setSelected(true);
                findViewById(R.id.selBuyBtn).setSelected(true);
                ((ImageButton) findViewById(R.id.selInfoBtn)).setColorFilter(getResources().getColor(R.color.colorMainBlue));
                findViewById(R.id.topBubbleTablet).setVisibility(View.GONE);
                findViewById(R.id.bottomBubblePhone).setVisibility(View.GONE);
                findViewById(R.id.bottomBubblePhoneChart).setVisibility(View.VISIBLE);
                actionButtonContainer.setVisibility(View.GONE);
                break;

            // Sell
            case 1:
                if (!allowAutoFill)
                    ((TextView) findViewById(R.id.sb_right)).setText((autoCloseSwitch.isChecked()) ? "Place Order" : "Place Deal");
                if (marketName != null)
                    App.logScreenView(
                            "M Market Sell",
                            MapFactory.singletonMap("Market", marketName)
                    );
                // The sell tab sets currentColorIndex to defaultColorIndex, and the buy tab sets
                // it to defaultPriceMode. refreshStakeFields treats defaultPriceMode as the buy
                // side.
                currentColorIndex = defaultColorIndex;
                // submitNormalOrder only enqueues its request, so the refreshStakeFields call
                // below works on the prices already held.
                submitNormalOrder();
                findViewById(R.id.selSellBtn).setSelected(true);
                ((Button) findViewById(R.id.selSellBtn)).setTextColor(Color.argb(255, 255, 255, 255));
                findViewById(R.id.topBubbleTablet).setVisibility(View.GONE);
                findViewById(R.id.bottomBubblePhone).setVisibility(View.VISIBLE);
                findViewById(R.id.bottomBubblePhoneChart).setVisibility(View.GONE);
                actionButtonContainer.setVisibility(hasOrders ? View.VISIBLE : View.GONE);
                refreshStakeFields();
                if (!isClosing && buyManualMode)
                    ToastWrapper.makeTextWithDuration(this, "Market closed. Accepting order only.", Toast.LENGTH_LONG).show();
                // Parse errors are swallowed so the tab still switches when no price can be shown.
                try {
                    if (!closingAllBets && (market != null && getBidPrice() != null)) {
                        double price = NumberParser.parseNumber(getBidPrice());
                        // When the at-quote code is "1" and fixedAmount is non-zero, that fixed
                        // amount is shown instead of the quote.
                        if (getAtQuoteAtMarketCode().equals("1") && fixedAmount != 0.0)
                            price = fixedAmount;
                        if (priceFormat != null)
                            ((TextView) findViewById(R.id.sb_sellPrice)).setText(priceFormat.format(price));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((GradientDrawable) findViewById(R.id.sb_center).getBackground()).setColor(ContextCompat.getColor(this, R.color.colorSell));

                break;
            // Buy
            case 2:
                if (!allowAutoFill)
                    ((TextView) findViewById(R.id.sb_right)).setText((autoCloseSwitch.isChecked()) ? "Place Order" : "Place Deal");
                if (marketName != null)
                    App.logScreenView(
                            "M Market Buy",
                            MapFactory.singletonMap("Market", marketName)
                    );
                currentColorIndex = defaultPriceMode;
                submitNormalOrder();
                findViewById(R.id.selBuyBtn).setSelected(true);
                ((Button) findViewById(R.id.selBuyBtn)).setTextColor(Color.argb(255, 255, 255, 255));
                findViewById(R.id.topBubbleTablet).setVisibility(View.GONE);
                findViewById(R.id.bottomBubblePhone).setVisibility(View.VISIBLE);
                findViewById(R.id.bottomBubblePhoneChart).setVisibility(View.GONE);
                actionButtonContainer.setVisibility(hasOrders ? View.VISIBLE : View.GONE);
                refreshStakeFields();
                if (!isClosing && buyManualMode)
                    ToastWrapper.makeTextWithDuration(this, "Market closed. Accepting order only.", Toast.LENGTH_LONG).show();


                try {
                    if (!closingAllBets && (market != null && getSellPriceText() != null)) {
                        double price = NumberParser.parseNumber(getSellPriceText());
                        if (getAtQuoteAtMarketCode().equals("1") && fixedAmount != 0.0)
                            price = fixedAmount;
                        ((TextView) findViewById(R.id.sb_sellPrice)).setText(priceFormat.format(price));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((GradientDrawable) findViewById(R.id.sb_center).getBackground()).setColor(ContextCompat.getColor(this, R.color.colorBuy));
                break;
            // Chart
            case 3:
                if (marketName != null)
                    App.logScreenView(
                            "M Market Chart",
                            MapFactory.singletonMap("Market", marketName)
                    );
                findViewById(R.id.selChartBtn).setSelected(true);
                findViewById(R.id.selBuyBtn).setSelected(true);
                findViewById(R.id.selSellBtn).setSelected(true);
                ((ImageButton) findViewById(R.id.selChartBtn)).setColorFilter(getResources().getColor(R.color.colorMainBlue));
                findViewById(R.id.topBubbleTablet).setVisibility(View.VISIBLE);
                findViewById(R.id.bottomBubblePhone).setVisibility(View.GONE);
                findViewById(R.id.bottomBubblePhoneChart).setVisibility(View.GONE);
                actionButtonContainer.setVisibility(View.GONE);
                if (!isTablet(this)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
                break;
        }
    }


    /**
     * Keeps each attached order's price and its distance in step. With the stop-loss switch on,
     * amendLimitEdit holds the price and buyAmountInput the distance. With the limit switch on,
     * amendStopEdit holds the price and hedgeStakeInput the distance. Distances are counted in
     * units of the display bet per.
     */
    void refreshStakeFields() {
        // Without a valid market and a display bet per there is no scale for the distance, so no
        // field is touched.
        if (market == null || !market.isValid() || market.getDisplayBetPer() == null) {
            return;
        }
        double sellPrice = NumberParser.parseNumber(getSellPriceText());
        double buyPrice = NumberParser.parseNumber(getBidPrice());
        double newValue;
        double betPer = parseDouble(market.getDisplayBetPer());
        boolean autoFillPrice = autoCloseSwitch.isChecked();
        double midPrice = 0.0;

        // With autoCloseSwitch on, the price typed in priceInput is the reference. Otherwise the
        // buy side uses the sell price text and the sell side uses the bid price.
        if (autoFillPrice) {
            midPrice = NumberParser.parseNumber(getTextValue(priceInput));
        }

        if (stopLossSwitch.isChecked()) {
            // && binds tighter than ||, so this tests three separate ways of being on the buy
            // side. openBet is only read when autoFill is true, and openingOrder only when
            // autoFillMode is true.
            if (autoFill && openBet.getDirection().equals("Buy") || autoFillMode && openingOrder.getDirection().equals("Buy") || currentColorIndex == defaultPriceMode) {
                // An empty distance is seeded from calculateStopStake, but never while the user is
                // typing in that field.
                if (getTextValue(buyAmountInput).equals("") && !buyAmountInput.isFocused())
                    buyAmountInput.setText(String.valueOf(calculateStopStake()));
                // buyAmountMode sets which way the link runs. When off, the price is derived from
                // the distance; when on, the distance is derived from the price.
                if (!buyAmountMode) {
                    double amPrice = autoFillPrice ? midPrice : sellPrice;
                    // A buy-side stop-loss lies below the reference. For example, reference 100.0,
                    // distance 5 and bet per 0.1 give 100.0 - 0.5 = 99.5.
                    newValue = amPrice - NumberParser.parseNumber(getTextValue(buyAmountInput)) * betPer;
                    // Commas become dots so the field always holds a dot-decimal number, whatever
                    // separator priceFormat produced.
                    amendLimitEdit.setText(priceFormat.format(newValue).replace(",", "."));
                } else {
                    if (!buyAmountInput.isFocused()) {
                        double amPrice = autoFillPrice ? midPrice : sellPrice;
                        // An empty price falls back to the reference, which gives a distance of 0.
                        // Otherwise (100.0 - 99.5) / 0.1 = 5.
                        double newStake = (amPrice - NumberParser.parseNumber(getTextValue(amendLimitEdit).equals("") ? String.valueOf(amPrice) : getTextValue(amendLimitEdit))) / betPer;
                        buyAmountInput.setText(trimTrailingZeros(priceFormat.format(newStake)));
                    }
                }
            } else {
                if (getTextValue(buyAmountInput).equals("") && !buyAmountInput.isFocused())
                    buyAmountInput.setText(String.valueOf(calculateStopStake()));
                if (!buyAmountMode) {
                    double amPrice = autoFillPrice ? midPrice : buyPrice;
                    // A sell-side stop-loss lies above the reference: 100.0 + 5 * 0.1 = 100.5.
                    newValue = amPrice + NumberParser.parseNumber(getTextValue(buyAmountInput)) * betPer;
                    amendLimitEdit.setText(priceFormat.format(newValue).replace(",", "."));
                } else {
                    if (!buyAmountInput.isFocused()) {
                        double amPrice = autoFillPrice ? midPrice : buyPrice;
                        double newStake = (NumberParser.parseNumber(getTextValue(amendLimitEdit).equals("") ? String.valueOf(amPrice) : getTextValue(amendLimitEdit)) - amPrice) / betPer;
                        buyAmountInput.setText(trimTrailingZeros(priceFormat.format(newStake)));
                    }
                }
            }
        }

        if (limitSwitch.isChecked()) {
            if (autoFill && openBet.getDirection().equals("Buy") || autoFillMode && openingOrder.getDirection().equals("Buy") || currentColorIndex == defaultPriceMode) {
                if (getTextValue(hedgeStakeInput).equals("") && !hedgeStakeInput.isFocused())
                    hedgeStakeInput.setText(String.valueOf(calculateLimitStake()));
                if (!hasLimitOrder) {
                    // A buy-side limit lies above the reference, e.g. 100.0 + 8 * 0.1 = 100.8.
                    // Here hasLimitOrder plays the part that buyAmountMode plays for the
                    // stop-loss.
                    double newPrice = (autoFillPrice ? midPrice : sellPrice) + NumberParser.parseNumber(getTextValue(hedgeStakeInput)) * betPer;
                    amendStopEdit.setText(priceFormat.format(newPrice).replace(",", "."));
                } else if (!hedgeStakeInput.isFocused()) {
                    double hPrice = autoFillPrice ? midPrice : sellPrice;
                    double newStake = (NumberParser.parseNumber(getTextValue(amendStopEdit).equals("") ? String.valueOf(hPrice) : getTextValue(amendStopEdit)) - hPrice) / betPer;
                    hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(newStake)));
                }
            } else {
                if (getTextValue(hedgeStakeInput).equals("") && !hedgeStakeInput.isFocused())
                    hedgeStakeInput.setText(String.valueOf(calculateLimitStake()));
                if (!hasLimitOrder) {
                    double hPrice = autoFillPrice ? midPrice : buyPrice;
                    // A sell-side limit lies below the reference: 100.0 - 8 * 0.1 = 99.2.
                    amendStopEdit.setText(priceFormat.format(hPrice - NumberParser.parseNumber(getTextValue(hedgeStakeInput)) * betPer).replace(",", "."));
                } else {
                    if (!hedgeStakeInput.isFocused()) {
                        double hPrice = autoFillPrice ? midPrice : buyPrice;
                        double newStake = (hPrice - NumberParser.parseNumber(getTextValue(amendStopEdit).equals("") ? String.valueOf(hPrice) : getTextValue(amendStopEdit))) / betPer;
                        hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(newStake)));
                    }
                }
            }
        }
    }

    protected void showProgressDialog() {
        // Returns early while a dialog is already showing, so repeated calls never stack dialogs.
        if (loadingDialog != null && loadingDialog.isShowing())
            return;
        loadingDialog = new ProgressSpinnerDialog.Builder(this)
                .setStyle(100)
                .setThemeColor(-1)
                .setFadeColor(Color.DKGRAY)
                .build();
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public void submitNormalOrder() {
        submitSimulateRequest("normal");
    }

    /**
     * Calling this twice schedules two checks on the same executor.
     */
    public void startFeedWatchdog() {
        Log.d("getop", "feedPingEventStart");
        // A shut-down executor rejects new tasks, so an executor stopped by stopFeedWatchdog is
        // replaced with a new one.
        if (scheduler.isShutdown() || scheduler.isTerminated()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        // The check runs at once and then every 5 seconds. A tick does nothing unless the activity
        // is resumed and a connection is available.
        scheduler.scheduleAtFixedRate(() -> {
            // The catch keeps the periodic task alive, because an exception escaping a
            // scheduleAtFixedRate task cancels all later runs.
            try {
                if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && TradingManager.hasInternetConnection(MarketDetailActivity.this)) {
                    LocalDateTime now;
                    // The first tick only records a start time.
                    if (this.lastUpdateTime == null) {
                        this.lastUpdateTime = LocalDateTime.now();
                    } else {
                        now = LocalDateTime.now();
                        // This task never moves lastUpdateTime itself. Once it is more than 5
                        // seconds old, a reconnect is requested on every tick until something else
                        // refreshes it.
                        if (Duration.between(this.lastUpdateTime, now).getSeconds() > 5
                        ) {
                            Log.d("feed", "no Feed during last 5 seconds. Resubscribe Feed! ");
                            PriceConnectionHandler handler = PriceConnectionHandler.instance;
                            if (handler != null)
                                handler.reconnect();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * A request is only built while autoCloseSwitch is off. With it on, at most the amount views
     * are hidden and nothing is sent.
     */
    public void submitSimulateRequest(String utility) {
        if (PreferencesManager.getDefaultTrading() == 1) {
            findViewById(R.id.card_amounts_group).setVisibility(View.GONE);
            findViewById(R.id.button_amounts_grid).setVisibility(View.GONE);
        }

        if (!autoCloseSwitch.isChecked()) {
            // With allowAutoFill set, the results are hidden and no simulation is sent.
            if (allowAutoFill) {
                findViewById(R.id.resultsContainer).setVisibility(View.GONE);
                return;
            }

            // The request needs a valid market and an encryptedMessage; without them the method
            // returns silently.
            if (market == null || encryptedMessage == null || !market.isValid()) {
                return;
            }

            String stake = String.valueOf(this.stakeValue);
            String marketId = String.valueOf(market.getMarketID());
            String positionID = openBet != null ? openBet.getPositionID() : "0";
            String quoteID = String.valueOf(market.getQuoteID());
            // orderType 1 quotes against the bid price and sends direction "1". Any other value
            // uses the sell price text and sends "0".
            String quoteBarrierLevel = String.valueOf(orderType != 1 ? getSellPriceText() : getBidPrice());
            String orderDirection = orderType == 1 ? "1" : "0";
            // An existing bet keeps its own direction: "1" for a sell, "0" for a buy
            final String direction = autoFill ? !openBet.getDirection().equals("Sell") ? "0" : "1" : orderDirection;

            String stopPrice;
            String limitPrice;
            boolean hasStopLossOrder;
            String utilityType;

            // The utility codes are "0" for no attached order, "1" for limitSwitch only, "2" for
            // stopLossSwitch only and "3" for both. stopPrice is read from amendStopEdit and
            // limitPrice from amendLimitEdit; each is "0" when its switch is off.
            if (limitSwitch.isChecked()) {
                stopPrice = amendStopEdit.getText().toString();
                hasStopLossOrder = true;
                utilityType = "1";
            } else {
                hasStopLossOrder = false;
                utilityType = "0";
                stopPrice = "0";
            }

            // This is checked after the limit switch, so "2" overrides "1". The check below then
            // turns the case with both switches on into "3".
            if (stopLossSwitch.isChecked()) {
                limitPrice = amendLimitEdit.getText().toString();
                utilityType = "2";
                hasStopLossOrder = true;
            } else {
                limitPrice = "0";
            }

            String utilityCode = stopLossSwitch.isChecked() && limitSwitch.isChecked() ? "3" : utilityType;

            // The at-quote/at-market code is only sent when some order is attached; otherwise "0"
            // is sent.
            String positionBarrierLevel = hasStopLossOrder ? getAtQuoteAtMarketCode() : "0";

            // All-trading-mode 1 prices in the default currency code instead of the market's own
            // currency.
            String currency = PreferencesManager.getAllTradingMode() == 1
                    ? TradingManager.getDefaultCurrencyCode() : market.getCurrency();

            // With autoFill set, any utility string other than "normal", "delete_order" or
            // "insert_order" sends nothing.
            if (autoFill && !utility.equals("normal")) {
                // ccyUnits is 1 when guaranteedSwitch is on and 0 otherwise.
                int ccyUnits = guaranteedSwitch.isChecked() ? 1 : 0;

                if (utility.equals("delete_order")) {
                    String orderID = openBet.getOrderID();
                    App.getStringsFromCompanion().getApiService().deleteClientOrderSimulate(PreferencesManager.getAccessToken(), orderID,
                            TradingManager.getDefaultPlatformId()).enqueue(new Callback<TradeRequestSimulateResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Response<TradeRequestSimulateResponse> response) {
                            // Retrofit's body() is null for non-2xx responses, so
                            // handleSimulateResponse can receive null here.
                            handleSimulateResponse(MarketDetailActivity.this, response.body());
                        }

                        @Override
                        public void onFailure(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Throwable t) {
                        }
                    });
                    return;
                }
                if (utility.equals("insert_order")) {

                    // A bet without an order ID gets a new close order. A bet that has one gets
                    // that order amended.
                    if (openBet.getOrderID() == null) {
                        App.getStringsFromCompanion().getApiService().insertCloseOrderSimulate(
                                PreferencesManager.getAccessToken(),
                                currency,
                                TradingManager.getDefaultPlatformId(),
                                marketId,
                                quoteID,
                                direction,
                                String.valueOf(openBet.getStake()),
                                isGuaranteedEnabled(),
                                utilityCode,
                                "2",
                                positionBarrierLevel,
                                stopPrice,
                                limitPrice,
                                ccyUnits,
                                openBet.getPositionID()
                        ).enqueue(new Callback<TradeRequestSimulateResponse>() {
                            @Override
                            public void onResponse(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Response<TradeRequestSimulateResponse> response) {
                                handleSimulateResponse(MarketDetailActivity.this, response.body());
                            }

                            @Override
                            public void onFailure(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Throwable t) {
                            }
                        });
                        return;
                    }
                    App.getStringsFromCompanion().getApiService().amendCloseOrderSimulate(
                            PreferencesManager.getAccessToken(),
                            currency,
                            TradingManager.getDefaultPlatformId(),
                            marketId,
                            openBet.getExpiryDate(),
                            openBet.getDirection(),
                            openBet.getOrderID(),
                            String.valueOf(openBet.getStake()),
                            utilityCode,
                            "2",
                            positionBarrierLevel,
                            stopPrice,
                            limitPrice,
                            ccyUnits,
                            isGuaranteedEnabled() ? "1" : "0"
                    ).enqueue(new Callback<TradeRequestSimulateResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Response<TradeRequestSimulateResponse> response) {
                            handleSimulateResponse(MarketDetailActivity.this, response.body());
                        }

                        @Override
                        public void onFailure(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Throwable t) {
                        }
                    });
                    return;
                }

            } else if (closingAllBets) {
                // Closing sends the bet's own position ID, or "0" when there is no open bet,
                // together with the current stake value.
                ApiService service = App.getStringsFromCompanion().getApiService();
                Boolean isMobile = Boolean.TRUE;

                //  ------- CLOSE POSITION
                service.insertClosePositionSimulate(
                        PreferencesManager.getAccessToken(),
                        currency,
                        TradingManager.getDefaultPlatformId(),
                        marketId,
                        positionID,
                        quoteID,
                        quoteBarrierLevel,
                        stake,
                        direction,
                        isMobile,
                        isMobile,
                        encryptedMessage
                ).enqueue(new Callback<TradeRequestSimulateResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Response<TradeRequestSimulateResponse> response) {
                        handleSimulateResponse(MarketDetailActivity.this, response.body());

                    }

                    @Override
                    public void onFailure(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Throwable t) {
                    }
                });
            }


            // ---OPEN POSITION---- //
            else {
                final String ccyUnits = guaranteedSwitch.isChecked() ? "1" : "0";
                // hedged is "0" when hedgeSwitch is on and "1" when it is off.
                String hedged = hedgeSwitch.isChecked() ? "0" : "1";
                ApiService service = App.getStringsFromCompanion().getApiService();
                final Boolean isMobile = Boolean.TRUE;

                service.insertOpenPositionSimulate(
                        PreferencesManager.getAccessToken(),
                        currency,
                        TradingManager.getDefaultPlatformId(),
                        marketId,
                        quoteID,
                        quoteBarrierLevel,
                        stake,
                        hedged,
                        direction,
                        hasStopLossOrder,
                        isGuaranteedEnabled(),
                        utilityCode,
                        "2",
                        positionBarrierLevel,
                        stopPrice,
                        limitPrice,
                        ccyUnits,
                        isMobile,
                        isMobile,
                        encryptedMessage
                ).enqueue(new Callback<TradeRequestSimulateResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Response<TradeRequestSimulateResponse> response) {
                        handleSimulateResponse(MarketDetailActivity.this, response.body());
                    }

                    @Override
                    public void onFailure(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Throwable t) {
                    }
                });
            }
        }
    }

    public void stopFeedWatchdog() {
        try {
            if (this.scheduler != null && !this.scheduler.isShutdown() && !this.scheduler.isTerminated())
                this.scheduler.shutdown();
            Log.d("getop", "feedPingEventStop");
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * A percentage charge is gsl * 0.01 * mid * stake / bet per, e.g. 0.3 * 0.01 * 200 * 5 / 1 =
     * 3.00. A flat charge is gsl * stake, e.g. 0.5 * 4 = 2.00.
     */
    public double calculateGslCharge() {
        try {
            double bidPrice = parseDouble(getBidPrice());
            double offerPrice = parseDouble(getSellPriceText());
            double gslCharge = parseDouble(market.getGSLCharge());
            boolean isPercentage = market.getIsGSLChargePercent().equals("1");
            double BetPer = parseDouble(market.getBetPer());
            // The mid price is the average of bid and offer: (99 + 101) / 2 = 100.
            double midPrice = (Math.abs(bidPrice + offerPrice)) / 2;
            double endVal;

            if (isPercentage) {
                endVal = (gslCharge * 0.01 * midPrice * this.stakeValue) / BetPer;
            } else {
                endVal = gslCharge * this.stakeValue;
            }

            // A NaN result, such as 0 / 0 when both stake and bet per are 0, returns 0.0. Any
            // exception also ends in 0.0.
            if (Double.isNaN(endVal)) {
                return 0.0;
            }
            return roundTwoDecimals(endVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0.0;
    }



}

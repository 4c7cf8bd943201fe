package com.pribeza.finsamobile;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.OpenBetsOrder;
import com.pribeza.finsamobile.rest.models.OpeningOrder;
import com.pribeza.finsamobile.util.CustomToast;
import com.pribeza.finsamobile.util.FormatUtils;
import com.pribeza.finsamobile.util.NumberParser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kyleduo.switchbutton.SwitchButton;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MarketDetailActivity extends ConnectionAwareActivity {
    private static int buyDirection = 1;
    private static int sellDirection;
    private EditText hedgeStakeInput;
    private EditText amendLimitEdit;
    private EditText amendStopEdit;
    private RelativeLayout buySellButton;
    private SwitchButton orderTypeSwitch;
    private SwitchButton hedgeSwitch;
    private SwitchButton stopLossSwitch;
    private SwitchButton limitSwitch;
    private SwitchButton guaranteedSwitch;
    private SwitchButton trailingSwitch;
    private String cachedText;
    private String cachedLabel;
    private double cachedValue;
    private OpenBet openBet;
    private OpeningOrder openingOrder;
    private TextView limitLabel;
    private TextView stopLabel;
    Market market;
    Context context;
    private EditText stakeInput;
    DecimalFormat priceFormat;
    private EditText priceInput;
    private EditText buy;
    int tradesTab = 1;
    int ordersTab = 2;
    int orderType = 1;
    boolean allowAutoFill = true;
    boolean autoFill = false;
    boolean autoFillMode = false;
    boolean dialogShown = false;
    private boolean closingAllBets = false;
    private boolean hasStopOrder = false;
    private boolean hasLimitOrder = false;
    private boolean hasOrders = false;
    private boolean animationDisabled = false;
    private double stakeValue = 0.0;
    private long cachedTime = 0L;
    /**
     * Starts as sell, which is 0, the default value of sellDirection, until a bet sets it.
     */
    private int tradeDirection = sellDirection;
    boolean initialized = false;
    double lastValue = 0.0;

    private void intializeListeners() {
        Log.i("intialize", "intializing");
        setupListeners();
        initialized = true;

        findViewById(R.id.simulate_scrollView).setVerticalScrollBarEnabled(false);
        findViewById(R.id.simulate_scrollView).setHorizontalScrollBarEnabled(false);

        final View rootView = findViewById(R.id.rootLayout);

        // A root view shorter than its window by more than 120dp is taken as the soft keyboard
        // being open; at density 3, for example, a 400px gap is 133dp. While it is open, the
        // detail panel and the order button are hidden. animationDisabled also marks that they
        // must be restored once the keyboard closes.
        rootView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        () -> {
                            // The keyboard counts as shown once the root view shrinks by more than 120dp
                            if ((int) ((rootView.getRootView().getHeight() - rootView.getHeight())
                                    / context.getResources().getDisplayMetrics().density) > 120) {
                                animationDisabled = true;
                                findViewById(R.id.childDetail).setVisibility(View.GONE);
                                buySellButton.setVisibility(View.GONE);
                                return;
                            }
                            // The restore runs only on the first layout after the keyboard closes,
                            // not on every layout pass.
                            if (!animationDisabled)
                                return;
                            animationDisabled = false;
                            findViewById(R.id.childDetail).setVisibility(View.VISIBLE);
                            if (hasOrders || autoFill || autoFillMode) {
                                int selectedTab = orderType;
                                // The order button comes back only on tab 1 or 2, and only with a
                                // stake above zero.
                                if ((selectedTab == 1 || selectedTab == 2)
                                        && NumberParser.parse(stakeInput.getText().toString()) > 0.0) {
                                    buySellButton.setVisibility(View.VISIBLE);
                                }
                            }

                            recalculateAmounts();
                        });

        buySellButton.setOnClickListener(new OrderClickListener(this));
        // Returns false, so the touch is not consumed and the view still scrolls.
        findViewById(2131362486).setOnTouchListener((v, event) -> {
            // Hack for keeping the keyboard hidden until the user clicks on an edit text
            if (event.getAction() == MotionEvent.ACTION_MOVE)
                findViewById(2131362486).requestFocus();
            return false;
        });

        findViewById(R.id.orderDescTab).setOnClickListener(
                view -> {
                    orderType = 0;
                    selectTab(0);
                });

        findViewById(R.id.buySellTab).setOnClickListener(
                view -> {
                    if (market == null) {
                        return;
                    }
                    // A manual tab switch turns auto-fill off. While dialogShown is set, the
                    // first-time setup is shown for the chosen tab and the tab itself does not
                    // change.
                    allowAutoFill = false;
                    if (dialogShown) {
                        showFirstTimeSetup(1);
                        return;
                    }
                    orderType = 1;
                    selectTab(1);
                });

        findViewById(R.id.LimitStopOrders).setOnClickListener(
                view -> {
                    if (market == null) {
                        return;
                    }
                    allowAutoFill = false;
                    if (dialogShown) {
                        showFirstTimeSetup(2);
                        return;
                    }
                    orderType = 2;
                    selectTab(2);
                });


        findViewById(R.id.chartTab).setOnClickListener(
                view -> {
                    orderType = 3;
                    selectTab(3);
                    loadChart();
                });
        buy.addTextChangedListener(new TextWatcher() {
            String lastText;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reacts only to typing in the focused quantity input. The first focused edit
                // always passes, because lastText starts as null.
                if (!getQuantityInput(MarketDetailActivity.this).isFocused()) {
                    return;
                }
                if (getQuantityInput(MarketDetailActivity.this).getText().toString().equals(lastText)) {
                    return;
                }
                lastText = getQuantityInput(MarketDetailActivity.this).getText().toString();
                refreshOrderPreview(MarketDetailActivity.this);
                refreshPrices(MarketDetailActivity.this);
                submitSimulateRequest("insert_order");
            }
        });

        hedgeStakeInput.addTextChangedListener(new TextWatcher() {
            String lastText;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rules, for the hedge stake input.
                if (!getHedgeStakeInput(MarketDetailActivity.this).isFocused()) {
                    return;
                }
                if (getHedgeStakeInput(MarketDetailActivity.this).getText().toString().equals(lastText)) {
                    return;
                }
                lastText = getHedgeStakeInput(MarketDetailActivity.this).getText().toString();
                refreshOrderPreview(MarketDetailActivity.this);
                refreshStatus(MarketDetailActivity.this);
                submitSimulateRequest("insert_order");
            }
        });


        amendLimitEdit.addTextChangedListener(new TextWatcher() {
            private String lastText = "";
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only while the view from getPriceInput has focus. Text set from code while
                // that view is unfocused triggers no refresh or simulate request.
                if (isUpdating || !getPriceInput(MarketDetailActivity.this).isFocused())
                    return;

                try {
                    // isUpdating is cleared in finally, so neither an early return nor an
                    // exception in the refresh calls leaves the watcher stuck.
                    isUpdating = true;
                    String input = s.toString();

                    // Ensure only one "."
                    int len = input.length();
                    String text1 = input.replace(".", "");
                    // Counts dots as the length lost by removing them. With more than one, every
                    // dot after the first is dropped: "1.2.3" becomes "1.23", with the dot put
                    // back at index 1 of "123". The replace re-enters this watcher, which returns
                    // at once on isUpdating. lastText takes the new text, so this edit does not
                    // refresh or simulate.
                    if (len - text1.length() > 1) {
                        int ind = input.indexOf('.');
                        String a1 = input;
                        if (ind >= 0) {
                            a1 = input.replace(".", "");
                            a1 = a1.substring(0, ind) + "." + a1.substring(ind);
                        }
                        s.replace(0, len, a1);
                        lastText = a1;
                        return;
                    }

                    if (input.equals(lastText))
                        return;

                    lastText = input;
                    refreshOrderPreview(MarketDetailActivity.this);

                    refreshPrices(MarketDetailActivity.this);

                    submitSimulateRequest("insert_order");
                } finally {
                    isUpdating = false;
                }
            }
        });

        amendStopEdit.addTextChangedListener(new TextWatcher() {
            private String lastText = "";
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same focus rule, here on the view from getHedgePriceInput.
                if (isUpdating || !getHedgePriceInput(MarketDetailActivity.this).isFocused())
                    return;

                try {
                    isUpdating = true;
                    String input = s.toString();

                    // Ensure only one "."
                    int len = input.length();
                    String text1 = input.replace(".", "");
                    // Same dot rule as the limit field: "4..5" becomes "4.5", and the edit ends
                    // here with no simulate request.
                    if (len - text1.length() > 1) {
                        int ind = input.indexOf('.');
                        String a1 = input;
                        if (ind >= 0) {
                            a1 = input.replace(".", "");
                            a1 = a1.substring(0, ind) + "." + a1.substring(ind);
                        }
                        s.replace(0, len, a1);
                        lastText = a1;
                        return;
                    }

                    if (input.equals(lastText))
                        return;

                    lastText = input;
                    refreshOrderPreview(MarketDetailActivity.this);

                    refreshStatus(MarketDetailActivity.this);

                    submitSimulateRequest("insert_order");
                } finally {
                    isUpdating = false;
                }
            }
        });


        // EventBus throws if the same subscriber is registered twice, so a repeat call must not
        // register again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The modify controls are set up only in auto-fill, auto-fill mode or close-all mode.
        if (!autoFill && !autoFillMode && !closingAllBets) {
            return;
        }
        setupModifyControls();
    }

    static void callLoadChart(MarketDetailActivity activity) {
        activity.loadChart();
    }

    // Fills the ticket from a pending opening order that is being amended
    private void populateAmendOrder() {
        OpeningOrder order = openingOrder;
        StringBuilder decimalFormatString = new StringBuilder("0");
        int decimalPlaces;
        // split takes a regex, so the dot is escaped. "1234.567" gives 3 decimal places.
        if (order.getCurrentPrice().split("\\.").length > 1) {
            decimalPlaces = order.getCurrentPrice().split("\\.")[1].length();
        } else {
            decimalPlaces = 0;
        }
        // The pattern gets max(decimalPlaces, 1) zeros after the point: 3 places give "0.000", and
        // none give "0.0".
        for (; decimalPlaces > 1; decimalPlaces--) {
            decimalFormatString.append("0");
        }
        priceFormat = new DecimalFormat("0." + decimalFormatString);
        // "-" marks an unset price. Without a stop price, the order price falls back to the limit
        // price, and to "" when both are unset. Any other non-numeric value throws
        // NumberFormatException.
        String limitPrice = !order.getLimitOrderPrice().equals("-") ? priceFormat.format(Double.valueOf(order.getLimitOrderPrice())) : "";
        String orderPrice = !order.getStopOrderPrice().equals("-") ? priceFormat.format(Double.valueOf(order.getStopOrderPrice())) : limitPrice;
        orderTypeSwitch.setChecked(true);
        stakeInput.setText(order.getStake());
        stakeValue = Double.parseDouble(getTextValue(stakeInput));
        buySellButton.setVisibility(View.VISIBLE);
        ((TextView) findViewById(2131363324)).setText(2131951645);
        priceInput.setText(orderPrice);
        guaranteedSwitch.setChecked(order.getIDOIsGuaranteed());
        // A trailing stop leaves the guaranteed switch disabled; the open-bet path keeps the same
        // rule.
        if (order.getIDOTrailingPoint() == 1) {
            trailingSwitch.setChecked(true);
            guaranteedSwitch.setEnabled(false);
        }
        findViewById(2131363121).setVisibility(View.GONE);
        findViewById(2131363118).setVisibility(View.GONE);
        findViewById(2131363119).setVisibility(View.GONE);
        // Hedging cannot be switched when amending.
        hedgeSwitch.setEnabled(false);
        updateEstimatedMargin(stakeValue);
        double betPer = parseDouble(market.getDisplayBetPer());
        // Limit distance in points from the order's own price, which is the stop price when no
        // limit price is set. The sign makes a limit on the profit side positive: Buy with limit
        // 105, order price 100 and bet-per 2 gives 2.5, rounded to 3 places. A zero bet-per gives
        // infinity or NaN rather than an exception.
        if (!order.getIDOLimitOrderPrice().equals("-")) {
            limitSwitch.setChecked(true);
            if (order.getLimitOrderPrice().equals("-")) {
                if (order.getDirection().equals("Buy")) {
                    hedgeStakeInput.setText(String.valueOf(FormatUtils.round((NumberParser.parse(order.getIDOLimitOrderPrice())
                            - NumberParser.parse(order.getStopOrderPrice())) / parseDouble(market.getDisplayBetPer()),
                            3)));
                } else {
                    hedgeStakeInput.setText(String.valueOf(FormatUtils.round((parseDouble(order.getStopOrderPrice())
                            - Double.parseDouble(order.getIDOLimitOrderPrice())) / betPer, 3)));
                }
            } else if (order.getDirection().equals("Buy")) {
                hedgeStakeInput.setText(String.valueOf(FormatUtils.round((parseDouble(order.getIDOLimitOrderPrice())
                        - Double.parseDouble(order.getLimitOrderPrice())) / parseDouble(market.getDisplayBetPer()), 3)));
            } else {
                hedgeStakeInput.setText(String.valueOf(FormatUtils.round((Double.parseDouble(order.getLimitOrderPrice())
                        - parseDouble(order.getIDOLimitOrderPrice())) / betPer, 3)));
            }
        }
        // Stop distance is the mirror case: Buy at 100 with stop 96 and bet-per 2 gives 2.0.
        if (!order.getIDOStopOrderPrice().equals("-")) {
            stopLossSwitch.setChecked(true);
            // Only the stop-distance parsing is inside this try. On failure the order id goes to
            // the crash report, a toast is shown and the activity is finished. finish() does not
            // end this method, so the refresh calls below still run.
            try {
                if (order.getLimitOrderPrice().equals("-")) {
                    if (order.getDirection().equals("Buy")) {
                        buy.setText(String.valueOf(FormatUtils.round((NumberParser.parse(order.getStopOrderPrice())
                                - NumberParser.parse(order.getIDOStopOrderPrice()))
                                / parseDouble(market.getDisplayBetPer()), 3)));
                    } else {
                        buy.setText(String.valueOf(FormatUtils.round((parseDouble(order.getIDOStopOrderPrice())
                                - Double.parseDouble(order.getStopOrderPrice())) / betPer, 3)));
                    }
                } else if (order.getDirection().equals("Buy")) {
                    buy.setText(String.valueOf(FormatUtils.round((parseDouble(order.getLimitOrderPrice())
                            - Double.parseDouble(order.getIDOStopOrderPrice())) / parseDouble(market.getDisplayBetPer()), 3)));
                } else {
                    buy.setText(String.valueOf(FormatUtils.round((Double.parseDouble(order.getIDOStopOrderPrice())
                            - parseDouble(order.getLimitOrderPrice())) / betPer, 3)));
                }
            } catch (NumberFormatException exception) {
                FirebaseCrashlytics.getInstance().setCustomKey("Order ID: ", order.getOrderID());
                FirebaseCrashlytics.getInstance().recordException(exception);
                exception.printStackTrace();
                CustomToast.makeText(this, "Amend order has an issue. Please try again later.", 0).show();
                finish();
            }
        }
        refreshTicket();
        refreshOrderViews();
    }

    static double callParseDouble(MarketDetailActivity activity, String value) {
        return activity.parseDouble(value);
    }

    // Fills the ticket from an open bet that is being amended
    private void populateOpenBet() {
        OpenBet bet = openBet;
        findViewById(2131362245).setEnabled(false);
        findViewById(2131362006).setEnabled(false);
        stakeInput.setText(String.valueOf(bet.getStake()));
        findViewById(2131362008).setEnabled(false);
        orderTypeSwitch.setEnabled(false);
        findViewById(2131363121).setVisibility(View.GONE);
        findViewById(2131363120).setVisibility(View.VISIBLE);
        findViewById(2131363118).setVisibility(View.GONE);
        findViewById(2131363119).setVisibility(View.GONE);
        hedgeSwitch.setEnabled(false);
        ((TextView) findViewById(2131363324)).setText("Amend Deal");
        ((TextView) findViewById(2131362005)).setText("Amend Trade");
        // Stores the stake and uses it for the margin estimate in one step. A non-numeric stake
        // throws NumberFormatException here.
        updateEstimatedMargin(stakeValue = Double.parseDouble(getTextValue(stakeInput)));
        StringBuilder decimalFormatString = new StringBuilder("0");
        // Same count as for orders, max(places, 1) zeros: 2 gives "0.00" and 0 gives "0.0".
        for (int i = bet.getPrcGenDecimalPlaces() - 1; i > 0; i--) {
            decimalFormatString.append("0");
        }
        priceFormat = new DecimalFormat("0." + decimalFormatString);
        ((TextView) findViewById(2131363270)).setText(String.valueOf(bet.getOpeningPrice()));
        NumberFormat format = new DecimalFormat("0.00");
        ((TextView) findViewById(2131363267))
                .setText(FormatUtils.formatCurrency(format.format(parseDouble(bet.getProfitLoss())), bet.getCurrency()));
        // The raw bits of a double form a negative long exactly when the sign bit is set, so any
        // negative P/L shows red, and so does -0.0; zero and positive values show blue.
        if (Double.doubleToRawLongBits(parseDouble(bet.getProfitLoss())) < 0L) {
            ((TextView) findViewById(2131363267)).setTextColor(Color.parseColor("#FF0000"));
        } else {
            ((TextView) findViewById(2131363267)).setTextColor(Color.parseColor("#3399FF"));
        }
        limitSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // Hide the order button once neither limit nor stop is set
            if (!stopLossSwitch.isChecked() && !isChecked && !hasOpenOrder(openBet)) {
                hasOrders = false;
                // With both switches off and no existing order, the button is disabled while it
                // animates out. With the keyboard up, the button is left as it is.
                if (!animationDisabled) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), 2130771978);
                    animation.setAnimationListener(new HideLimitAnimationListener(this));
                    buySellButton.setEnabled(false);
                    buySellButton.startAnimation(animation);
                }
            }
            // Reduces to isChecked or the bet already having an order. The show animation runs
            // only when the button was gone, so repeat toggles do not replay it. With the keyboard
            // up, the button is made visible without animation.
            if ((isChecked && !hasOpenOrder(openBet) || hasOpenOrder(openBet)) && buySellButton.getVisibility() == View.GONE) {
                hasOrders = true;
                buySellButton.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), 2130771974);
                if (!animationDisabled) {
                    buySellButton.startAnimation(animation);
                }
            }
            // Auto-fill writes the default limit only into an empty field, so a typed value is
            // kept.
            if (isChecked && autoFill && getTextValue(hedgeStakeInput).equals("")) {
                hedgeStakeInput.setText(cleanNumber(priceFormat.format(getDefaultLimit())));
            }
            findViewById(2131361969)
                    .setBackgroundColor(getResources().getColor(isChecked ? 2131100741 : 2131099730));
            limitLabel.setTypeface(null, isChecked ? 1 : 0);
            findViewById(2131363039).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            refreshOrderViews();
            // Every toggle goes to the simulation, adding or removing the order.
            submitSimulateRequest(isChecked ? "insert_order" : "delete_order");
        });
        stopLossSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // Hide the order button once neither limit nor stop is set
            if (!limitSwitch.isChecked() && !isChecked && !hasOpenOrder(openBet)) {
                hasOrders = false;
                if (!animationDisabled) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), 2130771978);
                    animation.setAnimationListener(new HideStopAnimationListener(this));
                    buySellButton.setEnabled(false);
                    buySellButton.startAnimation(animation);
                }
            }
            if ((isChecked && !hasOpenOrder(openBet) || hasOpenOrder(openBet)) && buySellButton.getVisibility() == View.GONE) {
                hasOrders = true;
                buySellButton.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), 2130771975);
                if (!animationDisabled) {
                    buySellButton.startAnimation(animation);
                }
            }
            if (isChecked && autoFill && getTextValue(buy).equals("")) {
                buy.setText(cleanNumber(priceFormat.format(getDefaultStop())));
            }
            findViewById(2131361968)
                    .setBackgroundColor(getResources().getColor(isChecked ? 2131100741 : 2131099730));
            stopLabel.setTypeface(null, isChecked ? 1 : 0);
            findViewById(2131362983).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            // Any stop toggle, on or off, clears the trailing switch.
            trailingSwitch.setChecked(false);
            refreshOrderViews();
            submitSimulateRequest(isChecked ? "insert_order" : "delete_order");
        });
        tradeDirection = bet.getDirection().equals("Buy") ? buyDirection : sellDirection;
        if (hasOpenOrder(bet)) {
            OpenBetsOrder openBetsOrder = bet.getOpenBetsOrder().getOpenBetsOrder();
            // "0" means the open bet has no limit. The distance is measured from the opening
            // price: Buy opened at 100 with limit 110 and bet-per 2 gives 5.
            if (!openBetsOrder.getLimitPrice().equals("0")) {
                hasOrders = true;
                if (bet.getDirection().equals("Buy")) {
                    hedgeStakeInput.setText(cleanNumber(priceFormat.format((Double.parseDouble(openBetsOrder.getLimitPrice()) - bet.getOpeningPrice())
                            / parseDouble(market.getDisplayBetPer()))));
                } else {
                    hedgeStakeInput.setText(cleanNumber(priceFormat.format((bet.getOpeningPrice() - Double.parseDouble(openBetsOrder.getLimitPrice()))
                            / parseDouble(market.getDisplayBetPer()))));
                }
                limitSwitch.setChecked(true);
                hasLimitOrder = true;
            }
            // The stop works the same way: Sell opened at 100 with stop 104 and bet-per 2 gives 2.
            // Type "G" marks a guaranteed stop.
            if (!openBetsOrder.getStopPrice().equals("0")) {
                hasOrders = true;
                if (bet.getDirection().equals("Buy")) {
                    buy.setText(cleanNumber(priceFormat.format((bet.getOpeningPrice() - Double.parseDouble(openBetsOrder.getStopPrice()))
                            / parseDouble(market.getDisplayBetPer()))));
                } else {
                    buy.setText(cleanNumber(priceFormat.format((Double.parseDouble(openBetsOrder.getStopPrice()) - bet.getOpeningPrice())
                            / parseDouble(market.getDisplayBetPer()))));
                }
                stopLossSwitch.setChecked(true);
                if (openBetsOrder.getTrailingPoint().equals("1")) {
                    trailingSwitch.setChecked(true);
                    guaranteedSwitch.setEnabled(false);
                }
                if (openBetsOrder.getType() != null && openBetsOrder.getType().equals("G")) {
                    guaranteedSwitch.setChecked(true);
                }
                hasStopOrder = true;
            }
            // The order button shows only if a limit or a stop was found above.
            buySellButton.setVisibility(hasOrders ? View.VISIBLE : View.GONE);
        }
        // Defaults apply only with a default distance other than "0", and never overwrite fields
        // already filled from the bet.
        if (autoFill && !getDefaultDistance().equals("0")) {
            if (getTextValue(buy).equals("")) {
                buy.setText(cleanNumber(priceFormat.format(getDefaultStop())));
            }
            if (getTextValue(hedgeStakeInput).equals("")) {
                hedgeStakeInput.setText(cleanNumber(priceFormat.format(getDefaultLimit())));
            }
        }
        refreshTicket();
    }

    static void callUpdateWithValue(MarketDetailActivity activity, String value) {
        activity.updateWithValue(value);
    }
}

package com.pribeza.finsamobile;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.pribeza.finsamobile.rest.models.ClientWebOptionInfoResponse;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.OpenBetsOrder;
import com.pribeza.finsamobile.util.DecimalInputFilter;
import com.pribeza.finsamobile.util.NumberParser;
import com.pribeza.finsamobile.util.TradingManager;
import com.kyleduo.switchbutton.SwitchButton;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;

public class MarketDetailActivity extends ConnectionAwareActivity {
    private static int defaultPriceMode = 1;
    private EditText hedgeStakeInput;
    private EditText amendLimitEdit;
    private EditText amendStopEdit;
    private RelativeLayout actionButtonContainer;
    private SwitchButton autoCloseSwitch;
    private SwitchButton hedgeSwitch;
    private SwitchButton stopLossSwitch;
    private SwitchButton limitSwitch;
    private SwitchButton guaranteeSwitch;
    private SwitchButton guaranteedSwitch;
    private String priceMode;
    private double fixedAmount;
    private OpenBet openBet;
    private ClientWebOptionInfoResponse webOptionInfo;
    Runnable pendingRunnable;
    ProgressDialog progressDialog;
    LocalDateTime lastUpdateTime;
    TSnackbar snackbar;
    private TextView limitLabel;
    private TextView stopLabel;
    private EditText stakeInput;
    DecimalFormat priceFormat;
    private EditText priceInput;
    private EditText buyAmountInput;
    boolean allowAutoFill = true;
    boolean allowGtdsStops = true;
    boolean autoFill = false;
    boolean autoFillMode = false;
    private boolean closingAllBets = false;
    private boolean buyAmountMode = false;
    private boolean hasLimitOrder = false;
    private boolean hasOrders = false;
    private boolean animationDisabled = false;
    private double stakeValue = 0.0;
    private boolean guaranteeConfirmed = false;
    private int currentColorIndex = MarketDetailActivity.defaultColorIndex;
    Handler handler = new Handler();
    int countdown = 100;
    boolean isHedged = false;
    boolean bidAskLoaded = false;
    double lastAmount = 0.0;

    /**
     * Fills the screen from this.openBet and disables the stake, amount, limit and stop controls,
     * so an existing bet is shown read-only. Needs openBet and the view fields to be set first.
     */
    private void bindOpenBet () {
        final EditText amountInput;
        OpenBet openBet = this.openBet;
        // Price pattern shows one decimal place more than the current price
        String pricePattern = "0";
        // Double.toString always writes a fractional part, so a whole price such as 100.0 still
        // counts one digit and prints with two decimals. 1.2345 gives four digits and the pattern
        // "0.00000".
        String[] split = Double.toString(Math.abs(openBet.getCurrentPrice())).split("\\.");
        int decimalDigits;
        if (split.length == 2)
            decimalDigits = split[1].length();
        else
            decimalDigits = 0;
        for (int i = 0; i < decimalDigits; i++) {
            pricePattern += "0";
        }
        priceFormat = new DecimalFormat("0." + pricePattern);
        findViewById(R.id.layout_current_price_info).setVisibility(View.VISIBLE);
        final DecimalFormat profitLossFormat = new DecimalFormat("0.00");
        final TextView profitLossLabel = findViewById(R.id.value_profit_loss);
        profitLossLabel.setText(TradingManager.formatCurrencyForInstrument(profitLossFormat.format(parseDouble(openBet.getProfitLoss())),openBet.getCurrency()));
        // The raw bits are negative exactly when the sign bit is set, so -0.0 also shows red and
        // 0.0 shows blue.
        if (Double.doubleToRawLongBits(parseDouble(openBet.getProfitLoss())) < 0)
            ((TextView) findViewById(R.id.value_profit_loss)).setTextColor(Color.parseColor("#FF0000"));
        else
            ((TextView) findViewById(R.id.value_profit_loss)).setTextColor(Color.parseColor("#3399FF"));

        TextView openPriceLabel = findViewById(R.id.value_open_price);
        String pricePrice = String.valueOf(openBet.getOpeningPrice());
        openPriceLabel.setText(pricePrice);

        amountInput = findViewById(R.id.amount_input);
        amountInput.setText(String.valueOf(openBet.getStake()));
        findViewById(R.id.value_effect_size).setVisibility(View.GONE);
        findViewById(R.id.effect_size_label).setVisibility(View.GONE);

        findViewById(R.id.limit_label_decrease).setEnabled(false);
        findViewById(R.id.limit_label_increase).setEnabled(false);

        findViewById(R.id.stop_price_decrease).setEnabled(false);
        findViewById(R.id.stop_price_increase).setEnabled(false);

        findViewById(R.id.value_amount).setEnabled(false);
        findViewById(R.id.value_hedge_amount).setEnabled(false);

        findViewById(R.id.stake_entry_decrease).setEnabled(false);
        findViewById(R.id.stop_label_decrease).setEnabled(false);
        findViewById(R.id.limit_quantity_decrease).setEnabled(false);
        findViewById(R.id.hedge_stake_decrease).setEnabled(false);
        findViewById(R.id.stake_entry_increase).setEnabled(false);
        findViewById(R.id.stop_label_increase).setEnabled(false);
        findViewById(R.id.limit_quantity_increase).setEnabled(false);
        findViewById(R.id.hedge_stake_increase).setEnabled(false);

        stakeInput.setText(String.valueOf(openBet.getStake()));
        findViewById(R.id.stake_entry_increase).setEnabled(false);
        autoCloseSwitch.setEnabled(false);
        hedgeSwitch.setEnabled(false);

        ((TextView) findViewById(R.id.place_order_txt)).setText(R.string.position_alert);
        // This runs after stakeInput has been filled from the bet's stake, so the parse reads that
        // value.
        stakeValue = Double.parseDouble(getTextValue(stakeInput));

        guaranteeSwitch.setEnabled(false);
        guaranteedSwitch.setEnabled(false);

        limitSwitch.setEnabled(false);
        stopLossSwitch.setEnabled(false);

        // Limit and stop rows are filled only when the bet carries an open order.
        if (hasOpenOrder(openBet)) {
            OpenBetsOrder openBetsOrder = openBet.getOpenBetsOrder().getOpenBetsOrder();

            // Only the exact string "0" means no limit is set.
            if (!openBetsOrder.getLimitPrice().equals("0")) {
                hasOrders = true;
                limitSwitch.setChecked(true);
                // Turns the stored limit price into a distance from the opening price in bet-per
                // units, with the sign flipped for a buy. For example, a buy opened at 100 with a
                // limit at 110 and bet-per 2 gives (100 - 110) * -1 / 2 = 5.00.
                String hedgeMoney = String.valueOf(TradingManager.roundHalfUp((openBet.getOpeningPrice()
                        - Double.parseDouble(openBetsOrder.getLimitPrice()))
                        * (openBet.getDirection().equals("Buy") ? -1 : 1) / openBet.getBetPer(), 2));
                hedgeStakeInput.setText(hedgeMoney);
            }

            if (!openBetsOrder.getStopPrice().equals("0")) {
                hasOrders = true;
                stopLossSwitch.setChecked(true);
                // Same conversion for the stop, with the opposite sign rule. A buy opened at 100
                // with a stop at 90 and bet-per 1 gives (100 - 90) * 1 / 1 = 10.00.
                String stopLossText = String.valueOf(TradingManager.roundHalfUp((openBet.getOpeningPrice()
                        - Double.parseDouble(openBetsOrder.getStopPrice()))
                        * (openBet.getDirection().equals("Buy") ? 1 : -1) / openBet.getBetPer(), 2));
                buyAmountInput.setText(stopLossText);
                // The guaranteed switch is checked only when the trailing point is "1".
                guaranteedSwitch.setChecked(openBetsOrder.getTrailingPoint().equals("1"));
            }
        }
        hideKeyboard();
    }

    static void invokeShowSessionExpiredDialog (MarketDetailActivity marketDetailActivity) {
        marketDetailActivity.showSessionExpiredDialog();
    }

    /**
     * Wires the switches, step buttons and text fields. Many handlers call submitNormalOrder or
     * submitSimulateRequest, so any change to a field can trigger a request.
     */
    private void setupListeners() {
        final MarketDetailActivity marketDetailActivity = MarketDetailActivity.this;
        stakeInput.setCursorVisible(false);
        autoCloseSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            marketDetailActivity.findViewById(R.id.label_action).setBackgroundColor(marketDetailActivity.getResources().getColor(isChecked ? R.color.switchOn : R.color.buttonOff));
            ((TextView) marketDetailActivity.findViewById(R.id.buy_autoclose_label)).setTypeface(null, isChecked ? Typeface.BOLD : Typeface.NORMAL);
            marketDetailActivity.findViewById(R.id.hedge_stake_wrapper).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            // The code "1" shows the fixed amount instead of a live price.
            if (marketDetailActivity.getAtQuoteAtMarketCode().equals("1")) {
                ((TextView) marketDetailActivity.findViewById(R.id.value_amount)).setText(String.valueOf(marketDetailActivity.fixedAmount));
            } else {
                ((TextView) marketDetailActivity.findViewById(R.id.value_amount)).setText(marketDetailActivity.priceFormat.format(NumberParser.parse((marketDetailActivity.currentColorIndex == defaultPriceMode) ? marketDetailActivity.getSellPriceText() : marketDetailActivity.getBidPrice())));
            }
            if (isChecked) {
                marketDetailActivity.findViewById(R.id.layout_limit_stop).setVisibility(View.GONE);
                marketDetailActivity.findViewById(R.id.limit_stop_logo).setVisibility(View.GONE);
            } else {
                marketDetailActivity.findViewById(R.id.layout_limit_stop).setVisibility(View.VISIBLE);
                marketDetailActivity.findViewById(R.id.limit_stop_logo).setVisibility(View.VISIBLE);
            }
            marketDetailActivity.submitNormalOrder();
            // Defaults apply only to changes the user drives: not while auto-filling, not while
            // closing all bets, and only once web option info has loaded.
            if (!marketDetailActivity.autoFillMode && !marketDetailActivity.autoFill
                    && !marketDetailActivity.closingAllBets && marketDetailActivity.webOptionInfo != null) {
                if (marketDetailActivity.autoCloseSwitch.isChecked()) {
                    // A stake the user has already typed or stepped is left alone.
                    if (!marketDetailActivity.isHedged) {
                        // stripTrailingZeros with "#0.##" prints a default of 5.00 as "5" and 2.50
                        // as "2.5".
                        marketDetailActivity.stakeInput.setText(new DecimalFormat("#0.##").format(marketDetailActivity.webOptionInfo.getOrderDefaultStake().stripTrailingZeros()));
                    }

                    // Once the user has tapped the hedge switch, the configured hedge default no
                    // longer overrides that choice.
                    if (!marketDetailActivity.bidAskLoaded) {
                        marketDetailActivity.hedgeSwitch.setChecked(marketDetailActivity.webOptionInfo.isOrderAlwayHedge());
                    }

                    // The guarantee default only ever checks the switch here and never clears it.
                    if (marketDetailActivity.webOptionInfo.isOrderAlwayGuarantee()) {
                        marketDetailActivity.guaranteeSwitch.setChecked(true);
                    }
                } else {
                    if (!marketDetailActivity.isHedged) {
                        marketDetailActivity.stakeInput.setText(new DecimalFormat("#0.##").format(marketDetailActivity.webOptionInfo.getDealDefaultStake().stripTrailingZeros()));
                    }

                    if (!marketDetailActivity.bidAskLoaded) {
                        marketDetailActivity.hedgeSwitch.setChecked(marketDetailActivity.webOptionInfo.isDealAlwayHedge());
                    }
                }
            }

            // The button text follows the switch only when auto-fill is not allowed.
            if (!marketDetailActivity.allowAutoFill) {
                ((TextView) marketDetailActivity.findViewById(R.id.place_order_txt)).setText(isChecked ? "Place Order" : "Place Deal");
            }

        }));

        stopLossSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            marketDetailActivity.findViewById(R.id.action_stop_loss).setBackgroundColor(marketDetailActivity.getResources().getColor(isChecked ? R.color.switchOn : R.color.buttonOff));
            marketDetailActivity.stopLabel.setTypeface(null, isChecked ? Typeface.BOLD : Typeface.NORMAL);
            marketDetailActivity.findViewById(R.id.stop_loss_wrapper).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (!marketDetailActivity.autoFillMode && !marketDetailActivity.autoFill && !marketDetailActivity.closingAllBets) {
                ClientWebOptionInfoResponse response = marketDetailActivity.webOptionInfo;
                if (response != null) {
                    // This sets the guarantee to the order default each time the stop switch
                    // changes, in either direction.
                    marketDetailActivity.guaranteeSwitch.setChecked(response.isOrderAlwayGuarantee());
                }
            }

            marketDetailActivity.recalculatePrices();
            marketDetailActivity.submitNormalOrder();
            // Turning the stop off always ends with the guarantee off, even if the default above
            // has just checked it.
            if (!isChecked) {
                marketDetailActivity.guaranteeSwitch.setChecked(false);
            }
            // Auto-fill writes a computed stop stake only into an empty field and never replaces a
            // typed value.
            if (marketDetailActivity.autoFillMode && marketDetailActivity.buyAmountInput.getText().toString().equals("")) {
                marketDetailActivity.buyAmountInput.setText(String.valueOf(marketDetailActivity.calculateStopStake()));
            }
        }));

        limitSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            marketDetailActivity.findViewById(R.id.action_limit_profit).setBackgroundColor(marketDetailActivity.getResources().getColor(isChecked ? R.color.switchOn : R.color.buttonOff));
            marketDetailActivity.limitLabel.setTypeface(null, isChecked ? Typeface.BOLD : Typeface.NORMAL);
            marketDetailActivity.findViewById(R.id.layout_amend_limit).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            marketDetailActivity.recalculatePrices();
            marketDetailActivity.submitNormalOrder();
            // Auto-fill writes a computed limit stake only into an empty field.
            if (marketDetailActivity.autoFillMode && marketDetailActivity.hedgeStakeInput.getText().toString().equals("")) {
                marketDetailActivity.hedgeStakeInput.setText(String.valueOf(marketDetailActivity.calculateLimitStake()));
            }
        }));
        // Holding a step button repeats its action while it stays pressed
        findViewById(R.id.stop_label_increase).setOnLongClickListener(v -> {
            // Each pass reposts the runnable held in the shared pendingRunnable field with the
            // shared countdown, and stops at the first pass that finds its button released.
            pendingRunnable = () -> {
                if (!findViewById(R.id.stop_label_increase).isPressed()) return;
                marketDetailActivity.increaseRate();
                decrementCountdown();
                handler.postDelayed(pendingRunnable, countdown);
            };
            // Each new long press starts again from a 100 ms delay.
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            // Returning true consumes the long click, so the click listener does not add one more
            // step when the button is released.
            return true;
        });

        findViewById(R.id.stop_label_decrease).setOnLongClickListener(v -> {
            pendingRunnable = () -> {
                if (!findViewById(R.id.stop_label_decrease).isPressed()) return;
                decreaseRate();
                decrementCountdown();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        // Only a real tap fires this; setChecked from code does not, so the defaults in the
        // auto-close listener stay in effect until the user touches the switch.
        hedgeSwitch.setOnClickListener(v -> {
            bidAskLoaded = true;
        });


        findViewById(R.id.stop_label_increase).setOnClickListener(v -> increaseRate());

        findViewById(R.id.stop_label_decrease).setOnClickListener(v -> decreaseRate());

        stakeInput.setFilters(new InputFilter[]{new DecimalInputFilter(10, 2)});

        stakeInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                stakeInput.setCursorVisible(true);
            }
            // A zero stake is cleared on any touch event, so the user types a fresh value rather
            // than editing "0.0".
            if (stakeValue == 0.0)
                stakeInput.setText("");
            // Returning false lets the EditText handle the touch as usual, including focus and
            // cursor placement.
            return false;
        });

        hedgeStakeInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hedgeStakeInput.setCursorVisible(true);
                // These touch flags record which field of each pair the user touched last: the
                // hedge stake versus the amend-stop field, and the amend-limit versus the buy
                // amount field.
                hasLimitOrder = false;
            }
            return false;
        });

        amendStopEdit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                amendStopEdit.setCursorVisible(true);
                hasLimitOrder = true;
            }
            return false;
        });

        amendLimitEdit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                amendLimitEdit.setCursorVisible(true);
                buyAmountMode = true;
            }
            return false;
        });

        buyAmountInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                buyAmountInput.setCursorVisible(true);
                buyAmountMode = false;
            }
            return false;
        });

        // Amounts are recalculated once, when the field loses focus, rather than on every
        // keystroke.
        amendStopEdit.setOnFocusChangeListener((view, focus) -> {
            if (!focus) {
                recalculateAmounts();
            }
        });

        amendLimitEdit.setOnFocusChangeListener((view, focus) -> {
            if (!focus) {
                recalculateAmounts();
            }
        });

        stakeInput.setOnEditorActionListener((v, actionId, event) -> {
            // Both branches return false, so the editor's default Done handling still runs after
            // the keyboard is hidden.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        hedgeStakeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        amendStopEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        amendLimitEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        buyAmountInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        priceInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        stakeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or unparsable text counts as a stake of 0.0 rather than throwing.
                    setLastPrice(MarketDetailActivity.this, s.toString().equals("") ? 0.0 : Double.parseDouble(s.toString()));
                } catch (NumberFormatException ex) {
                    setLastPrice(MarketDetailActivity.this, 0.0);
                }
                MarketDetailActivity.this.submitNormalOrder();
                refreshPrices2(MarketDetailActivity.this);
                // Prices count as loaded only while the stake field holds some text.
                setPricesLoaded(marketDetailActivity, !marketDetailActivity.getTextValue(MarketDetailActivity.getStakeInput(marketDetailActivity)).equals(""));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits made while the stake field has focus count as user input; a setText
                // from elsewhere, such as the defaults in the auto-close listener, leaves isHedged
                // as it was.
                if (getStakeInput(MarketDetailActivity.this).hasFocus()) {
                    MarketDetailActivity.this.isHedged = true;
                }

            }
        });




        findViewById(R.id.amount_increase).setOnClickListener(v -> {
            TextView stakeEntryText = findViewById(R.id.amount_input);
            try{
                BigDecimal doubleValue = new BigDecimal(getTextValue(stakeEntryText)).add(BigDecimal.ONE);
                // While closing all bets the amount is capped at the open bet's stake. Text that
                // BigDecimal cannot parse leaves the field unchanged, and BigDecimal keeps the
                // scale, so "2.50" becomes "3.50".
                if (closingAllBets && doubleValue.doubleValue() > openBet.getStake()) {
                    stakeEntryText.setText(openBet.getStake() + "");
                } else {
                    stakeEntryText.setText(String.valueOf(doubleValue));
                }
            }catch (NumberFormatException ne){
                ne.printStackTrace();
            }
            stakeEntryText.setCursorVisible(false);
        });

        findViewById(R.id.amount_decrease).setOnClickListener(v -> {
            TextView stakeEntryText = findViewById(R.id.amount_input);
            try{
                BigDecimal doubleValue = new BigDecimal(getTextValue(stakeEntryText)).subtract(BigDecimal.ONE);
                // A result of zero or below is replaced by 1, but a positive fraction stays, so
                // 1.5 becomes 0.5 and 1 stays at 1.
                stakeEntryText.setText(String.valueOf(doubleValue.signum() >= 1 ? doubleValue : BigDecimal.ONE));
            }catch (NumberFormatException ne){
                ne.printStackTrace();
            }
            stakeEntryText.setCursorVisible(false);
        });


        ((TextView) findViewById(R.id.amount_input)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    setLastPrice(MarketDetailActivity.this, s.toString().equals("") ? 0.0 : Double.parseDouble(s.toString()));
                } catch (NumberFormatException ex) {
                    setLastPrice(MarketDetailActivity.this, 0.0);
                }
                MarketDetailActivity.this.submitNormalOrder();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        findViewById(R.id.stake_entry_increase).setOnClickListener(v -> {
            // An empty field counts as zero, so the first press shows 1.0.
            if (!getTextValue(stakeInput).equals("")) {
                stakeValue = Double.parseDouble(getTextValue(stakeInput));
            } else {
                stakeValue = 0.0;
            }
            stakeInput.setText(String.valueOf(stakeValue += 1.0));
            stakeInput.setCursorVisible(false);
            // Reaching exactly 1.0 means the stake has just become non-zero, so the action buttons
            // slide into view.
            if (stakeValue == 1.0) {
                hasOrders = true;
                if (animationDisabled) return;
                actionButtonContainer.setVisibility(View.VISIBLE);
                Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.bottom_up);
                if (!animationDisabled) {
                    actionButtonContainer.startAnimation(bottomUp);
                }
            }
            isHedged = true;
            updateGuaranteedLabel();
            updateBuyProfit();
            updateSellProfit();
        });


        findViewById(R.id.stake_entry_decrease).setOnClickListener(v -> {
            // The check uses the stakeValue from before this press. Stepping down from 1 hides the
            // action buttons, through the animation listener when animations are on, or by
            // clearing hasOrders directly when they are off.
            if (stakeValue == 1.0) {
                if (!animationDisabled) {
                    Animation bottomDown = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.bottom_down);
                    bottomDown.setAnimationListener(new ButtonHideListener(marketDetailActivity));
                    actionButtonContainer.setEnabled(false);
                    actionButtonContainer.startAnimation(bottomDown);
                } else {
                    hasOrders = false;
                }
            }

            if (!getTextValue(stakeInput).equals("")) {
                stakeValue = parseDouble(getTextValue(stakeInput));
            } else {
                // An empty field is treated as 1, so this press yields 0.
                stakeValue = 1.0;
            }
            // The stake never goes below zero
            double newStake = stakeValue - 1.0;
            // Only a stake of exactly 0 gives -1. It shows 0, and stakeValue is left at 0.
            if (newStake == -1.0) {
                newStake = 0.0;
            } else {
                stakeValue = newStake;
            }
            // Rounds to two decimals with ties to even. For example, 3.456 minus 1 gives 245.6
            // hundredths, which prints as 2.46.
            stakeInput.setText(String.valueOf(Math.rint(newStake * 100.0) / 100.0));
            stakeInput.setCursorVisible(false);
            isHedged = true;
            updateGuaranteedLabel();
            updateBuyProfit();
            updateSellProfit();
        });

        findViewById(R.id.limit_quantity_increase).setOnClickListener(v -> {
            increaseQuantity();
        });

        findViewById(R.id.limit_quantity_decrease).setOnClickListener(v -> {
            decreaseQuantity();
        });

        findViewById(R.id.hedge_stake_increase).setOnClickListener(v -> {
            increaseHedgeStake();
        });

        findViewById(R.id.hedge_stake_decrease).setOnClickListener(v -> {
            decreaseHedgeStake();
        });


        findViewById(R.id.limit_quantity_increase).setOnLongClickListener(v -> {
            pendingRunnable = () -> {
                if (!findViewById(R.id.limit_quantity_increase).isPressed()) return;
                increaseQuantity();
                decrementCountdown();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        findViewById(R.id.limit_quantity_decrease).setOnLongClickListener(v -> {
            pendingRunnable = () -> {
                if (!findViewById(R.id.limit_quantity_decrease).isPressed()) return;
                decreaseQuantity();
                decrementCountdown();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        findViewById(R.id.hedge_stake_increase).setOnLongClickListener(v -> {
            pendingRunnable = () -> {
                if (!findViewById(R.id.hedge_stake_increase).isPressed()) return;
                increaseHedgeStake();
                decrementCountdown();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        findViewById(R.id.hedge_stake_decrease).setOnLongClickListener(v -> {
            pendingRunnable = () -> {
                if (!findViewById(R.id.hedge_stake_decrease).isPressed()) return;
                decreaseHedgeStake();
                decrementCountdown();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        guaranteeSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            // The first change while auto-filling only gets acknowledged
            if (autoFill && !guaranteeConfirmed) {
                guaranteeConfirmed = true;
                return;
            }
            updateGuaranteedLabel();
            // The stop field is refilled before refreshStakeFields and recalculateAmounts run, so
            // they see the new value.
            buyAmountInput.setText(String.valueOf(calculateStopStake()));
            refreshStakeFields();
            recalculateAmounts();
            submitSimulateRequest("insert_order");
        }));
        guaranteedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MarketDetailActivity activity = MarketDetailActivity.this;
                // While the guaranteed switch is on, the guaranteed input is disabled, but only
                // when allowGtdsStops is set.
                if (activity.allowGtdsStops) {
                    activity.findViewById(R.id.input_guaranteed).setEnabled(!isChecked);
                }
                // Guaranteed and trailing cannot both be on, so turning guaranteed on switches the
                // trailing stop off.
                if (isChecked) {
                    getTrailingStopSwitch(MarketDetailActivity.this).setChecked(false);
                }
                MarketDetailActivity.this.submitSimulateRequest("insert_order");
            }
        });
    }

    boolean hasOpenOrder(OpenBet openBet) {
        // Both the wrapper and the inner order must be non-null before bindOpenBet reads the
        // order's limit and stop prices.
        return openBet.getOpenBetsOrder() != null && openBet.getOpenBetsOrder().getOpenBetsOrder() != null;
    }


}

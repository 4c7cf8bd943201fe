/*
 * Click handler for the order button that validates MarketDetailActivity's order form and then
 * hands off to one of its submit methods. The checks run in a fixed order. First the allowAutoFill
 * block, then clearing of empty stop loss or take profit switches while an action is pending, then
 * the closingAllBets shortcut. After that comes either the autoFill branch, which checks stop and
 * limit prices and closes, or the other branch. The other branch repeats those checks and then
 * amends, places an entry order after a distance check, or submits a new order, sometimes behind a
 * confirmation dialog. A failed check shows a toast and returns without submitting.
 */
package com.pribeza.finsamobile;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pribeza.finsamobile.util.ToastWrapper;
import com.pribeza.finsamobile.util.TradingManager;

class OrderClickListener implements View.OnClickListener {
    final MarketDetailActivity activity;

    OrderClickListener(MarketDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Placing Trade

        if (this.activity.allowAutoFill) {
            // While allowAutoFill is set, the click is refused with a prompt and nothing else
            // runs.
            ToastWrapper.makeTextWithDuration(activity, "Please select Buy or Sell", Toast.LENGTH_SHORT).show();
            return;
        }

        // With a pending action, an empty stop loss field turns its switch off; otherwise an empty
        // take profit field turns the limit switch off. Only one switch is cleared per click, so
        // if both are on and both fields are empty, the limit switch survives into the checks
        // below.
        if (MarketDetailActivity.isPendingAction(activity)) {
            if (activity.getTextValue(MarketDetailActivity.getBuyAmountInput(activity)).equals("") && MarketDetailActivity.getStopLossSwitch(activity).isChecked()) {
                MarketDetailActivity.getStopLossSwitch(activity).setChecked(false);
            } else if (activity.getTextValue(MarketDetailActivity.getHedgeStakeInput(activity)).equals("") && MarketDetailActivity.getLimitSwitch(activity).isChecked()) {
                MarketDetailActivity.getLimitSwitch(activity).setChecked(false);
            }
        }

        // closingAllBets skips every field check and closes the position directly.
        if (activity.closingAllBets) {
            activity.closePosition();
            return;
        }

        if (this.activity.autoFill) {
            // In this branch, an enabled field that is empty is caught up front with its own
            // message, before any parsing.
            if (MarketDetailActivity.getStopLossSwitch(activity).isChecked()) {
                if (activity.getTextValue(MarketDetailActivity.getBuyAmountInput(activity)).equals("")) {
                    ToastWrapper.makeTextWithDuration(activity, "Invalid stop loss price. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (MarketDetailActivity.getLimitSwitch(activity).isChecked()) {
                if (activity.getTextValue(MarketDetailActivity.getHedgeStakeInput(activity)).equals("")) {
                    ToastWrapper.makeTextWithDuration(activity, "Invalid trade profit price. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Stop loss price must not be below the calculated stop stake
            if (MarketDetailActivity.getStopLossSwitch(activity).isChecked()) {
                // The message wording and the sign of the entry-price offset depend on the side.
                // On the sell side the message says "higher" and the entry price is subtracted;
                // otherwise it says "lower" and the entry price is added.
                String signText = MarketDetailActivity.getCurrentColorIndex(activity) == MarketDetailActivity.getSellSide() ? "higher" : "lower";
                double strMinLimit = MarketDetailActivity.getCurrentColorIndex(activity) == MarketDetailActivity.getSellSide() ? -1 * activity.getEntryPrice() : 1 * activity.getEntryPrice();
                try {
                    // The typed stop price is rounded with TradingManager.roundHalfUp to the
                    // market's decimal places and must not fall below calculateStopStake.
                    int prec = Integer.parseInt(activity.market.getPrcGenDecimalPlaces());
                    if (TradingManager.roundHalfUp(Double.parseDouble(activity.getTextValue(MarketDetailActivity.getBuyAmountInput(activity))), prec) < activity.calculateStopStake()) {
                        // Example: stop stake 10, display bet 0.5 and entry 100 on the sell side
                        // give |10 * 0.5 - 100| = 95 in the message. This branch also passes the
                        // formatted value through trimZeros.
                        ToastWrapper.makeTextWithDuration(activity, "Stop loss can't be placed " + signText + " than " + MarketDetailActivity.trimZeros(
                                activity.priceFormat.format(Math.abs((activity.calculateStopStake()
                                        * Double.parseDouble(activity.market.getDisplayBetPer()) + strMinLimit)))
                        ), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException ex) {
                    // A price or decimals value that fails to parse gets the same message as a
                    // price below the limit.
                    ToastWrapper.makeTextWithDuration(activity, "Stop loss can't be placed " + signText + " than " + MarketDetailActivity.trimZeros(
                            activity.priceFormat.format(Math.abs((activity.calculateStopStake()
                                    * Double.parseDouble(activity.market.getDisplayBetPer()) + strMinLimit)))
                    ), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (MarketDetailActivity.getLimitSwitch(activity).isChecked()) {
                // For take profit the wording and sign are reversed. The sell side says "lower"
                // and adds the entry price; the other side says "higher" and subtracts it.
                String signText = MarketDetailActivity.getCurrentColorIndex(activity) == MarketDetailActivity.getSellSide() ? "lower" : "higher";
                double strMaxLimit = MarketDetailActivity.getCurrentColorIndex(activity) == MarketDetailActivity.getSellSide() ? 1 * activity.getEntryPrice() : -1 * activity.getEntryPrice();
                try {
                    int prec = Integer.parseInt(activity.market.getPrcGenDecimalPlaces());
                    // The rounded take profit price must not fall below calculateLimitStake.
                    if (TradingManager.roundHalfUp(Double.parseDouble(activity.getTextValue(MarketDetailActivity.getHedgeStakeInput(activity))), prec) < activity.calculateLimitStake()) {
                        ToastWrapper.makeTextWithDuration(activity, "Take profit can't be placed " + signText + " than " + MarketDetailActivity.trimZeros(
                                activity.priceFormat.format(Math.abs((activity.calculateLimitStake()
                                        * Double.parseDouble(activity.market.getDisplayBetPer()) + strMaxLimit)))
                        ), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException ex) {
                    ToastWrapper.makeTextWithDuration(activity, "Take profit can't be placed " + signText + " than " + MarketDetailActivity.trimZeros(
                            activity.priceFormat.format(Math.abs((activity.calculateLimitStake()
                                    * Double.parseDouble(activity.market.getDisplayBetPer()) + strMaxLimit)))
                    ), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // All autoFill checks passed, so the order goes through submitCloseOrder.
            activity.submitCloseOrder();
        } else {
            // Unlike the autoFill branch, there is no empty-field precheck here. An empty stop
            // loss field fails Double.parseDouble and ends in the catch below with the limit
            // message.
            if (MarketDetailActivity.getStopLossSwitch(activity).isChecked()) {
                String signText = MarketDetailActivity.getCurrentColorIndex(activity) == MarketDetailActivity.getSellSide() ? "higher" : "lower";
                double strMinLimit = MarketDetailActivity.getCurrentColorIndex(activity) == MarketDetailActivity.getSellSide() ? -1 * activity.getEntryPrice() : 1 * activity.getEntryPrice();
                try {
                    int prec = Integer.parseInt(activity.market.getPrcGenDecimalPlaces());
                    if (TradingManager.roundHalfUp(Double.parseDouble(activity.getTextValue(MarketDetailActivity.getBuyAmountInput(activity))), prec) < activity.calculateStopStake()) {
                        // This branch shows priceFormat's output without trimZeros.
                        ToastWrapper.makeTextWithDuration(activity, "Stop loss can't be placed " + signText + " than " + activity.priceFormat.format(
                                Math.abs((activity.calculateStopStake()
                                        * Double.parseDouble(activity.market.getDisplayBetPer()) + strMinLimit))
                        ), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException ex) {
                    ToastWrapper.makeTextWithDuration(activity, "Stop loss can't be placed " + signText + " than  " + activity.priceFormat.format(
                            Math.abs((activity.calculateStopStake()
                                    * Double.parseDouble(activity.market.getDisplayBetPer()) + strMinLimit))
                    ), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (MarketDetailActivity.getLimitSwitch(activity).isChecked()) {
                String signText = MarketDetailActivity.getCurrentColorIndex(activity) == MarketDetailActivity.getSellSide() ? "lower" : "higher";
                double strMaxLimit = MarketDetailActivity.getCurrentColorIndex(activity) == MarketDetailActivity.getSellSide() ? 1 * activity.getEntryPrice() : -1 * activity.getEntryPrice();
                try {
                    int prec = Integer.parseInt(activity.market.getPrcGenDecimalPlaces());
                    // Here the take profit input is parsed through the activity's callParseDouble
                    // rather than Double.parseDouble.
                    if (TradingManager.roundHalfUp(MarketDetailActivity.callParseDouble(activity, activity.getTextValue(MarketDetailActivity.getHedgeStakeInput(activity))), prec) < activity.calculateLimitStake()) {
                        ToastWrapper.makeTextWithDuration(activity, "Take profit can't be placed " + signText + " than " + activity.priceFormat.format(
                                Math.abs((activity.calculateLimitStake()
                                        * Double.parseDouble(activity.market.getDisplayBetPer()) + strMaxLimit))
                        ), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException ex) {
                    ToastWrapper.makeTextWithDuration(activity, "Take profit can't be placed " + signText + "  than " + activity.priceFormat.format(
                            Math.abs((activity.calculateLimitStake()
                                    * Double.parseDouble(activity.market.getDisplayBetPer()) + strMaxLimit))
                    ), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // In autoFillMode the order level only has to parse, with a comma accepted as the
            // decimal separator. The parsed value is discarded and the open order is amended.
            if (this.activity.autoFillMode) {
                try {
                    Double.parseDouble(activity.getTextValue(MarketDetailActivity.getPriceInput(activity)).replace(",", "."));
                } catch (NumberFormatException ex) {
                    ToastWrapper.makeText(activity, "Order level invalid. Please try again.").show();
                    return;
                }
                activity.submitAmendOpenOrder();
            } else {
                // With the auto-close switch on, the typed order level must lie outside a band
                // around the latest price before an entry order is placed.
                if (activity.autoCloseSwitch.isChecked()) {
                    try {
                        double order = Double.parseDouble(activity.getTextValue(MarketDetailActivity.getPriceInput(activity)).replace(",", "."));
                        double latestPrice;
                        // The reference price is the last sell price when the at-quote code is "1"
                        // and that price is non-zero. Otherwise the price view picked by side is
                        // parsed.
                        if (activity.getAtQuoteAtMarketCode().equals("1") && MarketDetailActivity.getLastSellPrice(activity) != 0) {
                            latestPrice = MarketDetailActivity.getLastSellPrice(activity);
                        } else {
                            latestPrice = MarketDetailActivity.callParseDouble(activity, activity.getTextValue(MarketDetailActivity.getCurrentColorIndex(activity) == MarketDetailActivity.getSellSide() ? MarketDetailActivity.getAskPriceView(activity) : MarketDetailActivity.getAskView(activity)).replace(",", "."));
                        }
                        int prec = Integer.parseInt(activity.market.getPrcGenDecimalPlaces());

                        // Example: latest price 100, bet 0.5 and last buy price 10 at two decimals
                        // give a band from 95 to 105. An order of 98 lies strictly inside and is
                        // refused, while exactly 95 or 105 passes.
                        double remainingBuyable = TradingManager.roundHalfUp((latestPrice - (Double.parseDouble(activity.market.getBetPer()) * MarketDetailActivity.getLastBuyPrice(activity))), prec);
                        double remainingSellable = TradingManager.roundHalfUp((latestPrice + (Double.parseDouble(activity.market.getBetPer()) * MarketDetailActivity.getLastBuyPrice(activity))), prec);

                        if ((order > remainingBuyable) && (order < remainingSellable)) {
                            ToastWrapper.makeTextWithDuration(activity, "Order value must be <= " + activity.priceFormat.format(remainingBuyable) + " or value must be >= " + activity.priceFormat.format(remainingSellable), Toast.LENGTH_LONG).show();
                            return;
                        }

                        activity.placeEntryOrder();

                    } catch (NumberFormatException ex) {
                        // Any unparsable price in this path shows the invalid-level message and
                        // dismisses the loading dialog.
                        ToastWrapper.makeTextWithResId(activity, R.string.msg_order_level_invalid, Toast.LENGTH_SHORT).show();
                        this.activity.dismissLoadingDialog();
                    }
                } else {
                    // When checkChartReady returns false, the order waits for confirmation in a
                    // dialog that cannot be dismissed by tapping outside. Its title is "Buy" on
                    // the sell side and "Sell" otherwise, followed by the market name, and Cancel
                    // does nothing.
                    if (!MarketDetailActivity.checkChartReady(activity)) {
                        new AlertDialog.Builder(this.activity.context, R.style.AlertDialogStyle)
                                .setTitle((MarketDetailActivity.getCurrentColorIndex(activity) == MarketDetailActivity.getSellSide() ? "Buy " : "Sell ") + MarketDetailActivity.getMarketName(activity))
                                .setMessage(this.activity.getString(R.string.msg_new_order))
                                .setCancelable(false)
                                .setPositiveButton(this.activity.getString(R.string.confirm), (dialog, which) -> {
                                    // proceed with order
                                    this.activity.submitOrder();
                                })
                                .setNegativeButton(this.activity.getString(R.string.cancel), null)
                                .create()
                                .show();
                    } else {
                        // Otherwise the new order is submitted immediately, with no dialog.
                        this.activity.submitOrder();
                    }
                }
            }
        }
    }
}

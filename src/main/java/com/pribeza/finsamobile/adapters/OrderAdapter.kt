/*
 * Binds OpeningOrder entries into pending-order rows through BaseQuickAdapter, turning the order's
 * string fields into display text. The string "-" marks an absent price throughout. When the limit
 * price is neither null nor "-", the row shows it and is labelled a limit order; otherwise the
 * stop price is shown and the row is a stop order. Row backgrounds alternate by position, and the
 * distance from the current price is computed only when the order has no away value. The
 * ViewHolder reports touches through an optional listener and offers a long-press context menu.
 */
package com.pribeza.finsamobile.adapters

import android.text.TextUtils
import android.view.ContextMenu
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.OpeningOrder
import com.pribeza.finsamobile.util.NumberParser
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.math.BigDecimal

class OrderAdapter(entries: ArrayList<OpeningOrder?>?) :
    BaseQuickAdapter<OpeningOrder?, OrderAdapter.ViewHolder>(R.layout.item_order, entries) {
    interface OnItemTouchListener {
        fun onTouchItem(view: View?, position: Int)
    }

    /**
     * Optional; notified with the adapter position when a row is first touched.
     */
    var itemTouchListener: OnItemTouchListener? = null

    /**
     * True when either the IDO stop price or the IDO limit price is anything other than "-".
     */
    private fun hasIdoPrice(order: OpeningOrder): Boolean {
        return order.idoStopOrderPrice != "-" || order.idoLimitOrderPrice != "-"
    }

    override fun convert(viewHolder: ViewHolder?, order: OpeningOrder?) {
        if (order != null && viewHolder != null) {
            // Uses layout position parity, so the stripes follow the on-screen order.
            if (viewHolder.layoutPosition % 2 == 0) {
                viewHolder.container.setBackgroundResource(R.drawable.container_bg)
            } else {
                viewHolder.container.setBackgroundResource(R.drawable.container_bg_2)
            }
            if (order.market != null) {
                // Splits on the literal " - ", so "EUR - USD" gives base EUR and quote USD; a
                // market without the separator fills only the base text.
                val ticketArr = order.market.split(" \\- ".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
                viewHolder.baseText.setText(ticketArr[0])
                if (ticketArr.size > 1) {
                    viewHolder.quoteText.setText(ticketArr[1])
                }
            } else {
                viewHolder.baseText.setText("")
                viewHolder.quoteText.setText("")
            }
            viewHolder.directionText.setText(order.direction)

            // Format to two decimal places
            val formatStake = java.lang.String.format("%.2f", BigDecimal(NumberParser.parseDouble(order.stake).toDouble()))
            viewHolder.stakeText.setText(formatStake)
            if (order.limitOrderPrice != null && order.limitOrderPrice != "-") {
                viewHolder.limitPriceText.setText(order.limitOrderPrice)
            } else {
                viewHolder.limitPriceText.setText(order.stopOrderPrice)
            }
            if (!TextUtils.isEmpty(order.away)) {
                viewHolder.differenceText.setText(order.away)
            } else {
                // Fallback distance: the current price minus the limit price, or minus the stop
                // price when the limit is absent. BigDecimal.valueOf goes through the double's
                // shortest string, so 1.2345 minus 1.23 shows 0.0045, not a long binary fraction.
                val currentPrice = NumberParser.parseDouble(order.currentPrice).toDouble()
                var pendingSL = 0.0
                if (order.limitOrderPrice == null || order.limitOrderPrice == "-") {
                    pendingSL = NumberParser.parseDouble(order.stopOrderPrice).toDouble()
                } else {
                    pendingSL = NumberParser.parseDouble(order.limitOrderPrice).toDouble()
                }
                val currentPriceDb = BigDecimal.valueOf(currentPrice)
                val pendingSLDb = BigDecimal.valueOf(pendingSL)
                viewHolder.differenceText.setText(currentPriceDb.subtract(pendingSLDb).toString())
            }

            // IDO VALUES
            try {
                // When either IDO price exists the details are fully opaque; otherwise they are
                // faded to half and both show a dash.
                if (hasIdoPrice(order)) {
                    viewHolder.detailsLayout.setAlpha(1f)
                    // Inside this branch hasIdoPrice is already true, so the order's own values
                    // are used, and a value of "0" is also shown as a dash.
                    val idoLimit = if (hasIdoPrice(order)) order.idoLimitOrderPrice else "0"
                    val idoStop = if (hasIdoPrice(order)) order.idoStopOrderPrice else "0"
                    viewHolder.idoLimitText.setText(if (idoLimit == "0") "-" else idoLimit)
                    // Adds (T) when idoTrailingPoint is 1 and (G) when the order is guaranteed, so
                    // a stop of 1.1000 with both shows 1.1000(T)(G).
                    viewHolder.idoStopText.setText(
                        if (idoStop == "0") "-" else idoStop + (if (order.idoTrailingPoint == 1) "(T)" else "") + (if (order.idoIsGuaranteed) "(G)" else "")
                    )
                } else {
                    viewHolder.detailsLayout.setAlpha(0.5f)
                    viewHolder.idoLimitText.setText("-")
                    viewHolder.idoStopText.setText("-")
                }
            } catch (e: Exception) {
                // A failure is reported to Crashlytics and the rest of the row still binds.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            try {
                viewHolder.orderTypeText.setText(if (order.limitOrderPrice != null && order.limitOrderPrice != "-") "LIMIT ORDER" else "STOP ORDER")
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Returns null instead of throwing when the position is at or past the end of the data.
     */
    override fun getItem(position: Int): OpeningOrder? {
        // Return null when the position is past the end of the data
        return if (position < data.size) data.get(position) else null
    }

    /**
     * Caches the child views, reports touches and builds the context menu; registering the context
     * menu listener lets a long press open it.
     */
    inner class ViewHolder(view: View) : BaseViewHolder(view), View.OnCreateContextMenuListener, View.OnTouchListener {
        val container: RelativeLayout
        val detailsLayout: LinearLayout
        val baseText: TextView
        val directionText: TextView
        val quoteText: TextView
        val differenceText: TextView
        val limitPriceText: TextView
        val stakeText: TextView
        val idoLimitText: TextView
        val idoStopText: TextView
        val orderTypeText: TextView

        init {
            baseText = view.findViewById(R.id.text_base)
            directionText = view.findViewById(R.id.text_direction)
            orderTypeText = view.findViewById(R.id.text_order_type)
            quoteText = view.findViewById(R.id.text_quote)
            differenceText = view.findViewById(R.id.text_away)
            limitPriceText = view.findViewById(R.id.text_pending_sl)
            stakeText = view.findViewById(R.id.text_stake_amount)
            idoLimitText = view.findViewById(R.id.text_ido_limit)
            idoStopText = view.findViewById(R.id.text_ido_stop)
            container = view.findViewById(R.id.container)
            detailsLayout = view.findViewById(R.id.layout_ido_details)
            view.setOnTouchListener(this)
            view.setOnCreateContextMenuListener(this)
        }

        /**
         * All three items share group 0, the row view's id and order 0, so the menu handler can
         * tell them apart only by title. The header shows the base text from the last bind.
         */
        override fun onCreateContextMenu(menu: ContextMenu, view: View, contextMenuInfo: ContextMenu.ContextMenuInfo?) {
            if (baseText != null) {
                menu.setHeaderTitle(baseText.getText().toString())
            }
            menu.add(0, view.id, 0, "Delete Order")
            menu.add(0, view.id, 0, "Amend Order")
            menu.add(0, view.id, 0, "Back")
        }

        /**
         * Notifies only on ACTION_DOWN and returns false, so the event is not consumed and the
         * long press for the context menu still works.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (itemTouchListener != null) {
                    itemTouchListener!!.onTouchItem(v, getPosition())
                }
            }
            return false
        }
    }

    companion object
}

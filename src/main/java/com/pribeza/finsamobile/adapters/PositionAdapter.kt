/*
 * Shows a trader's open bets in a RecyclerView list and puts a summary header row above the bets
 * of any quote that has more than one bet. The constructor and updateData both pass raw bets
 * through groupByQuote, which builds one flat list that mixes MarketPositionGroup headers and
 * OpenBet rows. getItemViewType picks a row type from each item's class, onCreateDefViewHolder
 * inflates the matching holder, and convert sends each row to bindHeader or bindItem. updateData
 * runs DiffCallback against the current list before it refills that same list in place. The
 * profit-as-points preference is read at each bind, so a change to it shows only when rows are
 * bound again.
 */
package com.pribeza.finsamobile.adapters

import kotlin.Pair as KeyValuePair
import android.content.Context
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.MarketPositionGroup
import com.pribeza.finsamobile.rest.models.OpenBet
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.math.BigDecimal
import java.text.DecimalFormat

/**
 * Items are typed Any because the list mixes group headers and bets. The layout given to the base
 * class is not used for inflation, because onCreateDefViewHolder inflates a layout for each view
 * type.
 */
class PositionAdapter(positions: List<OpenBet>? = null) : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.recyclerview_trade_product_item) {

    /**
     * Called on ACTION_DOWN with the touched view and its layout position. The touch handler
     * ignores the returned Boolean.
     */
    interface OnItemTouchListener {
        fun onItemTouch(view: View, position: Int): Boolean
    }

    /**
     * ItemViewHolder touch handlers read this at event time, not at bind time, so a listener set
     * after binding still receives touches.
     */
    private var listener: OnItemTouchListener? = null

    init {
        // A null list leaves the adapter without data.
        // A mutable copy: updateData clears and refills this same list.
        positions?.let { setNewData(groupByQuote(it).toMutableList()) }
    }

    /**
     * profitLoss is text. A null or unparseable value counts as 0. For example, "12,5" and "-3.5"
     * sum to 9.0.
     */
    private fun sumProfitLoss(bets: Collection<OpenBet>): Double = bets.sumOf { it.profitLoss?.let(::parseNumber) ?: 0.0 }

    /**
     * A bet adds its stake when its direction is "Buy" and subtracts it for any other direction.
     * For example, Buy 2 and Sell 5 give -3, so the header shows Sell with quantity 3.00.
     */
    private fun sumSignedStake(bets: Collection<OpenBet>): BigDecimal {
        return bets.fold(BigDecimal.ZERO) { acc, b ->
            val sign = if (b.direction == "Buy") 1 else -1
            acc + BigDecimal(b.stake * sign)
        }
    }

    /**
     * Gives the stake-weighted mean of opening prices, with stakes summed unsigned so sells weigh
     * the same as buys. For example, stake 1 at 100 and stake 3 at 104 give (100 + 312) / 4 = 103.
     * An empty list or a zero total stake gives 0.0.
     */
    private fun averageOpeningPrice(bets: Collection<OpenBet>): Double {
        return bets.takeIf { it.isNotEmpty() }
            ?.let { list ->
                val totalStake = list.sumOf { it.stake }.toDouble()
                if (totalStake == 0.0) 0.0 else list.sumOf { it.openingPrice * it.stake }.toDouble() / totalStake
            }
            ?: 0.0
    }

    /**
     * Compares the flat header-and-bet lists from before and after an update, so only changed rows
     * are rebound or animated.
     */
    private class DiffCallback(
        private val oldList: List<Any>,
        private val newList: List<Any>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size

        /**
         * Headers match by quoteID and bets match by positionID. A header and a bet never match
         * each other.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList[oldItemPosition]
            val new = newList[newItemPosition]

            return when {
                old is MarketPositionGroup && new is MarketPositionGroup -> old.quoteID == new.quoteID
                old is OpenBet && new is OpenBet -> old.positionID == new.positionID
                else -> old::class == new::class
            }
        }

        // NOTE: This is called only when areItemsTheSame returns true
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList[oldItemPosition]
            val new = newList[newItemPosition]

            // Groups compare bet by bet through positionID keys, so map order does not matter. A
            // bet also compares whether a header for its quote exists in each list. A bet that
            // gains or loses a header is therefore rebound, and its selection marker is refreshed.
            return when {
                old is MarketPositionGroup && new is MarketPositionGroup -> {
                    old.marketName == new.marketName &&
                        old.marketPositions.size == new.marketPositions.size &&
                        old.marketPositions.all { (key, oldPosition) ->
                            new.marketPositions[key]?.let { newPosition ->
                                areOpenBetContentsTheSame(oldPosition, newPosition)
                            } ?: false
                        }
                }
                old is OpenBet && new is OpenBet -> areOpenBetContentsTheSame(old, new) &&
                    isGrouped(oldList, old) == isGrouped(newList, new)
                else -> old == new
            }
        }

        /**
         * Only these fields decide whether a row is rebound. A change in any other field, such as
         * market, currency or decimal places, does not trigger a rebind.
         */
        private fun areOpenBetContentsTheSame(old: OpenBet, new: OpenBet): Boolean {
            return old.currentPrice == new.currentPrice &&
                old.profitLoss == new.profitLoss &&
                old.stake == new.stake &&
                old.direction == new.direction &&
                old.openingPrice == new.openingPrice &&
                old.stopOrderPrice == new.stopOrderPrice &&
                old.limitOrderPrice == new.limitOrderPrice &&
                old.openBetsOrder?.openBetsOrder?.stopPrice == new.openBetsOrder?.openBetsOrder?.stopPrice &&
                old.openBetsOrder?.openBetsOrder?.limitPrice == new.openBetsOrder?.openBetsOrder?.limitPrice &&
                old.stopType == new.stopType &&
                old.imr == new.imr &&
                old.notionalValue == new.notionalValue
        }

        /**
         * A group's quoteID is a String, so the bet's quoteID is converted with toString before
         * comparing.
         */
        private fun isGrouped(list: List<Any>, bet: OpenBet): Boolean =
            list.any { it is MarketPositionGroup && it.quoteID == bet.quoteID.toString() }
    }

    /**
     * groupBy keeps each quote in the order of its first appearance, and keeps the bets' order
     * within it. Bets of one quote therefore end up next to each other even when the input
     * interleaves them. For example, input A1, B1, A2 gives [Group A, A1, A2, B1]. A quote with a
     * single bet gets no header.
     */
    private fun groupByQuote(positions: List<OpenBet>): List<Any> {
        return buildList {
            positions.groupBy { it.quoteID }.forEach { (quoteID, positionsForQuote) ->
                if (positionsForQuote.size > 1) {
                    add(
                        MarketPositionGroup(
                            quoteID = quoteID.toString(),
                            marketName = positionsForQuote.first().market ?: "",
                            marketPositions = LinkedHashMap(positionsForQuote.associateBy { it.positionID })
                        )
                    )
                }
                // Grouped bets stay in the list after their header, so the header is an extra
                // summary row and does not replace the bets.
                addAll(positionsForQuote)
            }
        }
    }

    private fun bindHeader(holder: HeaderViewHolder, group: MarketPositionGroup) {
        val marketPositions = group.marketPositions.values

        //defaulting to 2
        val prcGenDecimalPlaces = marketPositions.maxOfOrNull {
            it.prcGenDecimalPlaces
        } ?: 2

        val decimalFormat = createDecimalFormat(prcGenDecimalPlaces)

        val totalStake = sumSignedStake(marketPositions)
        // A net stake of exactly zero shows as Buy.
        val totalDirection = if (totalStake >= BigDecimal.ZERO) "Buy" else "Sell"

        val pnl = sumProfitLoss(marketPositions)
        val avgCurrentPrice = averageCurrentPrice(marketPositions)
        val avgOpeningPrice = averageOpeningPrice(marketPositions)

        val (instrumentName, contractName) = parseMarketName(group.marketName)

        holder.marketNameView.text = instrumentName
        holder.marketSubtitleView.text = contractName
        holder.directionView.text = totalDirection
        // Shows the unsigned net, for example -3 as "3.00". String.format uses the default locale,
        // so the separator may be a comma.
        holder.totalQuantityView.text = String.format("%.2f", totalStake.abs())
        // Averages are hidden as "-" when the group holds both directions. The current price is an
        // unweighted mean, while the opening price is weighted by stake.
        holder.averagePriceView.text = if (hasMixedDirections(marketPositions)) "-" else decimalFormat.format(avgCurrentPrice)
        holder.averageOpeningView.text = if (hasMixedDirections(marketPositions)) "-" else decimalFormat.format(avgOpeningPrice)

        // Takes the currency of the first bet in map order, which is the first bet of that quote
        // in the input, and uses "$" when it is null.
        val currency = marketPositions.first().currency ?: "$"

        // In points, the header shows the sum of its bets' points, as in money it shows their sum.
        val pnlShown = if (PreferencesManager.isShowProfitsAsPoints()) marketPositions.sumOf { calculateProfitPerUnit(it) } else pnl
        bindPnlText(holder.pnlView, pnlShown, currency, decimalFormat)
        // Margin and notional totals always use 2 decimals, whatever the price precision.
        holder.imrView.text = formatCurrency(marketPositions.sumOf { it.imr }, currency, createDecimalFormat(2))
        holder.notionalView.text = formatCurrency(marketPositions.sumOf { it.notionalValue }, currency, createDecimalFormat(2))
    }

    private fun bindItem(holder: ItemViewHolder, position: OpenBet) {
        val prcGenDecimalPlaces = position.prcGenDecimalPlaces
        val decimalFormat = createDecimalFormat(prcGenDecimalPlaces)

        // Uses layoutPosition, which belongsToGroup needs in order to scan the current data
        // backwards for a header.
        holder.updateSelectionMarker(holder.layoutPosition)

        // A bet with no market shows empty title and subtitle.
        val (instrumentName, contractName) = position.market?.let { parseMarketName(it) } ?: KeyValuePair("", "")

        holder.marketView.text = instrumentName
        holder.marketSubtitleView.text = contractName
        holder.openingPriceView.text = decimalFormat.format(position.openingPrice)
        holder.stakeView.text = position.stake.toString()
        holder.directionView.text = position.direction
        holder.currentPriceView.text = decimalFormat.format(position.currentPrice)
        val currency = position.currency ?: "$"
        formatCurrency(position.notionalValue, currency, createDecimalFormat(2)).also {
            holder.notionalView.text = it
        }
        formatCurrency(position.imr, currency, createDecimalFormat(2)).also {
            holder.imrView.text = it
        }

        bindOrderLabels(holder, position)
        bindProfitLoss(holder, position, decimalFormat)
    }

    private fun bindOrderLabels(holder: ItemViewHolder, position: OpenBet) {
        try {
            val hasOrder = hasOpenOrder(position)
            holder.orderLayout.alpha = if (hasOrder) 1f else 0.5f

            if (hasOrder) {
                val slTpInfo = buildStopLimitInfo(position)
                holder.takeProfitView.text = slTpInfo.takeProfitText
                holder.stopLossView.text = slTpInfo.stopLossText
            } else {
                holder.takeProfitView.text = "-"
                holder.stopLossView.text = "-"
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            holder.orderLayout.alpha = 0.5f
            holder.takeProfitView.text = "-"
            holder.stopLossView.text = "-"
        }
    }

    private fun formatCurrency(value: Double, currency: String, df: DecimalFormat) = TradingManager.formatCurrencyForInstrument(
        df.format(value),
        currency
    )

    /**
     * An empty collection gives NaN, because average() returns NaN for no elements.
     */
    private fun averageCurrentPrice(bets: Collection<OpenBet>) = bets.map { it.currentPrice }.average()

    private fun hasMixedDirections(bets: Collection<OpenBet>) = bets.map { it.direction }.toSet().size > 1

    /**
     * Walks back from the bet over rows of the same quote until it reaches a header, and returns
     * true only if that header's quoteID matches. A bet of another quote, or reaching the top,
     * gives false. For example, in [Group A, A1, A2], position 2 passes A1 and then finds Group A,
     * so the result is true.
     */
    private fun belongsToGroup(position: Int): Boolean {
        val currentBet = data.getOrNull(position) as? OpenBet ?: return false
        for (i in position - 1 downTo 0) {
            val item = data.getOrNull(i)
            when (item) {
                is MarketPositionGroup -> return item.quoteID == currentBet.quoteID.toString()
                is OpenBet -> if (item.quoteID != currentBet.quoteID) return false
                else -> return false
            }
        }
        return false
    }

    private fun createDecimalFormat(decimalPlaces: Int): DecimalFormat {
        // A negative count is treated as 0. For example, 3 gives the pattern "0.000".
        // DecimalFormat uses the default locale's symbols.
        val pattern = "0." + "0".repeat(decimalPlaces.coerceAtLeast(0))
        return DecimalFormat(pattern)
    }

    private fun parseNumber(text: String): Double {
        // Turns a comma decimal separator into a dot, so "1,5" reads as 1.5. Text that still fails
        // to parse gives 0.0.
        return text.replace(",", ".").toDoubleOrNull() ?: 0.0
    }

    /**
     * Splits on every hyphen and keeps only the first two pieces, trimmed. For example, "Gold -
     * Spot" gives ("Gold", "Spot"), but "EUR-USD - Daily" gives ("EUR", "USD"). A missing piece
     * becomes "".
     */
    private fun parseMarketName(name: String): KeyValuePair<String, String> {
        val parts = name.split("-")
        val instrumentName = parts.getOrNull(0)?.trim().orEmpty()
        val contractName = parts.getOrNull(1)?.trim().orEmpty()
        return KeyValuePair(instrumentName, contractName)
    }

    fun setListener(listener: OnItemTouchListener?) { this.listener = listener }

    fun getListener(): OnItemTouchListener? = listener

    /**
     * Returns null for header rows and for positions out of range.
     */
    fun getPositionId(position: Int): String? = (getItem(position) as? OpenBet)?.positionID

    /**
     * The diff runs first, against the current list, because that list is then cleared and
     * refilled in place. Updates are dispatched only after the data holds the new rows, so the
     * RecyclerView sees sizes that match.
     */
    fun updateData(positions: List<OpenBet>) {
        try {
            val newData = groupByQuote(positions)
            val diffResult = DiffUtil.calculateDiff(DiffCallback(data, newData))
            data.clear()
            data.addAll(newData)
            diffResult.dispatchUpdatesTo(this)
        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exception)
            // Clear the list when the update fails
            setNewData(mutableListOf())
        }
    }

    /**
     * A header holder binds only groups and an item holder binds only bets. An empty holder gets
     * nothing.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {
        if (data.isEmpty()) return
        when (helper) {
            is HeaderViewHolder -> (item as? MarketPositionGroup)?.let { bindHeader(helper, it) }
            is ItemViewHolder -> (item as? OpenBet)?.let { bindItem(helper, it) }
        }
    }

    /**
     * Returns null for an out-of-range position instead of throwing.
     */
    override fun getItem(position: Int): Any? = data.getOrNull(position)

    /**
     * Returns TYPE_EMPTY only while the data list is empty. Otherwise the item's class decides the
     * type.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            data.isEmpty() -> TYPE_EMPTY
            data[position] is MarketPositionGroup -> TYPE_HEADER
            data[position] is OpenBet -> TYPE_ITEM
            else -> throw IllegalStateException("Unknown view type")
        }
    }

    /**
     * Only bet rows get the touch listener. The holders are inner classes, so they can read the
     * adapter's listener and data.
     */
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.recyclerview_portfolio_position_group_header, parent, false))
            TYPE_ITEM -> ItemViewHolder(inflater.inflate(R.layout.recyclerview_trade_product_item, parent, false)).also { it.bindTouchListener() }
            TYPE_EMPTY -> EmptyViewHolder(inflater.inflate(R.layout.empty_positions, parent, false))
            else -> throw IllegalStateException("Unknown view type $viewType")
        }
    }

    /**
     * Registers itself as the row's context-menu creator in init, so a long press builds the menu
     * below.
     */
    inner class ItemViewHolder(view: View) : BaseViewHolder(view), View.OnCreateContextMenuListener {
        private val rootLayout: RelativeLayout = view.findViewById(R.id.root_background)
        val orderLayout: LinearLayout = view.findViewById(R.id.orderLabelLinear)
        val directionView: TextView = view.findViewById(R.id.directionLabelView)
        private val selectionMarker: View = view.findViewById(R.id.selectionView)
        val marketView: TextView = view.findViewById(R.id.marketLabelView)
        val marketSubtitleView: TextView = view.findViewById(R.id.marketSubtitleLabelView)
        val pnlView: TextView = view.findViewById(R.id.pnlLabelView)
        val currentPriceView: TextView = view.findViewById(R.id.currentLabelView)
        val openingPriceView: TextView = view.findViewById(R.id.openingLabelView)
        val stakeView: TextView = view.findViewById(R.id.stakeLabelView)
        val takeProfitView: TextView = view.findViewById(R.id.takeProfitLabelView)
        val stopLossView: TextView = view.findViewById(R.id.stopLossLabelView)
        val notionalView: TextView = view.findViewById(R.id.notionalLabelView)
        val imrView: TextView = view.findViewById(R.id.imrLabelView)

        init {
            itemView.setOnCreateContextMenuListener(this)
        }

        /**
         * Shows the marker only for bets that sit under a header of their own quote.
         */
        fun updateSelectionMarker(position: Int) {
            val shouldShow = belongsToGroup(position)
            selectionMarker.visibility = if (shouldShow) View.VISIBLE else View.GONE
        }

        fun bindTouchListener() {
            // Always returns false, so the touch still reaches the normal click and long-press
            // handling that opens the context menu.
            itemView.setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        listener?.onItemTouch(view, layoutPosition)
                    }
                }
                false
            }
        }

        /**
         * The title comes from the text already bound to the row. All three entries share group 0,
         * id v.id and order 0, so a handler can only tell them apart by their titles.
         */
        override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
            val market = marketView.text
            val direction = directionView.text
            menu.setHeaderTitle("$market, $direction")
            menu.add(0, v.id, 0, "Close Position")
            menu.add(0, v.id, 0, "Amend Position")
            menu.add(0, v.id, 0, "Back")
        }
    }

    /**
     * Reuses the item layout's view ids for the summary fields, with the current and opening price
     * views showing averages.
     */
    inner class HeaderViewHolder(view: View) : BaseViewHolder(view) {
        val marketNameView: TextView = view.findViewById(R.id.marketLabelView)
        val marketSubtitleView: TextView = view.findViewById(R.id.marketSubtitleLabelView)
        val directionView: TextView = view.findViewById(R.id.directionLabelView)
        val pnlView: TextView = view.findViewById(R.id.pnlLabelView)
        val averagePriceView: TextView = view.findViewById(R.id.currentLabelView)
        val averageOpeningView: TextView = view.findViewById(R.id.openingLabelView)
        val totalQuantityView: TextView = view.findViewById(R.id.stakeLabelView)
        val notionalView: TextView = view.findViewById(R.id.notionalLabelView)
        val imrView: TextView = view.findViewById(R.id.imrLabelView)
    }

    inner class EmptyViewHolder(view: View) : BaseViewHolder(view)

    companion object {
        /**
         * Row view types returned by getItemViewType and matched in onCreateDefViewHolder.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_EMPTY = 2

        private fun getNegativeColor(context: Context): Int = ContextCompat.getColor(context, R.color.red)

        private fun getPositiveColor(context: Context): Int = ContextCompat.getColor(context, R.color.green)

        // Checks the sign bit, so -0.0 also counts as negative
        private fun isNegativeAmount(value: Double): Boolean = value.toRawBits() < 0
    }

    /**
     * Profit/Loss display logic
     */

    private fun calculateProfitPerUnit(bet: OpenBet): Double {
        // A Buy gains when the price rises, and any other direction gains when it falls. The
        // result is divided by betPer. For example, a Sell opened at 100, now at 97, with betPer
        // 1, gives 3.0.
        val profitPerUnit = if (bet.direction == "Buy") {
            bet.currentPrice - bet.openingPrice
        } else {
            bet.openingPrice - bet.currentPrice
        }
        return profitPerUnit / bet.betPer
    }

    /**
     * Colours by comparing with 0.0, so zero and -0.0 show as positive. The header instead checks
     * the sign bit.
     */
    private fun bindProfitLoss(holder: ItemViewHolder, position: OpenBet, df: DecimalFormat) {
        if (PreferencesManager.isShowProfitsAsPoints()) {
            val profitPoints = calculateProfitPerUnit(position)
            holder.pnlView.text = DecimalFormat("0.0").format(profitPoints)
            holder.pnlView.setTextColor(
                if (profitPoints < 0.0) {
                    getNegativeColor(holder.itemView.context)
                } else {
                    getPositiveColor(holder.itemView.context)
                }
            )
        } else {
            val profitLoss = position.profitLoss?.let(::parseNumber) ?: 0.0
            holder.pnlView.text = TradingManager.formatCurrencyForInstrument(
                df.format(profitLoss), position.currency ?: "$"
            )
            holder.pnlView.setTextColor(
                if (profitLoss < 0.0) {
                    getNegativeColor(holder.itemView.context)
                } else {
                    getPositiveColor(holder.itemView.context)
                }
            )
        }
    }

    private fun bindPnlText(textView: TextView, pnl: Double, currency: String?, df: DecimalFormat) {
        // The points text is formatted to one decimal and parsed back, after the Unicode minus and
        // a comma separator are swapped for ASCII ones, so the rounded value decides the colour.
        // For example, -0.04 formats as "-0.0", parses to -0.0, and shows red because of its sign
        // bit.
        if (PreferencesManager.isShowProfitsAsPoints()) {
            val pnlPointsFormat = DecimalFormat("0.0")
            pnlPointsFormat.isParseBigDecimal = true
            val pnlPoints = pnlPointsFormat.format(pnl).replace("\u2212", "-").replace(",", ".").toDouble()
            textView.text = pnlPoints.toString()
            textView.setTextColor(
                if (isNegativeAmount(pnlPoints)) {
                    getNegativeColor(textView.context)
                } else {
                    getPositiveColor(textView.context)
                }
            )
        } else {
            // In money mode the colour follows the sign bit of the raw unrounded sum.
            textView.text = TradingManager.formatCurrencyForInstrument(df.format(pnl), currency ?: "$")
            textView.setTextColor(
                if (isNegativeAmount(pnl)) {
                    getNegativeColor(textView.context)
                } else {
                    getPositiveColor(textView.context)
                }
            )
        }
    }

    /**
     * SLTP logic
     */

    private fun hasOpenOrder(bet: OpenBet) = bet.openBetsOrder?.openBetsOrder != null || bet.stopType != null

    /**
     * Each price comes from the nested order first, then from the bet's own field unless that
     * field is "-". If neither is set, it becomes "0", which shows as "-". A stop can carry both
     * the trailing "(T)" and the guaranteed "(G)" suffixes. The limit price fills the take-profit
     * text and the stop price fills the stop-loss text, in that order.
     */
    private fun buildStopLimitInfo(bet: OpenBet): SLTPInfo {
        val stopPriceRaw = bet.openBetsOrder?.openBetsOrder?.stopPrice
            ?: bet.takeIf { it.stopOrderPrice != "-" }?.stopOrderPrice
            ?: "0"
        val limitPriceRaw = bet.openBetsOrder?.openBetsOrder?.limitPrice
            ?: bet.takeIf { it.limitOrderPrice != "-" }?.limitOrderPrice
            ?: "0"
        val isTralingStop = bet.stopType == "T" || (bet.openBetsOrder?.openBetsOrder?.trailingPoint == "1")
        val isGSL = bet.stopType == "G" || (bet.openBetsOrder?.openBetsOrder?.type == "G")

        val notPrc = if (limitPriceRaw == "0") {
            "-"
        } else {
            createDecimalFormat(bet.prcGenDecimalPlaces).format(limitPriceRaw.toDouble())
        }
        val stopPrc = if (stopPriceRaw == "0") {
            "-"
        } else {
            buildString {
                append(createDecimalFormat(bet.prcGenDecimalPlaces).format(stopPriceRaw.toDouble()))
                if (isTralingStop) append("(T)")
                if (isGSL) append("(G)")
            }
        }

        return SLTPInfo(notPrc, stopPrc)
    }

    /**
     * Holds the two ready-to-show label strings that buildStopLimitInfo gives to bindOrderLabels.
     */
    data class SLTPInfo(
        val takeProfitText: String,
        val stopLossText: String
    )
}

/*
 * Shows transaction history rows from Realm results and supplies month headers to
 * StickyHeaderDecoration. Each row carries a two-line description, a reference, a coloured profit
 * or loss, amounts, a date and an action. refresh() must run before any headers exist: it marks
 * each position whose month differs from the row before it, and isHeaderPosition answers from that
 * list. List rows are always transaction rows; header holders come only from
 * createHeaderViewHolder, and bindHeader fills one with a position's month and year. A row binds
 * its description, reference, profit or loss, amounts and then action, and the action step
 * overwrites part of what the amounts step set.
 */
package app.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.logging.AppLog
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.TransactionHistory
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Locale

class TransactionHistoryAdapter(
    private val context: Context,
    private var transactions: RealmResults<TransactionHistory>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderDecoration.HeaderPredicate {

    /**
     * True only while createHeaderViewHolder runs; only then can getItemViewType report
     * headerViewType.
     */
    private var creatingHeader = false
    private val itemViewType = 1
    private val headerViewType = 0

    // Compile regex only once
    private val descriptionSplitter = Regex(" \\- ")
    private val spaceSplitter = Regex(" ")
    private val bracketRemover = Regex("\\[|\\]")
    private val commaRemover = Regex("\\,")

    /**
     * Positions that start a new month, rebuilt by refresh(); the list stays empty until then, so
     * no position counts as a header.
     */
    private val headerPositions = mutableListOf<Int>()

    /**
     * transactionDate is parsed with this pattern here and in getMonthKey.
     */
    private val transactionDateFormat = SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH)
    private val monthYearFormat = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)

    // Setup adapter interaction interface ----------
    interface Marker
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.market_list_symbolTv)

    }

    // Create ViewHolder ----------
    inner class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val descriptionLine1: TextView = itemView.findViewById(R.id.market_list_symbolTv)
        val descriptionLine2: TextView = itemView.findViewById(R.id.market_list_symbolSubTitleTv)
        val refIdView: TextView = itemView.findViewById(R.id.trans_hist_list_refIdTv)
        val profitLossView: TextView = itemView.findViewById(R.id.trans_hist_list_profitLoss)
        val amountView: TextView = itemView.findViewById(R.id.trans_hist_list_debitTv)
        val closePriceView: TextView = itemView.findViewById(R.id.trans_hist_list_creditTv)
        val openPriceView: TextView = itemView.findViewById(R.id.trans_hist_list_amountTv)
        val dateView: TextView = itemView.findViewById(R.id.trans_hist_list_dateTv)
        val iconView: ImageView= itemView.findViewById(R.id.trans_hist_ll_imgview)
        val actionView: TextView = itemView.findViewById(R.id.trans_hist_list_actionTxt)
        val rowLayout: RelativeLayout = itemView.findViewById(R.id.marketlist_row_layout)
        private val detailsLayout: LinearLayout = itemView.findViewById(R.id.trans_hist_list_detailsLL)

        init {
            itemView.setOnClickListener { onRowClick(itemView, this, it) }
        }

        private fun onRowClick(view: View, holder: TransactionViewHolder, clickListener: View) {
            // Rows have no click action
        }
    }

    // Initialize with logging ----------
    init {
        AppLog.verbose("Initialize adapter with ${transactions.size} items")
        // Logs every transaction's reference ID and date at verbose level, once for each adapter.
        transactions.forEach { AppLog.verbose("Transaction: RefID=${it?.refID}, Date=${it?.transactionDate}") }
    }

    // Core Adapter Methods ----------
    override fun getItemCount() = if (transactions.isValid()) transactions.size else 0

    /**
     * isCreatingHeader ignores position, so a row reports the header type only while
     * createHeaderViewHolder runs and the position is in headerPositions; during normal layout
     * every row is itemViewType.
     */
    override fun getItemViewType(position: Int) = if (isHeaderPosition(position) && isCreatingHeader(position)) headerViewType else itemViewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            headerViewType -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trans_history_header_layout, parent, false))
            else -> TransactionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trans_history_list_layout, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> bindHeader(holder, position)
            is TransactionViewHolder -> bindTransactionRow(holder, position)
        }
    }

    // Data Binding Logic ----------
    private fun bindTransactionRow(holder: TransactionViewHolder, position: Int) {
        // Out-of-range positions and transactions that are no longer valid bind nothing.
        getTransaction(position)?.takeIf { it.isValid }?.let { tx ->
            bindDescription(tx, holder, position)
            holder.refIdView.text = "REF: ${tx.refID}"
            tx.profitLoss?.let { pl ->
                holder.profitLossView.setTextColor(Color.parseColor(profitLossColor(pl)))
                holder.profitLossView.text = pl
            } ?: run { holder.profitLossView.text = "" }
            // bindAmounts must run before bindAction, because bindAction blanks the amount for
            // non-trade actions and that blank must win.
            bindAmounts(tx, holder)
            bindAction(tx, holder)
        }
    }

    //----------------------------------------
    private fun bindAction(tx: TransactionHistory, holder: TransactionViewHolder) {
        with(holder) {
            dateView.text = tx.transactionDate
            when (tx.action) {
                "Trade Receivable", "Trade Payable" -> {
                    // Both trade actions show the price views and icon and replace the action
                    // label with "AT"; the amount keeps the value from bindAmounts.
                    closePriceView.isVisible = true
                    openPriceView.isVisible = true
                    iconView.isVisible = true
                    actionView.text = "AT"
                }
                else -> {
                    actionView.text = tx.action ?: ""
                    // Every other action blanks the amount that bindAmounts just set, hides the
                    // price views and icon, and shows its own action text or nothing.
                    amountView.text = ""
                    closePriceView.isVisible = false
                    openPriceView.isVisible = false
                    iconView.isVisible = false
                }
            }
        }
    }

    //----------------------------------------
    private fun bindDescription(tx: TransactionHistory, holder: TransactionViewHolder, position: Int) {
        tx.description?.let { desc ->
            val parts = descriptionSplitter.split(desc)
            val lastNonEmpty = parts.indexOfLast { it.isNotEmpty() }
            // Trailing empty parts are dropped: "A - B - " splits into A, B and an empty part, and
            // indexOfLast gives 1, which keeps A and B. If every part is empty, -1 keeps none and
            // both lines go blank.
            var finalDesc = parts.take(lastNonEmpty +1)

            // Special case for currency conversion
            if (desc.contains("Currency conversion")) {
                // Currency conversion text replaces the " - " split entirely with
                // splitDescription's two lines.
                finalDesc = splitDescription(desc)
            }

            // The background is applied in both branches, so a row without a description still
            // gets its alternating colour.
            applyRowBackground(holder, position)
            holder.descriptionLine1.text = finalDesc.getOrElse(0) { "" }
            holder.descriptionLine2.text = finalDesc.getOrElse(1) { "" }
        } ?: run {
            applyRowBackground(holder, position)
            holder.descriptionLine1.text = ""
            holder.descriptionLine2.text = ""
        }
    }

    //----------------------------------------
    private fun bindAmounts(tx: TransactionHistory, holder: TransactionViewHolder) {
        with(holder) {
            // A null or empty value shows as "0".
            amountView.text = tx.amount.orEmpty().ifEmpty { "0" }
            closePriceView.text = tx.closePrice.orEmpty().ifEmpty { "0" }
            openPriceView.text = tx.openPrice.orEmpty().ifEmpty { "0" }
        }
    }

    //----------------------------------------
    private fun applyRowBackground(holder: TransactionViewHolder, position: Int) {
        val colorWhite = ContextCompat.getColor(context, R.color.white)
        val colorWhiteDark = ContextCompat.getColor(context, R.color.trans_hist_whiteDark)
        val bgColor = if (position % 2 == 0) colorWhiteDark else colorWhite
        // Even positions use whiteDark and odd ones white. Masking with 0xFFFFFF drops the alpha,
        // and parsing the six-digit string back gives an opaque colour: 0x80112233 becomes
        // "#112233" and then 0xFF112233.
        holder.rowLayout.setBackgroundColor(Color.parseColor("#%06x".format(0xFFFFFF and bgColor)))
    }

    //----------------------------------------
    fun bindHeader(holder: HeaderViewHolder, position: Int) {
        val formatat = formatMonthHeader(position)
        holder.title.text = formatat
    }

    //----------------------------------------
    private fun splitDescription(description: String): List<String> {
        // Both slots start as "", so callers always get exactly two lines.
        val tokens = MutableList(2) { "" }

        if (" from " in description && " to " in description) {
            // With both words present, the text splits at the first " to ": "X from Y to Z" gives
            // "X from Y" and "Z".
            tokens[0] = description.substringBefore(" to ")
            tokens[1] = description.substringAfter(" to ")
            return tokens
        }

        if (" to " in description && " from " in description) {
            tokens[0] = description.substringBefore(" from ")
            tokens[1] = description.substringAfter(" from ")
            return tokens
        }

        // General fallback
        val parts = spaceSplitter.split(description, 5)

        // The limit of 5 keeps everything after the fourth space in the last part, and the first
        // four words lose brackets and commas: "a [b], c d e f" gives "a b c d" and "e f".
        val rawFirst = parts.take(4).joinToString(" ")
        val cleaned = commaRemover.replace(bracketRemover.replace(rawFirst, ""), "")
        tokens[0] = cleaned
        // Fewer than five parts leave the second line blank.
        tokens[1] = if (parts.size == 5) parts[4] else ""

        return tokens
    }

    //----------------------------------------
    private fun profitLossColor(profitLoss: String): String {
        // Only a parseable negative number is red; zero, positive and non-numeric text are all
        // green.
        val colorRes = if (profitLoss.toDoubleOrNull()?.isNegative() == true) R.color.market_red else R.color.market_green
        return "#%06X".format(0xFFFFFF and ContextCompat.getColor(context, colorRes))
    }

    // Helper Methods ----------
    //----------------------------------------
    fun getTransaction(position: Int) = if (position in 0 until transactions.size) transactions[position] else null

    //----------------------------------------
    private fun isCreatingHeader(position: Int) = creatingHeader

    //----------------------------------------
    fun Double.isNegative() = this < 0.0

    // Header Management ----------
    //----------------------------------------
    fun refresh() {
        // Headers are rebuilt before notifying, so isHeaderPosition matches the data being drawn.
        rebuildHeaderPositions()
        notifyDataSetChanged()
    }

    //----------------------------------------
    private fun rebuildHeaderPositions() {
        headerPositions.clear()
        var lastEntryMonth: Long? = null
        transactions.indices.forEach { position ->
            val currentDateMonth = getMonthKey(position)
            // The first position always starts a header because lastEntryMonth begins as null;
            // after that, a header starts wherever the key changes, so keys A, A, B, B, A put
            // headers at 0, 2 and 4.
            if (lastEntryMonth == null || lastEntryMonth != currentDateMonth) {
                headerPositions.add(position)
                lastEntryMonth = currentDateMonth
            }
        }
        AppLog.verbose("Final header positions: $headerPositions")
    }

    //----------------------------------------
    fun getMonthKey(position: Int): Long {
        val dateFormat = SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH)
        return try {
            // An out-of-range position makes the !! throw, and the catch turns that into 0.
            val localDate = dateFormat.parse(getTransaction(position)!!.transactionDate)
            // The MMyy digits are read as a base-36 number, so equal months give equal keys; rows
            // whose dates fail to parse all get 0 and group together.
            SimpleDateFormat("MMyy").format(localDate).toLong(36)
        } catch (e: Exception) { 0L }
    }

    //----------------------------------------
    override fun isHeaderPosition(itemPosition: Int) = headerPositions.contains(itemPosition)

    //----------------------------------------
    fun createHeaderViewHolder(parent: ViewGroup): HeaderViewHolder {
        // The flag is set around createViewHolder so that getItemViewType calls made during
        // creation report the header type. It is reset straight after so that list rows stay
        // transaction rows. The cast relies on headerViewType mapping to HeaderViewHolder in
        // onCreateViewHolder.
        creatingHeader = true
        val holder = createViewHolder(parent, headerViewType) as HeaderViewHolder
        creatingHeader = false
        return holder
    }

    //----------------------------------------
    private fun formatMonthHeader(position: Int): String {
        val trans = getTransaction(position)
        return try {
            // Falls back to "Unknown" when the position has no transaction or its date doesn't
            // parse.
            val date = transactionDateFormat.parse(trans?.transactionDate)
            monthYearFormat.format(date)
        } catch (e: Exception) { "Unknown" }
    }
}

/*
 * Shows a RecyclerView list of Market rows from Realm results, each row with a symbol and
 * subtitle, bid and ask prices, a signed daily change and an up or down arrow, or a lock icon with
 * blanked prices. onBindViewHolder chooses between bindPrices and showLockedState for each row. It
 * bases that choice on the market's subscription flags and the logged-in user's subscription
 * groups held by TradingManager, then sets an alternating background and the name. updateMarkets
 * swaps the whole result set, while notifyQuoteChanged redraws one row found by quote ID.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.Market
import com.pribeza.finsamobile.util.TradingManager
import io.realm.RealmResults
import java.text.DecimalFormat
import kotlin.math.abs

class MarketAdapter(context: Context, realmResults: RealmResults<Market>) :
    RecyclerView.Adapter<MarketAdapter.MarketViewHolder>() {

    private var markets: RealmResults<Market>? = realmResults
    private var listener: OnItemClickListener? = null

    inner class MarketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val symbolView: TextView = itemView.findViewById(R.id.market_list_symbolTv)
        val subtitleView: TextView = itemView.findViewById(R.id.market_list_symbolSubTitleTv)
        val askView: TextView = itemView.findViewById(R.id.market_list_desc_askTv)
        val bidView: TextView = itemView.findViewById(R.id.market_list_desc_buyTv)
        val changeView: TextView = itemView.findViewById(R.id.market_list_lastPriceTv)
        val rowLayout: RelativeLayout = itemView.findViewById(R.id.marketlist_row_layout)
        val iconView: ImageView = itemView.findViewById(R.id.market_list_desc_arrowImg)
        val lockIcon: ImageView = itemView.findViewById(R.id.lock_icon)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The listener is looked up at click time, so one set after the holder was created
            // still gets the click; with no listener the click is dropped.
            getListener()?.onItemClick(v, adapterPosition)
        }
    }

    //----------------------------------------
    private fun buildPriceFormat(prcGenDecimalPlaces: String?): DecimalFormat {
        val cleanPattern = StringBuilder("0")
        val decimalPlaces = prcGenDecimalPlaces?.toIntOrNull() ?: 5
        // A missing or non-numeric decimalPlaces counts as 5, and the pattern gets
        // abs(decimalPlaces - 1) zeros after the first, so 5 gives "0.00000", 2 gives "0.00" and 0
        // also gives "0.00".
        repeat(abs(decimalPlaces - 1)) { cleanPattern.append("0") }
        return DecimalFormat("0.$cleanPattern")
    }

    //----------------------------------------
    private fun bindPrices(holder: MarketViewHolder, market: Market) {
        // Missing or non-numeric quotes show as zero rather than failing.
        val ask = market.getAsk()?.toDoubleOrNull() ?: 0.0
        val bid = market.getBid()?.toDoubleOrNull() ?: 0.0

        val cleanFormatter = buildPriceFormat(market.getPrcGenDecimalPlaces())

        holder.bidView.text = cleanFormatter.format(bid)
        holder.askView.text = cleanFormatter.format(ask)

        // Daily Change
        val changeValue = market.getDailyChange()?.toDoubleOrNull() ?: 0.0
        // Zero and positive changes get a leading plus and turn green, while negatives keep their
        // own minus sign and turn red; for example, 0.0012 with 5 places shows "+0.00120".
        val changeText = if (changeValue >= 0) "+${cleanFormatter.format(changeValue)}" else cleanFormatter.format(changeValue)
        holder.changeView.apply {
            // Inside apply, context is the TextView's own context, not the constructor argument.
            setTextColor(ContextCompat.getColor(context, if (changeValue < 0) R.color.market_red else R.color.market_green))
            text = changeText
        }

        // Only the exact arrow value "u" shows the up icon; anything else, null included, shows
        // the down icon.
        holder.iconView.setImageResource(if (market.getArrow() == "u") R.drawable.market_up else R.drawable.market_down)
        // Hides a lock that a recycled holder may still show from a locked market.
        holder.lockIcon.visibility = View.GONE
    }

    //----------------------------------------
    private fun showLockedState(holder: MarketViewHolder) = with(holder) {
        lockIcon.visibility = View.VISIBLE
        lockIcon.setImageResource(R.drawable.ic_lock)
        bidView.text = ""
        askView.text = ""
        changeView.text = ""
        // Resource 0 clears the arrow image; bindPrices restores it and hides the lock again.
        iconView.setImageResource(0)
    }

    //----------------------------------------
    private fun bindMarketName(holder: MarketViewHolder, market: Market) {
        market.getMarketName()?.let { name ->
            val parts = name.split(" - ")
            // A name such as "X - Y" fills the symbol with X and the subtitle with Y; without the
            // separator the subtitle is blank, and a null name leaves both views as they were.
            holder.symbolView.text = parts.getOrElse(0) { "" }
            holder.subtitleView.text = parts.getOrElse(1) { "" }
        }
    }

    //----------------------------------------
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.market_list_layout, parent, false)
        return MarketViewHolder(itemView)
    }

    //----------------------------------------
    override fun onBindViewHolder(holder: MarketViewHolder, position: Int) {
        val market = getMarket(position) ?: return

        // The lock check runs only when the market has a super group, the login response lists
        // subscription groups and the market requires a subscription; otherwise prices show.
        if (market.getSuperGroupID() != null &&
            TradingManager.loginResponse?.subscriptionSuperGroupID != null &&
            market.getSubscription()
        ) {
            // The repeated subscription test is already true here, so the row is locked exactly
            // when the user's subscription groups don't contain this market's group.
            val isAutrised = market.getSubscription() &&
                    TradingManager.loginResponse?.subscriptionSuperGroupID?.contains(market.getSuperGroupID()) == true
            if (isAutrised)
                bindPrices(holder, market)
            else
                showLockedState(holder)
        } else
            bindPrices(holder, market)

        // Odd positions get the light selector and even ones the dark one; it is set on every bind
        // because holders are reused.
        holder.rowLayout.setBackgroundResource(
            if (position % 2 != 0) R.drawable.selector_status_bar_color_light
            else R.drawable.selector_status_bar_color_dark
        )

        bindMarketName(holder, market)
    }

    //----------------------------------------
    override fun getItemCount() = markets?.size ?: 0

    //----------------------------------------
    fun getMarket(position: Int) = markets?.run {
        // A position past the end returns the last market instead of failing; an empty result
        // gives null, which makes onBindViewHolder skip the row.
        if (position >= size) lastOrNull() else this[position]
    }

    //----------------------------------------
    fun updateMarkets(newRealmResults: RealmResults<Market>) {
        markets = newRealmResults
        // The whole list is refreshed, since no difference between the old and new results is
        // computed.
        notifyDataSetChanged()
    }

    //----------------------------------------
    fun notifyQuoteChanged(quoteID: Int) {
        // Redraws only the first row whose quote ID equals quoteID widened to Long; an unknown ID
        // does nothing.
        markets!!.indexOfFirst { it.getQuoteID() == quoteID.toLong() }
            .takeIf { it != -1 }
            ?.let { notifyItemChanged(it) }
    }

    //----------------------------------------
    fun getListener(): OnItemClickListener? {
        return listener
    }

    //----------------------------------------
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    //----------------------------------------
    fun setListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    companion object
}

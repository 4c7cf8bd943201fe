/*
 * Each AlertInfo in the list becomes one cell_alert row with its market, price, status and
 * creation time. setAlerts swaps in a new list and redraws every row. Row ids come from the
 * alert's id so the rows keep their identity when the list changes. The view holders send taps and
 * long presses to listeners set from outside, together with the row's current position. The
 * context menu finds its alert again through getItem.
 */
package adapter

import android.app.Activity
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.AlertInfo

/**
 * Price alerts of one market. Rows sit in the swipe manager's wrapped adapter, which needs stable
 * ids; rows are not swiped. An active alert's row offers "Delete Alert" in its context menu.
 */
class AlertAdapter(private val activity: Activity, private var alerts: ArrayList<AlertInfo>) :
    RecyclerView.Adapter<AlertAdapter.AlertViewHolder>(), SwipeableItemAdapter<AlertAdapter.AlertViewHolder> {

    /**
     * Receives the tapped row view and the position the row has at the moment of the tap.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    interface OnItemLongClickListener {
        fun onItemLongClick(view: View, position: Int)
    }

    interface ActionListener

    private var clickListener: OnItemClickListener? = null
    private var longClickListener: OnItemLongClickListener? = null
    private var actionListener: ActionListener? = null

    init {
        // Set in init because RecyclerView.Adapter refuses this change once observers are
        // registered; from then on, getItemId must give each alert an id that lasts.
        setHasStableIds(true)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        clickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener?) {
        longClickListener = listener
    }

    fun setActionListener(listener: ActionListener?) {
        actionListener = listener
    }

    /**
     * getOrNull gives null for any out-of-range index, including the NO_POSITION (-1) that an
     * unbound holder reports, so callers get null instead of an exception.
     */
    fun getItem(position: Int): AlertInfo? = alerts.getOrNull(position)

    /**
     * Keeps the given list itself as the backing list, then rebinds every row, because no finer
     * change is reported.
     */
    fun setAlerts(list: ArrayList<AlertInfo>) {
        alerts = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = alerts.size

    /**
     * An alertID of "1207" gives the id 1207; a null or non-numeric id such as "A7" gives the row
     * position instead, for example 3.
     */
    override fun getItemId(position: Int): Long =
        alerts[position].alertID?.toLongOrNull() ?: position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder =
        AlertViewHolder(LayoutInflater.from(activity).inflate(R.layout.cell_alert, parent, false))

    override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
        val alert = alerts[position]
        holder.marketText.text = alert.market
        holder.priceText.text = alert.alertPrice
        holder.statusText.text = alert.alertStatus
        holder.timeText.text = alert.creationTime
    }

    /**
     * Every row answers that it can't be swiped, so the swipe manager never starts a swipe; the
     * other swipe callbacks below do nothing or return the default action.
     */
    override fun onGetSwipeReactionType(holder: AlertViewHolder, position: Int, x: Int, y: Int): Int =
        SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY

    override fun onSwipeItemStarted(holder: AlertViewHolder, position: Int) {}

    override fun onSetSwipeBackground(holder: AlertViewHolder, position: Int, type: Int) {}

    override fun onSwipeItem(holder: AlertViewHolder, position: Int, result: Int): SwipeResultAction =
        SwipeResultActionDefault()

    inner class AlertViewHolder(view: View) : AbstractSwipeableItemViewHolder(view), View.OnCreateContextMenuListener {
        val container: View = view.findViewById(R.id.container)
        val marketText: TextView = view.findViewById(R.id.alert_market)
        val priceText: TextView = view.findViewById(R.id.alert_price)
        val statusText: TextView = view.findViewById(R.id.alert_status)
        val timeText: TextView = view.findViewById(R.id.alert_time)

        init {
            // bindingAdapterPosition is read at tap time, so the listener gets the row's current
            // position even after rows moved; it may be NO_POSITION.
            view.setOnClickListener { clickListener?.onItemClick(it, bindingAdapterPosition) }
            // Returning false lets the long press go on to open the context menu.
            view.setOnLongClickListener {
                longClickListener?.onItemLongClick(it, bindingAdapterPosition)
                false
            }
            view.setOnCreateContextMenuListener(this)
        }

        // The swipe library moves this inner container, not the whole row, during a swipe.
        override fun getSwipeableContainerView(): View = container

        override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
            // Only an exact, case-sensitive "Active" status adds items; an unbound row (getItem
            // null) or any other status returns early and leaves the menu empty.
            if (getItem(bindingAdapterPosition)?.alertStatus != "Active") return
            menu.setHeaderTitle(marketText.text)
            // Both items share group 0, order 0 and the row view's id as item id, so a menu
            // handler can tell them apart only by their titles.
            menu.add(0, view.id, 0, "Delete Alert")
            menu.add(0, view.id, 0, "Back")
        }
    }
}

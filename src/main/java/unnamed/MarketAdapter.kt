/*
 * Shows the current user's watchlist markets in a RecyclerView, lets rows be reordered by dragging
 * a handle, and lets checked rows be removed. The adapter keeps its own copies of the Realm
 * results in items and marketIds. A drag swaps entries in both lists, and when the drag ends
 * SwipeDragCallback calls persistOrder to write each row's index into Realm. Checkboxes are
 * visible only in edit mode and fill selectedIds. Turning edit mode off removes those markets in
 * one Realm transaction and then sends one server request per removed market. If Realm throws,
 * both write paths rebuild items from the original results.
 */
package unnamed

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.logging.AppLog
import com.pribeza.finsamobile.App
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.Market
import com.pribeza.finsamobile.rest.models.Response
import com.pribeza.finsamobile.util.PreferencesManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import io.realm.RealmResults
import retrofit2.Call
import retrofit2.Callback
import java.util.Collections
import java.util.Locale

class MarketAdapter(
    private val context: Context,
    private val markets: RealmResults<Market>
) : RecyclerView.Adapter<MarketAdapter.MarketViewHolder>() {

    interface Listener

    private val inflater = LayoutInflater.from(context)
    /**
     * moveItem swaps this list in step with items, which keeps the two aligned by index.
     */
    private val marketIds = ArrayList<Long>()
    private val items = ArrayList<Market>()
    /**
     * Holds market IDs as strings, because the checkbox handlers store getMarketID().toString().
     * selectMarket keeps out duplicates.
     */
    private val selectedIds = ArrayList<String>()

    private var editMode = false
    private var dragFrom = -1
    private var dragTo = -1
    private var itemTouchHelper: ItemTouchHelper? = null

    val isEditMode: Boolean
        get() = editMode

    val listener: Listener?
        get() = null

    init {
        // A null entry is recorded as ID 0.
        marketIds.addAll(markets.map { it?.getMarketID() ?: 0L })
        items.addAll(markets)
        // getItemId supplies the market ID, so RecyclerView can track rows by identity across
        // moves.
        setHasStableIds(true)
        dragFrom = -1
        dragTo = -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketViewHolder {
        val view = inflater.inflate(R.layout.item_market_watchlist, parent, false)
        return MarketViewHolder(view)
    }

    override fun onBindViewHolder(holder: MarketViewHolder, position: Int) {
        val market = items[position] ?: return

        // Set title and subtitle from market name
        val parts = (market.getMarketName() ?: "-").split(" - ")
        // Example: "Gold - spot" gives the title "Gold" and the subtitle "SPOT". A name without "
        // - " leaves the subtitle empty, and a null name shows "-".
        holder.titleText.text = parts.firstOrNull() ?: ""
        holder.subtitleText.text = if (parts.size > 1) parts[1].uppercase(Locale.getDefault()) else ""

        // Show/hide checkbox based on edit mode
        holder.checkBox.visibility = if (editMode) View.VISIBLE else View.GONE
        // The checked state comes from selectedIds and not from the view, so a recycled holder
        // does not keep the tick of a previous row.
        holder.checkBox.isChecked = selectedIds.contains(market.getMarketID().toString())

        // Handle touch events for drag handle
        holder.touchHandle.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A drag starts on the handle only while edit mode is off. Returning false
                    // leaves the touch event unconsumed.
                    if (!editMode) {
                        itemTouchHelper?.startDrag(holder)
                    }
                    false
                }

                else -> false
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        // A null entry yields NO_ID.
        return items[position]?.getMarketID() ?: RecyclerView.NO_ID
    }

    /**
     * Returns whether the ID was in the selection.
     */
    fun deselectMarket(marketID: String): Boolean = selectedIds.remove(marketID)

    /**
     * Returns true only when the ID was newly added.
     */
    fun selectMarket(marketID: String): Boolean {
        if (!selectedIds.contains(marketID)) {
            selectedIds.add(marketID)
            return true
        }
        return false
    }

    fun toggleEditMode() {
        // Delete the selected markets when leaving edit mode

        if (editMode) {
            // Deletion runs before the flag flips, so it acts on the selection made during edit
            // mode. Entering edit mode deletes nothing.
            deleteSelectedMarkets()
        }

        editMode = !editMode
        // A full rebind is needed because every row's checkbox visibility depends on the flag.
        notifyDataSetChanged()
    }

    /**
     * Delete selected markets from Realm database and UI
     */
    private fun deleteSelectedMarkets() {
        try {
            // IDs are gathered inside the transaction, but requests go out only after it returns.
            // If the transaction throws, control jumps to the catch block and no request is sent.
            val removedIds = ArrayList<String>()
            Realm.getDefaultInstance().use { realm ->

                // Execute the deletion within a Realm transaction
                realm.executeTransaction { _ ->
                    val marketsToRemove = ArrayList<Market>()

                    // Collect markets to delete
                    selectedIds.forEach { marketId ->
                        val market = realm.where(Market::class.java)
                            .equalTo("MarketID", marketId.toInt())
                            .equalTo("users.username", PreferencesManager.getUsername())
                            .equalTo("MarketTradingType", PreferencesManager.getDefaultTrading())
                            .findFirst()

                        // The query only matches a market linked to the current username and
                        // default trading type. Selected IDs that match nothing are skipped
                        // without notice.
                        if (market != null) {
                            // Remove this user from the market users list
                            val usersToRemove = market.getUsers().filter {
                                it.username == PreferencesManager.getUsername()
                            }

                            // Remove users from the market
                            for (user in usersToRemove) {
                                // Only the current user's links are removed here. The Market row
                                // itself stays in Realm and is dropped only from the adapter list.
                                market.getUsers().remove(user)
                            }

                            // Add market to deletion collection
                            marketIds.remove(market.getMarketID())
                            marketsToRemove.add(market)
                            // One server request is sent per market once the transaction commits.
                            // Its outcome is only logged and never undoes the local removal.
                            removedIds.add(market.getMarketID().toString())
                        }
                    }

                    // Remove from UI adapter
                    items.removeAll(marketsToRemove)

                    // Update order in both Realm and adapter
                    items.forEachIndexed { index, market ->
                        market?.setOrder(index)

                        // Also update order in users list
                        market?.getUsers()?.firstOrNull {
                            // Remaining rows are renumbered inside the same transaction. Example:
                            // removing the second of three rows gives the former third row order 1
                            // on the Market and on the user link for the selected watchlist.
                            it.username == PreferencesManager.getUsername() &&
                                    it.watchlist == PreferencesManager.getSelectedWatchlist()
                        }?.order = index
                    }
                }
            }
            // Requests are sent outside the transaction, one per removed market.
            removedIds.forEach { removeWatchlist(it) }
        } catch (e: Exception) {
            AppLog.error(e, "Error deleting markets")
            FirebaseCrashlytics.getInstance().recordException(e)

            // Restore original state on error
            items.clear()
            // On failure the list is rebuilt from the live Realm results. The finally block still
            // clears the selection and rebinds.
            items.addAll(markets)
        } finally {
            // Runs on success and on failure, so a failed deletion also discards the selection.
            selectedIds.clear()
            notifyDataSetChanged()
        }
    }
    /**
     * Save the current order to Realm
     */
    private fun saveOrder(realm: Realm) {
        // Update order in Realm
        items.forEachIndexed { index, market ->
            market?.let {
                AppLog.verbose("Updating market ${it.getMarketID()} order to $index")
                // The order is the row's current index. Example: after dragging the third row to
                // the top, that market gets order 0 and the two rows below it get 1 and 2.
                it.setOrder(index)

                // Also update the user's order within the market
                val user = it.getUsers().firstOrNull { user ->
                    user.username == PreferencesManager.getUsername() &&
                            user.watchlist == PreferencesManager.getSelectedWatchlist()
                }
                // Only the user entry for the current username and selected watchlist takes the
                // index. If none matches, only the Market's own order changes.
                user?.order = index
            }
        }
    }

    private fun removeWatchlist(marketID: String) {
        // The call is asynchronous. Its callback only logs the result and changes no local state.
        App.apiClient.service.removeWatchlist(
            PreferencesManager.getAccessToken(),
            PreferencesManager.getSelectedWatchlist(),
            marketID
        ).enqueue(object : Callback<Response> {
            override fun onFailure(call: Call<Response>, t: Throwable) {
                Log.d("removeWatchlist", "Failed: ${t.message}")
            }

            override fun onResponse(call: Call<Response>, response: retrofit2.Response<Response>) {
                if (response.isSuccessful) {
                    Log.d("removeWatchlist", "Success: ${PreferencesManager.getSelectedWatchlist()}")
                } else {
                    Log.d("removeWatchlist", "Failed: ${response.message()}")
                }
            }
        })
    }

    /**
     * Call this method to persist the current order to Realm
     */
    fun persistOrder() {
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { transactionRealm ->
                    saveOrder(transactionRealm)

                }
            }
            // The flag is set only if the transaction completed without throwing.
            PreferencesManager.setHasWatchlistChanges(true)
        } catch (e: Exception) {
            AppLog.error(e, "Error updating market positions in Realm")
            FirebaseCrashlytics.getInstance().recordException(e)

            // Reset the adapter to match the original data if there's an error
            items.clear()
            // Restoring from the Realm results throws away the unsaved drag order shown on screen.
            items.addAll(markets)
            notifyDataSetChanged()
        }
    }

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        val swipeDragCallback = SwipeDragCallback(this)
        // The callback holds this adapter, so drag steps go through moveItem and a finished drag
        // goes through persistOrder.
        itemTouchHelper = ItemTouchHelper(swipeDragCallback)
        itemTouchHelper?.attachToRecyclerView(recyclerView)
    }

    /**
     * Move an item within the adapter. Called when dragging.
     * This updates the UI immediately, while actual position changes in Realm
     * are persisted separately with persistOrder().
     */
    fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
        AppLog.verbose("onItemMove called: from=$fromPosition, to=$toPosition")

        // Returning false tells ItemTouchHelper that no move took place.
        if (fromPosition == toPosition) {
            AppLog.verbose("Same position, no move needed")
            return false
        }

        // A swap fits one step of a drag. Example: [A,B,C] moved 0→1 and then 1→2 becomes [B,C,A].
        Collections.swap(items, fromPosition, toPosition)
        // Swapping here keeps marketIds index-aligned with items.
        Collections.swap(marketIds, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)

        return true
    }

    inner class MarketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.titleText)
        val subtitleText: TextView = itemView.findViewById(R.id.subtitleText)
        val touchHandle: View = itemView.findViewById(R.id.touchHandle)
        private val divider: View = itemView.findViewById(R.id.divider)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

        init {
            // Listen to entire row click
            itemView.setOnClickListener { listener }

            // Listen to checkbox change
            checkBox.setOnClickListener {
                if (checkBox.isChecked) {
                    // adapterPosition is read at click time, so the ID belongs to the row
                    // currently bound, even after earlier moves.
                    selectMarket(items[adapterPosition]?.getMarketID().toString())
                } else {
                    deselectMarket(items[adapterPosition]?.getMarketID().toString())
                }
            }
        }
    }

    /**
     * Only up and down drags are allowed. The swipe direction flags are 0.
     */
    private class SwipeDragCallback(private val adapter: MarketAdapter) :
        ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition

            // Moves are refused while edit mode is on, which matches the handle starting drags
            // only when edit mode is off.
            if (adapter.isEditMode) {
                return false
            }

            return adapter.moveItem(fromPosition, toPosition)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Not implemented for swipe actions
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // The row is dimmed while dragged. clearView restores full opacity.
                viewHolder?.itemView?.alpha = 0.8f
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Save runs once when ItemTouchHelper clears the dragged view, writing the whole list
            // once instead of once per step.
            viewHolder.itemView.alpha = 1.0f

            // Save the new order to Realm
            adapter.persistOrder()
        }

        override fun isItemViewSwipeEnabled(): Boolean = false

        /**
         * Long-press dragging is off, so the handle's ACTION_DOWN is the only way a drag starts.
         */
        override fun isLongPressDragEnabled(): Boolean = false
    }
}

/*
 * Drives the transaction history screen: it binds a RecyclerView to a Realm query of
 * TransactionHistory rows, fetches history from the REST service and writes each response into
 * Realm, so the list is filled from the database and not straight from the response. Construction
 * does all setup at once and finds views through the Context cast to AppCompatActivity, so the
 * presenter must be created after that activity's layout is set. A days value equal to
 * SelectionHolder.selectedIndex selects a custom date range built from startDate and endDate. Any
 * other value requests one page of the last N days. Pull-to-refresh waits one second and then
 * calls refresh, which restarts from page 1.
 */
package com.pribeza.finsamobile

import app.adapter.StickyHeaderDecoration
import app.adapter.TransactionHistoryAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.appcompat.app.AppCompatActivity as BaseActivity
import com.pribeza.finsamobile.rest.models.HistoryListResponse
import com.pribeza.finsamobile.rest.models.TransactionHistory
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.SelectionHolder
import com.pribeza.finsamobile.util.TradingManager
import io.realm.Realm
import app.logging.AppLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransactionHistoryPresenter(
    @SuppressLint("InflateParams") private val context: Context,
    private val realm: Realm
) {
    private var recyclerView: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var adapter: TransactionHistoryAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var swipeHelper: StickyHeaderDecoration? = null
    /**
     * Set once a load shows there is nothing more to fetch; refresh clears it.
     */
    private var endReached = false
    /**
     * Page number sent in last-N-days mode; while it is 1, storeHistory wipes the stored rows
     * before inserting the new ones.
     */
    private var page = 1
    /**
     * Last requested days value, reused by pull-to-refresh; it starts at
     * SelectionHolder.selectedIndex, so until refresh is called with another value, refreshes use
     * date-range mode.
     */
    private var days = SelectionHolder.selectedIndex
    /**
     * Strings in yyyy-MM-dd form, sent unchanged in date-range mode and set through setDateRange.
     */
    private var startDate = ""
    private var endDate = ""

    init {
        setupViews()
    }

    /**
     * Handles an unsuccessful response by its status message: a message containing
     * ValueRequiredException empties the stored history so the list shows nothing, and any other
     * message only shows a toast.
     */
    private fun handleError(message: String) {
        try {
            if (message.contains("ValueRequiredException")) {
                // Clear the stored history
                realm.executeTransaction { transactionRealm -> transactionRealm.delete(TransactionHistory::class.java) }
                adapter?.notifyDataSetChanged()
            } else {
                // Error from server
                Toast.makeText(context, "Error getting transaction history", Toast.LENGTH_SHORT).show()
            }
            AppLog.withTag("pribeza").debug("%s", message)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Sits outside the try, so the spinner stops even when clearing Realm or showing the toast
        // throws.
        swipeRefreshLayout!!.setRefreshing(false)
    }

    private fun showReadError(message: String?) {
        Toast.makeText(context, "Error while reading the history. Try relog again.", Toast.LENGTH_SHORT).show()
        AppLog.withTag("pribeza").debug("%s", message)
        swipeRefreshLayout!!.setRefreshing(false)
    }

    /**
     * The days argument is the value captured when the request was made, not the current field, so
     * each response is judged by the mode it was requested in.
     */
    private fun applyHistory(historyListResponse: HistoryListResponse?, days: Int) {
        // The callback can arrive after the Realm was closed, and a transaction on a closed Realm
        // throws, so the response is dropped.
        if (realm.isClosed()) {
            return
        }

        realm.executeTransaction { realm2 -> storeHistory(historyListResponse, realm2) }
        adapter?.refresh()
        swipeHelper?.scheduleHeaderReset()
        updateEmptyState()
        swipeRefreshLayout!!.setRefreshing(false)
        // In last-N-days mode an empty or missing list means the server has no further pages.
        // Date-range mode skips this block and is treated as one complete result.
        if (days != SelectionHolder.selectedIndex) {
            val historyList = historyListResponse?.GetHistoryList()
            if (historyList == null || historyList.isEmpty()) {
                endReached = true
                Toast.makeText(context, "End of results.", Toast.LENGTH_SHORT).show()
                return
            }
            return
        }
        endReached = true
    }

    /**
     * Runs inside the caller's Realm transaction; a null response or null list inserts nothing,
     * but on page 1 the table is still left empty.
     */
    private fun storeHistory(response: HistoryListResponse?, transactionRealm: Realm) {
        if (page == 1) {
            transactionRealm.delete(TransactionHistory::class.java)
        }

        if (response != null) {
            val historyList = response.GetHistoryList()
            if (historyList != null) {
                transactionRealm.copyToRealm(historyList)
            }
        }
    }

    /**
     * Starts an asynchronous request; the spinner turns on here and each callback path turns it
     * off again.
     */
    private fun fetchHistory(days: Int) {
        if (TradingManager.loginResponse == null) {
            TradingManager.loginResponse = PreferencesManager.getLoginResponse()
        }

        swipeRefreshLayout!!.setRefreshing(true)
        var call: Call<HistoryListResponse>? = null
        // An empty currency code is sent when the default trading setting is 2; otherwise the code
        // comes from TradingManager.
        val currencyCode = if (PreferencesManager.getDefaultTrading() == 2) "" else TradingManager.getDefaultCurrencyCode()
        AppLog.verbose("Loading history with currencyCode: $currencyCode")

        if (days == SelectionHolder.selectedIndex) {
            // Load history from date range
            val inputDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
            val displayDateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.UK)
            // The parsing only feeds this log line; a malformed date is logged and the request
            // still goes out with the raw strings.
            try {
                AppLog.verbose("Loading custom date range: ${displayDateFormat.format(inputDateFormat.parse(startDate))} to ${displayDateFormat.format(inputDateFormat.parse(endDate))}")
            } catch (e: Exception) {
                AppLog.debug("Error parsing dates: start=$startDate, end=$endDate")
            }


            call = App.apiClient.service.getTransactionHistoryByDateRange(
                PreferencesManager.getAccessToken(),
                currencyCode,
                "2",
                startDate,
                endDate,
                TradingManager.getDefaultPlatformId()
            )
        } else {
            AppLog.verbose("Loading history for last $days days, page $page")
            // Same endpoint as the date-range call, but the fourth and fifth arguments carry the
            // day count and the page number instead of dates.
            call = App.apiClient.service.getTransactionHistoryByDateRange(
                PreferencesManager.getAccessToken(),
                currencyCode,
                "2",
                days.toString(),
                page.toString(),
                TradingManager.getDefaultPlatformId()
            )
        }

        call?.enqueue(object : Callback<HistoryListResponse> {
            override fun onResponse(call: Call<HistoryListResponse?>, response: Response<HistoryListResponse?>) {
                if (!response.isSuccessful()) {
                    handleError(response.message())
                } else {
                    applyHistory(response.body(), days)
                }
            }

            override fun onFailure(call: Call<HistoryListResponse?>, t: Throwable) {
                showReadError(t.message)
            }
        })
    }

    private fun setupViews() {
        // The adapter reads these query results, so rows written by storeHistory or deleted by
        // handleError reach the list through Realm.
        val filteredData = realm.where(TransactionHistory::class.java).findAll()
        recyclerView = (context as BaseActivity).findViewById(R.id.recycler_view_transaction)
        swipeRefreshLayout = (context as BaseActivity).findViewById(R.id.swipe_refresh)
        recyclerView!!.setHasFixedSize(false)
        layoutManager = LinearLayoutManager(context)
        adapter = TransactionHistoryAdapter(context, filteredData)
        recyclerView!!.setLayoutManager(layoutManager)
        recyclerView!!.setAdapter(adapter)
        // Releases any earlier decoration before a new one is attached; at construction the field
        // is still null and nothing happens.
        swipeHelper?.detach()
        swipeHelper = null
        swipeHelper = StickyHeaderDecoration()
        swipeHelper?.attach(adapter!!, recyclerView!!, adapter!!)
        swipeRefreshLayout!!.setOnRefreshListener { scheduleRefresh() }

        // Initialize with default date range (yesterday to today)
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DAY_OF_MONTH, -1)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
        // Calendar.add rolls the month and year as well, so on the first day of a month the start
        // date falls on the previous month's last day.
        setDateRange(dateFormat.format(yesterday.time), dateFormat.format(today.time))

        // The first load uses date-range mode with the range that was just set.
        fetchHistory(SelectionHolder.selectedIndex)
    }

    private fun scheduleRefresh() {
        // Reloads after 1000 ms using the stored days value, so a pull repeats the last requested
        // mode.
        Handler(Looper.getMainLooper()).postDelayed({ this.refresh(this.days) }, 1000)
    }

    /**
     * Shows the empty view only when an adapter exists and has no rows; in every other case the
     * list is shown.
     */
    private fun updateEmptyState() {
        val emptyView = (context as BaseActivity).findViewById<View>(R.id.empty_view)
        if (adapter != null && adapter?.getItemCount() == 0) {
            recyclerView!!.setVisibility(View.GONE)
            emptyView.setVisibility(View.VISIBLE)
            return
        }

        recyclerView!!.setVisibility(View.VISIBLE)
        emptyView.setVisibility(View.GONE)
    }

    /**
     * Resets paging so that storeHistory replaces the stored rows. The scroll to the top happens
     * at once, before the response arrives.
     */
    fun refresh(days: Int) {
        page = 1
        endReached = false
        this.days = days
        fetchHistory(days)
        layoutManager?.scrollToPosition(0)
    }

    /**
     * Only stores the range; it takes effect on the next fetch in date-range mode, so call it
     * before refresh(SelectionHolder.selectedIndex).
     */
    fun setDateRange(start: String, end: String) {
        startDate = start
        endDate = end
    }
}

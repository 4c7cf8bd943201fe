/*
 * Lets the user create price alerts on one stored market and shows and deletes the user's existing
 * alerts. onCreate loads the Market row for the id passed in the intent, builds the price format
 * and wires the Buy, Sell and create buttons. The create button goes through the
 * notification-permission check to createAlert, which checks the entered level, classifies it as
 * limit or stop, posts it, and reloads the list through loadAlerts on success. Live quotes arrive
 * as MarketFeedEvent through EventBus; each matching feed is written to Realm, shown in the price
 * views and stored in lastPrice for the next classification. The activity registers with EventBus
 * in onCreate and onResume and unregisters in onStop and onDestroy.
 */
package com.pribeza.finsamobile

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import adapter.AlertAdapter
import comparator.AlertComparator
import com.pribeza.finsamobile.events.MarketFeedEvent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pribeza.finsamobile.pricing.PriceConnectionHandler
import com.pribeza.finsamobile.rest.models.AlertInfo
import com.pribeza.finsamobile.rest.models.LoginResponse
import com.pribeza.finsamobile.rest.models.Market
import com.pribeza.finsamobile.rest.models.MarketFeed
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.RealmProvider
import com.pribeza.finsamobile.util.ToastWrapper
import com.pribeza.finsamobile.util.TradingManager
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.realm.Realm
import io.realm.RealmConfiguration

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ManageAlertActivity : BaseActivity() {

    /**
     * The swipe manager's wrapper around alertAdapter; this, not alertAdapter, is what the
     * RecyclerView shows, and onDestroy releases it through WrapperAdapterUtils.
     */
    private var alertAdapterHelper: RecyclerView.Adapter<*>? = null
    private var alertList: RecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null

    private var dragHelper: RecyclerViewTouchActionGuardManager? = null
    private var swipeHelper: RecyclerViewSwipeManager? = null
    private var alertAdapter: AlertAdapter? = null
    /**
     * Set by a click on an Active alert or by a long click on any alert, and read by the Delete
     * Alert handler for the alertID it sends.
     */
    private var selectedAlert: AlertInfo? = null

    private var market: Market? = null
    private lateinit var realmConfig: RealmConfiguration
    private var realm: Realm? = null
    private lateinit var context: Context

    private var marketId: Long = 0

    private var buyPriceView: TextView? = null
    private var sellPriceView: TextView? = null
    private var marketNameView: TextView? = null
    private var priceInput: AppCompatEditText? = null
    private var createButton: ConstraintLayout? = null
    private var sellButton: ConstraintLayout? = null
    private var buyButton: ConstraintLayout? = null

    /**
     * Copied from the market in onCreate; onEvent ignores every feed whose quoteID differs, so it
     * stays 0 and matches nothing if the market was not found.
     */
    private var quoteId: Long = 0
    /**
     * Raw last price from the latest matching feed; 0.0 means no feed has arrived yet, and
     * createAlert then falls back to the stored bid or ask.
     */
    private var lastPrice = 0.0
    /**
     * Built in onCreate with one fraction digit per market decimal place, so 3 places gives
     * "0.000"; while null, updatePriceViews does nothing.
     */
    private var priceFormat: DecimalFormat? = null

    /**
     * Empty until Buy or Sell is tapped, then "buy" or "sell"; the create button refuses to go on
     * while it is empty.
     */
    private var side = ""

    /**
     * Registered as a property initializer so it exists before the activity starts; a grant goes
     * on to createAlert, a refusal only shows a toast and no alert is sent.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                createAlert()
            } else {
                ToastWrapper.makeText(
                    this,
                    "Notification is not enabled, alert will not be shown."
                ).show()
            }
        }

    /**
     * Notification permission is a runtime permission only from API 33 (TIRAMISU), so older
     * devices go straight to createAlert without a check.
     */
    private fun createAlertWithPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            )

            if (granted == PackageManager.PERMISSION_GRANTED) {
                createAlert()
            } else {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }

        } else {
            createAlert()
        }
    }

    /**
     * Passed to setActionListener in onCreate; it declares no members of its own.
     */
    class AlertItemListener : AlertAdapter.ActionListener

    /**
     * Needs side to be set and market to be loaded; every failure path ends in a toast and returns
     * without sending a request.
     */
    private fun createAlert() {
        try {

            // Demo accounts are stopped here before the entered price is even read.
            if (PreferencesManager.isDemoAccount()) {
                ToastWrapper.makeText(
                    this,
                    "We are sorry. Alert feature is only available for LIVE accounts."
                ).show()
                return
            }

            // Empty or non-numeric text gives null; the input is not comma-normalized, so "1,5" is
            // rejected here while "1.5" passes.
            val priceLevel = priceInput!!.text.toString().toDoubleOrNull() ?: run {
                Toast.makeText(this, "Invalid Price Level Input", Toast.LENGTH_SHORT).show()
                return
            }

            val lastPriceVal = getNormalizedText(side.let {
                if (it == "buy") buyPriceView!!
                else sellPriceView!!
            }).replace(",", ".").toDouble()

            val decimalPlaces = market?.getPrcGenDecimalPlaces()?.toInt()!!
            // The minimum distance is the market's tick count times BetPer: 10 ticks at 0.0001
            // give 0.001, so from 1.2345 the band is 1.2335 to 1.2355 after rounding to the
            // market's decimal places.
            val minAlertDist = market?.getMinOpenOrderDisTicks()?.toDouble()!! * market?.getBetPer()?.toDouble()!!
            var minPrice = TradingManager.roundHalfUp(lastPriceVal - minAlertDist, decimalPlaces)
            var maxPrice = TradingManager.roundHalfUp(lastPriceVal + minAlertDist, decimalPlaces)

            // The band is inclusive at both ends, so with the band above a level of exactly 1.2335
            // is rejected and 1.2334 is accepted.
            if (priceLevel >= minPrice && priceLevel <= maxPrice) {
                ToastWrapper.makeTextWithDuration(
                    this,
                    "Value must be <= ${priceFormat!!.format(minPrice)} or value must be >= ${priceFormat!!.format(maxPrice)}",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            var levelType = 1 // limit: a buy below the ask, a sell at or above the bid
            //Check Last Price
            var lastOppositeSidePrice = if (side == "sell") {
                market?.getBid()?.toDouble()!!
            } else {
                market?.getAsk()?.toDouble()!!
            }

            // When getOppositeSide returns "1" (AtQuoteAtMarket "2") and a feed has supplied a
            // last price, that last price replaces the bid or ask as the reference.
            if (getOppositeSide() == "1" && lastPrice != 0.0) {
                lastOppositeSidePrice = lastPrice
            }

            //Determine PriceLevel Type
            val isStopLevel = if (side == "buy") {
                !(priceLevel < lastOppositeSidePrice)
            } else {
                priceLevel < lastOppositeSidePrice
            }

            // With a reference of 100, a buy at 95 stays a limit (1) and a buy at 105 becomes a
            // stop (2); a sell at 95 is a stop and a sell at 105 is a limit.
            if (isStopLevel) {
                levelType = 2 // stop: a buy at or above the ask, a sell below the bid
            }

            // Sent as the text "true" or "false".
            val isSell = side == "sell"

            // From here on, every exit must dismiss this dialog: both Retrofit callbacks and the
            // catch block call dismiss.
            LoadingDialogs.instance.show(this)

            val defaultCurrencyCode = TradingManager.getDefaultCurrencyCode()
            // The event is tracked before the request is sent, so it is counted even when the
            // server then rejects the alert.
            App.trackCustomEvent(
                "M Alert Created",
                mapOf("Market" to market!!.getMarketName())
            )

            // The level goes into exactly one of the two price arguments chosen by levelType, and
            // the other is sent as "0".
            val callback = App.apiClient.service.insertPriceAlert(
                PreferencesManager.getAccessToken(),
                TradingManager.getDefaultPlatformId(),
                defaultCurrencyCode,
                "1",
                market!!.getMarketID().toString(),
                "${market!!.getQuoteID()}",
                isSell.toString(),
                "0",
                levelType.toString(),
                "2",
                "2",
                if (levelType == 1) priceLevel.toString() else "0",
                if (levelType == 2) priceLevel.toString() else "0",
                "false",
                "false",
                "0",
                "0",
                "0"
            )

            // On Android, Retrofit delivers these callbacks on the main thread, so they can show
            // toasts and reload the list directly.
            callback.enqueue(object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    LoadingDialogs.instance.dismiss()
                    // A missing body, as on a non-2xx response, gets the generic error toast.
                    val body = response.body() ?: run {
                        ToastWrapper.makeTextWithDuration(context, "An error occurred. Please try again.", Toast.LENGTH_LONG).show()
                        return
                    }
                    // A status of "-1" is a server-side rejection; a message that contains the
                    // too-close text is shown as that fixed phrase, and any other message is shown
                    // as it came.
                    if (body.status == "-1") {
                        val msg = body.message
                        if(msg.contains(
                                "Incorrect alert price or price is too close"
                            )) {
                            ToastWrapper.makeTextWithDuration(context, "Incorrect alert price or price is too close",
                                Toast.LENGTH_LONG).show()
                        } else {
                            ToastWrapper.makeTextWithDuration(context, msg,
                                Toast.LENGTH_LONG).show()
                        }
                    } else {

                        ToastWrapper.makeTextWithDuration(context, "Alert created", Toast.LENGTH_LONG).show()
                        // The list is reloaded so the new alert appears.
                        loadAlerts()
                    }
                }

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    LoadingDialogs.instance.dismiss()
                    ToastWrapper.makeTextWithDuration(getContext(), "Network error. Please try again later", Toast.LENGTH_LONG).show()
                }
            })

        } catch (e: Exception) {
            // Covers any exception thrown while preparing the request, such as a null market field
            // or a shown price that cannot be parsed; dismiss is also called when the failure came
            // before the dialog was shown.
            LoadingDialogs.instance.dismiss()
            FirebaseCrashlytics.getInstance().recordException(e)
            ToastWrapper.makeTextWithDuration(context, "An error occurred. Please try again.", Toast.LENGTH_LONG).show()

        }
    }

    /**
     * Colors come from preferences, so PreferencesManager is set up first if needed;
     * Color.parseColor throws on a color string it cannot parse.
     */
    private fun applyWindowTheme() {

        if (!PreferencesManager.isInitialized()) {
            PreferencesManager.init(this)
        }

        val appbar = findViewById<AppBarLayout>(R.id.appbar)
        appbar.elevation = 0f
        window.navigationBarColor = Color.parseColor(PreferencesManager.getBackgroundColor())
        window.statusBarColor = Color.parseColor(PreferencesManager.getBackgroundColor())

        // The back arrow is tinted with the foreground color so it stays visible on the themed
        // toolbar.
        var backArrow = DrawableCompat.wrap(ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_back_24dp, null)!!)
        DrawableCompat.setTint(backArrow, Color.parseColor(PreferencesManager.getForegroundColor()))
        supportActionBar?.setHomeAsUpIndicator(backArrow)

        val backgroundDarkView = findViewById<View>(R.id.toolbar)
        val backgroundView = findViewById<View>(R.id.new_alert_button)
        backgroundDarkView.setBackgroundColor(Color.parseColor(PreferencesManager.getBackgroundColor()))
        backgroundView.setBackgroundColor(Color.parseColor(PreferencesManager.getBackgroundColor()))
    }

    /**
     * Asks for the alerts of the last 30 days up to today as yyyy-MM-dd strings in the device time
     * zone; Calendar.add rolls back across month ends, so 30 days before the 10th lands in the
     * previous month.
     */
    private fun loadAlerts() {

        val endDateTime = Calendar.getInstance().time
        val startCal = Calendar.getInstance()
        startCal.add(Calendar.DAY_OF_MONTH, -30)
        val startDateTime = startCal.time

        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val startDate = dateFormat.format(startDateTime)
        val endDate = dateFormat.format(endDateTime)

        val callback = App.apiClient.jsonService.getPriceAlert(
            PreferencesManager.getAccessToken(),
            TradingManager.getDefaultPlatformId(),
            "99",
            0,
            startDate,
            endDate
        )


        callback.enqueue(object : Callback<ArrayList<AlertInfo>> {
            override fun onResponse(call: Call<ArrayList<AlertInfo>>, response: Response<ArrayList<AlertInfo>>) {
                // A missing body leaves the current list unchanged, and onFailure ignores errors
                // as well, so a failed reload shows no message.
                val list = response.body() ?: return

                // Skip alerts with status 5
                list.removeIf { it.statusID == "5" }

                // Filtered and sorted with AlertComparator before setAlerts hands the list to the
                // adapter.
                Collections.sort(list, AlertComparator())
                alertAdapter!!.setAlerts(list)
            }

            override fun onFailure(call: Call<ArrayList<AlertInfo>>, t: Throwable) {}
        })

    }

    /**
     * setContentView must come before applyWindowTheme and the findViewById calls, and context
     * must be assigned before any callback calls getContext.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manage_alert)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        context = this
        applyWindowTheme()

        // The check is needed because onResume also registers, and EventBus throws when the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // This instance is used for the market lookup and is closed in onDestroy.
        realmConfig = RealmProvider.createRealmConfig(this)
        realm = Realm.getInstance(realmConfig)

        buyPriceView = findViewById(R.id.buy_price)
        sellPriceView = findViewById(R.id.sell_price)
        marketNameView = findViewById(R.id.market_name)
        priceInput = findViewById(R.id.price_level_input)
        createButton = findViewById(R.id.new_alert_button)
        sellButton = findViewById(R.id.sell_layout)
        buyButton = findViewById(R.id.buy_layout)

        sellButton?.isSelected = false
        buyButton?.isSelected = false
        alertList = findViewById(R.id.recycler_view)
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Keeps vertical scrolling from taking touches while an item animation runs.
        dragHelper = RecyclerViewTouchActionGuardManager()
        dragHelper?.setInterceptVerticalScrollingWhileAnimationRunning(true)
        dragHelper?.setEnabled(true)
        swipeHelper = RecyclerViewSwipeManager()
        alertAdapter = AlertAdapter(this, ArrayList<AlertInfo>())
        alertAdapter?.setOnItemClickListener(object : AlertAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val alert= alertAdapter?.getItem(position)
                // Only allow deleting ACTIVE alerts
                if(alert?.alertStatus=="Active"){
                    selectedAlert = alert
                    openContextMenu(view)

                }

            }
        })
        // Unlike a click, a long click selects an alert whatever its status.
        alertAdapter?.setOnItemLongClickListener(object : AlertAdapter.OnItemLongClickListener {
            override fun onItemLongClick(view: View, position: Int) {
                if (alertAdapter?.getItem(position) != null) {
                    selectedAlert = alertAdapter?.getItem(position)
                }
            }
        })
        alertAdapter?.setActionListener(AlertItemListener())
        // Only the wrapped adapter gets swipe support, so it is what gets set on the list below.
        alertAdapterHelper = swipeHelper?.createWrappedAdapter(alertAdapter!!)

        val alertItemAnim = SwipeDismissItemAnimator()
        // Change animations are off so item updates do not run alongside the swipe-dismiss
        // animation.
        alertItemAnim.setSupportsChangeAnimations(false)
        alertList?.layoutManager = layoutManager
        alertList?.adapter = alertAdapterHelper
        alertList?.itemAnimator = alertItemAnim
        dragHelper?.attachRecyclerView(alertList!!)
        swipeHelper?.attachRecyclerView(alertList!!)

        // A missing extra yields 0. The market is the stored row with its contract details: rows
        // made from the watchlist or a position lack them, and the ticket stores a full copy beside
        // them. If no such row matches the id, the activity finishes before any click handler is
        // set or alerts are loaded.
        marketId = intent?.getLongExtra("selected_market", 0)!!
        market = realm!!.where(Market::class.java).equalTo("MarketID", marketId).findAll()
            .firstOrNull { it.getBetPer() != "0" && it.getDisplayBetPer() != "0" }

        if(market == null) {
            Toast.makeText(context, "Market not available or expired. Please relog or try again.", Toast.LENGTH_SHORT).show()
            FirebaseCrashlytics.getInstance().recordException(Exception("Market not found in Manage Alert. MarketID: $marketId"))
            finish()
        } else {
            quoteId = market!!.getQuoteID()
            marketNameView?.text = market!!.getMarketName()

            // The lookup's filter already ensures both values are not "0", so on this path
            // priceFormat is always built.
            if(market!!.getBetPer() != "0" && market!!.getDisplayBetPer() != "0") {
                market!!.getPrcGenDecimalPlaces() == ""
                // The loop adds places minus one zeros to the first "0": with 5 places the pattern
                // is "0.00000", and with 0 or 1 the loop does not run and the pattern is "0.0".
                var numberLength = (market!!.getPrcGenDecimalPlaces()!!.toInt()-1)
                var decimalPlace = "0"
                while (numberLength > 0) {
                    decimalPlace += "0"
                    numberLength--
                }
                priceFormat = DecimalFormat("0."+decimalPlace)
            }

            // DecimalFormat uses the default locale's decimal separator, so commas are replaced to
            // keep the shown prices parseable in createAlert.
            buyPriceView!!.text = priceFormat!!.format(market!!.getAsk()!!.toDouble()).replace(",", ".")
            sellPriceView!!.text = priceFormat!!.format(market!!.getBid()!!.toDouble()).replace(",", ".")

            // Copies the shown bid into the input as the starting level, marks the sell side and
            // selects only the Sell button; the keyboard is hidden after the focus request.
            sellButton?.setOnClickListener {
                priceInput?.setText(sellPriceView?.text)
                side = "sell"
                buyButton?.isSelected = false
                sellButton?.isSelected = true
                priceInput?.isEnabled = true
                priceInput?.setTextAppearance(this, android.R.style.TextAppearance_Large)
                priceInput?.setTextColor(resources.getColor(R.color.white))
                priceInput?.requestFocus()
                val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(priceInput?.windowToken, 0)
            }

            buyButton?.setOnClickListener {
                priceInput?.setText(buyPriceView?.text)
                side = "buy"
                sellButton?.isSelected = false
                buyButton?.isSelected = true
                priceInput?.isEnabled = true
                priceInput?.setTextAppearance(this, android.R.style.TextAppearance_Large)
                priceInput?.setTextColor(resources.getColor(R.color.white))
                priceInput?.requestFocus()
                val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(priceInput?.windowToken, 0)            }

            // Only after a side is chosen does the permission check and createAlert run.
            createButton?.setOnClickListener {
                if(side == ""){
                    Toast.makeText(this, "Please select Sell or Buy button before creating an alert", Toast.LENGTH_LONG).show()
                } else {
                    createAlertWithPermission()
                }
            }

            loadAlerts()
        }
    }

    /**
     * The swipe manager and touch guard are released first, then the list's animator and adapter
     * are cleared, and then the whole wrapper chain is released.
     */
    override fun onDestroy() {

        // Detach helpers first
        if (swipeHelper != null) {
            swipeHelper!!.release()
            swipeHelper = null
        }

        if (dragHelper != null) {
            dragHelper!!.release()
            dragHelper = null
        }

        // Remove adapters
        alertList?.itemAnimator = null
        alertList?.adapter = null

        if (alertAdapterHelper != null) {
            WrapperAdapterUtils.releaseAll(alertAdapterHelper)
            alertAdapterHelper = null
        }

        layoutManager = null

        super.onDestroy()

        // Only the instance currently in realm is closed, which is whatever setRealm last stored.
        if (!realm!!.isClosed) {
            realm!!.close()
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }


    /**
     * With EventBus's default posting thread mode this runs on the thread that posted the event,
     * which is why view updates go through runOnUiThread.
     */
    @Subscribe
    fun onEvent(event: MarketFeedEvent?) {

        // Only the first feed whose quoteID matches is used; the loop breaks after it.
        val feeds: List<MarketFeed> = event?.getFeeds()!!

        for (feed in feeds) {

            if (feed.quoteID != quoteId) continue

            // update DB
            Realm.getDefaultInstance().use { backgroundRealm ->
                backgroundRealm.executeTransaction { realm ->
                    updateMarketFromFeed(feed, realm)
                }
            }

            // update UI on main thread
            if (feed.quoteID == quoteId) {
                runOnUiThread {
                    updatePriceViews(feed)
                }
            }

            break
        }


    }

    /**
     * Writes into the first Market row with the feed's QuoteID, storing the prices as strings;
     * with no such row nothing is written.
     */
    private fun updateMarketFromFeed(feed: MarketFeed, realm: Realm) {

        val market = realm.where(Market::class.java)
            .equalTo("QuoteID", feed.quoteID)
            .findFirst() ?: return

        market.setAsk(feed.ask.toString())
        market.setBid(feed.bid.toString())
        market.setHigh(feed.high.toString())
        market.setLow(feed.low.toString())
        market.setDailyChange(feed.daily.toString())
    }

    /**
     * When priceFormat is null, nothing is updated, not even lastPrice.
     */
    private fun updatePriceViews(feed: MarketFeed) {
        try {
            priceFormat?.run {
                buyPriceView!!.text = format(feed.ask).replace(",", ".")
                sellPriceView!!.text = format(feed.bid).replace(",", ".")
                lastPrice = feed.rawLast
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }


    /**
     * Maps AtQuoteAtMarket "1" to "2" and "2" to "1"; any other value, null included, gives "0".
     */
    private fun getOppositeSide(): String {
        if(market?.getAtQuoteAtMarket() != null &&  market?.getAtQuoteAtMarket() == "1") {
            return "2"
        } else if(market?.getAtQuoteAtMarket() != null &&  market?.getAtQuoteAtMarket() == "2") {
            return "1"
        }
        return "0"
    }

    /**
     * Returns the lateinit field, so it throws if called before onCreate assigns it.
     */
    fun getContext(): Context {
        return this.context
    }

    fun getAlertAdapter(): AlertAdapter? {
        return alertAdapter
    }

    fun getRealm(): Realm? {
        if (realm != null) {
            return realm
        }
        return null
    }

    fun getMarket(): Market? {
        return market
    }

    fun getNormalizedText(textView: TextView): String {
        return textView.text.toString().replace(",", ".")
    }

    fun setRealm(realm: Realm) {
        this.realm = realm
    }

    /**
     * The menu item is matched by its title text; super is called for every item, including after
     * the delete request has been sent.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {

        if(item.title == "Delete Alert"){
            LoadingDialogs.instance.show(this)
            App.apiClient.service.deletePriceAlert(
                PreferencesManager.getAccessToken(),
                TradingManager.getDefaultPlatformId(),
                selectedAlert!!.alertID
            ).enqueue(object : Callback<com.pribeza.finsamobile.rest.models.Response?> {
                override fun onResponse(
                    call: Call<com.pribeza.finsamobile.rest.models.Response?>?,
                    response: Response<com.pribeza.finsamobile.rest.models.Response?>?
                ) {
                    LoadingDialogs.instance.dismiss()
                    val responseObject = response?.body() ?: run {
                        ToastWrapper.makeTextWithDuration(getContext(), "Something wrong when trying to delete alert", Toast.LENGTH_LONG).show()
                        return
                    }

                    // This response's status is numeric, unlike the string status of the insert
                    // response.
                    if (responseObject.status == -1) {
                        ToastWrapper.makeTextWithDuration(getContext(), responseObject.message, Toast.LENGTH_LONG).show()
                    }
                    else {
                        ToastWrapper.makeTextWithDuration(getContext(), "Alert deleted", Toast.LENGTH_LONG).show()
                        App.trackCustomEvent(
                            "M Alert Deleted",
                            mapOf("Market" to getMarket()!!.getMarketName())
                        )
                        loadAlerts()
                    }
                }

                override fun onFailure(
                    call: Call<com.pribeza.finsamobile.rest.models.Response?>?,
                    t: Throwable?
                ) {
                    LoadingDialogs.instance.dismiss()
                    ToastWrapper.makeTextWithDuration(getContext(), "Something wrong when trying to delete alert", Toast.LENGTH_LONG).show()
                }
            })

        }

        return super.onContextItemSelected(item)
    }

    /**
     * Every options item, the up arrow included, closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    /**
     * Registers again after onStop, and asks the price connection to reconnect if it has dropped
     * so feeds resume.
     */
    override fun onResume() {
        super.onResume()

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        if (PriceConnectionHandler.instance != null && !PriceConnectionHandler.instance!!.isConnected) {
            PriceConnectionHandler.instance!!.reconnect()
        }
    }

    /**
     * Unregistering here means no feed updates the views or Realm while the activity is stopped.
     */
    override fun onStop() {
        super.onStop()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}

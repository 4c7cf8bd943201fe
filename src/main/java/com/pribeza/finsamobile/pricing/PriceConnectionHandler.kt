/*
 * Maintains one live price-feed connection for a trading account and publishes what arrives as
 * EventBus events. connectNext takes a factory and builds a streaming client plus a polling
 * client. connect wires the callbacks and sets a 5-second timer that starts the polling client
 * unless a connection reports success first. onConnected cancels that timer, makes the reporting
 * client current, and replays the account options and stored quote subscriptions. Failure and
 * disconnect callbacks schedule a one-second reconnect while autoReconnect is set and the network
 * is up; disconnect clears that flag.
 */
package com.pribeza.finsamobile.pricing

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.util.Log
import com.pribeza.finsamobile.App
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.AccountSummaryResponse
import com.pribeza.finsamobile.rest.models.MarketFeed
import com.pribeza.finsamobile.rest.models.OpenBet
import com.pribeza.finsamobile.rest.models.OpenBetsResponse
import com.pribeza.finsamobile.rest.models.OpenOrderResponse
import com.pribeza.finsamobile.rest.models.OpeningOrder
import com.pribeza.finsamobile.util.NetworkReconnector
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import com.pribeza.finsamobile.events.AccountSummaryEvent
import com.pribeza.finsamobile.events.CurrenciesEvent
import com.pribeza.finsamobile.events.MarketFeedEvent
import com.pribeza.finsamobile.events.OpenBetsEvent
import com.pribeza.finsamobile.events.OpenOrdersEvent
import java.lang.reflect.Type
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Building a handler also makes it the shared Companion.instance, so the newest handler replaces
 * any earlier one there.
 */
class PriceConnectionHandler(isDemo: Boolean, loginId: String, tradingAccountType: String, token: String, context: Context) {

    /**
     * Callbacks live here and take the handler as an argument, because each client's listeners are
     * bound per connect call with that call's isFallback value.
     */
    companion object {
        @JvmField
        var instance: PriceConnectionHandler? = null

        /**
         * The listener's first value arrives as mode and its second as connectionId. Cancelling
         * fallbackTimer first stops the 5-second fallback from starting once this client has
         * connected.
         */
        private fun onConnected(handler: PriceConnectionHandler, isFallback: Boolean, pricingClient: PricingClient, mode: String?, connectionId: String?) {
            Log.d("NPriceFeed", "$mode Connected to $connectionId")
            handler.fallbackTimer?.cancel()

            // A fallback that connects ends an unstable period; sendStableEvent only tracks an
            // event if sendUnstableEvent marked one.
            if (isFallback) {
                handler.sendStableEvent()
            }

            handler.connectedEndpoint = connectionId
            handler.currentConnection = pricingClient
            handler.currentConnection?.connectionId = connectionId ?: ""
            // lastConnectionId is handed to the factories by connectNext as previousConnectionId
            // for the next clients built.
            handler.lastConnectionId = connectionId

            pricingClient.setPriceListener { connMode, message, details -> onPriceMessage(handler, connMode, message, details) }
            pricingClient.setAccountSummaryListener { connMode, message -> onAccountSummary(connMode, message) }
            pricingClient.setAccountDetailsListener { connMode, message -> onAccountDetails(pricingClient, handler, connMode, message) }
            // A copy is sent, so later setSubscribeTo calls change only the handler's own map and
            // reach this client through sendAccountSubscriptions.
            pricingClient.sendOptions(handler.copyAccountSubscriptions())

            Log.d("NPriceFeed", "${pricingClient.mode} Subscribing quotes num: ${handler.quoteSubscriptions.size}")
            // Every stored subscription is resent, including ones added while no client was
            // connected, since subscribeQuote only stores them in that case.
            for (priceMessage in handler.quoteSubscriptions) {
                pricingClient.sendSubscription(priceMessage)
            }

            // The state becomes "connected" only after the replay, so direct sends from
            // subscribeQuote and the account setters begin from this point on.
            handler.setConnectionState("connected", pricingClient.mode)
        }

        /**
         * A message that fails to parse is logged and dropped; the exception never reaches the
         * client, and later messages are still handled.
         */
        private fun onPriceMessage(handler: PriceConnectionHandler, mode: String?, message: String?, details: String?) {
            if (message != null) {
                try {
                    EventBus.getDefault().post(MarketFeedEvent(handler.parseMarketFeeds(message)))
                } catch (e: Exception) {
                    Log.e("NPriceFeed", "$mode Failed to handle price: $message, $details", e)
                }
            }
        }

        /**
         * Each value is read with getString, so one missing key throws and no AccountSummaryEvent
         * is posted for that message.
         */
        private fun onAccountSummary(mode: String?, message: String?) {
            if (message != null) {
                try {
                    val json = JSONObject(message)
                    val response = AccountSummaryResponse()
                    response.accountBalance = json.getString("AccountBalance")
                    response.creditAllocation = json.getString("Credit")
                    response.fundedPercentageString = json.getString("FundedPercentageString")
                    response.initialMargin = json.getString("Margin")
                    response.openPL = json.getString("OpenPnLQuote")
                    response.accountPosition = json.getString("AccountValuation")
                    EventBus.getDefault().post(AccountSummaryEvent(response))
                } catch (e: Exception) {
                    Log.e("NPriceFeed", "$mode Failed to handle account summary: $message", e)
                }
            }
        }

        /**
         * A snapshot for the current client replaces the open bets, currencies and opening orders
         * held both here and in TradingManager. A section whose Records text is empty keeps its
         * old data and posts no event.
         */
        private fun onAccountDetails(pricingClient: PricingClient, handler: PriceConnectionHandler, mode: String?, message: String?) {
            if (message != null) {
                try {
                    var json = JSONObject(message)
                    // The payload may be wrapped in a "d" object; both the wrapped and bare forms
                    // are accepted.
                    if (json.has("d")) {
                        json = json.getJSONObject("d")
                    }

                    // details for another client close this connection
                    if (json.getString("ClientId") != PreferencesManager.getClientId()) {
                        pricingClient.close()
                        return
                    }

                    // All three sections are read before any is used, so if any one is missing the
                    // whole message is dropped, including the parts that were valid.
                    val currencies = json.getJSONObject("Currencies").getString("Records")
                    val positions = json.getJSONObject("Positions").getString("Records")
                    val orders = json.getJSONObject("OpeningOrders").getString("Records")

                    if (positions.isNotEmpty()) {
                        val listType: Type = object : TypeToken<ArrayList<OpenBet>>() {}.type
                        // Every quoted "-" value becomes "0" across the positions text before Gson
                        // reads it, so {"x":"-"} is parsed as {"x":"0"}.
                        val positionsJson = positions.replace("\"-\"", "\"0\"")
                        val bets = Gson().fromJson<ArrayList<OpenBet>>(positionsJson, listType)
                        handler.openBets = bets
                        val response = OpenBetsResponse()
                        response.openBets = bets

                        if (TradingManager.openBets == null) {
                            TradingManager.openBets = LinkedHashMap()
                        }
                        // The map is created on first use and cleared on each snapshot, so
                        // positions closed since the last message disappear from it.
                        TradingManager.openBets!!.clear()
                        // bets, handler.openBets and response.openBets are the same list, so this
                        // sort also orders the posted event and sets the map's insertion order.
                        Collections.sort(handler.openBets)
                        val openBetList = handler.openBets
                        if (openBetList != null) {
                            for (bet in openBetList) {
                                // Total rows stay in the posted list but are kept out of the map,
                                // which is keyed by positionID; a duplicate ID keeps the last bet.
                                if (!bet.isTotal) {
                                    TradingManager.openBets!!.put(bet.positionID, bet)
                                }
                            }
                        }
                        EventBus.getDefault().post(OpenBetsEvent(response))
                    }

                    if (currencies.isNotEmpty()) {
                        // Currencies have no model type, so Gson yields its generic maps, lists
                        // and numbers for each record.
                        val listType: Type = object : TypeToken<ArrayList<Any>>() {}.type
                        val currencyList = Gson().fromJson<ArrayList<Any>>(currencies, listType)
                        handler.positions = currencyList
                        EventBus.getDefault().post(CurrenciesEvent(currencyList))
                    }

                    if (orders.isNotEmpty()) {
                        val listType: Type = object : TypeToken<ArrayList<OpeningOrder>>() {}.type
                        val orderList = Gson().fromJson<ArrayList<OpeningOrder>>(orders, listType)
                        handler.openingOrders = orderList

                        if (TradingManager.openingOrders == null) {
                            TradingManager.openingOrders = LinkedHashMap()
                        }
                        TradingManager.openingOrders!!.clear()
                        val openingOrderList = handler.openingOrders
                        if (openingOrderList != null) {
                            for (order in openingOrderList) {
                                // Orders are keyed by orderID after the map is cleared; duplicate
                                // IDs keep the last order in the list.
                                TradingManager.openingOrders!!.put(order.orderID, order)
                            }
                        }

                        val response = OpenOrderResponse()
                        response.setOpeningOrders(orderList)
                        EventBus.getDefault().post(OpenOrdersEvent(response))
                    }
                } catch (e: Exception) {
                    Log.e("NPriceFeed", "$mode Failed to handle account details: $message", e)
                }
            }
        }

        /**
         * autoReconnect is read before disconnect() clears it, then restored, so the retry reuses
         * the same client and its fallback as a primary connection. A failed fallback is never
         * retried here, and nothing happens if no client is current.
         */
        private fun onAuthenticationFailed(handler: PriceConnectionHandler, isFallback: Boolean, fallbackPricingClient: PricingClient?, mode: String?) {
            Log.d("NPriceFeed", "${handler.currentConnection?.mode} Disconnected Authentication Fail")
            handler.setConnectionState("disconnected", mode)
            val shouldReconnect = handler.autoReconnect
            handler.disconnect()

            if (shouldReconnect && !isFallback) {
                handler.autoReconnect = true
                Log.d("NPriceFeed", "${handler.currentConnection?.mode} Reconnecting")
                val current = handler.currentConnection
                if (current != null) {
                    handler.connect(current, fallbackPricingClient, false)
                }
            }
        }

        /**
         * A retry is scheduled only if reconnecting is enabled, the network is up, autoReconnect
         * is set and the state is not "connecting". Otherwise the failure count is reset and the
         * state is left as "disconnected".
         */
        private fun onConnectionFailed(handler: PriceConnectionHandler, isFallback: Boolean, mode: String?, exception: Exception) {
            Log.d("NPriceFeed", "$mode Failed to connect: ${exception.message}")
            handler.setConnectionState("disconnected", mode)

            if (NetworkReconnector.reconnectEnabled && NetworkReconnector.isNetworkAvailable(handler.context)) {
                if (handler.autoReconnect && handler.connectionStatus != "connecting") {
                    Log.d("NPriceFeed", "$mode failed to connect. Reconnect will be attempted in 1 second.")
                    scheduleReconnect(handler, isFallback)
                }
                return
            }

            handler.consecutiveFailures = 0
        }

        private fun onDisconnected(handler: PriceConnectionHandler, isFallback: Boolean, mode: String?, reason: String?) {
            Log.d("NPriceFeed", "$mode Disconnected: $reason")

            // Only an active connection, one not already "connecting" or "disconnected", is
            // retried. A close that follows disconnect() finds autoReconnect false and falls
            // through to the plain closed path. If the network is down, the method returns with
            // the state unchanged.
            if (handler.autoReconnect && handler.connectionStatus != "connecting" && handler.connectionStatus != "disconnected") {
                if (NetworkReconnector.reconnectEnabled && NetworkReconnector.isNetworkAvailable(handler.context)) {
                    Log.d("NPriceFeed", "$mode disconnected. Reconnect will be attempted in 1 second.")
                    handler.setConnectionState("disconnected", reason)
                    scheduleReconnect(handler, isFallback)
                }
                return
            }

            Log.d("NPriceFeed", "$mode is closed. Id: $reason")
            handler.setConnectionState("disconnected", reason)
            handler.consecutiveFailures = 0
        }

        /**
         * A new single-use Timer is made for each reconnect, and cancelling it in finally ends its
         * thread even if the task throws.
         */
        private fun scheduleReconnect(handler: PriceConnectionHandler, isFallback: Boolean) {
            val timer = Timer()
            val task = createReconnectTask(handler, isFallback)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    try {
                        task.run()
                    } finally {
                        timer.cancel()
                    }
                }
            }, 1000)
        }

        // Closes the current connection, or moves on to the next factory when there is none
        private fun createReconnectTask(handler: PriceConnectionHandler, isFallback: Boolean): TimerTask {
            // With no current client this only acts for a fallback, by moving to the next factory;
            // a primary with no client is left alone.
            return object : TimerTask() {
                override fun run() {
                    val current = handler.currentConnection
                    if (current != null) {
                        current.close()
                    } else if (isFallback) {
                        handler.connectNext()
                    }
                    cancel()
                }
            }
        }
    }

    /**
     * accountId and accountType are passed unchanged to every client the factory creates.
     */
    private val accountId: String
    private val accountType: String

    private val context: Context
    private val sampleIntervalSeconds = 10.0

    private val baseUrl: String
    /**
     * websocketUrl and baseUrl are fixed in init and captured by the factory for each new client.
     */
    private var websocketUrl: String
    private var accessToken: String

    //A list which keeps track of quotes subscribed via this ConnectionHandler
    private var quoteSubscriptions: ArrayList<PriceMessage>

    //Keeps track of account subscriptions. Will have keys:
    // * SubscribeToAccountDetails
    // * SubscribeToAccountSummary
    private var accountSubscriptions: HashMap<String, Any>

    private var pendingFactories: MutableList<ConnectionFactory>
    private var connectionFactories: List<ConnectionFactory>
    /**
     * Index into connectionFactories used by connectNext; it wraps to 0 after the last factory.
     */
    private var factoryIndex: Int

    private var currentConnection: PricingClient? = null
    /**
     * Only ever reset to 0 by the failure and disconnect callbacks.
     */
    private var consecutiveFailures: Int
    private var lastConnectionId: String? = null
    /**
     * Holds "disconnected", "connecting" or "connected" and gates every send and reconnect
     * decision in this class.
     */
    private var connectionStatus: String? = null
    private var connectionMedium: String? = null
    /**
     * Set by connectNext and by the auth-failure retry, cleared by disconnect; the callbacks
     * reconnect only while it is true.
     */
    private var autoReconnect: Boolean

    private var openBets: ArrayList<OpenBet>? = null
    private var positions: ArrayList<Any>? = null
    private var openingOrders:ArrayList<OpeningOrder>? = null

    private var connectedEndpoint: String?

    private var fallbackTimer: Timer? = null

    /**
     * Pairs the stable and unstable events so each is tracked once per change of state, never
     * twice in a row.
     */
    private var connectionUnstable = false

    init {
        quoteSubscriptions = arrayListOf()
        accountSubscriptions = hashMapOf()
        pendingFactories = mutableListOf()
        factoryIndex = 0
        consecutiveFailures = 0
        autoReconnect = false
        connectedEndpoint = null

        accountId = loginId
        accountType = tradingAccountType

        this.context = context
        Companion.instance = this

        this.accessToken = token

        //ENV
        val environment:String = if (isDemo) "DEMO" else "PROD"

        // Any environment name not listed here throws IllegalArgumentException, which aborts
        // construction before instance is used.
        this.baseUrl = when (environment.uppercase(Locale.getDefault())) {
            "PROD" -> context.getString(R.string.price_api_url_live)
            "DEMO" -> context.getString(R.string.price_api_url_demo)
            "STG" -> "https://dev-api.broker.example"
            else -> {
                Log.d("NPriceFeed", "Invalid environment")
                throw IllegalArgumentException("Invalid environment")
            }
        }

        Log.d("NPriceFeed", "ConnectionProxy has been created. Environment: $environment")

        // Non-PROD, non-DEMO environments derive the stream URL from baseUrl by swapping the https
        // scheme for wss.
        websocketUrl = when (environment) {
            "PROD" -> context.getString(R.string.price_stream_url_live)
            "DEMO" -> context.getString(R.string.price_stream_url_demo)
            else -> baseUrl.replace("https://", "wss://")
        }

        // Holds a single factory, so connectNext always uses index 0. Each client is built from
        // the previous connection id and fixed URLs.
        connectionFactories = buildList {
            add(object : ConnectionFactory {
                override fun createPollingConnection(previousConnectionId: String?): PricingClient {
                    return PollingPricingClient(previousConnectionId, baseUrl, accountId, accountType)
                }

                override fun createWebSocketConnection(previousConnectionId: String?): PricingClient {
                    return PriceStreamClient(previousConnectionId, websocketUrl, accountId, accountType)
                }
            })
        }

        setConnectionState("disconnected", null)
        Log.d("NPriceFeed", "Websocket: $websocketUrl")
        Log.d("NPriceFeed", "Polling URL: $baseUrl")
    }

    private fun copyAccountSubscriptions(): HashMap<String, Any> {
        return HashMap(accountSubscriptions)
    }

    /**
     * Both this handler's state and the client's own flag must agree; a client that dropped
     * without a callback yet reads as not connected.
     */
    val isConnected: Boolean
        get() = connectionStatus == "connected" && currentConnection?.isConnected() == true

    val isConnecting: Boolean
        get() = connectionStatus == "connecting"

    @Throws(Exception::class)
    fun parseMarketFeeds(message: String): ArrayList<MarketFeed> {
        // Keyed by quoteID, but only one feed is built per message, so the returned list always
        // has one element.
        val marketFeeds = LinkedHashMap<String, MarketFeed>()

        val fields = message.split(",").toTypedArray()

        val marketFeed = MarketFeed()

        // first 9 must be present. An exception here is passed to the caller, so no feed is built
        // from a partial message.
        marketFeed.quoteID = fields[0].toLong()
        marketFeed.bid = parseDoubleField(fields, 1)
        marketFeed.ask = parseDoubleField(fields, 2)
        marketFeed.daily = parseDoubleField(fields, 3)
        marketFeed.arrow = fields[4]
        // Only the exact text "1" marks the quote tradable; anything else is false.
        marketFeed.isTradable = fields[5] == "1"
        val high = fields[6]
        val low = fields[7]
        marketFeed.high = if (high == "*") java.lang.Double.NaN else high.toDouble()
        marketFeed.low = if (low != "*") low.toDouble() else java.lang.Double.NaN
        marketFeed.encryptedMessage = fields[8]

        // Trailing fields are optional. A bad value in field 9 throws before field 10 is read,
        // leaving both at MarketFeed's defaults.
        try {
            marketFeed.callOnly = parseIntField(fields, 9)
            marketFeed.rawLast = parseDoubleField(fields, 10)
        } catch (ignore: Exception) {
        }

        marketFeeds[marketFeed.quoteID.toString()] = marketFeed

        return ArrayList(marketFeeds.values)
    }

    /**
     * Returns NaN for "*" or for an index past the end; any other text that is not a number throws
     * NumberFormatException.
     */
    private fun parseDoubleField(fields: Array<String>, index: Int): Double {

        if (index < fields.size) {

            val field = fields[index]

            if (field == "*") {
                return java.lang.Double.NaN
            }

            return field.toDouble()
        }

        return java.lang.Double.NaN
    }

    /**
     * Returns 0 for "*" or for a missing index; any other text that is not an integer throws
     * NumberFormatException.
     */
    private fun parseIntField(fields: Array<String>, index: Int): Int {

        if (index < fields.size) {

            val field = fields[index]

            if (field == "*") {
                return 0
            }

            return field.toInt()
        }

        return 0
    }

    /**
     * Reuses the same client rather than a new one from a factory. It is skipped before the first
     * connection and while connecting.
     */
    fun reconnect() {
        if (currentConnection != null && connectionStatus != "connecting") {
            Log.d("NPriceFeed", "Reconnecting")
            currentConnection?.close()
            currentConnection?.connect()
        }
    }


    /**
     * Sends nothing unless connected; in that case onConnected delivers the stored options on the
     * next connection.
     */
    fun sendAccountSubscriptions() {
        if (currentConnection != null && connectionStatus == "connected") {
            val options = HashMap(accountSubscriptions)
            currentConnection?.sendOptions(options)
        }
    }

    fun setSubscribeToAccountDetails(subscribe: Boolean) {
        accountSubscriptions["SubscribeToAccountDetails"] = subscribe
        sendAccountSubscriptions()
    }

    fun setSubscribeToAccountSummary(subscribe: Boolean) {
        accountSubscriptions["SubscribeToAccountSummary"] = subscribe
        sendAccountSubscriptions()
    }

    /**
     * The flag is not stored here, so a pause requested while not connected is lost, and a new
     * client starts unpaused.
     */
    fun setPaused(paused: Boolean) {
        if (currentConnection != null && connectionStatus == "connected") {
            currentConnection?.paused = paused
        }
    }

    /**
     * Subscriptions are unique per quote id in the "Sampled" group. A repeat call does nothing,
     * even though a message is built before the check.
     */
    fun subscribeQuote(quotesId: Int) {

        val priceMessage = PriceMessage(quotesId.toLong(), "Sampled", "subscribe")

        if (findQuoteSubscription(quotesId.toString(), "Sampled") == null) {

            quoteSubscriptions.add(priceMessage)

            if (currentConnection != null && connectionStatus == "connected") {
                currentConnection?.sendSubscription(priceMessage)
            }
        }
    }

    /**
     * The stored message itself is switched to "unsubscribe" before it is sent, then dropped from
     * the list so reconnects no longer replay it.
     */
    fun unsubscribeQuote(quotesId: Int) {

        val priceMessage = findQuoteSubscription(quotesId.toString(), "Sampled")

        if (priceMessage != null) {
            priceMessage.action = "unsubscribe"

            if (currentConnection != null && connectionStatus == "connected") {
                currentConnection?.sendSubscription(priceMessage)
            }

            quoteSubscriptions.remove(priceMessage)
        }
    }

    /**
     * Both clients come from the same factory with the last connection id. A creation error is
     * recorded and the index still advances, so the next call moves on.
     */
    fun connectNext() {
        autoReconnect = true
        try {
            val factory = connectionFactories[factoryIndex]
            connect(factory.createWebSocketConnection(lastConnectionId), factory.createPollingConnection(lastConnectionId),false)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        factoryIndex += 1
        if (factoryIndex >= connectionFactories.size) {
            factoryIndex = 0
        }
    }

    /**
     * With a fallback client given, a 5-second timer starts it unless onConnected cancels the
     * timer first. The fallback is started with no fallback of its own, so it never chains
     * further.
     */
    private fun connect(priceConnection: PricingClient, fallbackPricingClient: PricingClient?, isFallback: Boolean) {

        if (fallbackPricingClient != null) {

            try {

                fallbackTimer = Timer()

                fallbackTimer?.schedule(object : TimerTask() {
                    override fun run() {

                        // The unstable event is tracked only when a primary connection times out,
                        // not when a fallback does.
                        if (!isFallback) {
                            sendUnstableEvent()
                        }

                        connect(fallbackPricingClient, null, true)
                    }
                }, 5000)
            } catch (e: Exception) {
                Log.e("NPriceFeed", "Failed to create fallback connection: ${e.message}")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        val self = this

        // The listeners capture isFallback, so later callbacks know whether this client was the
        // fallback.
        priceConnection.setConnectedListener { connId, url -> onConnected(self, isFallback, priceConnection, connId, url) }
        priceConnection.setAuthenticationFailListener { connId -> onAuthenticationFailed(self, isFallback, fallbackPricingClient, connId) }
        priceConnection.setFailedToConnectListener { connId, exception -> onConnectionFailed(self, isFallback, connId, exception) }
        priceConnection.setDisconnectedListener { connId, reason -> onDisconnected(self, isFallback, connId, reason) }

        Log.d("NPriceFeed", "${priceConnection.mode} Starting ${if (isFallback) "fallback " else ""}connection")
        // The token must be set before connect(), and the state becomes "connecting" once
        // connect() has been called.
        priceConnection.token = accessToken
        priceConnection.connect()
        setConnectionState("connecting", "")
    }

    fun disconnect() {
        Log.d("NPriceFeed", "Disconnecting")

        // Clearing autoReconnect first makes the disconnect callback that follows take its
        // non-retry path.
        autoReconnect = false
        currentConnection?.close()
    }

    //Helpers
    private fun setConnectionState(state:String, medium:String?) {
        connectionStatus = state
        connectionMedium = medium
    }

    /**
     * Returns "WiFi", a cellular generation from "2G" to "5G", "Cellular" for other mobile types,
     * "Unknown" for other transports, and "None" when offline.
     */
    private fun getNetworkType(): String {

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = connectivityManager.activeNetworkInfo
        if (activeNetwork != null) {

            // connected to the internet
            val networkType = activeNetwork.type
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                return "WiFi"
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {

                val mobileNetwork = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                val networkClass = mobileNetwork.dataNetworkType

                return when (networkClass) {
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE -> "2G"
                    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
                    TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                    TelephonyManager.NETWORK_TYPE_NR -> "5G"
                    else -> "Cellular"
                }
            }

            return "Unknown"
        }

        return "None"
    }

    /**
     * Tracks the event only after an unstable period and resets the flag first. A tracking error
     * is logged and does not undo the reset.
     */
    private fun sendStableEvent() {

        if (!connectionUnstable) {
            return
        }

        connectionUnstable = false
        try {

            App.trackEvent("M Connection Became Stable", mapOf(
                Pair("ConnectionType", getNetworkType())
            ))
        } catch (e: Exception) {
            Log.e("NPriceFeed", "Failed to send stable connection event", e)
        }
    }

    /**
     * The flag is set before tracking, so a failed tracking call still suppresses repeats until
     * the connection becomes stable.
     */
    private fun sendUnstableEvent() {

        if (connectionUnstable) {
            return
        }

        connectionUnstable = true

        try {
            App.trackEvent("M Connection Unstable", mapOf(
                Pair("ConnectionType", getNetworkType())
            ))
        } catch (e: Exception) {
            Log.e("NPriceFeed", "Failed to send unstable connection event", e)
        }
    }

    /**
     * Matches on the quote id as text and on the exact group. Concurrent changes or null entries
     * end the search early and return null, which subscribeQuote treats as not subscribed.
     */
    private fun findQuoteSubscription(quotesId: String, pricingGroupID: String): PriceMessage? {

        try {
            for (item in quoteSubscriptions) {

                if (item.quoteId.toString() == quotesId && item.priceGrouping == pricingGroupID) {
                    return item
                }
            }
        } catch (e: ConcurrentModificationException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Builds the polling and streaming clients for one endpoint, each from the previous connection
     * id.
     */
    interface ConnectionFactory {
        fun createPollingConnection(previousConnectionId: String?): PricingClient
        fun createWebSocketConnection(previousConnectionId: String?): PricingClient
    }
}

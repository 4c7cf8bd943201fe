/*
 * Drives the app's main screen: one layout whose watchlist, trade (positions and orders), history,
 * signal, chart and settings panels are switched by selectTab. Startup runs onCreate and then
 * either refreshSession or finishSetup, which opens the price connection and fetches watchlists.
 * applyWatchlists leads to loadPopularMarkets, whose successful reply reaches handleMarketList and
 * then setupMainView to bind the watchlist. Market rows live in Realm, while open positions and
 * orders live in TradingManager's static maps, which the EventBus handlers update from price
 * ticks. The activity leaves EventBus in onPause and rejoins in onResume, and two scheduled
 * executors refresh trade data and reconnect a silent price feed.
 */
package com.pribeza.finsamobile;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidadvance.topsnackbar.TSnackbar;
import com.pribeza.finsamobile.adapters.AccountSelectionAdapter;
import com.pribeza.finsamobile.adapters.OrderAdapter;
import com.pribeza.finsamobile.adapters.PositionAdapter;
import com.pribeza.finsamobile.pricing.PriceConnectionHandler;
import com.pribeza.finsamobile.rest.models.AccountSummaryResponse;
import com.pribeza.finsamobile.rest.models.LoginResponse;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.MarketBrief;
import com.pribeza.finsamobile.rest.models.MarketFeed;
import com.pribeza.finsamobile.rest.models.MarketListResponse;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.OpenBetsResponse;
import com.pribeza.finsamobile.rest.models.OpeningOrder;
import com.pribeza.finsamobile.rest.models.SignalDPOrderResponse;
import com.pribeza.finsamobile.rest.models.User;
import com.pribeza.finsamobile.rest.models.WatchlistInfo;
import com.pribeza.finsamobile.rest.models.tradenation.Backend;
import com.pribeza.finsamobile.rest.models.tradenation.TradingAccount;
import com.pribeza.finsamobile.signals.SignalService;
import com.pribeza.finsamobile.signals.models.SignalMarket;
import com.pribeza.finsamobile.util.NetworkReconnector;
import com.pribeza.finsamobile.util.NetworkUtils;
import com.pribeza.finsamobile.util.NumberParser;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.RealmProvider;
import com.pribeza.finsamobile.util.SelectionHolder;
import com.pribeza.finsamobile.util.SessionValidator;
import com.pribeza.finsamobile.util.TradingManager;
import com.pribeza.finsamobile.view.TabMenuView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.melvinia.beacon.Beacon;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.posthog.PostHog;

import com.pribeza.finsamobile.rest.ApiErrorException;
import com.pribeza.finsamobile.rest.ApiMessageException;

import com.pribeza.finsamobile.events.ConnectionStateEvent;
import com.pribeza.finsamobile.events.OpenBetsEvent;
import com.pribeza.finsamobile.events.OpenOrdersEvent;
import com.pribeza.finsamobile.events.SocketDisconnectedEvent;

import com.pribeza.finsamobile.events.AccountSummaryEvent;
import com.pribeza.finsamobile.events.EmptyEvent;
import com.pribeza.finsamobile.events.MarketFeedEvent;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jonathanfinerty.once.Once;

import app.login.LoginRepository;
import app.login.LoginStateManager;

import app.adapter.MarketAdapter;
import app.adapter.SignalMarketAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;


import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Several helpers are constructed with this activity (MarketSpinnerListener,
 * MarketGroupResponseCallback, SignalLoadCallback, LogoutCallback, DeleteOrderCallback), and most
 * fields are package-visible rather than private. The SearchView query callbacks return false and
 * onClose only rebuilds the toolbar, so no search filtering happens in this class.
 */
public class MainActivity extends ConnectionAwareActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Lists watchlist names: applyWatchlists fills it from TradingManager.currencyLabels, whose
     * first entry is the default watchlist and whose last is the add-watchlist item.
     */
    MaterialSpinner currencySpinner;
    /**
     * Configuration for the main-thread Realm below; loadMarkets, loadPopularMarkets, the
     * open-orders handler and setupWatchlistAdapter reopen realm with it whenever they find it
     * closed.
     */
    RealmConfiguration realmConfig;
    /**
     * The activity's own Realm, opened in onCreate on the main thread and closed in onDestroy. The
     * feed handler and onDestroy's cleanup thread open their own instances instead, because a
     * Realm instance is bound to the thread that opened it.
     */
    Realm realm;
    /**
     * Set to this in onCreate; used where a Context is needed inside listeners, such as the
     * account dialog's toast and the snackbar colour lookup.
     */
    Context activityContext;

    private TabMenuView tabMenu;

    RecyclerView signalRecycler;

    RecyclerView watchlistRecycler;

    RecyclerView positionsRecycler;
    /**
     * Saved RecyclerView layout state. The positions handler saves and restores it around each
     * data swap, and setupWatchlistAdapter reuses the same field for the watchlist's scroll
     * position.
     */
    Parcelable positionsListState;
    /**
     * Stays null until the first OpenBetsEvent that is not an error result; that event creates the
     * adapter and wires its context-menu listeners, and later events only swap its data.
     */
    PositionAdapter positionAdapter = null;

    RecyclerView ordersRecycler;

    private RecyclerView.LayoutManager signalLayoutManager;
    SignalMarketAdapter signalAdapter;
    /**
     * Holds the last snackbar from showSnackbar so the connection handler and each price tick can
     * dismiss it.
     */
    TSnackbar snackbar;

    /**
     * The banner view added by showMigrationBanner; dismissMigrationBanner removes it from its
     * parent and clears this field.
     */
    private View migrationBanner;

    /**
     * Set by the first handleMarketList call so later popular-list replies are not merged again;
     * the settings withdraw listener clears it for a full reload. While false, a regained network
     * connection reconnects the price socket without the Reconnecting snackbar.
     */
    private boolean marketListLoaded = false;

    private EventBus eventBus = EventBus.getDefault();
    /**
     * Created in finishSetup; selectTab(2), the history range buttons and the withdraw listener
     * call it, so every history action assumes finishSetup has already run.
     */
    private TransactionHistoryPresenter historyLoader;
    private SettingsPresenter preferenceObserver;
    private SignalService signalService;


    /**
     * Panel currently shown, numbered as in selectTab: 0 watchlist, 1 trade, 2 history, 3
     * settings, 4 chart, 5 signal. The feed handler reads it to choose which list to notify, and
     * selectTab compares against it before starting the trade refresh.
     */
    int currentTab = 0;
    /**
     * Trade sub-tab: 0 positions, 1 orders. It chooses which list the scheduled trade refresh and
     * the feed handler update.
     */
    int subTab = 0;
    /**
     * Read only by the feed handler: while true, ticks on the trade tab still change the model but
     * notify no rows.
     */
    boolean pendingRefresh = false;

    /**
     * Index into TradingManager.currencyLabels. Slot 0 is always the default watchlist, so 0 is
     * the fallback whenever the list shrinks.
     */
    int selectedWatchlistIndex = 0;
    /**
     * Key into TradingManager.openBets recorded by the positions adapter's listener when a row is
     * touched; the context menu looks it up again because the map may have been replaced since.
     * The empty start value matches no position, so an early menu action shows the
     * changed-position toast.
     */
    String selectedPositionKey = "";
    /**
     * Order id recorded by the orders adapter's touch listener, looked up again in
     * TradingManager.openingOrders when a context-menu action runs.
     */
    String selectedOrderId = "";

    /**
     * Set by loadPopularMarkets when Realm already holds markets of the current trading type;
     * handleMarketList then merges the popular list market by market instead of copying it in
     * whole.
     */
    private boolean hasLocalMarkets = false;
    /**
     * Limits validateCurrencyList to one invalid-currency dialog per activity instance, however
     * many currency codes fail the check.
     */
    private boolean currencyDialogShown = false;
    ArrayList<AccountSummaryResponse> accountSummaries = new ArrayList<>();
    /**
     * True only for the TN app code on a live account, as decided in finishSetup. buildTabItems
     * then adds the signal tab, and finishSetup loads the news widget, signal list and daily
     * report; it must be settled before setupTabMenu runs.
     */
    boolean showSignalTab = false;
    /**
     * Stops handleSignalLink from running again; it is cleared after a market screen is opened
     * from the link or once showSignalLinkDialog has shown its dialog.
     */
    boolean signalLinkHandled = false;
    boolean paused = false;
    /**
     * Empty until fetchFcmToken's task succeeds; refreshSession sends whatever value the field
     * holds at the moment it starts the login.
     */
    private String fcmToken = "";

    /**
     * Positions within markets to delete from Realm when the watchlist adapter is first created;
     * setupWatchlistAdapter sorts them from high to low before deleting.
     */
    List<Integer> hiddenMarketIndexes = new ArrayList<>();

    private LoginStateManager sessionHelper;
    /**
     * Used by refreshSession to log in again when onCreate finds no stored access token or login
     * response.
     */
    private LoginRepository loginRepository;

    private static boolean settingsReset;
    /**
     * Set in onCreateOptionsMenu. selectTab rebuilds it only when it is not null, while
     * resetToolbar uses it directly and so requires the menu to exist already.
     */
    Menu optionsMenu;
    /**
     * Live Realm results for the selected watchlist and trading type, sorted by Order; loadMarkets
     * replaces it. The watchlist adapter, the market click listener, MarketSubscribeTask and
     * refreshMarketPrices all read this same field, so replacing it changes what each of them
     * sees.
     */
    RealmResults<Market> markets;

    /**
     * Stores the pushed account summary in the shared TradingManager field, then redraws on the
     * main thread, because EventBus delivers on the posting thread by default and updateSummaryBar
     * touches views.
     */
    @Subscribe
    public void onEvent(AccountSummaryEvent event) {
        TradingManager.accountSummary = event.getSummary();
        runOnUiThread(this::updateSummaryBar);
    }

    /**
     * Reacts to network state. On loss a red snackbar appears; on return the snackbar is dismissed
     * and, if a price handler exists but is not connected, it reconnects. The orange Reconnecting
     * notice appears only once the market list has been loaded.
     */
    @Subscribe
    public void onEvent(ConnectionStateEvent event) {
        if (!event.connected) {
            showSnackbar("Connection Lost", R.color.red);
        } else {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();

            }
            // No handler exists before setupPriceConnection runs, so there is nothing to reconnect
            // yet.
            if (PriceConnectionHandler.instance == null) {
                return;
            }
            if (!PriceConnectionHandler.instance.isConnected()) {
                if (marketListLoaded)
                    showSnackbar("Reconnecting", R.color.orange);

                PriceConnectionHandler.instance.reconnect();
            }
        }
    }

    /**
     * Preference key holding the epoch millis of the last banner dismissal; finishSetup removes it
     * when the banner flag is off, so a later re-enabled flag shows the banner at once.
     */
    private final String migrationBannerPrefKey = "migrationBannerLastDismissedTime";

    /**
     * Redraws positions from TradingManager.openBets. A failed fetch arrives as a single entry
     * keyed by null with status "-1": its message is toasted and recorded, and with retry-on-error
     * enabled resubscribePriceFeed runs five seconds later. Any other content creates or refreshes
     * the adapter while keeping the scroll position.
     */
    @Subscribe
    public void onEvent(OpenBetsEvent event) {
        // Dismissed before the null check, so a loader shown after an activity result closes even
        // when no positions exist.
        dismissLoadingDialog();
        if (TradingManager.openBets == null) return;
        runOnUiThread(() -> {
            // Checked again inside the runnable because the shared map can be replaced between
            // posting and running.
            if (TradingManager.openBets == null) return;
            else if (TradingManager.openBets.size() == 1 && TradingManager.openBets.containsKey(null) && TradingManager.openBets.get(null).getStatus().equals("-1")) {
                Toast.makeText(this, TradingManager.openBets.get(null).getMessage(), Toast.LENGTH_SHORT).show();
                if (PreferencesManager.isRetryOnErrorEnabled()) {
                    Exception exception = new ApiMessageException(TradingManager.openBets.get(null).getMessage());
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    new Handler().postDelayed(() -> {
                        resubscribePriceFeed("position");
                    }, 5000);
                } else {
                    Exception exception = new ApiErrorException(TradingManager.openBets.get(null).getMessage());
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            } else {
                // The scroll state is saved before the data swap and restored after it, so
                // replacing the adapter's data does not move the list.
                if (positionsRecycler.getLayoutManager() != null)
                    this.positionsListState = positionsRecycler.getLayoutManager().onSaveInstanceState();

                // First usable event: the adapter is built from the map's values, the list is
                // registered for context menus so a row click opens the menu, and the touched
                // row's position id is recorded for onContextItemSelected.
                if (positionAdapter == null) {
                    positionAdapter = new PositionAdapter(new ArrayList<>(TradingManager.openBets.values()));
                    positionsRecycler.setAdapter(positionAdapter);
                    registerForContextMenu(positionsRecycler);
                    positionAdapter.setOnItemClickListener((adapter, view, position) -> {
                        MainActivity.this.openContextMenu(view);
                    });

                    positionAdapter.setListener((view, i) -> {
                        selectedPositionKey = positionAdapter.getPositionId(i);
                        return false;
                    });

                    positionAdapter.bindToRecyclerView(positionsRecycler);
                    positionAdapter.setEmptyView(R.layout.empty_positions);
                } else {
                    // Later events rebuild the list from the current map; a
                    // ConcurrentModificationException is recorded and the adapter keeps its
                    // previous data.
                    List<OpenBet> newData;
                    try {
                        if (TradingManager.openBets != null && !TradingManager.openBets.isEmpty()) {
                            // 使用同步块确保线程安全
                            synchronized (TradingManager.openBets) {
                                newData = new ArrayList<>();
                                // 添加空值检查
                                for (OpenBet openBet : TradingManager.openBets.values()) {
                                    if (openBet != null) {
                                        newData.add(openBet);
                                    }
                                }
                            }
                        } else {
                            newData = new ArrayList<>();
                        }
                        positionAdapter.updateData(newData);
                    } catch (ConcurrentModificationException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }

                if (positionsRecycler.getLayoutManager() != null)
                    positionsRecycler.getLayoutManager().onRestoreInstanceState(positionsListState);

                // An empty map hides the positions list while the watchlist tab is current; a
                // non-empty map starts OpenBetSubscriber so every open position's quote gets
                // subscribed once the price connection is up.
                if (TradingManager.openBets.size() == 0) {
                    if (currentTab == 0)
                        findViewById(R.id.positions_recycler_view).setVisibility(View.GONE);
                } else {
                    if (currentTab == 0)
                        positionsRecycler.setVisibility(View.GONE);
                    OpenBetSubscriber openBetSubscriber = new OpenBetSubscriber();
                    openBetSubscriber.subscribeOpenBets();
                }
            }
        });
    }


    OrderAdapter orderAdapter;
    /**
     * Redraws orders from TradingManager.openingOrders, using the same null-key "-1" error
     * convention and delayed retry as the positions handler. Before redrawing, each order's away
     * value is recomputed from the prices stored in Realm for its market.
     */
    @Subscribe
    public void onEvent(OpenOrdersEvent event) {
        dismissLoadingDialog();
        runOnUiThread(() -> {
            if (TradingManager.openingOrders == null) return;
            if (TradingManager.openingOrders.size() == 1 && TradingManager.openingOrders.containsKey(null) && TradingManager.openingOrders.get(null).getStatus().equals("-1")) {
                Toast.makeText(this, TradingManager.openingOrders.get(null).getMessage(), Toast.LENGTH_SHORT).show();
                if (PreferencesManager.isRetryOnErrorEnabled()) {
                    Exception exception = new ApiMessageException(TradingManager.openingOrders.get(null).getMessage());
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    new Handler().postDelayed(() -> {
                        resubscribePriceFeed("order");
                    }, 5000);
                } else {
                    Exception exception = new ApiErrorException(TradingManager.openingOrders.get(null).getMessage());
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            } else {
                try {
                    for (Map.Entry<String, OpeningOrder> entry : TradingManager.openingOrders.entrySet()) {
                        OpeningOrder openOrder = entry.getValue();
                        // Orders without a market id are skipped, since the Realm lookup parses
                        // the id as a long.
                        if (openOrder.getMarketID() == null) continue;
                        // Reopened here because the main Realm may have been closed since
                        // onCreate.
                        if (realm.isClosed()) {
                            realm = Realm.getInstance(realmConfig);
                        }
                        Market market = realm.where(Market.class).equalTo("MarketID", Long.parseLong(openOrder.getMarketID())).findFirst();
                        if (market != null) {
                            // Sell orders are measured against the ask, other directions against
                            // the bid.
                            double price = NumberParser.parseDouble(openOrder.getDirection().equals("Sell") ? market.getAsk() : market.getBid());
                            // The order's own price is its limit price, or its stop price when the
                            // limit shows "-". Null or unparseable prices count as 0, which makes
                            // away equal the market price.
                            double openPrice = parseDoubleOrZero(openOrder.getLimitOrderPrice().equals("-") ? openOrder.getStopOrderPrice() : openOrder.getLimitOrderPrice());
                            // BigDecimal.valueOf keeps the decimal text of each double, so an ask
                            // of 1.2345 against a stop of 1.23 gives "0.0045" instead of a long
                            // binary remainder.
                            openOrder.setAway(BigDecimal.valueOf(price).subtract(BigDecimal.valueOf(openPrice)).toString());
                        }

                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }

                // The first event creates and wires the adapter and its empty view; later events
                // only replace its data with the map's current values.
                if (orderAdapter == null) {
                    orderAdapter = new OrderAdapter(new ArrayList<>(TradingManager.openingOrders.values()));
                    ordersRecycler.setAdapter(orderAdapter);
                    orderAdapter.bindToRecyclerView(ordersRecycler);
                    orderAdapter.setEmptyView(R.layout.empty_orders);
                    orderAdapter.setOnItemClickListener((adapter, view, i) -> {
                        MainActivity.this.openContextMenu(view);
                    });
                    // Records the touched order's id before the context menu opens, so the menu
                    // action can find the order.
                    orderAdapter.setItemTouchListener((view, i) -> {
                        if (orderAdapter.getItem(i) != null)
                            selectedOrderId = orderAdapter.getItem(i).getOrderID();
                    });
                    if (TradingManager.openingOrders.isEmpty() && currentTab == 0)
                        findViewById(R.id.orders_recycler_view).setVisibility(View.GONE);
                } else {
                    orderAdapter.setNewData(new ArrayList<>(TradingManager.openingOrders.values()));
                }
            }
        });

    }

    /**
     * Reconnects the price socket after a disconnect, but only while the activity is at least
     * started and the device has a network; otherwise it returns without acting.
     */
    @Subscribe
    public void onEvent(SocketDisconnectedEvent event) {
        Log.i("socket", "socket disconnected");
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        if (NetworkReconnector.isNetworkAvailable(this)) {
            if (PriceConnectionHandler.instance == null) return;
            if (!PriceConnectionHandler.instance.isConnected())
                PriceConnectionHandler.instance.reconnect();

        }
    }

    LinearLayoutManager linearLayoutManager;

    /**
     * Time of the last price tick, written by the feed handler and read by the feed ping to detect
     * a silent feed.
     */
    LocalDateTime lastFeedTime;

    @Subscribe
    public void onEvent(EmptyEvent event) {
    }

    /**
     * Applies a batch of price ticks. In one Realm transaction it updates each market row matching
     * a tick's quote id, recomputes profit and loss for open positions on that quote and away
     * values for orders, and collects which rows changed. It then redraws the summary views on the
     * main thread and notifies only the changed rows of the visible list.
     */
    @Subscribe
    public void onEvent(MarketFeedEvent event) {
        final MainActivity mainActivity = this;
        // Stamped before any work, so the feed ping treats the feed as alive even if this batch
        // fails.
        lastFeedTime = LocalDateTime.now();
        ArrayList<Integer> updatedPos = new ArrayList<>();
        ArrayList<Integer> updatedOrder = new ArrayList<>();

        // A separate default-configuration instance is opened and closed here, since this handler
        // may run on the posting thread rather than the main thread.
        Realm realm = Realm.getDefaultInstance();
        ArrayList<Integer> quoteIds = new ArrayList<>();
        realm.executeTransaction(r -> {
            for (MarketFeed marketFeed : event.getFeeds()) {
                try {
                    Market market = r.where(Market.class)
                            .equalTo("QuoteID", marketFeed.getQuoteID())
                            .findFirst();
                    boolean newMarket = false;
                    // A tick whose quote has no market row updates nothing here; the position loop
                    // below may attach the quote to a market or create one for a position on that
                    // quote.
                    if(market == null) {
                        newMarket = true;
                    }else{
                        market.setHigh(String.valueOf(marketFeed.getHigh()));
                        market.setAsk(String.valueOf(marketFeed.getAsk()));
                        market.setBid(String.valueOf(marketFeed.getBid()));
                        market.setLow(String.valueOf(marketFeed.getLow()));
                        market.setDailyChange(String.valueOf(marketFeed.getDaily()));
                        market.setArrow(String.valueOf(marketFeed.getArrow()));
                    }
                    // The collected quote ids drive the per-quote watchlist notifications after
                    // the transaction.
                    if(!quoteIds.contains(marketFeed.getQuoteID()))
                    {
                        quoteIds.add((int)marketFeed.getQuoteID());
                    }
                    // update position

                    if (TradingManager.openBets != null) {
                        try {
                            // i counts entries in the map's iteration order and is used as the row
                            // index to notify, which matches the positions adapter only while its
                            // data follows that same order.
                            int i = 0;
                            for (Map.Entry<String, OpenBet> entry : TradingManager.openBets.entrySet()) {
                                OpenBet openBet = entry.getValue();
                                if (openBet.getQuoteID() == marketFeed.getQuoteID()) {
                                    // Entries without a direction still advance i, keeping later
                                    // row indexes aligned.
                                    if(openBet.getDirection() == null) { i++; continue; }
                                    if (newMarket) {
                                        // The position's market may already exist under its
                                        // MarketID without a quote id; the tick's quote id is then
                                        // stored on it.
                                        Market newMarketRealm = r.where(Market.class)
                                                .equalTo("MarketID", openBet.getMarketID())
                                                .findFirst();
                                        if (newMarketRealm != null) {
                                            newMarketRealm.setQuoteID(marketFeed.getQuoteID());
                                        }else{
                                            // Otherwise a minimal market row is built from the
                                            // tick and the position, so later ticks find a row by
                                            // quote id.
                                            newMarketRealm = new Market();
                                            newMarketRealm.setMarketID(openBet.getMarketID());
                                            newMarketRealm.setAsk(String.valueOf(marketFeed.getAsk()));
                                            newMarketRealm.setBid(String.valueOf(marketFeed.getBid()));
                                            newMarketRealm.setPrcGenDecimalPlaces(String.valueOf(openBet.getPrcGenDecimalPlaces()));
                                            newMarketRealm.setDailyChange(String.valueOf(marketFeed.getDaily()));
                                            newMarketRealm.setBetPer(String.valueOf(openBet.getBetPer()));
                                            newMarketRealm.setDisplayBetPer("0");
                                            newMarketRealm.setMarketTradingType(PreferencesManager.getDefaultTrading());
                                            // Order 99 sorts the placeholder after markets with
                                            // lower order values.
                                            newMarketRealm.setOrder(99);
                                            newMarketRealm.setQuoteID(marketFeed.getQuoteID());
                                            r.copyToRealm(newMarketRealm);
                                        }
                                    }
                                    // Positions are valued at the closing side: Sell at the ask,
                                    // other directions at the bid.
                                    double currentPrc = openBet.getDirection().equals("Sell") ? marketFeed.getAsk() : marketFeed.getBid();

                                    double p_l = 0;
                                    if (openBet.getDirection().equals("Sell")) {
                                        // The price arguments swap by direction: Sell passes
                                        // (opening, current) and other directions (current,
                                        // opening), so one function serves both.
                                        p_l = TradingManager.calculateProfitLoss(openBet.getOpeningPrice(), currentPrc, openBet.getBetPer(), openBet.getStake(), openBet.getPrcGenFractionalPrice(), openBet.getPrcGenDecimalPlaces());
                                    } else {
                                        p_l = TradingManager.calculateProfitLoss(currentPrc, openBet.getOpeningPrice(), openBet.getBetPer(), openBet.getStake(), openBet.getPrcGenFractionalPrice(), openBet.getPrcGenDecimalPlaces());
                                    }
                                    // Rounded half-up to three places and compared as text;
                                    // 12.3456 becomes "12.346", and an unchanged value skips both
                                    // the update and the row notification.
                                    String profitLoss = String.valueOf(TradingManager.roundHalfUp(p_l, 3));
                                    if (openBet.getProfitLoss().equals(profitLoss)) { i++; continue; }
                                    openBet.setProfitLoss(profitLoss);
                                    openBet.setCurrentPrice(currentPrc);
                                    if (!updatedPos.contains(i))
                                        updatedPos.add(i);
                                }
                                i++;
                            }
                        } catch (ConcurrentModificationException e) {
                            e.printStackTrace();
                        }
                    }

                    //update order
                    if (TradingManager.openingOrders == null) continue;
                    try {
                        // Same index rule as for positions, matched against the orders adapter's
                        // rows.
                        int i = 0;

                        for (Map.Entry<String, OpeningOrder> entry : TradingManager.openingOrders.entrySet()) {
                            OpeningOrder openingOrder = entry.getValue();
                            if (openingOrder.getQuoteID() == marketFeed.getQuoteID()) {
                                if(openingOrder.getDirection() == null) { i++; continue; }
                                // The order's away value is computed the same way as in the
                                // OpenOrdersEvent handler, but with the tick's ask and bid.
                                double price = openingOrder.getDirection().equals("Sell") ? marketFeed.getAsk() : marketFeed.getBid();
                                double openPrice = parseDoubleOrZero(openingOrder.getLimitOrderPrice().equals("-") ? openingOrder.getStopOrderPrice() : openingOrder.getLimitOrderPrice());
                                openingOrder.setAway(BigDecimal.valueOf(price).subtract(BigDecimal.valueOf(openPrice)).toString());
                                if (!updatedOrder.contains(i))
                                    updatedOrder.add(i);
                            }
                            i++;
                        }
                    } catch (ConcurrentModificationException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // One failing tick is recorded and skipped, so the remaining ticks in the
                    // batch still apply within the same transaction.
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                }
            }
        });


        // A tick shows the feed is live, so any connection snackbar is dismissed before both
        // profit-and-loss summary blocks are redrawn.
        runOnUiThread(() -> {
            try {
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);

            }
            // Returns while the summary views are absent from the current layout.
            if (findViewById(R.id.overview_pl_value) == null) {
                return;
            }


            TradingManager.updateSummaryViews(mainActivity, findViewById(R.id.overview_pl_value), findViewById(R.id.overview_pl_title), findViewById(R.id.overview_pl_arrow), null, null);
            TradingManager.updateSummaryViews(mainActivity, findViewById(R.id.positions_pl_value), findViewById(R.id.positions_pl_title), findViewById(R.id.positions_pl_arrow), findViewById(R.id.positions_commission_intraday_title), findViewById(R.id.positions_commission_intraday_arrow));


        });

        // The transaction has completed, so this thread's instance can be closed.
        if (!realm.isClosed()) {
            realm.close();
        }


        // Watchlist tab: each ticked quote is notified through the adapter. Trade tab: only the
        // collected row indexes of the visible sub-tab are notified, and nothing while
        // pendingRefresh is set.
        if (currentTab == 0) {
            // A missing list means setupMainView has not run yet.
            if (watchlistRecycler == null || quoteIds.size() == 0)
                return;

            // 在主线程更新UI
            watchlistRecycler.post(() -> {
                if (watchlistAdapter != null) {
                    for (int quoteId : quoteIds) {
                        watchlistAdapter.notifyQuoteChanged(quoteId);
                    }
                }
            });
        } else if (!pendingRefresh)
        {
            if (subTab == 0) {
                if (updatedPos.size() == 0) return;
                positionsRecycler.post(() -> {
                    // The adapter may have been emptied by a newer positions event before this
                    // runnable runs.
                    if(positionAdapter == null || positionAdapter.getItemCount() == 0) return;
                    for (int p : updatedPos) {
                        positionAdapter.notifyItemChanged(p);

                    }
                });
            } else{
                if (updatedOrder.size() == 0) return;
                ordersRecycler.post(() -> {
                    if(orderAdapter == null || orderAdapter.getItemCount() == 0) return;
                    for (int p : updatedOrder)
                        orderAdapter.notifyItemChanged(p);
                });
            }
        }
    }

    /**
     * Creates the signal service once and loads signals on every call; initSignalList and the
     * signal page's pull-to-refresh both call it.
     */
    private void initSignalService() {
        if (signalService == null) {
            signalService = new SignalService();
        }
        signalService.loadSignals(new SignalLoadCallback(this));
    }

    /**
     * Sets up a WebView to host a script-driven news widget: JavaScript and DOM storage are
     * enabled, remote content debugging follows the build's debuggable flag, and link clicks load
     * inside the same view.
     */
    private void loadNewsWidget() {
        // 获取WebView实例
        WebView webView = findViewById(R.id.news_web_view);

        // 配置WebView设置
        android.webkit.WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Debugging is on only when the application info carries FLAG_DEBUGGABLE.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // 设置WebView客户端
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("northwind", "Finished loading URL: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e("northwind", "Error: " + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation inside this WebView
                // instead of handing it to a browser.
                Log.i("northwind", "Processing webview url click...");
                view.loadUrl(url);
                return true;
            }
        });

        // Minimal HTML page whose script configures the widget library and mounts the news widget
        // into its single div.
        final String dowJonesHtml = "<!DOCTYPE html><html lang=\"en\"><head>    <meta charset=\"UTF-8\">    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">    <title>News</title></head><body>    <div id=\"dow-jones-news\"></div>    <script src=\"https://prodstorage.azureedge.net/Widgets/lib/@1.0.0/widget-core.js\"></script>    <script>    AcuityWidgets.globals({        apikey: 'YOUR_ACUITY_API_KEY',        locale: 'en-GB'    });    var widget = AcuityWidgets.CreateWidget(        'dowjonesnews',        document.getElementById('dow-jones-news'),        { settingId: 4361 }    );    widget.mount();    </script></body></html>";

        // 加载HTML内容
        webView.loadData(dowJonesHtml, "text/html; charset=utf-8", "UTF-8");
    }

    /**
     * Called after a detail screen returns. Switches to the trade tab; a completed trade shows
     * positions and re-posts the cached positions and orders, otherwise orders are shown and
     * refreshed now and again after one second.
     */
    private void showTradeTabAfterResult(boolean hasTrade) {

        tabMenu.setSelectedTab(1);
        selectTab(1);
        if (hasTrade) {
            selectSubTab(0);
            postOpenBetsEvent();
        } else {
            selectSubTab(1);
            refreshOrders();
            new Handler().postDelayed(this::refreshOrders, 1000);
        }
    }

    /**
     * Opens the store listing through the market: scheme and falls back to the web listing when no
     * installed app handles that scheme.
     */
    private void openPlayStoreTradeApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.northwind.harborpoint")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.northwind.harborpoint")));
        }
    }

    /**
     * Accepts comma decimals by replacing ',' with '.', so "1,25" parses as 1.25; null and
     * unparseable text both give 0.
     */
    private double parseDoubleOrZero(String str) {
        try {
            return Double.parseDouble(str.replace(',', '.'));
        } catch (NumberFormatException | NullPointerException ignored) {
        }

        return 0;
    }

    /**
     * Logs in again with the stored token suffix and session tag while a loader shows. Success
     * reloads the selected provider and finishes setup without saved state; failure toasts the
     * message, opens login and closes this screen.
     */
    private void refreshSession() {

        showLoadingDialog();

        loginRepository.loginWithCallback(
                TradingManager.tokenSuffix,
                TradingManager.sessionTag,
                PreferencesManager.isDemoAccount(),
                getFcmToken(),
                true,
                new LoginRepository.LoginCallback() {
                    @Override
                    public void onSuccess(retrofit2.Response<LoginResponse> response) {
                        dismissLoadingDialog();
                        TradingManager.provider = PreferencesManager.getSelectedProvider();
                        MainActivity.this.finishSetup(null);
                    }

                    @Override
                    public void onError(String message) {
                        dismissLoadingDialog();
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                        MainActivity.this.goToLogin();
                        MainActivity.this.finish();
                    }
                }
        );
    }


    /**
     * Used when the stored Realm cannot be opened or cleanup fails. Instances are closed first
     * because Realm refuses to delete a Realm that still has open instances. The rebuilt
     * configuration keeps the same name and also deletes the Realm on future schema mismatches;
     * opening the new default once leaves an empty file in place.
     */
    private void resetRealmDatabase() {
        // 1. 先关闭所有 Realm 实例
        Realm defaultRealm = Realm.getDefaultInstance();
        if (!defaultRealm.isClosed()) {
            defaultRealm.close();
        }

        if (realm != null && !realm.isClosed()) {
            realm.close();
        }

        // Realm must be initialised before a configuration can be built.
        Realm.init(getApplicationContext());

        // 3. 重建配置
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(getString(R.string.realm_name))
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .deleteRealmIfMigrationNeeded()
                .build();

        Realm.deleteRealm(config);

        // 5. 手动删除所有Realm文件
        File realmDir = config.getRealmDirectory();
        // Every file listed in the Realm directory is deleted, not only this Realm's files.
        if (realmDir.isDirectory()) {
            String[] realmFiles = realmDir.list();
            for (int i = 0; i < realmFiles.length; i++) {
                File realmFile = new File(realmDir, realmFiles[i]);
                realmFile.delete();
            }
        }

        Realm.setDefaultConfiguration(config);

        Realm realm = Realm.getDefaultInstance();
        realm.close();
    }

    /**
     * Turns on the account detail and summary streams; any exception, including a missing handler
     * before setupPriceConnection, is swallowed, so selectTab can call it at any point.
     */
    private void enablePriceStreaming() {
        try {
            PriceConnectionHandler.instance.setSubscribeToAccountDetails(true);
            PriceConnectionHandler.instance.setSubscribeToAccountSummary(true);
        } catch (Exception e) {
        }
    }

    /**
     * Builds markets for the selected watchlist: the link key joins username and label, so user
     * "u1" on watchlist "Tech" matches "u1_Tech". Each market's Order is then copied from the
     * current user's link for the preferred watchlist, and the live results re-sort by Order once
     * the transaction commits.
     */
    void loadMarkets() {
        if (realm.isClosed()) {
            realm = Realm.getInstance(realmConfig);
        }

        markets = realm.where(Market.class)
                .equalTo("users.unique_key", PreferencesManager.getUsername() + "_" + TradingManager.currencyLabels.get(selectedWatchlistIndex))
                .equalTo("MarketTradingType", PreferencesManager.getDefaultTrading())
                .sort("Order")
                .findAll();

        realm.executeTransaction(r -> {
            for (Market market : markets)
                for (int i = 0; i < market.getUsers().size(); i++) {
                    User user = market.getUsers().get(i);
                    if (user.getUsername().equals(PreferencesManager.getUsername()) && user.getWatchlist().equals(PreferencesManager.getSelectedWatchlist())) {
                        market.setOrder(user.getOrder());
                    }
                }
        });
    }

    /**
     * Builds the bottom tab items and binds each one, by its icon, to the tab index selectTab
     * expects; signal opens 5 and settings 3. Night mode forces white tab colours.
     */
    private void setupTabMenu() {
        List<TabMenuView.TabItem> items = buildTabItems();

        for (TabMenuView.TabItem item : items) {
            if (item.getIconResId() == R.drawable.ic_watchlist) {
                item.setClickListener(v -> {
                    App.trackCustomEvent("M Show Watchlist", null);
                    selectTab(0);
                });
            } else if (item.getIconResId() == R.drawable.ic_trade) {
                item.setClickListener(v -> {
                    App.trackCustomEvent("M Show Trades", null);
                    selectTab(1);
                });
            } else if (item.getIconResId() == R.drawable.ic_history) {
                item.setClickListener(v -> {
                    App.trackCustomEvent("M Show History", null);
                    selectTab(2);
                });
            } else if (item.getIconResId() == R.drawable.ic_signal) {
                item.setClickListener(v -> {
                    App.trackCustomEvent("M Show Insights", null);
                    selectTab(5);
                });
            } else if (item.getIconResId() == R.drawable.ic_chart) {
                item.setClickListener(v -> {
                    selectTab(4);
                });
            } else if (item.getIconResId() == R.drawable.ic_settings) {
                item.setClickListener(v -> {
                    App.trackCustomEvent("M Show Settings", null);
                    selectTab(3);
                });
            }
        }

        boolean isDarkMode = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        tabMenu.setForceWhiteColor(isDarkMode);
        tabMenu.setTabs(items);
    }

    /**
     * Guarded by the Once tag; the tag is marked only after the transaction commits, so an
     * interrupted run repeats on the next launch. The log line records how many markets of the
     * current trading type exist.
     */
    private void checkWatchlistCompatibility() {

        // One-time fix: give markets without a watchlist name the default watchlist
        if (!Once.beenDone("CheckCompatibility185")) {
            Log.i("watchlist", String.valueOf(realm.where(Market.class).equalTo("MarketTradingType", PreferencesManager.getDefaultTrading()).count()));
            realm.executeTransaction(r -> {
                RealmResults<Market> marketList = r.where(Market.class).equalTo("MarketTradingType", PreferencesManager.getDefaultTrading()).findAll();


                if (marketList != null) {
                    for (Market m : marketList) {
                        for (User user : m.getUsers()) {

                            if (user.getWatchlist() == null || user.getWatchlist().equals("")) {
                                user.setWatchlist(getString(R.string.default_watchlist_name));
                            }
                        }
                    }
                }
            });
            Once.markDone("CheckCompatibility185");
        }
    }

    /**
     * Recolours the shared constant state of a button's state-list background: child 1's gradient
     * layer gets the background colour, child 0's the foreground colour, and both get a two-pixel
     * foreground stroke. Because constant state is shared, every view using that drawable resource
     * changes with it.
     */
    private void tintTabButton(int tabButtonId) {

        ((GradientDrawable) ((LayerDrawable) ((DrawableContainer.DrawableContainerState) findViewById(tabButtonId).getBackground().getConstantState()).getChildren()[1]).findDrawableByLayerId(R.id.tabbar_selected_color_gradient)).setColor(Color.parseColor(PreferencesManager.getBackgroundColor()));
        ((GradientDrawable) ((LayerDrawable) ((DrawableContainer.DrawableContainerState) findViewById(tabButtonId).getBackground().getConstantState()).getChildren()[1]).findDrawableByLayerId(R.id.tabbar_selected_color_gradient)).setColor(Color.parseColor(PreferencesManager.getBackgroundColor()));
        ((GradientDrawable) ((LayerDrawable) ((DrawableContainer.DrawableContainerState) findViewById(tabButtonId).getBackground().getConstantState()).getChildren()[0]).findDrawableByLayerId(R.id.tabbar_selected_color_gradient)).setColor(Color.parseColor(PreferencesManager.getForegroundColor()));

        ((GradientDrawable) ((LayerDrawable) ((DrawableContainer.DrawableContainerState) findViewById(tabButtonId).getBackground().getConstantState()).getChildren()[1]).findDrawableByLayerId(R.id.tabbar_selected_color_gradient)).setStroke(2, Color.parseColor(PreferencesManager.getForegroundColor()));
        ((GradientDrawable) ((LayerDrawable) ((DrawableContainer.DrawableContainerState) findViewById(tabButtonId).getBackground().getConstantState()).getChildren()[0]).findDrawableByLayerId(R.id.tabbar_selected_color_gradient)).setStroke(2, Color.parseColor(PreferencesManager.getForegroundColor()));
    }


    /**
     * Static, so its background task holds no reference to the activity; it reads only the
     * TradingManager and PriceConnectionHandler statics.
     */
    static class OpenBetSubscriber {

        /**
         * Polls every 300 ms with no time limit; PriceConnectionHandler.instance must exist, or
         * the task ends with an exception on its thread. A failing quote is logged and the rest
         * continue, and shutdown right after submit lets the queued task finish and its thread
         * end.
         */
        public void subscribeOpenBets() {

            // Waits for the price connection, then subscribes the quotes of all open positions
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(() -> {
                while (true) {
                    if (PriceConnectionHandler.instance.isConnected()) break;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (TradingManager.openBets == null) return;
                try {
                    for (Map.Entry<String, OpenBet> entry : TradingManager.openBets.entrySet()) {
                        OpenBet openBet = entry.getValue();
                        try {
                            PriceConnectionHandler.instance.subscribeQuote(openBet.getQuoteID());

                        } catch (Exception e) {
                            Log.e(OpenBetSubscriber.class.getName(), "error when subsribe: " + openBet.getQuoteID());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            executorService.shutdown();
        }
    }

    /**
     * Non-cancelable dialog whose only button disconnects prices, opens login and closes this
     * screen without an animation.
     */
    private void showSessionExpired(){

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this)
                .setTitle("Session Expired")
                .setMessage("Please Login Again")
                .setCancelable(false)
                .setPositiveButton("Ok", (dialog, whichButton) -> {
                    if (PriceConnectionHandler.instance != null)
                        PriceConnectionHandler.instance.disconnect();
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                    overridePendingTransition(0, 0);
                });
        builder.create().show();
    }

    /**
     * Posted with runOnUiThread; its only button logs out and restarts at the login screen.
     */
    private void showCurrencyInvalidDialog() {
        runOnUiThread(() -> new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("Session Refresh Needed")
                .setMessage("Currency settings are invalid. Please log in again to continue.")
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> logoutAndRestart())
                .create()
                .show());
    }

    /**
     * Second half of startup, run once a session exists. It checks a deep link against the
     * signed-in user, restores the login response, builds tabs, starts the price connection,
     * validates currencies and applies two feature flags. It then wires presenters and buttons and
     * starts the watchlist, position, order and market fetches.
     */
    private void finishSetup(Bundle savedInstanceState) {

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // For a view intent, the link's em, acctid and signal_id parameters are read; a link for
        // another email or another account code stores the email as pending and sends the user to
        // login.
        if (Intent.ACTION_VIEW.equals(action)) {

            PreferencesManager.init(this);
            linkEmail = data.getQueryParameter("em");
            linkAccountId = data.getQueryParameter("acctid");
            linkSignalId = data.getQueryParameter("signal_id");

            if (linkEmail != null || linkAccountId != null) {
                if (!PreferencesManager.getUsername().equals(linkEmail)) {
                    //not the same user
                    TradingManager.pendingEmail = linkEmail;
                    finish();
                    goToLogin();
                    return;
                } else if (linkAccountId != null) {
                    // Also goes to login when no client login info is held, since the account code
                    // cannot be compared.
                    if (TradingManager.loginResponse == null || TradingManager.loginResponse.getClientLoginInfo() == null || !linkAccountId.equals(TradingManager.loginResponse.getClientLoginInfo().getAlphaCode())) {
                        //not the same account id
                        TradingManager.pendingEmail = linkEmail;
                        finish();
                        goToLogin();
                        return;
                    }
                }
            }

            // A /landing-dp link stores the signal id and bta key for handleSignalLink, and
            // continues only when an access token is stored.
            if (data.getPath().equalsIgnoreCase("/landing-dp")){
                TradingManager.signalLinkId = linkSignalId;
                TradingManager.signalLinkKey = data.getQueryParameter("bta");
                PreferencesManager.setBtaValue(TradingManager.signalLinkKey);
                if (!hasLinkedAccount()){
                    finish();
                    goToLogin();
                    return;
                }
            }
        }

        // A response without a session id is replaced by the copy kept in preferences.
        if (TradingManager.loginResponse.getSID() == null) {
            TradingManager.loginResponse = PreferencesManager.getLoginResponse();
        }

        // showSignalTab must be settled before setupTabMenu, which builds the tab list from it.
        if (getString(R.string.app_code).equals("TN") && !PreferencesManager.isDemoAccount()) {
            showSignalTab = true;
        }
        setupTabMenu();
        setupPriceConnection();
        updateSummaryBar();

        Timber.d("CurrencyList after initSummaryBar: %s", TradingManager.currencyCodes);
        // Runs after updateSummaryBar; currency codes that do not fit the trading mode are
        // reported and may prompt a re-login.
        validateCurrencyList();

        // Feature-flagged notice that the app has moved
        if ("td365au".equals(TradingManager.provider.getGroupName()) &&
                PostHog.Companion.isFeatureEnabled("mobile_tdau_migrated_android", false)) {
            // With the moved-app flag on for that provider group, a blocking dialog opens the
            // store, turns off saved and automatic login and goes to login. Setup ends at the
            // return below, so presenters, listeners and fetches are not wired on this path.
            new AlertDialog.Builder(this)
                    .setTitle("We've moved")
                    .setMessage("If you're a Westbrook Mkts AU client, you will need to download the HarborPoint app to continue trading")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openPlayStoreTradeApp();
                            PreferencesManager.setSaveLogin(false);
                            PreferencesManager.setAutoLogin(false);
                            goToLogin();
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return; // 阻止继续执行
        }

        // Feature-flagged migration banner
        if ("td365au".equals(TradingManager.provider.getGroupName()) &&
                PostHog.Companion.isFeatureEnabled("mobile_tdau_migration_banner_android", false)) {
            // The banner shows unless it was dismissed within 48 hours; with the flag off, the
            // stored dismissal time is removed instead.
            showMigrationBannerIfNeeded();
        } else {
            PreferencesManager.remove(migrationBannerPrefKey);
        }

        // Created here, before any history button or selectTab(2) can call it.
        historyLoader = new TransactionHistoryPresenter(this, realm);

        preferenceObserver = new SettingsPresenter(this);
        // Account change: resets the session, closes this screen in light mode, opens login and
        // disconnects prices.
        preferenceObserver.setAccountListener(() -> {
            TradingManager.resetSession();
            MainActivity.this.finish();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            Intent intent1 = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent1);
            overridePendingTransition(0, 0);
            if (PriceConnectionHandler.instance == null) return;
            PriceConnectionHandler.instance.disconnect();
        });
        // Reloads everything after a settings change: the price socket is dropped, price precision
        // reset to 100, currency codes cleared, and orders, markets, watchlists, positions and the
        // summary fetched again. Clearing marketListLoaded lets the next popular list merge into
        // Realm again.
        preferenceObserver.setWithdrawListener(() -> {
            Log.d("MainActivity", "onSettingChanged");
            preferenceObserver.refreshSwitchStates();
            showLoadingDialog();
            if (PriceConnectionHandler.instance != null)
                PriceConnectionHandler.instance.disconnect();

            TradingManager.pricePrecision = 100;

            TradingManager.currencyCodes.clear();
            TradingManager.currencyCodes.clear();
            refreshOrders();
            fetchAllMarkets();

            fetchClientWatchlist();

            refreshPositions();
            updateSummaryBar();

            marketListLoaded = false;
            historyLoader.refresh(SelectionHolder.selectedIndex);
        });
        // Applies the chosen day/night mode and theme colours and returns the tab menu to its
        // first tab.
        preferenceObserver.setDepositListener(() -> {
            AppCompatDelegate.setDefaultNightMode(PreferencesManager.getDayNightMode());
            settingsReset = false;
            applyTheme();
            tabMenu.setSelectedTab(0);
        });

        // An unset selected watchlist falls back to the default name.
        if (PreferencesManager.getSelectedWatchlist().equals("")) {
            PreferencesManager.setSelectedWatchlist(getString(R.string.default_watchlist_name));
        }
        // Placeholder until applyWatchlists clears and rebuilds the labels.
        TradingManager.currencyLabels.add(getString(R.string.default_watchlist_name));

        // onCreate has already registered, and EventBus throws on a second registration of the
        // same subscriber.
        if (!eventBus.isRegistered(this))
            eventBus.register(this);

        // Runs before the watchlist fetch so applyWatchlists finds no links without a watchlist
        // name.
        checkWatchlistCompatibility();
        fetchClientWatchlist();
        refreshPositions();
        refreshOrders();

        findViewById(R.id.tab_watchlist).setOnClickListener(view -> {
            selectTab(0);
        });

        findViewById(R.id.tab_trade).setOnClickListener(view -> {
            selectTab(1);
        });

        // Sub-tab 0 shows positions and 1 shows orders; each press is also tracked.
        findViewById(R.id.button_trade_positions).setOnClickListener(view -> {
            selectSubTab(0);
            App.trackCustomEvent("M Trade Show Positions",null);


        });
        findViewById(R.id.button_trade_orders).setOnClickListener(view -> {
            selectSubTab(1);
            App.trackCustomEvent("M Trade Show Orders",null);
        });


        // Ranges 0 to 3 are day, week, month and the custom date picker.
        findViewById(R.id.button_history_day).setOnClickListener(view -> selectHistoryRange(0));
        findViewById(R.id.button_history_week).setOnClickListener(view -> selectHistoryRange(1));
        findViewById(R.id.button_history_month).setOnClickListener(view -> selectHistoryRange(2));
        findViewById(R.id.button_history_custom).setOnClickListener(view -> selectHistoryRange(3));

        // Pages 0 to 2 of the signal tab: news, signal list and daily summary.
        findViewById(R.id.button_report_smart).setOnClickListener(view -> selectSecondaryPage(0));
        findViewById(R.id.button_report_signal).setOnClickListener(view -> selectSecondaryPage(1));
        findViewById(R.id.button_report_summary).setOnClickListener(view -> selectSecondaryPage(2));

        // Opens an email chooser with the app name and installed version in the subject; without
        // package info the subject leaves out the version.
        findViewById(R.id.contact_button).setOnClickListener(view -> {

            Intent intent1 = new Intent(Intent.ACTION_SENDTO);
            intent1.setData(Uri.parse("mailto:"));
            intent1.putExtra(Intent.EXTRA_EMAIL, new String[]{"enquiries@northwind.example"});
            try {
                intent1.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "(v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ") Support");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                intent1.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Support");
            }
            startActivity(Intent.createChooser(intent1, ""));
        });

        ((SwipeRefreshLayout) findViewById(R. id. sp_positions)).setOnRefreshListener(() -> {
            // Pull-to-refresh on the signal list clears the initSignalList guard and reloads
            // signals, then stops the spinner at once without waiting for the load.
            lastWatchlistsLoaded = false;
            initSignalService();
            ((SwipeRefreshLayout) findViewById(R.id.sp_positions)).setRefreshing(false);

        });
        // Pull-to-refresh is disabled on the news page.
        findViewById(R. id. eld_smart_news).setEnabled(false);
        ((SwipeRefreshLayout) findViewById(R. id. eld_smart_news)).setOnRefreshListener(() -> {
            ((SwipeRefreshLayout) findViewById(R.id.eld_smart_news)).setRefreshing(false);

        });
        ((SwipeRefreshLayout) findViewById(R. id. eld_daily_summary)).setOnRefreshListener(() -> {
            // Refetches the daily report HTML; the spinner stops immediately.
            loadDailyReport();
            ((SwipeRefreshLayout) findViewById(R.id.eld_daily_summary)).setRefreshing(false);

        });

        // Starts on the watchlist panel with the positions sub-tab chosen.
        selectTab(0);
        selectSubTab(0);

        // Requests the compressed full market list; trading type 1 sends "0" and other types send
        // "1".
        fetchAllMarkets();
        // Forces en-US as the default locale and resource configuration, so later default-locale
        // formatting, such as the history dates, follows it.
        Locale locale = null;
        try {
            locale = new Locale("en", "US");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }

        App.getFirebaseAnalytics().setCurrentScreen(this, MainActivity.this.getClass().getSimpleName(), null);

        // Signal-tab content is loaded only when that tab exists.
        if(showSignalTab){
            loadNewsWidget();
            initSignalList();
            loadDailyReport();
        }
    }


    /**
     * Prepares the watchlist: clamps the selected index, drops quote subscriptions of the previous
     * market set when the watchlist changed, subscribes open positions, reloads markets and
     * requests the popular list. Only a successful reply reaches handleMarketList and therefore
     * setupMainView; an HTTP error or a failure is just logged.
     */
    private void loadPopularMarkets() {
        if (realm.isClosed())
            realm = Realm.getInstance(realmConfig);
        // An index beyond the labels, such as 5 with three labels, resets to the default watchlist
        // at 0.
        if (TradingManager.currencyLabels.size() <= selectedWatchlistIndex) {
            selectedWatchlistIndex = 0;
            PreferencesManager.setSelectedWatchlist(TradingManager.currencyLabels.get(0));
        }
        try {
            // Old quotes are unsubscribed only when the label at the index differs from the
            // preferred watchlist.
            if (markets != null && markets.size() != 0)
                if (!TradingManager.currencyLabels.get(selectedWatchlistIndex).equals(PreferencesManager.getSelectedWatchlist())) {
                    for (Market m : markets) {
                        PriceConnectionHandler.instance.unsubscribeQuote((int) m.getQuoteID());
                    }

                }
            OpenBetSubscriber openBetSubscriber = new OpenBetSubscriber();
            openBetSubscriber.subscribeOpenBets();

        } catch (IllegalStateException e) {
            // An IllegalStateException, which Realm throws when results are used after their Realm
            // closed, is recorded unless the activity is finishing.
            if (!isFinishing()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Queried before the count below, so markets reflects the current watchlist even if the
        // request later fails.
        loadMarkets();
        //check realm first
        if (realm.where(Market.class).equalTo("MarketTradingType", PreferencesManager.getDefaultTrading()).count() != 0) {
            // Any stored market of this trading type makes handleMarketList merge rather than bulk
            // insert.
            hasLocalMarkets = true;
        }


        // Type 1 uses getPopularMarketList and other types the CFD variant; both replies are
        // handled the same way.
        if (PreferencesManager.getDefaultTrading() == 1) {
            App.getApiClient().getService().getPopularMarketList(PreferencesManager.getAccessToken(), TradingManager.getDefaultPlatformId()).enqueue(new Callback<MarketListResponse>() {
                @Override
                public void onResponse(Call<MarketListResponse> call, Response<MarketListResponse> response) {
                    if (response.isSuccessful()) {
                        handleMarketList(response.body());
                        return;
                    }
                    Log.e("error", "" + response.message());
                }

                @Override
                public void onFailure(Call<MarketListResponse> call, Throwable t) {
                    Log.e("error", "" + t.getMessage());
                }
            });
        } else {
            App.getApiClient().getService().getPopularMarketListCFD(PreferencesManager.getAccessToken(), TradingManager.getDefaultPlatformId()).enqueue(new Callback<MarketListResponse>() {
                @Override
                public void onResponse(Call<MarketListResponse> call, Response<MarketListResponse> response) {
                    if (response.isSuccessful()) {
                        handleMarketList(response.body());
                        return;
                    }
                    Log.e("error", "" + response.message());
                }

                @Override
                public void onFailure(Call<MarketListResponse> call, Throwable t) {
                    Log.e("error", "" + t.getMessage());
                }
            });
        }
    }

    void refreshOrders() {
    }

    private void refreshPositions() {

    }

    /**
     * Restores the login response if needed, creates the price handler for the demo or live
     * account on the SPREAD or CFD channel, enables the account streams, connects and starts the
     * feed watchdog. The handler is reached afterwards through PriceConnectionHandler.instance,
     * not through the constructor's result.
     */
    private void setupPriceConnection() {

        if (TradingManager.loginResponse == null || TradingManager.loginResponse.getSID() == null) {
            TradingManager.loginResponse = PreferencesManager.getLoginResponse();
        }
        new PriceConnectionHandler(
                PreferencesManager.isDemoAccount(),
                TradingManager.loginResponse.getClientLoginInfo().getLoginID(),
                PreferencesManager.getDefaultTrading() == 1 ? "SPREAD" : "CFD",
                TradingManager.loginResponse.getToken(),
                this
        );
        PriceConnectionHandler.instance.setSubscribeToAccountDetails(true);
        PriceConnectionHandler.instance.setSubscribeToAccountSummary(true);
        PriceConnectionHandler.instance.connectNext();
        startFeedPing();
    }

    /**
     * A stored access token counts as a linked account.
     */
    private boolean hasLinkedAccount() {
        return PreferencesManager.getAccessToken() != null;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Closing the search view restores the normal toolbar and menu.
     */
    @Override
    public boolean onClose() {
        resetToolbar();
        return false;
    }

    /**
     * Recreated by startTradeRefresh whenever it has been shut down, since a shut-down executor
     * accepts no new tasks.
     */
    ScheduledExecutorService tradeRefreshExecutor = Executors.newSingleThreadScheduledExecutor();
    private boolean tradeRefreshRunning = false;

    /**
     * Runs at once and then every refreshTimer seconds from the login response, or every 5 seconds
     * when that is 0 or absent. Each run refreshes the current sub-tab only while the activity is
     * registered on EventBus, so it idles between onPause and onResume. selectTab starts it only
     * when entering the trade tab from another tab.
     */
    public void startTradeRefresh() {
        Log.d("getop", "tradeTabEventStart");

        tradeRefreshRunning = true;
        if (tradeRefreshExecutor.isShutdown() || tradeRefreshExecutor.isTerminated()) {
            tradeRefreshExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        int interval = 5;
        if (TradingManager.loginResponse != null && TradingManager.loginResponse.getRefreshTimer() != 0)
            interval = TradingManager.loginResponse.getRefreshTimer();

        tradeRefreshExecutor.scheduleAtFixedRate(() -> {

            try {
                if (EventBus.getDefault().isRegistered(this)) {
                    if (subTab == 0)
                        refreshPositions();
                    else {
                        refreshOrders();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

        }, 0L, interval, TimeUnit.SECONDS);
    }

    /**
     * Shutting down stops further runs; a run already in progress finishes.
     */
    public void stopTradeRefresh() {
        try {
            tradeRefreshRunning = false;
            tradeRefreshExecutor.shutdown();
            Log.d("getop", "tradeTabEventStop");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the market-list menu and title and hides the keyboard; optionsMenu must already
     * exist.
     */
    void resetToolbar() {
        optionsMenu.clear();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getTitle().toString());
        getMenuInflater().inflate(R.menu.menu_price_market_list, optionsMenu);
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    // Swaps very light colours for the semi-white resource colour
    public int contrastColor(int color) {
        // Darkness is one minus the weighted luminance (0.299 R, 0.587 G, 0.114 B) over 255. Grey
        // 208 gives about 0.18, below 0.3, so the semi-white colour is returned; grey 128 gives
        // about 0.50 and is kept.
        double darkness = 1.0 - (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255.0;
        return (darkness < 0.3) ? getResources().getColor(R.color.semiWhite) : color;
    }

    /**
     * Recreated by startFeedPing when shut down; stopFeedPing shuts it.
     */
    ScheduledExecutorService feedPingExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Runs every 5 s and acts only while resumed and online. The first active run just stamps
     * lastFeedTime; later runs reconnect the price socket when more than five whole seconds passed
     * since the last tick. Duration.getSeconds truncates, so a 5.9 s gap counts as 5 and does not
     * trigger.
     */
    public void startFeedPing() {
        Log.d("getop", "feedPingEventStart");

        if (feedPingExecutor.isShutdown() || feedPingExecutor.isTerminated()) {
            feedPingExecutor = Executors.newSingleThreadScheduledExecutor();
        }

        int interval = 5;

        feedPingExecutor.scheduleAtFixedRate(() -> {

            try {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    if (NetworkReconnector.isNetworkAvailable(this)) {
                        if (lastFeedTime == null) {
                            lastFeedTime = LocalDateTime.now();
                            return;
                        }
                        LocalDateTime now = LocalDateTime.now();
                        if (Duration.between(lastFeedTime, now).getSeconds() > 5) {
                            Log.d("feed", "no Feed during last 5 seconds. Resubscribe Feed! ");
                            if (PriceConnectionHandler.instance == null) {
                                return;
                            }
                            PriceConnectionHandler.instance.reconnect();
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, 0L, interval, TimeUnit.SECONDS);
    }

    /**
     * Shuts the executor only while it is still running; the stop is logged either way.
     */
    public void stopFeedPing() {
        try {
            if (feedPingExecutor != null) if (feedPingExecutor.isShutdown() || feedPingExecutor.isTerminated()) {
            } else {
                feedPingExecutor.shutdown();
            }
            Log.d("getop", "feedPingEventStop");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tab order: watchlist, trade, history, signal when showSignalTab is true, then settings;
     * setupTabMenu binds click handlers by each item's icon.
     */
    public List<TabMenuView.TabItem> buildTabItems() {
        List<TabMenuView.TabItem> items = new ArrayList<>();

        items.add(new TabMenuView.TabItem(
                R.drawable.ic_watchlist,
                R.string.title_watchlist));

        items.add(new TabMenuView.TabItem(
                R.drawable.ic_trade,
                R.string.title_trade));

        items.add(new TabMenuView.TabItem(
                R.drawable.ic_history,
                R.string.title_history));

        if (showSignalTab) {
            items.add(new TabMenuView.TabItem(
                    R.drawable.ic_signal,
                    R.string.title_signal));
        }

        items.add(new TabMenuView.TabItem(
                R.drawable.ic_settings,
                R.string.title_settings));

        return items;
    }


    /**
     * Does nothing when no loader has been created.
     */
    protected void dismissLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Replaces any visible loader with a new non-cancelable one; does nothing once the activity is
     * destroyed.
     */
    protected void showLoadingDialog() {
        if (isDestroyed()) return;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new ACProgressFlower.Builder(this)
                .direction(100)
                .themeColor(Color.WHITE)
                .fadeColor(Color.DKGRAY)
                .build();
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Closed by the open-positions and open-orders handlers, so a loader shown after an activity
     * result disappears once the cached data is redrawn.
     */
    ACProgressFlower loadingDialog;
    /**
     * Handles results from child screens; only RESULT_OK with data counts. A logout flag restarts
     * at login. Request 1242 is the edit-watchlist result, 1229 signal detail, 1228 market detail,
     * 1230 subscription and 1255 browse; the last four can switch to the trade tab.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (data.getBooleanExtra("has_logout", false)) {
            logoutAndRestart();
            return;

        } else if (requestCode == 1242) {
            //from edit watchlist
            if (!data.getBooleanExtra("has_rename", false)) return;
            // A rename only shows the loader; the watchlist fetch started by the following
            // onResume closes it.
            showLoadingDialog();
            return;
        } else if (requestCode == 1229) {
            //from signal detail
            if (!data.getBooleanExtra("exit_from_market", false)) return;
            showLoadingDialog();
        }else if (requestCode == 1228) {
            // Market detail may have changed rows, so the whole watchlist redraws.
            if(watchlistAdapter != null)
                watchlistAdapter.notifyDataSetChanged();
            showLoadingDialog();
        }

        // For these requests the trade tab opens, on positions when has_trade is set and on orders
        // otherwise.
        if (requestCode == 1228 || requestCode == 1230 || requestCode == 1255 || (requestCode == 1229 && data.getBooleanExtra("exit_from_market", false))) {
            showTradeTabAfterResult(data.getBooleanExtra("has_trade", false));
        }
    }


    /**
     * Shows a full-screen dialog of the stored trading accounts plus an Open Account entry.
     * Tapping the current account only toasts; an account on an external platform opens that
     * platform's store page; Open Account opens the account overview page; any other account
     * resets the session and restarts login for that account id.
     */
    public void showAccountSwitcher() {

        List<TradingAccount> accounts = PreferencesManager.getTradingAccounts();
        final Dialog dialog = new Dialog(this, android.R.style.Theme);
        //setting custom layout to dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.show_mt4_accounts, null);
        RecyclerView accountList = view.findViewById(R.id.mt4_form_accounts);
        accountList.setHasFixedSize(false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        accountList.setLayoutManager(new LinearLayoutManager(this));
        final ArrayList<TradingAccount> list = new ArrayList<>();
        list.addAll(accounts);
        // Synthetic entry with id 0; its type matches neither LIVE nor DEMO, so it sorts after
        // both.
        TradingAccount go = new TradingAccount();
        Backend backendGo = new Backend();
        backendGo.setDisplayName("Open Account");
        go.setDisplayName("Open Account");
        go.setBackend(backendGo);
        go.setType("Open Account");
        go.setId(0);
        go.setPlatform("Open Account");
        list.add(go);
        // Case-insensitive order: LIVE first, then DEMO, then the rest. Collections.sort is
        // stable, so accounts of the same kind keep their stored order.
        Collections.sort(list, new Comparator<TradingAccount>() {
            @Override
            public int compare(TradingAccount o1, TradingAccount o2) {
                if (o1.getType().toUpperCase().equals("LIVE") && !o2.getType().toUpperCase().equals("LIVE")) {
                    return -1;
                } else if (!o1.getType().toUpperCase().equals("LIVE") && o2.getType().toUpperCase().equals("LIVE")) {
                    return 1;
                } else if (o1.getType().toUpperCase().equals("DEMO") && !o2.getType().toUpperCase().equals("DEMO")) {
                    return -1;
                } else if (!o1.getType().toUpperCase().equals("DEMO") && o2.getType().toUpperCase().equals("DEMO")) {
                    return 1;
                }
                return 0;
            }
        });

        final AccountSelectionAdapter adapter = new AccountSelectionAdapter(list, true);
        accountList.setAdapter(adapter);
        dialog.setContentView(view);
        adapter.setItemClickListener((view1, position) -> {

            TradingAccount account = list.get(position);

            // The current account is recognised by comparing its id text with the stored account
            // id.
            if (account.getId().toString().equalsIgnoreCase(PreferencesManager.getTnAccountId())) {
                Toast.makeText(activityContext, "Current Account Selected", Toast.LENGTH_SHORT).show();
            } else {
                if (account.getPlatform().contains("MT4")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.metaquotes.metatrader4")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.metaquotes.metatrader4")));
                    }
                    dialog.dismiss();
                    return;
                }
                if (account.getPlatform().contains("Open Account")) {
                    Intent intent1 = new Intent(getApplicationContext(), GraphActivity.class);
                    String chartUrl = "https://" + TradingManager.getServerHost(MainActivity.this) + "/account/overview";
                    intent1.putExtra("chart_url", chartUrl);
                    intent1.putExtra("type", "account");

                    dialog.dismiss();

                    startActivity(intent1);
                    overridePendingTransition(R.anim.slide_up_enter, R.anim.slide_up_hold);
                    return;
                }
                // Switching resets the session and hands the chosen id to the login screen.
                dialog.cancel();
                TradingManager.resetSession();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("selected_trading_account", account.getId().toString());
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        // Opens the deposit page for the current account (request 1232); the action button below
        // opens the withdrawal screen (request 1231) with the tapped account's id and currency.
        adapter.setStatusClickListener(position -> {

            App.trackCustomEvent("M Deposit", null);
            Intent intent12 = new Intent(MainActivity.this, GraphActivity.class);
            intent12.putExtra("type", "deposit");
            intent12.putExtra("chart_url", TradingManager.provider.getDepositUrl() + PreferencesManager.getTnAccountId());
            startActivityForResult(intent12, 1232);
            overridePendingTransition(R.anim.slide_up_enter, R.anim.slide_up_hold);
        });
        adapter.setActionClickListener(position -> {

            App.trackCustomEvent("M Withdraw", null);
            TradingAccount account = list.get(position);
            Intent intent12 = new Intent(MainActivity.this, WithdrawalActivity.class);
            intent12.putExtra("trading_account_id", account.getId().toString());
            intent12.putExtra("currency", account.getCurrency());
            intent12.putExtra("chart_url", TradingManager.provider.getDepositUrl() + PreferencesManager.getTnAccountId());
            startActivityForResult(intent12, 1231);
            overridePendingTransition(R.anim.slide_open_left, R.anim.stay);
        });

        // Centred, full-size window without background blur.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A window token that is no longer valid makes show throw BadTokenException, which is
        // ignored.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    /**
     * Exit confirmation. Confirming sends a logout request, disconnects prices, clears stored
     * preferences and finishes every activity in this task. Exceptions from the Beacon calls are
     * ignored so the exit still completes.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("Confirm Exit")
                .setMessage("Do you want to exit?")
                .setCancelable(true)
                .setPositiveButton("Ok", (dialog, whichButton) -> {
                    try {
                        Beacon.j();
                        Beacon.g();
                        Beacon.f();
                    } catch (Exception ignored) {
                    }
                    App.getApiClient().getService().logout(PreferencesManager.getAccessToken(), PreferencesManager.getUsername(), NetworkUtils.getIpAddress(true), "1").enqueue(new LogoutCallback(MainActivity.this));
                    if (PriceConnectionHandler.instance != null)
                        PriceConnectionHandler.instance.disconnect();
                    PreferencesManager.clear();

                    finishAffinity();
                })
                .setNegativeButton("Cancel", null);
        builder.create().show();
    }


    /**
     * Dispatches context-menu items by their title text. Each action looks up the stored position
     * key or order id again and toasts when the entry is gone. Close, amend-position and
     * amend-order open the market detail screen with request 1228; delete asks for confirmation
     * first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle().equals("Close Position")) {
            OpenBet selectedItem = TradingManager.openBets.get(selectedPositionKey);
            if (selectedItem == null) {
                Toast.makeText(this, "Selected position has changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
            Intent intent = new Intent(getApplicationContext(), MarketDetailActivity.class);
            intent.putExtra("selected_market", selectedItem.getMarketID());
            intent.putExtra("selected_market_name", selectedItem.getMarket());
            intent.putExtra("delete_position", true);
            intent.putExtra("selected_id", selectedPositionKey);
            startActivityForResult(intent, 1228);
            overridePendingTransition(R.anim.slide_up, R.anim.slide_up_stay);
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "Close position");
            App.getFirebaseAnalytics().logEvent("select_item", bundle);

        } else if (item.getTitle().equals("Delete Order")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle("")
                    .setMessage("Close this order?")
                    .setPositiveButton("Confirm", (dialog, whichButton) -> {
                        // Looked up at confirmation time, since the orders map may be replaced
                        // while the dialog is open.
                        OpeningOrder selectedOpenOrder = TradingManager.openingOrders.get(selectedOrderId);
                        if (selectedOpenOrder == null) {
                            Toast.makeText(this, "Selected order has changed.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String ipAddress = TradingManager.getDefaultPlatformId();

                        App.getApiClient().getService().deleteClientOrder(
                                PreferencesManager.getAccessToken(),
                                selectedOpenOrder.getOrderID(),
                                ipAddress
                        ).enqueue(new DeleteOrderCallback(this));
                        Bundle bundle = new Bundle();
                        bundle.putString("content_type", "Delete Order");
                        App.getFirebaseAnalytics().logEvent("select_item", bundle);
                        // Tracking errors are ignored; the delete request has already been sent.
                        try {
                            App.trackCustomEvent("M Order Deleted", new OpeningOrderParams(MainActivity.this,selectedOpenOrder));
                        }catch (Exception ignored){}
                    })
                    .setNegativeButton("Cancel", null);
            builder.create().show();
            return false;

        } else if (item.getTitle().equals("Amend Position")) {
            OpenBet selectedItem = TradingManager.openBets.get(selectedPositionKey);
            if (selectedItem == null) {
                Toast.makeText(this, "Selected position has changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
            Intent intent = new Intent(getApplicationContext(), MarketDetailActivity.class);
            intent.putExtra("selected_market", selectedItem.getMarketID());
            intent.putExtra("current_buy_price", String.valueOf(selectedItem.getCurrentBuyPrice()));
            intent.putExtra("current_sell_price", String.valueOf(selectedItem.getCurrentSellPrice()));
            intent.putExtra("amend_position", true);
            intent.putExtra("selected_id", selectedPositionKey);
            startActivityForResult(intent, 1228);
            overridePendingTransition(R.anim.slide_up, R.anim.slide_up_stay);
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "Amend position");
            App.getFirebaseAnalytics().logEvent("select_item", bundle);
        } else if (item.getTitle().equals("Amend Order")) {
            // A null orders map is replaced by an empty one, so the lookup below leads to the
            // changed-order toast.
            if (TradingManager.openingOrders == null) {
                TradingManager.openingOrders = new LinkedHashMap<>();
            }
            OpeningOrder selectedItem = TradingManager.openingOrders.get(selectedOrderId);
            if (selectedItem == null) {
                Toast.makeText(this, "Selected order has changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
            Intent intent = new Intent(getApplicationContext(), MarketDetailActivity.class);
            // Order market ids are text and are parsed to the long the detail screen expects.
            intent.putExtra("selected_market", Long.parseLong(selectedItem.getMarketID()));
            intent.putExtra("amend_order", true);
            intent.putExtra("selected_id", selectedOrderId);
            startActivityForResult(intent, 1228);
            overridePendingTransition(R.anim.slide_up, R.anim.slide_up_stay);
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "Amend Order");
            App.getFirebaseAnalytics().logEvent("select_item", bundle);
        }
        return super.onContextItemSelected(item);
    }

    Timer timer;

    /**
     * Startup order: preferences, Realm, layout, recyclers, toolbar, theme and EventBus; then
     * either refreshSession, when no access token or login response is held, or finishSetup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        sessionHelper = new LoginStateManager(this);
        loginRepository = new LoginRepository(this);
        PreferencesManager.init(this);

        // A Realm that cannot be opened ends startup: an invalid or outdated schema resets the
        // whole Realm directory, a RealmError deletes this Realm only, and both send the user to
        // login.
        try {
            realmConfig = RealmProvider.createRealmConfig(this);
            realm = Realm.getInstance(realmConfig);

        } catch (IllegalArgumentException | RealmMigrationNeededException ignored) {
            resetRealmDatabase();
            Toast.makeText(this, "Please login again. Data refresh required after a major update & improvements.", Toast.LENGTH_SHORT).show();
            goToLogin();
            finish();
            return;
        } catch (RealmError e) {
            Realm.deleteRealm(realmConfig);
            Toast.makeText(this, "This update contains improvements require you to relog again", Toast.LENGTH_SHORT).show();
            goToLogin();
            finish();
            return;
        }

        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, pendingDynamicLinkData -> {
            if (pendingDynamicLinkData != null) {
                pendingDynamicLinkData.getLink();
            }
        }).addOnFailureListener(this, e -> Log.w("HarborPoint", "getDynamicLink:onFailure", e));


        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        tabMenu = findViewById(R.id.tab_menu);

        ordersRecycler = findViewById(R.id.orders_recycler_view);

        linearLayoutManager = new LinearLayoutManager(this);

        ordersRecycler.setHasFixedSize(true);
        // No item animator, so notifying rows on every tick does not animate them.
        ordersRecycler.setItemAnimator(null);
        ordersRecycler.setLayoutManager(linearLayoutManager);

        positionsRecycler = findViewById(R.id.positions_recycler_view);
        positionsRecycler.setHasFixedSize(true);
        positionsRecycler.setItemAnimator(null);
        // Each list gets its own layout manager, since one cannot be attached to two
        // RecyclerViews.
        linearLayoutManager = new LinearLayoutManager(this);
        positionsRecycler.setLayoutManager(linearLayoutManager);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.default_watchlist_name));
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_toolbar_logo);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.topCard).setElevation(0);
        currencySpinner = findViewById(R.id.current_watchlist);

        // Needs currencySpinner and the action bar, both set above.
        applyTheme();
        eventBus.register(this);

        findViewById(R.id.overview_bar).setVerticalScrollBarEnabled(false);
        findViewById(R.id.overview_bar).setHorizontalScrollBarEnabled(false);
        findViewById(R.id.button_history_day).setSelected(true);
        findViewById(R.id.button_report_smart).setSelected(true);
        // Permits every operation on the main thread, including network and disk access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        fetchFcmToken();

        // Runs before setup: tab 0 uses neither historyLoader nor signalRecycler, and
        // enablePriceStreaming absorbs the missing price handler.
        selectTab(0);

        // Without a stored token or login response a fresh login runs, and setup continues from
        // its success callback.
        if (!hasLinkedAccount() || TradingManager.loginResponse == null){
            refreshSession();
            return;
        }
        finishSetup(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_price_market_list, menu);
        optionsMenu = menu;
        try {
            // Tints the first menu icon with the theme's foreground colour.
            DrawableCompat.setTint(DrawableCompat.wrap(menu.getItem(0).getIcon()), Color.parseColor(PreferencesManager.getForegroundColor()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Tears down listeners, the timer and the loader. If prices are connected, a background thread
     * waits while the handler exists but is not connected, then unsubscribes every stored market's
     * quote, turns off the account streams and disconnects.
     */
    @Override
    protected void onDestroy() {
        eventBus.unregister(this);
        if (timer != null) {
            timer.cancel();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        PriceConnectionHandler handler = PriceConnectionHandler.instance;
        if (handler != null && handler.isConnected()) {
            Executors.newSingleThreadExecutor().execute(() -> {
                while (true) {
                    PriceConnectionHandler current = PriceConnectionHandler.instance;
                    if (current != null && !current.isConnected()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // A separate Realm for this thread, closed by try-with-resources.
                    try (Realm backgroundRealm = Realm.getInstance(realmConfig)) {
                        for (Market market : backgroundRealm.where(Market.class).findAll()) {
                            if (PriceConnectionHandler.instance.isConnected()) {
                                PriceConnectionHandler.instance.unsubscribeQuote((int) market.getQuoteID());
                            }
                        }
                        PriceConnectionHandler.instance.setSubscribeToAccountSummary(false);
                        PriceConnectionHandler.instance.setSubscribeToAccountDetails(false);
                        PriceConnectionHandler.instance.disconnect();
                    } catch (Exception e) {
                        // Any failure in that cleanup resets the Realm database; a failure of the
                        // reset itself is recorded.
                        e.printStackTrace();
                        try {
                            resetRealmDatabase();
                        } catch (Exception e2) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e2.printStackTrace();
                        } catch (RealmError e2) {
                            e2.printStackTrace();
                        }
                    }
                    return;
                }
            });
        }
        Beacon.j();
        Beacon.f();
        Beacon.g();
        // The executors stop and the main Realm closes before super.onDestroy.
        stopTradeRefresh();
        stopFeedPing();
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extras.getString("id");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens watchlist editing (result 1242); add-market opens browsing (result 1255).
        if (item.getItemId() == android.R.id.home) {
            App.trackCustomEvent("M EditWatchlist Tapped", null);
            startActivityForResult(new Intent(this, EditMarketActivity.class), 1242);
            overridePendingTransition(0, 0);
            return true;
        }
        if (item.getItemId() == R.id.action_add_market) {
            App.trackCustomEvent("M AddMarket Tapped", null);
            startActivityForResult(new Intent(this, BrowseActivity.class), 1255);
            overridePendingTransition(R.anim.slide_in_right, R.anim.stay_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters from EventBus so no ticks or trade events arrive while hidden, pauses the price
     * handler and stores the current time as the timeout start.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (PriceConnectionHandler.instance != null) {
            PriceConnectionHandler.instance.setPaused(true);
        }
        PreferencesManager.setTimeoutStart(new Date().getTime());
    }

    /**
     * Re-registers on EventBus and, when a session exists, rebuilds what was missed while paused:
     * the market click listener, position profit and loss from Realm prices, list redraws, a
     * reconnect when neither connected nor connecting, the summary, the watchlists and a
     * session-expiry check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Log.e(getPackageName(), "on resume");
        if (!hasLinkedAccount() || TradingManager.loginResponse == null) return;

        // The click listener is cleared when a market screen opens, to stop a second tap; it is
        // restored here.
        if (watchlistAdapter != null) {
            watchlistAdapter.setListener(marketClickListener);
        }
        try {
            if (TradingManager.openBets != null) {
                for (Map.Entry<String, OpenBet> entry : TradingManager.openBets.entrySet()) {
                    OpenBet openBet = entry.getValue();
                    Market market = realm.where(Market.class).equalTo("QuoteID", openBet.getQuoteID()).findFirst();
                    if (market != null && openBet.getDirection() != null) {
                        // Same closing-side price and argument order as the feed handler, but
                        // using the last prices stored in Realm.
                        double currentPrc = parseDoubleSafe(openBet.getDirection().equals("Sell") ? market.getAsk() : market.getBid());
                        double p_l;
                        if (openBet.getDirection().equals("Sell")) {
                            p_l = TradingManager.calculateProfitLoss(openBet.getOpeningPrice(), currentPrc, openBet.getBetPer(), openBet.getStake(), openBet.getPrcGenFractionalPrice(), openBet.getPrcGenDecimalPlaces());
                        } else {
                            p_l = TradingManager.calculateProfitLoss(currentPrc, openBet.getOpeningPrice(), openBet.getBetPer(), openBet.getStake(), openBet.getPrcGenFractionalPrice(), openBet.getPrcGenDecimalPlaces());
                        }
                        openBet.setProfitLoss(String.valueOf(TradingManager.roundHalfUp(p_l, 3)));
                        openBet.setCurrentPrice(currentPrc);
                    }
                }
            }
            positionsRecycler.post(() -> {
                if (positionAdapter != null) positionAdapter.notifyDataSetChanged();
            });
            postOpenBetsEvent();
            refreshPositions();
            refreshOrders();
            ordersRecycler.post(() -> {
                if (orderAdapter != null) orderAdapter.notifyDataSetChanged();
            });
        } catch (Exception e) {
            // A failure anywhere in the block, such as a null price string, is recorded and skips
            // the remaining steps of the block.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (watchlistAdapter != null) {
            watchlistAdapter.notifyDataSetChanged();
        }
        PriceConnectionHandler handler = PriceConnectionHandler.instance;
        if (handler != null && !handler.isConnected() && !PriceConnectionHandler.instance.isConnecting()) {
            PriceConnectionHandler.instance.setPaused(false);
            PriceConnectionHandler.instance.reconnect();
        }
        updateSummaryBar();
        fetchClientWatchlist();
        // Checked last, so an expired session prompts after the refreshes have been started.
        if (new SessionValidator(this).isSessionExpired()) {
            showSessionExpired();
        }
    }

    /**
     * Fetches the daily report HTML for the default platform and loads it into a
     * JavaScript-enabled WebView without a base URL; a failure while loading is recorded with the
     * HTTP message as a key.
     */
    private void loadDailyReport(){
        App.getApiClient().getJsonService().getDailyReport(PreferencesManager.getAccessToken(), TradingManager.getDefaultPlatformId(), "33").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                try {

                    WebView webView = findViewById(R.id.report_daily_localstore);
                    webView.getSettings().setJavaScriptEnabled(true);

                    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    webView.loadDataWithBaseURL(null, response.body(),"text/html", "utf-8", null);


                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    FirebaseCrashlytics.getInstance().setCustomKey("error", response.message());

                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("northwind", "" + t.getMessage());
            }
        });
    }

    /**
     * Fetches the messaging token asynchronously; a failed task leaves fcmToken empty.
     */
    private void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Timber.d(task.getException(), "Fetching FCM registration token failed");
                            return;
                        }
                        fcmToken = task.getResult();
                        Timber.d("FCM registration token received");
                    }
                });
    }

    private String getFcmToken() {
        return fcmToken;
    }
    /**
     * Merges the popular market list into Realm once per marketListLoaded reset, then builds the
     * main view in the finally block whether or not the merge succeeded. With no local markets,
     * every market is linked to the default watchlist for the current user and copied; otherwise
     * markets are matched by id and trading type.
     */
    private void handleMarketList(MarketListResponse response) {
        try {
            if (!marketListLoaded) {

                marketListLoaded = true;

                // Each market gets the trading type and a default-watchlist link with order 0
                // before the whole list is copied.
                if (!hasLocalMarkets) {

                    realm.executeTransaction(r -> {
                        for (Market market : response.GetMarketList()) {

                            market.setMarketTradingType(PreferencesManager.getDefaultTrading());
                            market.getUsers().add(new User(PreferencesManager.getUsername(), 0, getString(R.string.default_watchlist_name)));
                        }
                        r.copyToRealm(response.GetMarketList());
                    });
                } else {
                    realm.executeTransaction(r -> {
                        if ( response == null || response.GetMarketList() == null) { return;}

                        for (Market market : response.GetMarketList()) {
                            // Unknown markets are inserted the same way as in the bulk case.
                            Market marketRealm = r.where(Market.class).equalTo("MarketID", market.getMarketID()).equalTo("MarketTradingType", PreferencesManager.getDefaultTrading()).findFirst();

                            if (marketRealm == null) {
                                market.setMarketTradingType(PreferencesManager.getDefaultTrading());
                                market.getUsers().add(new User(PreferencesManager.getUsername(), 0, getString(R.string.default_watchlist_name)));
                                r.copyToRealm(market);
                            } else {
                                marketRealm.setMarketName(market.getMarketName());

                                // Known markets keep their prices; only the name is updated and a
                                // default-watchlist user link is appended when missing.
                                boolean hasDefaultLink = false;
                                for (User user : marketRealm.getUsers()) {
                                    if (PreferencesManager.getUsername().equals(user.getUsername()) && getString(R.string.default_watchlist_name).equals(user.getWatchlist())) {
                                        hasDefaultLink = true;
                                        break;
                                    }
                                }
                                if (!hasDefaultLink)
                                    marketRealm.getUsers().add(new User(PreferencesManager.getUsername(), 0, getString(R.string.default_watchlist_name)));
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after any exception too, so the watchlist is still built from what Realm holds.
            setupMainView();
        }
    }

    /**
     * Deep-link parameters read in finishSetup.
     */
    private String linkEmail;
    private String linkAccountId;
    private String linkSignalId;

    /**
     * Handles a pending signal link once per flag reset; an empty id returns with the flag left
     * set. Demo accounts get an explanatory dialog instead of a request. Live accounts fetch the
     * linked order: status 0 opens the market detail screen with the order as JSON, other statuses
     * show the server message.
     */
    private void handleSignalLink() {
        if (!signalLinkHandled) {
            signalLinkHandled = true;

            String bta = (TradingManager.signalLinkId);
            if (bta == null || bta.equalsIgnoreCase(""))
                return;

            if (PreferencesManager.isDemoAccount())
            {
                // Two white-label names get the live-account message, which offers Switch Account;
                // the others get a support message whose phone number becomes a dial button.
                if(TradingManager.loginResponse.getClientLoginInfo().getWhiteLabelName().equalsIgnoreCase("Trade Nation Bahamas") || TradingManager.loginResponse.getClientLoginInfo().getWhiteLabelName().equalsIgnoreCase("TD365") ){
                    showSignalLinkDialog("To use Signal Link you need a live trading account.", "");
                }else{
                    showSignalLinkDialog("You do not have the right account to access this Signal link feature, please contact Support to discuss. + 44 (0) 000 000 0000", "");
                }
                return;
            }

            App.getApiClient().getJsonService().getSignalDPOrder(PreferencesManager.getAccessToken(), TradingManager.getDefaultPlatformId(), TradingManager.signalLinkId).enqueue(new Callback<SignalDPOrderResponse>() {
                @Override
                public void onResponse(Call<SignalDPOrderResponse> call, Response<SignalDPOrderResponse> response) {
                    SignalDPOrderResponse res = response.body();
                    if (res == null) return;
                    if (res.getStatus() == 0) {
                        Intent intent = new Intent(getApplicationContext(), MarketDetailActivity.class);
                        intent.putExtra("selected_market", Long.parseLong(res.getMarketID()));
                        String responseJson = new Gson().toJson(res);
                        intent.putExtra("signaldp_order",true);
                        intent.putExtra("signaldp_order_json",responseJson);
                        startActivityForResult(intent, 1228);
                        overridePendingTransition(R.anim.slide_up, R.anim.slide_up_stay);
                        Bundle bundle = new Bundle();
                        bundle.putString("content_type", "Market Info - SignalDP");
                        App.getFirebaseAnalytics().logEvent("select_item", bundle);
                        // Cleared so a later link can be handled.
                        signalLinkHandled = false;
                    } else {
                        String message = res.getMessage();

                        showSignalLinkDialog(message,res.getMarketID());
                    }
                }

                @Override
                public void onFailure(Call<SignalDPOrderResponse> call, Throwable t) {
                }
            });
            // The id is cleared right after the request is sent, so a later setupMainView does not
            // request it again.
            TradingManager.signalLinkId = "";
        }
    }

    /**
     * Splits a message at '+': the text before it is shown and the rest, without spaces, becomes a
     * phone number. For "Call us + 12 34" the dialog shows "Call us " and dials "+1234"; only the
     * first two parts are used. Expired or triggered messages with a market id offer Open Market,
     * and the exact live-account text offers Switch Account.
     */
    private void showSignalLinkDialog(String message, String marketID) {
        String phoneToCall = "";
        if (message.contains("+")) {
            String[] splitText = message.split("\\+");
            if (splitText.length >= 2) {
                message = splitText[0];
                phoneToCall = "+" + splitText[1].replace(" ", "");
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("Signal Link")
                .setMessage(message);
        if (message.contains("expired") || (message.contains("triggered") && marketID != null && !marketID.equalsIgnoreCase("")))
        {
            builder.setPositiveButton("Open Market", (dialog1, which) -> {
                Intent intent = new Intent(getApplicationContext(), MarketDetailActivity.class);
                intent.putExtra("selected_market", Long.parseLong(marketID));
                startActivityForResult(intent, 1228);
                overridePendingTransition(R.anim.slide_up, R.anim.slide_up_stay);
                Bundle bundle = new Bundle();
                bundle.putString("content_type", "Market Info");
                App.getFirebaseAnalytics().logEvent("select_item", bundle);
            });
        } else if (message.equalsIgnoreCase("To use Signal Link you need a live trading account.")) {
            builder.setPositiveButton("Switch Account", (dialog1, which) -> showAccountSwitcher());
        }
        // A contact message with a phone number sets Contact Support as the positive button,
        // replacing any positive button set above.
        if (message.contains("contact") && !(phoneToCall.isEmpty())) {
            String finalPhoneToCall = phoneToCall;
            builder.setPositiveButton("Contact Support", (dialog1, which) -> {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + finalPhoneToCall));
                startActivity(callIntent);
            });
        }
        builder.setNegativeButton("Close", null);
        builder.create().show();
        // Cleared as soon as the dialog shows, so a later link can open it again.
        signalLinkHandled = false;
    }

    /**
     * Only starts login; callers that leave this screen call finish themselves.
     */
    private void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(0, 0);
    }


    /**
     * Shows a top snackbar in the main view with white text on the given colour; without the main
     * view nothing is shown and the field keeps its previous snackbar.
     */
    private void showSnackbar(String message, int color) {
        View coordinatorLayout = findViewById(R.id.main_view);

        if (coordinatorLayout != null) {
            snackbar = TSnackbar.make(
                    coordinatorLayout,
                    message,
                    -2
            );
            snackbar.setActionTextColor(Color.WHITE);

            View view = snackbar.getView();
            view.setBackgroundColor(
                    ContextCompat.getColor(activityContext, color)
            );

            TextView tv = view.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    /**
     * Highlights the chosen range button and reloads history. Day, week and month start 1, 7 and
     * 31 days before now and end now; the custom range opens a date-range picker limited to the
     * last 360 days and applies the chosen dates.
     */
    private void selectHistoryRange(int range) {
        findViewById(R.id.button_history_day).setSelected(false);
        findViewById(R.id.button_history_week).setSelected(false);
        findViewById(R.id.button_history_month).setSelected(false);
        findViewById(R.id.button_history_custom).setSelected(false);
        Calendar endDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        // Formats in the default locale, which finishSetup sets to en-US.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (range == 0) {
            findViewById(R.id.button_history_day).setSelected(true);
            startDate.add(Calendar.DATE, -1);
            historyLoader.setDateRange(format.format(startDate.getTime()), format.format(endDate.getTime()));
            historyLoader.refresh(SelectionHolder.selectedIndex);
            App.trackCustomEvent("M History Day", null);
        } else if (range == 1) {
            findViewById(R.id.button_history_week).setSelected(true);
            startDate.add(Calendar.DATE, -7);
            historyLoader.setDateRange(format.format(startDate.getTime()), format.format(endDate.getTime()));
            historyLoader.refresh(SelectionHolder.selectedIndex);
            App.trackCustomEvent("M History Week", null);
        } else if (range == 2) {
            findViewById(R.id.button_history_month).setSelected(true);
            startDate.add(Calendar.DATE, -31);
            historyLoader.setDateRange(format.format(startDate.getTime()), format.format(endDate.getTime()));
            historyLoader.refresh(SelectionHolder.selectedIndex);
            App.trackCustomEvent("M History Month", null);
        } else if (range == 3) {
            findViewById(R.id.button_history_custom).setSelected(true);
            startDate.add(Calendar.DATE, -360);
            CalendarConstraints.Builder constraints = new CalendarConstraints.Builder()
                    .setStart(startDate.getTimeInMillis())
                    .setEnd(endDate.getTimeInMillis());
            MaterialDatePicker<Pair<Long, Long>> picker = MaterialDatePicker.Builder.dateRangePicker()
                    .setTitleText("Select Date Range")
                    .setCalendarConstraints(constraints.build())
                    .build();
            // The picker returns epoch millis for both ends; they are formatted like the fixed
            // ranges before the reload.
            picker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>) selection -> {
                DateFormat pickerFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String from = pickerFormat.format(new Date(selection.first));
                String to = pickerFormat.format(new Date(selection.second));
                if (historyLoader != null) {
                    historyLoader.setDateRange(from, to);
                    historyLoader.refresh(SelectionHolder.selectedIndex);
                }
            });
            picker.show(getSupportFragmentManager(), "materialDateRangePicker");
            App.trackCustomEvent("M History Custom", null);
        }
    }

    /**
     * Highlights one signal-tab page and shows only its view: 0 news, 1 the signal list, 2 the
     * daily summary.
     */
    private void selectSecondaryPage(int page) {
        findViewById(R.id.button_report_smart).setSelected(false);
        findViewById(R.id.button_report_signal).setSelected(false);
        findViewById(R.id.button_report_summary).setSelected(false);
        if (page == 0) {
            findViewById(R.id.button_report_smart).setSelected(true);
            findViewById(R.id.eld_smart_news).setVisibility(View.VISIBLE);
            findViewById(R.id.eld_daily_summary).setVisibility(View.GONE);
            findViewById(R.id.sp_positions).setVisibility(View.GONE);
            App.trackCustomEvent("M Show SmartNews Page", null);
        } else if (page == 1) {
            findViewById(R.id.button_report_signal).setSelected(true);
            findViewById(R.id.eld_smart_news).setVisibility(View.GONE);
            findViewById(R.id.eld_daily_summary).setVisibility(View.GONE);
            findViewById(R.id.sp_positions).setVisibility(View.VISIBLE);
            App.trackCustomEvent("M Show Signal Page", null);
        } else if (page == 2) {
            findViewById(R.id.button_report_summary).setSelected(true);
            findViewById(R.id.eld_smart_news).setVisibility(View.GONE);
            findViewById(R.id.eld_daily_summary).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_positions).setVisibility(View.GONE);
            App.trackCustomEvent("M Show DailyReport Page", null);
        }
    }

    /**
     * Builds the signal list once per guard reset over TradingManager.signalMarkets; a tap opens
     * signal detail (result 1229) with the row position. The adapter is attached later by
     * selectTab(5).
     */
    private void initSignalList() {
        if (lastWatchlistsLoaded) return;
        lastWatchlistsLoaded = true;
        signalRecycler = findViewById(R.id.signal_list);
        signalRecycler.setHasFixedSize(true);
        signalLayoutManager = new LinearLayoutManager(this);
        signalRecycler.setLayoutManager(signalLayoutManager);
        signalAdapter = new SignalMarketAdapter(TradingManager.signalMarkets, this);
        signalAdapter.setClickListener((view, position) -> {
            App.trackCustomEvent("M Feed Signal Tapped", MapFactory.singletonMap("Market", (SignalMarket) TradingManager.signalMarkets.get(position)));
            Intent intent = new Intent(getApplicationContext(), SignalDetailActivity.class);
            intent.putExtra("selected_id", position);
            startActivityForResult(intent, 1229);
            overridePendingTransition(R.anim.slide_up, R.anim.slide_up_stay);
        });
        initSignalService();
    }

    /**
     * Switches the visible panel. The trade refresh starts only when entering tab 1 from another
     * tab and stops on any other tab. It also sets panel and toolbar visibility, the title and the
     * options menu, where only tab 0 has items, and logs the choice.
     */
    public void selectTab(int tab) {
        enablePriceStreaming();
        if (tab == 1) {
            if (currentTab != 1) {
                startTradeRefresh();
            }
            if (subTab == 0) {
                if (positionAdapter != null) positionAdapter.notifyDataSetChanged();
            } else {
                if (orderAdapter != null) orderAdapter.notifyDataSetChanged();
            }
        } else {
            stopTradeRefresh();
        }
        if (tab != 1) {
            findViewById(R.id.positions_recycler_view).setVisibility(View.GONE);
            findViewById(R.id.orders_recycler_view).setVisibility(View.GONE);
        } else if (subTab == 0) {
            findViewById(R.id.positions_recycler_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.orders_recycler_view).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.watchlist).setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.history_view).setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        if (tab == 2) {
            // The history panel reloads each time it is shown.
            historyLoader.refresh(SelectionHolder.selectedIndex);
        }
        findViewById(R.id.signal_view).setVisibility(tab == 5 ? View.VISIBLE : View.GONE);
        findViewById(R.id.chart_view).setVisibility(tab == 4 ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_view).setVisibility(tab == 3 ? View.VISIBLE : View.GONE);
        // The watchlist and trade header buttons act as a two-way toggle: every non-zero tab
        // selects the trade button.
        findViewById(R.id.tab_watchlist).setSelected(tab == 0);
        findViewById(R.id.tab_trade).setSelected(tab != 0);
        ((TextView) findViewById(R.id.tab_watchlist)).setTypeface(null, tab == 0 ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) findViewById(R.id.tab_trade)).setTypeface(null, tab == 0 ? Typeface.NORMAL : Typeface.BOLD);
        View toolbarTitle = findViewById(R.id.toolbar_title);
        int titleRes = R.string.default_watchlist_name;
        if (toolbarTitle != null && tab != 0) {
            if (tab == 1) {
                titleRes = R.string.title_open_trades;
            } else if (tab == 2) {
                titleRes = R.string.title_history;
            } else if (tab == 3) {
                titleRes = R.string.title_account;
            } else if (tab == 4) {
                titleRes = R.string.title_chart;
            } else if (tab == 5) {
                titleRes = R.string.title_signal;
            }
        }
        // signalRecycler exists only after initSignalList, which runs when showSignalTab is true,
        // the same condition that adds the tab leading to 5.
        if (tab == 5 && signalRecycler.getAdapter() == null) {
            signalRecycler.setAdapter(signalAdapter);
            signalAdapter.setData(TradingManager.signalMarkets);
        }
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(titleRes));
        try {
            if (tab == 3) {
                ((TextView) findViewById(R.id.toolbar_title)).setText((PreferencesManager.isDemoAccount() ? "Demo " : "") + "Account - " + TradingManager.loginResponse.getClientLoginInfo().getAlphaCode());
            }
            if (tab == 5) {
                ((TextView) findViewById(R.id.toolbar_title)).setText("Signal");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currencySpinner.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.trade_toolbar).setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.history_toolbar).setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.reports_toolbar).setVisibility(tab == 5 ? View.VISIBLE : View.GONE);
        // The plain title is visible only on settings and chart.
        findViewById(R.id.toolbar_title).setVisibility(tab == 3 || tab == 4 ? View.VISIBLE : View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(tab == 0);
        }
        // Stored after the trade-refresh check above, which compares against the previous tab.
        currentTab = tab;
        if (optionsMenu != null) {
            if (tab == 0) {
                optionsMenu.clear();
                getMenuInflater().inflate(tab == 0 ? R.menu.menu_price_market_list : R.menu.menu_empty, optionsMenu);
                try {
                    Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), tab == 0 ? R.drawable.ic_edit_watchlist : R.drawable.ic_close_watchlist, null));
                    DrawableCompat.setTint(drawable, Color.parseColor(PreferencesManager.getForegroundColor()));
                    optionsMenu.getItem(0).setIcon(drawable);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                optionsMenu.clear();
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", tab == 0 ? "Favourite Markets" : subTab == 0 ? "View Positions" : "View Orders");
        App.getFirebaseAnalytics().logEvent("select_item", bundle);
    }

    /**
     * Stores the sub-tab and swaps which list is visible; the feed handler and the trade refresh
     * read subTab.
     */
    public void selectSubTab(int subTab) {
        this.subTab = subTab;
        findViewById(R.id.button_trade_positions).setSelected(subTab == 0);
        findViewById(R.id.button_trade_orders).setSelected(subTab == 1);
        if (ordersRecycler != null) {
            ordersRecycler.setVisibility(subTab == 0 ? View.GONE : View.VISIBLE);
            positionsRecycler.setVisibility(subTab != 0 ? View.GONE : View.VISIBLE);
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", subTab == 0 ? "View Positions" : "View Orders");
        App.getFirebaseAnalytics().logEvent("select_item", bundle);
    }

    /**
     * Re-posts the cached positions and orders so their handlers redraw without a network call.
     * The orders event carries null because its handler reads TradingManager.openingOrders
     * directly.
     */
    private void postOpenBetsEvent() {
        try {
            if (TradingManager.openBets != null) {
                EventBus.getDefault().post(new OpenBetsEvent(new OpenBetsResponse(new ArrayList<OpenBet>(TradingManager.openBets.values()))));
            }
            if (TradingManager.openingOrders != null) {
                EventBus.getDefault().post(new OpenOrdersEvent(null));
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handled by MarketGroupResponseCallback; trading type 1 sends "0" and other types "1".
     */
    private void fetchAllMarkets() {
        App.getApiClient().getCompressService().getAllMarketCompress(PreferencesManager.getAccessToken(), PreferencesManager.getDefaultTrading() == 1 ? "0" : "1", TradingManager.getDefaultPlatformId()).enqueue(new MarketGroupResponseCallback(this));

    }
    /**
     * Loads the server watchlists, showing a loader once when the preference asks for it. A
     * successful reply is applied; an HTTP error applies null so the last good list is reused; a
     * network failure only closes the loader and does not go on to loadPopularMarkets.
     */
    private void fetchClientWatchlist() {
        if (PreferencesManager.shouldShowLoading()) {
            showLoadingDialog();
            PreferencesManager.setShowLoading(false);
        }
        App.getApiClient().getJsonService().getClientWatchlist(PreferencesManager.getAccessToken(), PreferencesManager.getDefaultTrading()==1?"0":"1").enqueue(new Callback<ArrayList<WatchlistInfo>>() {
            @Override
            public void onResponse(Call<ArrayList<WatchlistInfo>> call, Response<ArrayList<WatchlistInfo>> response) {
                dismissLoadingDialog();
                if (response.isSuccessful()) {

                    applyWatchlists(response.body());
                } else {

                    applyWatchlists(null);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<WatchlistInfo>> call, Throwable t) {
                dismissLoadingDialog();
            }

        });
    }

    /**
     * Empty and unparseable text both give 0; a null string throws NullPointerException, which the
     * caller handles.
     */
    private double parseDoubleSafe(String string) {
        double value = 0;
        try {
            if (string.equals(""))
                return 0;

            value = Double.parseDouble(string);
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /**
     * Binds markets to the watchlist list while keeping its scroll position, then syncs favourite
     * flags: every MarketBrief marked 1 is cleared and those matching a market in this watchlist
     * are set again.
     */
    void setupWatchlistAdapter() {
        positionsListState = watchlistRecycler.getLayoutManager().onSaveInstanceState();
        if (watchlistAdapter == null) {
            watchlistAdapter = new MarketAdapter(this, markets);
            watchlistAdapter.setListener(marketClickListener);
            watchlistRecycler.setAdapter(watchlistAdapter);
            if (hiddenMarketIndexes.size() != 0) {
                if (realm.isClosed()) {
                    realm = Realm.getInstance(realmConfig);
                }
                realm.executeTransaction(r -> {
                    // Deleting from the highest index down keeps lower indexes valid: hiding 1 and
                    // 3 removes 3 first, then 1.
                    Collections.sort(hiddenMarketIndexes, Collections.reverseOrder());
                    for (int index : hiddenMarketIndexes) {
                        if (index >= 0 && index < markets.size()) {
                            markets.deleteFromRealm(index);
                        }
                    }
                });
            }
        } else {
            watchlistAdapter.updateMarkets(markets);
        }
        watchlistAdapter.notifyDataSetChanged();
        watchlistRecycler.getLayoutManager().onRestoreInstanceState(positionsListState);
        realm.executeTransaction(r -> {
            RealmResults<MarketBrief> favourites = r.where(MarketBrief.class).equalTo("IsFavorite", 1).findAll();
            // Counting down keeps indexes valid even if the results shrink as rows stop matching
            // IsFavorite 1.
            for (int i = favourites.size() - 1; i >= 0; i--) {
                favourites.get(i).setIsFavorite(0);
            }
            for (Market market : markets) {
                MarketBrief brief = r.where(MarketBrief.class).equalTo("ID", String.valueOf(market.getMarketID())).findFirst();
                if (brief != null) {
                    brief.setIsFavorite(1);
                }
            }
        });
    }

    MarketAdapter watchlistAdapter = null;

    private boolean lastWatchlistsLoaded = false;
    /**
     * Opens market detail for a watchlist row. Invalid results or an out-of-range position show a
     * relog toast. A subscription-flagged market whose super group is not among the login's
     * subscription groups opens the subscription screen instead (result 1230).
     */
    private MarketAdapter.OnItemClickListener marketClickListener = new MarketAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {

            if (!markets.isValid() || markets.size() <= position) {
                Toast.makeText(MainActivity.this, "Error while processing the request. Please relog and try again.", Toast.LENGTH_SHORT).show();
                return;
            }
            Market market = markets.get(position);

            if (market.getSuperGroupID() != null)
                if (TradingManager.loginResponse != null && TradingManager.loginResponse.getSubscriptionSuperGroupID() != null && market.getSubscription()) {
                    if (!market.getSubscription() || !TradingManager.loginResponse.getSubscriptionSuperGroupID().contains(market.getSuperGroupID())) {
                        Intent intent = new Intent(getApplicationContext(), SubscriptionActivity.class);
                        startActivityForResult(intent, 1230);
                        overridePendingTransition(R.anim.slide_up, R.anim.slide_up_stay);
                        return;
                    }
                }

            // Cleared until onResume restores it, so a second tap cannot open another detail
            // screen.
            if (watchlistAdapter != null)
                watchlistAdapter.setListener(null);

            App.trackCustomEvent("M Market",MapFactory.singletonMap("Market",market.getMarketName()));

            Intent intent = new Intent(getApplicationContext(), MarketDetailActivity.class);
            intent.putExtra("selected_market", market.getMarketID());
            startActivityForResult(intent, 1228);
            overridePendingTransition(R.anim.slide_up, R.anim.slide_up_stay);
            Bundle bundle = new Bundle();
            bundle.putString("content_type",  "Market Info");
            App.getFirebaseAnalytics().logEvent("select_item", bundle);
        }
    };

    /**
     * Final startup step after the popular list: loads markets, fills in missing prices, waits in
     * the background to subscribe quotes, sets up the list once and binds it, then handles any
     * pending signal link. Without the watchlist view it stops before the adapter and link steps.
     */
    private void setupMainView() {
        loadMarkets();
        refreshMarketPrices();

        new MarketSubscribeTask(MainActivity.this).execute();

        if (watchlistRecycler == null) {
            watchlistRecycler = findViewById(R.id.watchlist);
            if(watchlistRecycler == null) return;
            watchlistRecycler.setHasFixedSize(true);
            linearLayoutManager = new LinearLayoutManager(this);
            watchlistRecycler.setLayoutManager(linearLayoutManager);
            watchlistRecycler.setItemAnimator(null);
        }
        setupWatchlistAdapter();

        handleSignalLink();
    }

    /**
     * Waits off the main thread until the price socket connects, then subscribes each market's
     * quote on the main thread. The WeakReference lets the activity be collected while the task
     * waits.
     */
    private static class MarketSubscribeTask extends AsyncTask<Void, Void, String> {
        private WeakReference<MainActivity> activityRef;

        MarketSubscribeTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... inputs) {
            // Polls every 100 ms with no time limit; an interrupted sleep is logged and the loop
            // continues.
            while (true) {
                // A closed screen ends the wait, so the task does not outlive it.
                MainActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing())
                    return null;
                PriceConnectionHandler handler = PriceConnectionHandler.instance;
                if (handler != null && handler.isConnected())
                    return null;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        protected void onPostExecute(String o) {
            MainActivity activity = activityRef.get();
            // Runs on the main thread after either exit of the wait, so the activity and Realm are
            // checked again.
            if (activity == null || activity.isFinishing() || activity.realm.isClosed())
                return;

            if (activity.markets.isValid()) {
                for (Market m : activity.markets) {
                    PriceConnectionHandler.instance.subscribeQuote((int) m.getQuoteID());
                }
            }
        }
    }

    /**
     * Markets with quote id 0 or ask "0" are placeholders: their details are fetched from the
     * spread or CFD endpoint by trading type, written to the Realm row, the list redrawn and the
     * returned quote subscribed. Other markets are subscribed directly on a background thread.
     */
    void refreshMarketPrices() {
        for (Market market : markets) {
            final long quoteID = market.getQuoteID();
            if (quoteID == 0 || market.getAsk().equals("0")) {
                final long marketID = market.getMarketID();
                if(PreferencesManager.getDefaultTrading() == 1)
                {
                    App.getApiClient().getService().getMarketDetailsWithMarketID(PreferencesManager.getAccessToken(), String.valueOf(marketID), TradingManager.getDefaultPlatformId()).enqueue(new Callback<Market>() {
                        @Override
                        public void onResponse(Call<Market> call, Response<Market> response) {

                            if (!response.isSuccessful()) {
                                Log.e("northwind", "" + response.message());
                                return;
                            }
                            Market market = response.body();


                            try {
                                realm.executeTransaction(r -> {
                                    // A market id of 0 in the reply means no usable market, so
                                    // nothing is written.
                                    if (market.getMarketID() != 0) {
                                        Market m = r.where(Market.class).equalTo("MarketID", market.getMarketID()).findFirst();
                                        m.setQuoteID(market.getQuoteID());
                                        m.setAsk(market.getAsk());
                                        m.setBid(market.getBid());
                                        m.setLow(market.getLow());
                                        m.setHigh(market.getHigh());
                                        m.setDailyChange(market.getDailyChange());
                                        m.setMarketName(market.getMarketName());
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();

                            } finally {
                                // The redraw and subscription run even when the write fails.
                                if (watchlistAdapter != null)
                                    watchlistAdapter.notifyDataSetChanged();
                                PriceConnectionHandler.instance.subscribeQuote((int)market.getQuoteID());
                            }

                        }

                        @Override
                        public void onFailure(Call<Market> call, Throwable t) {
                        }
                    });
                    // Skips the CFD request for this market.
                    continue;
                }
                App.getApiClient().getService().getMarketDetailsWithMarketIDCFD(PreferencesManager.getAccessToken(), String.valueOf(marketID), TradingManager.getDefaultPlatformId()).enqueue(new Callback<Market>() {
                    @Override
                    public void onResponse(Call<Market> call, Response<Market> response) {

                        if (!response.isSuccessful()) {
                            Log.e("northwind", "" + response.message());
                            return;
                        }
                        Market market = response.body();


                        try {
                            realm.executeTransaction(r -> {
                                if (market.getMarketID() != 0) {
                                    Market m = r.where(Market.class).equalTo("MarketID", market.getMarketID()).findFirst();
                                    // The CFD reply also supplies the decimal places.
                                    m.setPrcGenDecimalPlaces(market.getPrcGenDecimalPlaces());
                                    m.setQuoteID(market.getQuoteID());
                                    m.setAsk(market.getAsk());
                                    m.setBid(market.getBid());
                                    m.setLow(market.getLow());
                                    m.setHigh(market.getHigh());
                                    m.setDailyChange(market.getDailyChange());
                                    m.setMarketName(market.getMarketName());
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();

                        } finally {
                            if (watchlistAdapter != null)
                                watchlistAdapter.notifyDataSetChanged();
                            PriceConnectionHandler.instance.subscribeQuote((int)market.getQuoteID());
                        }

                    }

                    @Override
                    public void onFailure(Call<Market> call, Throwable t) {
                        Log.e("northwind", "" + t.getMessage());
                    }
                });

            } else {
                AsyncTask.execute(() -> PriceConnectionHandler.instance.subscribeQuote((int) quoteID));
            }
        }
    }

    /**
     * Rebuilds the watchlist labels and Realm links from the server list. Labels start with the
     * default, then each new server name, with popular and the add item last. Non-default links of
     * the current user are removed while their order is remembered, then links are recreated from
     * the server list, with placeholder markets for unknown ids. Finally the spinner is filled,
     * the selection restored and loadPopularMarkets runs.
     */
    void applyWatchlists(ArrayList<WatchlistInfo> watchlistInfos) {
        TradingManager.currencyLabels.clear();
        TradingManager.currencyLabels.add(getString(R.string.default_watchlist_name));
        // With neither a new nor a saved list, the labels end up holding only the default and the
        // add item.
        if (watchlistInfos == null && lastWatchlists == null) {
        } else {
            // A null list means the fetch failed, so the last good list is reused; a new list
            // replaces the saved one.
            if (watchlistInfos == null) {
                watchlistInfos = lastWatchlists;
            } else {
                lastWatchlists = watchlistInfos;
            }
            // i tracks the index the next added label receives. Server names A, B, A, C give
            // labels Default, A, B, C, and a preferred C sets the index to 3.
            int i = 1;
            for (WatchlistInfo w : watchlistInfos) {
                if (!TradingManager.currencyLabels.contains(w.getN()))
                    TradingManager.currencyLabels.add(w.getN());
                else
                    continue;

                if (w.getN().equals(PreferencesManager.getSelectedWatchlist())) {
                    selectedWatchlistIndex = i;
                }
                ++i;
            }

            Map<String, Integer> lastStatus = new HashMap<String, Integer>();
            if (!realm.isClosed()) {
                realm.executeTransaction(_r -> {
                    for (String watchlistName : TradingManager.currencyLabels) {

                        RealmResults<Market> allMarkets = _r.where(Market.class)
                                .equalTo("users.username", PreferencesManager.getUsername())
                                .equalTo("MarketTradingType", PreferencesManager.getDefaultTrading())
                                .findAll();

                        if (allMarkets == null) {
                            continue;
                        }
                        for (Market market : allMarkets)
                            for (int j = 0; j < market.getUsers().size(); j++) {
                                User user = market.getUsers().get(j);
                                // Every non-default link of the current user is removed from its
                                // market, with its order remembered under "name:marketId";
                                // default-watchlist links stay.
                                if (user.getUsername().equals(PreferencesManager.getUsername())) {
                                    if (!user.getWatchlist().equals(getString(R.string.default_watchlist_name))) {
                                        // A Tech link with order 4 on market 12 is kept as
                                        // "Tech:12" mapped to 4, and the default watchlist name is
                                        // stored by its id.
                                        lastStatus.put(mapWatchlistName(user.getWatchlist()) + ":" + market.getMarketID(), user.getOrder());
                                        market.getUsers().deleteFromRealm(j);
                                        // The next link has moved into this index.
                                        j--;
                                    }
                                }
                            }

                    }
                });
                ArrayList<WatchlistInfo> finalWatchlistInfos = watchlistInfos;
                realm.executeTransaction(_r -> {
                    // Each server entry links the current user to a market under that watchlist
                    // name.
                    for (WatchlistInfo wInfo : finalWatchlistInfos) {
                        Market market = _r.where(Market.class)
                                .equalTo("MarketID", wInfo.getMID())
                                .findFirst();
                        if (market != null) {
                            long dexist = _r.where(Market.class)
                                    .equalTo("MarketID", Long.valueOf(wInfo.getMID()))
                                    .equalTo("users.username", PreferencesManager.getUsername())
                                    .equalTo("users.watchlist", wInfo.getN())
                                    .count();
                            // Without a link for that name, one is added with the remembered
                            // order, or 0, and the market takes that order; name, quote id,
                            // decimals and subscription data are copied from the MarketBrief when
                            // present.
                            if (dexist == 0) {
                                String watchlistName = mapWatchlistName(wInfo.getN());
                                int value = 0;
                                if (lastStatus.containsKey(watchlistName + ":" + wInfo.getMID())){
                                    value = lastStatus.get(watchlistName + ":" + wInfo.getMID());
                                }

                                market.getUsers().add(new User(PreferencesManager.getUsername(), value, watchlistName));
                                market.setOrder(value);
                                MarketBrief mkt = _r.where(MarketBrief.class).equalTo("ID", String.valueOf(wInfo.getMID())).findFirst();
                                if (mkt != null) {
                                    market.setSubscription(mkt.getSUB().equals("1"));
                                    market.setSuperGroupID(mkt.getSID());
                                    market.setMarketName(mkt.getN());
                                    if (mkt.getQID() != null) {
                                        market.setQuoteID(mkt.getQID());
                                    }
                                    if(mkt.getDEC() != null){
                                        market.setPrcGenDecimalPlaces(String.valueOf(mkt.getDEC()));
                                    }


                                }
                            }


                        } else {
                            // Unknown markets are created with zero prices and order 99, so
                            // refreshMarketPrices later fetches their details.
                            MarketBrief marketBrief = _r.where(MarketBrief.class).equalTo("ID", String.valueOf(wInfo.getMID())).findFirst();


                            Market newMarket = new Market();
                            newMarket.setMarketID(wInfo.getMID());
                            newMarket.setAsk("0");
                            newMarket.setBid("0");
                            newMarket.setPrcGenDecimalPlaces("0");
                            newMarket.setDailyChange("0");
                            newMarket.setBetPer("0");
                            newMarket.setDisplayBetPer("0");
                            newMarket.setMarketTradingType(PreferencesManager.getDefaultTrading());
                            if (marketBrief != null) {

                                newMarket.setSubscription(marketBrief.getSUB().equals("1"));
                                newMarket.setSuperGroupID(marketBrief.getSID());
                                newMarket.setMarketName(marketBrief.getN());
                                if (marketBrief.getQID() != null) {
                                    newMarket.setQuoteID(marketBrief.getQID());
                                }
                                if(marketBrief.getDEC() != null){
                                    newMarket.setPrcGenDecimalPlaces(String.valueOf(marketBrief.getDEC()));
                                }
                            }
                            newMarket.getUsers().add(new User(PreferencesManager.getUsername(), 99, mapWatchlistName(wInfo.getN())));
                            newMarket.setOrder(99);
                            _r.copyToRealm(newMarket);
                        }
                    }
                });

            }

            // The popular list name comes last among the watchlists, just before the add item.
            TradingManager.currencyLabels.add(getString(R.string.default_popular_watchlist_name));

            // When the preferred name is no longer listed, the index moves back by one if it is
            // above 0.
            if (!TradingManager.currencyLabels.contains(PreferencesManager.getSelectedWatchlist())) {

                if (selectedWatchlistIndex > 0) {
                    selectedWatchlistIndex--;
                }
            }

        }

        // The spinner's last item adds a watchlist (MarketSpinnerListener puts new names before it and popular).
        TradingManager.currencyLabels.add(getString(R.string.add_watchlist_item));
        // The spinner shows the labels in list order, so a label's list index is its spinner
        // index.
        currencySpinner.setItems(TradingManager.currencyLabels);
        currencySpinner.setOnItemSelectedListener(new MarketSpinnerListener(MainActivity.this));
        // A negative index is clamped to 0.
        if (selectedWatchlistIndex < 0) {
            selectedWatchlistIndex = 0;
        }
        // Loads markets and requests the popular list for the index just settled.
        loadPopularMarkets();
        // setSelectedIndex throws IllegalArgumentException for an index the spinner rejects, and
        // selection then falls back to the default.
        if (selectedWatchlistIndex != 0) {
            try{
                currencySpinner.setSelectedIndex(selectedWatchlistIndex);
            }catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                selectedWatchlistIndex = 0;
                currencySpinner.setSelectedIndex(0);
            }
        } else {
            currencySpinner.setSelectedIndex(0);

        }
        // If the preferred name is gone, it is replaced by the spinner's current label.
        if (!TradingManager.currencyLabels.contains(PreferencesManager.getSelectedWatchlist())) {
            PreferencesManager.setSelectedWatchlist(TradingManager.currencyLabels.get(currencySpinner.getSelectedIndex()));
        }
    }

    /**
     * Checks each code in TradingManager.currencyCodes against the trading mode: "DMD" belongs
     * only to spread (1) demo, codes ending in "-C" only to CFD (2), and all others only to
     * spread. A mismatch is logged, recorded in Crashlytics with context keys, and prompts one
     * re-login dialog. For CFD with GBP-C and USD, GBP-C passes and USD is reported.
     */
    private void validateCurrencyList() {
        int tradingType = PreferencesManager.getDefaultTrading();
        Boolean isDemo = PreferencesManager.isDemoAccount();
        boolean demo = isDemo;
        int currencyIndex = PreferencesManager.getSelectedCurrency();
        for (String currency : TradingManager.currencyCodes) {
            boolean isDemoCurrency = "DMD".equals(currency);
            String tradingTypeName = "CFD";
            if (isDemoCurrency) {
                // A DMD code in spread demo is expected and passes.
                if (tradingType == 1 && demo) {
                    Timber.d("CurrencyList 'DMD' correctly present in Spread Demo mode.");
                    continue;
                }
                Timber.w(String.format("CurrencyList 'DMD' should only be present in Spread Demo mode. Current: tradingType=%s, isDemo=%s",
                        tradingType == 1 ? "SPREAD" : "CFD", isDemo));
                FirebaseCrashlytics.getInstance().setCustomKey("currency", currency);
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (tradingType == 1) {
                    tradingTypeName = "SPREAD";
                }
                crashlytics.setCustomKey("tradingType", tradingTypeName);
                FirebaseCrashlytics.getInstance().setCustomKey("isDemo", demo);
                FirebaseCrashlytics.getInstance().setCustomKey("CurrencyList", TradingManager.currencyCodes.toString());
                FirebaseCrashlytics.getInstance().setCustomKey("selectedCurrencyIndex", currencyIndex);
                FirebaseCrashlytics.getInstance().recordException(new Exception("CurrencyList DMD present in non-Spread Demo mode"));
                if (!currencyDialogShown) {
                    currencyDialogShown = true;
                    showCurrencyInvalidDialog();
                }
                continue;
            }
            if (currency.endsWith("-C")) {
                if (tradingType != 2) {
                    Timber.w(String.format("CurrencyList '%s' (CFD) present but trading type is not CFD. tradingType=%s",
                            currency, tradingType == 1 ? "SPREAD" : "CFD"));
                    FirebaseCrashlytics.getInstance().setCustomKey("currency", currency);
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    if (tradingType == 1) {
                        tradingTypeName = "SPREAD";
                    }
                    crashlytics.setCustomKey("tradingType", tradingTypeName);
                    FirebaseCrashlytics.getInstance().setCustomKey("isDemo", demo);
                    FirebaseCrashlytics.getInstance().setCustomKey("CurrencyList", TradingManager.currencyCodes.toString());
                    FirebaseCrashlytics.getInstance().setCustomKey("selectedCurrencyIndex", currencyIndex);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("CurrencyList CFD currency present in non-CFD mode: " + currency));
                    if (!currencyDialogShown) {
                        currencyDialogShown = true;
                        showCurrencyInvalidDialog();
                    }
                    continue;
                }
                Timber.d("CurrencyList '%s' correctly present for CFD mode.", currency);
                continue;
            }
            if (tradingType != 1) {
                Timber.w(String.format("CurrencyList '%s' (Spread) present but trading type is not Spread. tradingType=%s",
                        currency, tradingType == 1 ? "SPREAD" : "CFD"));
                FirebaseCrashlytics.getInstance().setCustomKey("currency", currency);
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (tradingType == 1) {
                    tradingTypeName = "SPREAD";
                }
                crashlytics.setCustomKey("tradingType", tradingTypeName);
                FirebaseCrashlytics.getInstance().setCustomKey("isDemo", demo);
                FirebaseCrashlytics.getInstance().setCustomKey("CurrencyList", TradingManager.currencyCodes.toString());
                FirebaseCrashlytics.getInstance().setCustomKey("selectedCurrencyIndex", currencyIndex);
                FirebaseCrashlytics.getInstance().recordException(new Exception("CurrencyList Spread currency present in non-Spread mode: " + currency));
                if (!currencyDialogShown) {
                    currencyDialogShown = true;
                    showCurrencyInvalidDialog();
                }
                continue;
            }
            if ("DMD".equals(currency)) {
                continue;
            }
            Timber.d("CurrencyList '%s' correctly present for Spread mode.", currency);
        }
    }

    /**
     * Shows the migration banner unless it was dismissed less than 48 whole hours ago; with no
     * stored time it shows. Hours are truncated, so a dismissal 47 h 59 min ago still hides it and
     * one 50 hours ago shows it.
     */
    private void showMigrationBannerIfNeeded() {
        // 检查是否已关闭（48小时内不显示）
        long lastDismissedTime = PreferencesManager.getLong(migrationBannerPrefKey, 0L);

        if (lastDismissedTime > 0) {
            long currentTime = System.currentTimeMillis();
            long timeDiffMs = currentTime - lastDismissedTime;  // 时间差（毫秒）
            long timeDiffHours = timeDiffMs / (1000 * 60 * 60); // 转为小时

            if (timeDiffHours < 48) {
                return; // 48小时内不显示
            }
        }

        // 显示横幅
        runOnUiThread(this::showMigrationBanner);
    }

    /**
     * Builds the banner with coloured link text and attaches it above the bottom bar when the main
     * RelativeLayout exists, otherwise to the content root; the view is kept for
     * dismissMigrationBanner.
     */
    private void showMigrationBanner() {
        View banner = LayoutInflater.from(this).inflate(R.layout.migration_banner, null);
        banner.setBackground(ContextCompat.getDrawable(this, R.drawable.banner_background));
        View closeButton = (ImageButton) banner.findViewById(R.id.banner_close);
        TextView bannerText = banner.findViewById(R.id.banner_text);
        SpannableString text = new SpannableString("Westbrook Mkts AU is consolidating with Harbor Point AU. From 29 March you will need to download the Harbor Point app here");
        // The span offsets assume the text's exact length: 0 to 122 covers the whole text and 118
        // to 122 the final word, which is the link. Editing the text means updating these offsets.
        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 122, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int linkColor = Color.parseColor("#8ab4f8");
        text.setSpan(new ForegroundColorSpan(linkColor), 118, 122, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new UnderlineSpan(), 118, 122, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Clicking the final word opens the store listing; updateDrawState keeps its link colour
        // and underline.
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openPlayStoreTradeApp();
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                paint.setColor(linkColor);
                paint.setUnderlineText(true);
            }
        }, 118, 122, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bannerText.setText(text);
        bannerText.setMovementMethod(LinkMovementMethod.getInstance());
        closeButton.setOnClickListener(view -> dismissMigrationBanner());
        ViewGroup container = (RelativeLayout) findViewById(R.id.main_content);
        if (container != null) {
            container.addView(banner);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Placed above the bottom bar so it does not cover the tabs.
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar);
            banner.setLayoutParams(params);
        } else {
            ((ViewGroup) findViewById(android.R.id.content)).addView(banner);
            // After addView without parameters the parent supplies default layout params, which
            // are then set to full width and content height.
            ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            banner.setLayoutParams(layoutParams);
        }
        migrationBanner = banner;
    }

    /**
     * Removes the banner if shown and records the dismissal time that showMigrationBannerIfNeeded
     * compares against, even when no banner was on screen.
     */
    private void dismissMigrationBanner() {
        if (migrationBanner != null) {
            ViewGroup parent = (ViewGroup) migrationBanner.getParent();
            if (parent != null) {
                parent.removeView(migrationBanner);
            }
            migrationBanner = null;
        }
        PreferencesManager.putLong(migrationBannerPrefKey, System.currentTimeMillis());
    }

    /**
     * Applies the current theme colours to the bars, spinner, tab buttons and summary texts.
     */
    private void applyTheme() {
        int[] buttonColors = new int[2];
        int[] tabColors = new int[2];

        int backgroundColor = Color.parseColor(PreferencesManager.getBackgroundColor());
        int foregroundColor = Color.parseColor(PreferencesManager.getForegroundColor());
        // Selected header-tab text uses this contrasting colour, which becomes semi-white on very
        // light backgrounds.
        int reverseColor = contrastColor(backgroundColor);
        tabColors[0] = reverseColor;

        Log.d("test","backgroundColor" + PreferencesManager.getBackgroundColor() + "foregroundColor"+ PreferencesManager.getForegroundColor() );

        getWindow().setNavigationBarColor(backgroundColor);
        getWindow().setStatusBarColor(backgroundColor);

        currencySpinner.setArrowColor(foregroundColor);
        currencySpinner.setBackgroundColor(backgroundColor);
        currencySpinner.setTextColor(foregroundColor);

        Drawable tinted = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_toolbar_logo, null));
        DrawableCompat.setTint(tinted, foregroundColor);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(tinted);

        findViewById(R.id.toolbar).setBackgroundColor(backgroundColor);
        findViewById(R.id.trade_toolbar).setBackgroundColor(backgroundColor);
        findViewById(R.id.history_toolbar).setBackgroundColor(backgroundColor);

        findViewById(R.id.reports_toolbar).setBackgroundColor(backgroundColor);

        ((GradientDrawable) ((LayerDrawable) ((DrawableContainer.DrawableContainerState) findViewById(R.id.tab_trade).getBackground().getConstantState()).getChildren()[0]).findDrawableByLayerId(R.id.tabbar_selected_color_gradient)).setColor(reverseColor);
        ((GradientDrawable) ((LayerDrawable) ((DrawableContainer.DrawableContainerState) findViewById(R.id.tab_watchlist).getBackground().getConstantState()).getChildren()[0]).findDrawableByLayerId(R.id.tabbar_selected_color_gradient)).setColor(reverseColor);

        // ColorStateList uses the first matching state: selected buttons take the background
        // colour and others the foreground, while the header tabs use the contrast colour when
        // selected and the secondary CTA colour otherwise.
        int[][] states = {{android.R.attr.state_selected}, {-android.R.attr.state_selected}};
        tabColors[1] = getResources().getColor(R.color.cta_secondary);
        buttonColors[0] = backgroundColor;
        buttonColors[1] = foregroundColor;

        ((Button) findViewById(R.id.button_trade_positions)).setTextColor(new ColorStateList(states, buttonColors));
        ((Button) findViewById(R.id.button_trade_orders)).setTextColor(new ColorStateList(states, buttonColors));
        ((Button) findViewById(R.id.button_history_custom)).setTextColor(new ColorStateList(states, buttonColors));
        ((Button) findViewById(R.id.button_history_day)).setTextColor(new ColorStateList(states, buttonColors));
        ((Button) findViewById(R.id.button_history_week)).setTextColor(new ColorStateList(states, buttonColors));
        ((Button) findViewById(R.id.button_history_month)).setTextColor(new ColorStateList(states, buttonColors));
        ((Button) findViewById(R.id.button_report_smart)).setTextColor(new ColorStateList(states, buttonColors));
        ((Button) findViewById(R.id.button_report_signal)).setTextColor(new ColorStateList(states, buttonColors));
        ((Button) findViewById(R.id.button_report_summary)).setTextColor(new ColorStateList(states, buttonColors));

        // After tinting, the light-background colours for summary texts, header tabs, title and
        // market buttons apply only when the system is not in night mode and the saved day/night
        // mode is 1.
        tintTabButton(R.id.button_trade_positions);
        tintTabButton(R.id.button_trade_orders);
        tintTabButton(R.id.button_history_custom);
        tintTabButton(R.id.button_history_day);
        tintTabButton(R.id.button_history_week);
        tintTabButton(R.id.button_history_month);
        tintTabButton(R.id.button_report_smart);
        tintTabButton(R.id.button_report_signal);
        tintTabButton(R.id.button_report_summary);

        //enable darkTheme or not
        if (isDarkMode(this) || !(PreferencesManager.getDayNightMode()==1)) {
        } else {
            ((TextView) findViewById(R.id.positions_balance_title)).setTextColor(ContextCompat.getColor(this, R.color.lightBackgroundTextColor));
            ((TextView) findViewById(R.id.positions_pl_value)).setTextColor(ContextCompat.getColor(this, R.color.lightBackgroundTextColor));
            ((TextView) findViewById(R.id.positions_pl_title)).setTextColor(ContextCompat.getColor(this, R.color.lightBackgroundTextColor));
            ((TextView) findViewById(R.id.positions_equity_value)).setTextColor(ContextCompat.getColor(this, R.color.lightBackgroundTextColor));
            ((TextView) findViewById(R.id.positions_pl_arrow)).setTextColor(ContextCompat.getColor(this, R.color.lightBackgroundTextColor));
            ((TextView) findViewById(R.id.positions_commission_intraday_title)).setTextColor(ContextCompat.getColor(this, R.color.lightBackgroundTextColor));
            ((TextView) findViewById(R.id.positions_commission_intraday_arrow)).setTextColor(ContextCompat.getColor(this, R.color.lightBackgroundTextColor));
            ((Button) findViewById(R.id.tab_watchlist)).setTextColor(new ColorStateList(states, tabColors));
            ((Button) findViewById(R.id.tab_trade)).setTextColor(new ColorStateList(states, tabColors));
            ((TextView) findViewById(R.id.toolbar_title)).setTextColor(foregroundColor);
            ((GradientDrawable) findViewById(R.id.market_info_btn).getBackground()).setColor(backgroundColor);
            ((Button) findViewById(R.id.market_info_btn)).setTextColor(foregroundColor);
            ((GradientDrawable) findViewById(R.id.market_buy_sell_btns).getBackground()).setColor(backgroundColor);
        }
    }

    /**
     * Closes this screen, opens login, resets the session and disconnects prices when a handler
     * exists.
     */
    private void logoutAndRestart() {
        finish();
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(0, 0);
        TradingManager.resetSession();
        if (PriceConnectionHandler.instance == null) return;
        PriceConnectionHandler.instance.disconnect();
    }

    /**
     * Re-enables the account summary stream when connected; with no handler or no connection it
     * does nothing.
     */
    private void resubscribePriceFeed(String number) {
        if (PriceConnectionHandler.instance == null) return;
        if (PriceConnectionHandler.instance.isConnected()) {
            PriceConnectionHandler.instance.setSubscribeToAccountSummary(true);
        }
    }

    /**
     * Maps the default watchlist name to its id; other names are returned unchanged.
     *
     * @param watchlistName The name of the watchlist to check.
     * @return The default watchlist id for the default watchlist name, otherwise the original name.
     */
    private String mapWatchlistName(String watchlistName) {
        if (watchlistName.equals(getString(R.string.default_watchlist_name)))
            return getString(R.string.default_watchlist_id);
        return watchlistName;
    }

    public boolean isDarkMode(Context context) {
        int currentNightMode = context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Does nothing until a summary has arrived; then makes an invisible bar visible and fills the
     * overview and positions summary blocks.
     */
    private void updateSummaryBar() {
        if (TradingManager.accountSummary == null) return;
        if (findViewById(R.id.overview_bar).getVisibility() == View.INVISIBLE) {
            findViewById(R.id.overview_bar).setVisibility(View.VISIBLE);
        }

        TradingManager.updateAccountSummaryViews(findViewById(R.id.overview_balance_title), findViewById(R.id.overview_pl_value), findViewById(R.id.overview_pl_title), findViewById(R.id.overview_nav_value), findViewById(R.id.overview_pl_arrow), null, null);
        TradingManager.updateAccountSummaryViews(findViewById(R.id.positions_balance_title), findViewById(R.id.positions_pl_value), findViewById(R.id.positions_pl_title), findViewById(R.id.positions_equity_value), findViewById(R.id.positions_pl_arrow), findViewById(R.id.positions_commission_intraday_title), findViewById(R.id.positions_commission_intraday_arrow));
    }

    /**
     * Last watchlist list received successfully; applyWatchlists reuses it when a later fetch
     * returns an HTTP error.
     */
    ArrayList<WatchlistInfo> lastWatchlists = null;

}

/*
 * Runs one market's dealing screen in a mode picked from intent extras: a new deal or order, an
 * amended position (autoFill), an amended order (autoFillMode) or a closing position
 * (closingAllBets), which getCurrentMode turns into the MODE_ values. Price feeds arrive over
 * EventBus, are written to Realm and are copied into bidPrice, askPrice, encryptedMessage and
 * fixedAmount, which every calculation and request reads. Stop and limit are each held as a point
 * distance and as a price, and recalculateAmounts, recalculatePrices and refreshStakeFields keep
 * each pair in step. Edits send submitSimulateRequest previews, and the submit methods enqueue
 * Retrofit calls whose success finishes the screen with RESULT_OK.
 */
package com.pribeza.finsamobile;

import org.greenrobot.eventbus.Subscribe;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import com.androidadvance.topsnackbar.TSnackbar;
import com.pribeza.finsamobile.pricing.PriceConnectionHandler;
import com.pribeza.finsamobile.rest.models.ClientWebOptionInfoResponse;
import com.pribeza.finsamobile.rest.models.MarginTier;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.MarketFeed;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.OpeningOrder;
import com.pribeza.finsamobile.rest.models.SignalDPOrderResponse;
import com.pribeza.finsamobile.util.ToggleableScrollWebView;
import com.pribeza.finsamobile.util.TradingManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kyleduo.switchbutton.SwitchButton;
import io.realm.Realm;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import app.adapter.MarginTierAdapter;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.pribeza.finsamobile.util.PreferencesManager;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.biometric.BiometricPrompt;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.pribeza.finsamobile.rest.models.AmendPositionResponse;
import com.pribeza.finsamobile.rest.models.DeleteOrderResponse;
import com.pribeza.finsamobile.rest.models.ResultResponse;
import com.pribeza.finsamobile.rest.models.TradeRequestSimulateResponse;
import com.pribeza.finsamobile.rest.models.TradeResponse;
import com.pribeza.finsamobile.rest.services.ApiService;
import com.pribeza.finsamobile.util.ToastWrapper;
import androidx.annotation.NonNull;
import com.pribeza.finsamobile.rest.models.TradeRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pribeza.finsamobile.exceptions.TradeFailedException;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse;
import com.pribeza.finsamobile.rest.models.LoginResponse;
import com.pribeza.finsamobile.signals.models.SignalMarket;
import android.graphics.drawable.Drawable;
import androidx.core.graphics.drawable.DrawableCompat;
import app.logging.AppLog;
import com.pribeza.finsamobile.util.MinStakeExemptions;
import com.pribeza.finsamobile.util.NumberParser;
import androidx.core.content.res.ResourcesCompat;
import java.util.Arrays;
import java.util.Date;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.pribeza.finsamobile.rest.models.OpenBetsOrder;
import org.greenrobot.eventbus.EventBus;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import com.pribeza.finsamobile.util.DecimalInputFilter;
import android.content.pm.ActivityInfo;
import java.time.Duration;
import cc.cloudist.acplibrary.ACProgressFlower;
import android.view.KeyEvent;
import androidx.appcompat.widget.Toolbar;
import com.pribeza.finsamobile.rest.models.MarketInfo;
import com.pribeza.finsamobile.rest.models.OpenBetsOrderOuter;
import com.pribeza.finsamobile.util.RealmProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pribeza.finsamobile.events.ConnectionStateEvent;
import com.pribeza.finsamobile.events.MarketFeedEvent;
import com.pribeza.finsamobile.events.MarketsUpdatedEvent;
import com.pribeza.finsamobile.events.SocketDisconnectedEvent;
import io.realm.RealmConfiguration;
import io.sentry.Sentry;
import androidx.core.widget.TextViewCompat;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import com.pribeza.finsamobile.rest.models.User;
import java.util.TimerTask;

/** Detail screen for a single market:
 *  live prices, watchlist, order entry and the embedded chart.
 *  Also used to amend or close positions and orders.
 *
 * Trade ticket for a single market. It validates stop and limit inputs, opens and closes positions
 * through enqueued calls, and polls referred trades. It finishes with RESULT_OK once a trade
 * succeeds.
 */
public class MarketDetailActivity extends ConnectionAwareActivity {

    /**
     * Points at this activity. Dialogs built inside Retrofit callbacks use it because inside an
     * anonymous Callback, this is the callback and not the activity.
     */
    Context context;
    /**
     * Spinner shown while a referred trade is polled. closePosition and openPosition set it, and
     * it is separate from loadingDialog, which dismissLoadingDialog handles.
     */
    ProgressDialog progressDialog;
    /**
     * Opened in onCreate from RealmProvider's configuration and closed in onDestroy after the last
     * quote is written back. Feed handling opens its own default instance instead of using this
     * one.
     */
    RealmConfiguration realmConfig;
    Realm realm;

    /**
     * True once loadChart has started a load, which stops repeat loads. Only the WebView error
     * callbacks clear it, so after a failed load the next loadChart call can try again.
     */
    boolean chartLoaded;
    /**
     * Indefinite "Connection Lost" bar. The next price feed or a connected ConnectionStateEvent
     * dismisses it.
     */
    TSnackbar snackbar;
    /**
     * Formatter for prices with the market's decimal places. populateMarket, onCreate,
     * populateAmendOrder, populateOpenBet and bindOpenBet rebuild it. It is null until one of them
     * runs, which the feed handler checks for.
     */
    DecimalFormat priceFormat;

    /**
     * Time of the last MarketFeedEvent. startFeedWatchdog compares it with the clock every five
     * seconds and reconnects the price stream when it is more than five seconds old.
     */
    LocalDateTime lastUpdateTime;

    /**
     * Value 1, the same value selectTab(2) stores in currentColorIndex. Comparisons with it pick
     * the ask-based branch of the price arithmetic.
     */
    private static int defaultPriceMode = 1;

    /**
     * Results of getCurrentMode, which picks from closingAllBets, autoFill, autoFillMode and the
     * auto-close switch in that order of priority. updateBuyProfit and updateSellProfit branch on
     * them.
     */
    int MODE_BASIC = 1;
    int MODE_SWITCHED = 2;
    int MODE_CLOSE_ORDER = 3;
    int MODE_LIMIT_ORDER = 4;
    int MODE_OPEN_ORDER = 5;
    /**
     * Selected tab: 0 info, 1 sell, 2 buy, 3 chart. The submit methods treat any value other than
     * 1 as a buy.
     */
    int orderType = 1;

    boolean hasWatchlist = false;
    /**
     * When true, the web option and chart URL responses are dropped without touching the views.
     */
    boolean isLoading = false;
    /**
     * Starts true, and onCreate sets it false near its end. While it is true on a deal ticket,
     * submitSimulateRequest hides the results and sends nothing, and the tab and auto-close
     * handlers leave the place-order caption alone. populateMarket sets it true again for plain
     * tickets.
     */
    boolean allowAutoFill = true;
    boolean allowGtdsStops = true;
    /**
     * True when the market's margin type is the string "false". updateEstimatedMargin then scales
     * the margin rate by the mid price instead of multiplying it by the stake.
     */
    boolean cashMargin = false;
    /**
     * Holds the last isTradable flag seen in the feed. The feed handler updates it only while the
     * auto-close switch is off and allowAutoFill is false, and greys out or restores the action
     * button when it changes.
     */
    boolean isClosing = false;

    /**
     * Timer that polls a referred trade once a second. A non-null value means a poll is already
     * running, so a second referral response does not start another. onDestroy cancels it.
     */
    Timer refreshTimer;

    /**
     * Empty until populateMarket builds a URL; loadChart does nothing while it is empty.
     */
    String chartUrl = "";
    /**
     * Quote id of this market, copied in populateMarket. Only feed items with this QuoteID update
     * the ticket, so it stays 0 and matches nothing until then.
     */
    long quoteId;
    /**
     * Market id from the selected_market extra. It is used for the Realm lookups, the detail and
     * option requests and the referral poll.
     */
    long marketId;
    /**
     * autoFill comes from amend_position and autoFillMode from amend_order. Together with
     * closingAllBets they decide which populate method fills the ticket and which request the
     * action button leads to.
     */
    boolean autoFill = false;
    boolean autoFillMode = false;
    boolean editMode = false;

    private RelativeLayout actionButtonContainer;
    private TextView minStakeText;
    private EditText buyAmountInput;
    private SwitchButton guaranteedSwitch;
    private EditText hedgeStakeInput;
    private SwitchButton guaranteeSwitch;
    SwitchButton autoCloseSwitch;
    private Button decreaseButton;
    private TextView minCloseDistanceText;
    private ImageButton expandButton;
    private EditText priceInput;
    private TextView askPriceView, askView, stopLabel, highView, lowView, openInterestText, dailyChangeView, spreadView, limitLabel;

    private EditText stakeInput;
    private Button buyButton;
    private Button sellButton;

    private EditText amendStopEdit;
    private EditText amendLimitEdit;

    private RecyclerView marginTierList;
    private MarginTierAdapter marginTierAdapter;
    private List<MarginTier> marginTiers;

    private SwitchButton stopLossSwitch;
    private SwitchButton limitSwitch;
    private SwitchButton hedgeSwitch;
    private ClientWebOptionInfoResponse webOptionInfo;
    private OpenBet openBet;

    String marketName;
    /**
     * Quote fields copied from the Realm market in populateMarket and replaced by each matching
     * feed item. encryptedMessage goes with open, close and simulate requests. The two prices are
     * read through getAskPriceOrZero and getBidPrice, which turn null or empty into "0".
     */
    private String encryptedMessage, bidPrice, askPrice;
    /**
     * Raw last value from the matching feed. When getAtQuoteAtMarketCode returns "1" and this is
     * non-zero, it replaces the ask or bid as the reference price.
     */
    private double fixedAmount;
    /**
     * Key into TradingManager.openBets or openingOrders in amend and close modes. For a market
     * signal it is parsed as an integer index into signalMarkets.
     */
    private String openBetKey = "";
    /**
     * Minimum close and open order distances in ticks, taken from MinCloseOrderDisTicks and
     * MinOpenOrderDisTicks. calculateStopStake and calculateLimitStake use lastBuyPrice on the
     * order ticket and minCloseDistance otherwise.
     */
    private double minCloseDistance = 0.0;
    private double lastBuyPrice = 0.0;
    /**
     * Set from the delete_position extra. The screen then closes the position through
     * closePosition and values profit and loss from the live feed.
     */
    boolean closingAllBets = false;
    private SignalDPOrderResponse signalOrder;
    private OpeningOrder openingOrder;
    private boolean fromMarketSignal = false;
    private boolean fromSignalOrder = false;
    /**
     * Set once a feed finds no entry for openBetKey and none under the empty key. From then on the
     * profit label is drawn even though the map entry is missing.
     */
    private boolean isMissingBet = false;
    boolean buyManualMode = false;
    /**
     * Direction for the stop pair. False derives the stop price in amendLimitEdit from the
     * distance in buyAmountInput; true derives the distance from the price. Touching
     * amendLimitEdit sets it and touching buyAmountInput clears it.
     */
    private boolean buyAmountMode = false;
    /**
     * The same choice for the limit pair. It is true after amendStopEdit is touched, so the
     * distance in hedgeStakeInput follows its price, and false after hedgeStakeInput is touched.
     * populateOpenBet also sets it when a position already has a limit.
     */
    private boolean hasLimitOrder = false;
    private Timer pollTimer = new Timer();
    /**
     * Single thread that runs the feed watchdog. stopFeedWatchdog shuts it down, and
     * startFeedWatchdog replaces a shut-down executor because one cannot be restarted.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Whether the action button should show. selectTab and the keyboard layout listener read it
     * when they set the button's visibility.
     */
    boolean hasOrders = false;
    /**
     * True while the layout listener judges the soft keyboard to be open. Button show and hide
     * animations are skipped then.
     */
    private boolean animationDisabled = false;
    /**
     * Numeric copy of the stake field, parsed by its TextWatcher; empty or unparsable text gives
     * 0.0. The simulate request, the margin estimate and the GSL charge read it.
     */
    private double stakeValue = 0.0;
    Market market;
    /**
     * Working values for the stop distance (maxStake) and the limit distance (hedgeStep) while
     * stepping. Each step re-reads them from the input. In the new-trade branches they are left
     * multiplied by the side's sign.
     */
    private double maxStake = 5.0;
    private double hedgeStep = 5.0;
    /**
     * Lets the first guaranteeSwitch change in amend-position mode pass without recalculating,
     * because populateOpenBet may turn that switch on while filling the ticket.
     */
    private boolean guaranteeConfirmed = false;
    private boolean allowClose = true;
    /**
     * Timestamp in seconds of the last matching feed. placeOrder passes it with the current time,
     * so a failed trade's crash report shows how old the quote was.
     */
    private long lastFeedSeconds = 0;
    /**
     * Button caption saved when the market turns untradable and put back when it becomes tradable
     * again.
     */
    private String savedAskLabel;
    /**
     * Holds the oneClickTrade web option, copied in loadWebOptions and restoreOrderDefaults.
     */
    private boolean isChartReady = false;
    private static int defaultColorIndex = 0;
    /**
     * Side of the ticket. selectTab stores 0 (defaultColorIndex) for the sell tab and 1
     * (defaultPriceMode) for the buy tab, and populateOpenBet stores buyDirection or
     * sellDirection. The price arithmetic compares it with 1 through several constants that all
     * equal 1.
     */
    private int currentColorIndex = defaultColorIndex;
    boolean initialized = false;
    /**
     * Set in onCreateOptionsMenu. Callbacks that arrive earlier find it null, which loadWebOptions
     * checks for.
     */
    private Menu optionsMenu;

    /**
     * Repeats a step button while it is held: pendingRunnable reposts itself after countdown
     * milliseconds. From 100, decreaseStepCounter takes 11 off each repeat while the value is
     * above 10, giving 100, 89, 78 and so on to 12, then 1 from there on.
     */
    Handler handler = new Handler();
    int countdown = 100;
    Runnable pendingRunnable;

    /**
     * Set once the user changes the stake, by typing while the field has focus or with a step
     * button. The auto-close listener then stops replacing the stake with the default.
     */
    boolean isHedged = false;
    /**
     * Set when the hedge switch is clicked, so later defaults do not override it. populateMarket
     * also skips refilling amendLimitEdit while it is set.
     */
    boolean bidAskLoaded = false;
    /**
     * Margin percentage parsed from the market info; for example "5%" gives 5.0. buildMarginTiers
     * hands it to the tier adapter.
     */
    double lastPrice = 0;
    /**
     * Full-screen spinner behind showProgressDialog and dismissLoadingDialog; showProgressDialog
     * keeps at most one showing.
     */
    ACProgressFlower loadingDialog;

    /**
     * Mirrors the last connection state. loadWebOptions records its failure only while connected,
     * so failures while offline are not reported.
     */
    Boolean crashlyticsEnabled = true;

    /**
     * Equal to 1, the value selectTab(2) stores in currentColorIndex. The step methods use it to
     * pick the ask and a negative direction.
     */
    private static int SIDE_SELL = 1;
    /**
     * When set, choosing the buy or sell tab shows showFirstTimeSetup instead of switching.
     */
    boolean dialogShown = false;

    private String titleText;
    private String subtitleText;
    private String statusText;
    private double currentRate;

    private boolean orderInProgress = false;
    long selectedMarketId;
    Runnable refreshRunnable;
    boolean refreshStopped = false;
    private MarginTierAdapter listAdapter;

    /**
     * Equal to 1. The validators pick their comparison sign and offset by comparing
     * currentColorIndex with it.
     */
    private static int buyColorIndex = 1;

    private ImageButton collapseButton;

    boolean refreshActive = false;
    Handler refreshHandler = new Handler();
    int refreshDelay = 100;
    boolean refreshStarted = false;
    double lastMidPrice = 0.0;
    boolean signalOrderApplied = false;
    private TextView buyResultText;
    /**
     * 1 and 0 are the currentColorIndex values populateOpenBet stores for a Buy and a Sell
     * position.
     */
    private static int buyDirection = 1;
    private static int sellDirection;
    private SwitchButton trailingSwitch;
    private String cachedText;
    private String cachedLabel;
    private double cachedValue;
    int tradesTab = 1;
    int ordersTab = 2;
    private boolean hasStopOrder = false;
    private long cachedTime = 0L;
    double lastValue = 0.0;
    double lastAmount = 0.0;
    /**
     * Both this and priceMode start at 1, so getEntryPrice uses the ask unless priceMode is
     * changed.
     */
    private static int askPriceMode = 1;
    private boolean isSimpleMode = false;
    /**
     * False in close and amend modes. onCreate then skips the feed watchdog and the web option
     * load.
     */
    private boolean shouldStartPriceUpdates = true;
    private int priceMode = MarketDetailActivity.defaultPriceMode;
    int selectedMode = 1;

    /**
     * onStop cancels it and drops the reference, because a cancelled Timer cannot take new tasks.
     */
    private Timer stopTimer = new Timer();

    /**
     * EventBus calls this on the posting thread, so the new data is stored first and the view
     * refresh is sent to the UI thread.
     */
    @Subscribe
    public void onEvent(final com.pribeza.finsamobile.events.UpdateEvent event){
        TradingManager.latestUpdate = event.getData();
        runOnUiThread(() -> populateMarket());
    }

    /**
     * Handles a batch of quotes. Every item is stored in Realm, and only the item whose QuoteID
     * equals quoteId drives the ticket, its profit label and the price views.
     */
    @Subscribe
    public void onEvent(final MarketFeedEvent marketFeedEvent){

        // Each feed dismisses the connection warning if it is showing, and refreshes the account
        // summary when this layout has that view.
        runOnUiThread(() -> {
            try {
                if(snackbar != null){
                    if(snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            if(findViewById(R.id.profit_loss_text_total) != null) {
                TradingManager.updateSummaryViews(this, (TextView) findViewById(R.id.profit_loss_text_total), (TextView) findViewById(R.id.profit_loss_marketcode), (TextView) findViewById(R.id.profit_loss_stake), null, null);
            }
        });

        // Recorded before any item is processed, so the watchdog counts any batch, even one for
        // other quotes, as a sign that the stream is alive.
        lastUpdateTime = LocalDateTime.now();

        // Each feed is written to Realm before the quote check below, so a feed for another quote
        // is still stored. The else branch then moves on to the next feed, so later feeds are
        // still stored and shown.
        for(MarketFeed item : marketFeedEvent.getFeeds()){

            // A default Realm instance is opened for each item and closed by try-with-resources.
            // The write is skipped when the quote is not stored.
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(r -> {
                    Market m = r.where(Market.class).equalTo("QuoteID", item.getQuoteID()).findFirst();

                    if(m == null) {
                        return;
                    }
                    m.setAsk(String.valueOf(item.getAsk()));
                    m.setBid(String.valueOf(item.getBid()));
                    m.setHigh(String.valueOf(item.getHigh()));
                    m.setLow(String.valueOf(item.getLow()));
                    m.setDailyChange(String.valueOf(item.getDaily()));
                });
            }

            if(item.getQuoteID() == quoteId){

                // These copies are what later requests send, so a trade uses the quote and
                // encrypted message of the most recent matching feed.
                encryptedMessage = item.getEncryptedMessage();
                bidPrice = String.valueOf(item.getBid());
                askPrice = String.valueOf(item.getAsk());
                fixedAmount = item.getRawLast();

                lastFeedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                // In close or amend-position mode the bet's profit is recomputed from the live
                // side it would exit at: the ask for a Sell position and the bid for a Buy. In
                // both calls the price that rises with profit comes first.
                if(closingAllBets || autoFill) {
                    double result;
                    double price;

                    if(openBet.getDirection().equals("Sell")){
                        price = item.getAsk();
                        result = TradingManager.calculateProfitLoss(openBet.getOpeningPrice(), item.getAsk(),
                                openBet.getBetPer(), openBet.getStake(),
                                openBet.getPrcGenFractionalPrice(), openBet.getPrcGenDecimalPlaces());
                    }else{
                        price = item.getBid();
                        result = TradingManager.calculateProfitLoss(item.getBid(), openBet.getOpeningPrice(),
                                openBet.getBetPer(), openBet.getStake(),
                                openBet.getPrcGenFractionalPrice(), openBet.getPrcGenDecimalPlaces());
                    }

                    // Rounded half up to two places, so 12.345 becomes 12.35, before it is stored
                    // and shown.
                    double pl = TradingManager.roundHalfUp(result, 2);

                    double finalPrice = price;

                    runOnUiThread(() -> {

                        try {
                            DecimalFormat df = new DecimalFormat ( "0.00" );

                            // The shared openBets entry gets the new profit and price so other
                            // screens reading the map see them. A missing key stops drawing: a
                            // crash note is recorded when an entry under the empty key has a
                            // message; otherwise isMissingBet is set and later feeds draw anyway.
                            if(TradingManager.openBets != null) {
                                if (TradingManager.openBets.get(openBetKey) != null || isMissingBet) {
                                    if(TradingManager.openBets.get(openBetKey) != null) {
                                        TradingManager.openBets.get(openBetKey).setProfitLoss(df.format(pl));

                                        TradingManager.openBets.get(openBetKey).setCurrentPrice(finalPrice);
                                    }
                                }else{
                                    if(TradingManager.openBets.get("") != null) {
                                        FirebaseCrashlytics.getInstance().recordException(new com.pribeza.finsamobile.errors.NonFatalException(TradingManager.openBets.get("").getMessage()));
                                    }else{
                                        isMissingBet = true;
                                    }
                                    return;
                                }
                            }

                            // A set sign bit means negative, including -0.0, so those values show
                            // red and the rest blue.
                            if(Double.doubleToRawLongBits(pl) < 0){
                                ((TextView)findViewById(R.id.profit_loss_text)).setTextColor(Color.parseColor("#FF0000"));
                            }else{
                                ((TextView)findViewById(R.id.profit_loss_text)).setTextColor(Color.parseColor("#3399FF"));
                            }
                            ((TextView)findViewById(R.id.profit_loss_text)).setText(TradingManager.formatCurrencyForInstrument(df.format(pl), openBet.getCurrency()));
                        }catch(Exception ex){
                            // On failure, the message stored under the empty key is attached to
                            // the crash report for context.
                            if(TradingManager.openBets != null) {
                                if(TradingManager.openBets.get("") != null) {
                                    if(TradingManager.openBets.get("").getMessage() != null){
                                        FirebaseCrashlytics.getInstance().setCustomKey("OpenBets Message", TradingManager.openBets.get("").getMessage());
                                    }
                                }
                            }
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    });
                }

                // For a new trade, the stop and limit prices follow the moving quote. Amend and
                // close tickets keep the levels filled from the existing position or order.
                try {
                    runOnUiThread(() -> {
                        if(!closingAllBets && !autoFill && !autoFillMode) {
                            refreshStakeFields();
                        }
                    });
                }catch(Exception ex){
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

                runOnUiThread(() -> {
                    try {
                        // Reacts only when tradability changes, and only with the auto-close
                        // switch off. Becoming tradable restores the saved caption and colours the
                        // button by mode. Becoming untradable saves the caption, disables the
                        // button and greys it out.
                        if(isClosing != item.isTradable() && !autoCloseSwitch.isChecked() && !allowAutoFill) {
                            isClosing = item.isTradable();

                            if (isClosing) {
                                if(!TextUtils.isEmpty(savedAskLabel)) {
                                    ((TextView) findViewById(R.id.buy_button_main_text)).setText(savedAskLabel);
                                }
                                actionButtonContainer.setEnabled(true);
                                if(closingAllBets){
                                    ((GradientDrawable)actionButtonContainer.getBackground()).setColor(Color.parseColor("#f13335"));
                                }else {
                                    if(currentColorIndex == defaultColorIndex){
                                        ((GradientDrawable)actionButtonContainer.getBackground()).setColor(Color.parseColor("#ca001a"));
                                    }else{
                                        ((GradientDrawable)actionButtonContainer.getBackground()).setColor(Color.parseColor("#5491e0"));
                                    }
                                }
                            }else{
                                savedAskLabel = ((TextView)findViewById(R.id.buy_button_main_text)).getText().toString();
                                actionButtonContainer.setEnabled(false);
                                ((GradientDrawable)actionButtonContainer.getBackground()).setColor(Color.parseColor("#9a9a9a"));
                            }
                        }

                        // Re-validated on every tick because the minimum distances depend on the
                        // spread and the mid price.
                        validateLimitInputs();
                        validateAutoCloseInputs();

                        // An empty or "N/A" ask label is set to "0.0" so the arrow comparison has
                        // a number to compare with.
                        if(getTextValue(askPriceView).equals("") || getTextValue(askPriceView).equals("N/A")) {
                            askPriceView.setText("0.0");
                        }

                        // The arrow compares the new ask with the label's old value, so this must
                        // run before the labels are overwritten.
                        if (item.getAsk() > parseDouble(getTextValue(askPriceView))) {
                            ((ImageView) findViewById(R.id.buy_arrow)).setImageResource(R.drawable.top_green_arrow);
                        } else {
                            ((ImageView) findViewById(R.id.buy_arrow)).setImageResource(R.drawable.bottom_red_arrow);
                        }

                        if(askPriceView == null || priceFormat == null) {
                            return;
                        }
                        // Commas are replaced with dots because DecimalFormat follows the default
                        // locale, which onCreate sets from a resource.
                        askPriceView.setText(priceFormat.format(item.getAsk()).replace(",","."));
                        askView.setText(priceFormat.format(item.getBid()).replace(",","."));
                        highView.setText(priceFormat.format(item.getHigh()).replace(",","."));
                        lowView.setText(priceFormat.format(item.getLow()).replace(",","."));
                        dailyChangeView.setText(priceFormat.format(item.getDaily()).replace(",","."));

                        try {
                            // Spread in points is (ask - bid) / BetPer, shown with up to two
                            // decimals. With ask 1.2350, bid 1.2348 and BetPer 0.0001 it shows 2.
                            double betper = item.getAsk() - item.getBid();
                            betper = betper/parseDouble(market.getBetPer());

                            NumberFormat spreadFormat = new DecimalFormat ( "#.##" );

                            spreadView.setText(spreadFormat.format(betper));

                            Log.d("testfinsa", "onEvent: ask: "+item.getAsk()+" - "+item.getBid()+" / "+market.getBetPer()+" = "+betper);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }

                        // Same sign-bit test as the profit label: negative changes, -0.0 included,
                        // show in the red shade.
                        if(Double.doubleToRawLongBits(item.getDaily()) < 0){
                            dailyChangeView.setTextColor(Color.parseColor("#c23a3e"));
                        }else{
                            dailyChangeView.setTextColor(Color.parseColor("#1e81c5"));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }catch(NullPointerException ex){
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                });
            }else{
                // a feed for another quote is skipped and the next feed is processed
                continue;
            }
        }
    }

    /**
     * Tracks connection changes. Going offline shows a bar that stays until dismissed; coming back
     * removes it and reconnects the price stream if the stream is down.
     */
    @Subscribe
    public void onEvent(ConnectionStateEvent event){
        crashlyticsEnabled = event.connected;

        if(!event.connected){
            View v = findViewById(R.id.main_content_container);

            if(v != null) {
                snackbar = TSnackbar.make(v, "Connection Lost", TSnackbar.LENGTH_INDEFINITE);

                snackbar.setActionTextColor(Color.WHITE);

                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.snackbar_connection_lost));
                TextView mainTextView = snackbarView.findViewById(R.id.snackbar_text);
                mainTextView.setTextColor(Color.WHITE);

                snackbar.show();
            }
        }else{

            if(snackbar != null){
                if(snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }

            if(PriceConnectionHandler.instance != null) {
                if (!PriceConnectionHandler.instance.isConnected()) {
                    PriceConnectionHandler.instance.reconnect();
                }
            }
        }

        // A chart that failed while offline had chartLoaded cleared by the WebView error callback,
        // so a restored connection reloads it when the chart tab is showing.
        if(event.connected && orderType == 3) {
            if(!chartLoaded) {
                loadChart();
            }
        }
    }
    /**
     * Reconnects the price stream after a socket drop, but only while the screen is at least
     * started and the device has internet. Otherwise it waits for onResume or a connection event.
     */
    @Subscribe
    public void onEvent(SocketDisconnectedEvent event) {
        Log.i("socket", "socket disconnected");

        if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            if (!TradingManager.hasInternetConnection(this)) {
                return;
            }

            if(PriceConnectionHandler.instance != null) {
                if (!PriceConnectionHandler.instance.isConnected()) {
                    Log.i("feed", "PriceConnectionHandler.instance.reconnect()");
                    PriceConnectionHandler.instance.reconnect();
                }
            }
        }
    }

    /**
     * Builds the attached stop and limit levels and the option flags for a market deal, then hands
     * them to openPosition. Each level sits distance x DisplayBetPer from the deal price, the stop
     * on the losing side. For a long at 1.2000 with DisplayBetPer 0.0001, a distance of 20 gives a
     * stop of 1.1980 and a limit of 1.2020.
     */
    private void placeOrder(boolean isLong, String contractName, String contractGroup, String contractMonth, String price, String amount) {
        String stopLevelStr = "0";
        String limitLevelStr = "0";

        if (stopLossSwitch.isChecked()) {
            double astopDistance = parseDouble(getTextValue(buyAmountInput));
            stopLevelStr = isLong
                    ? priceFormat.format(parseDouble(price.replace(",", ".")) - parseDouble(market.getDisplayBetPer()) * astopDistance)
                    : priceFormat.format(parseDouble(price.replace(",", ".")) + parseDouble(market.getDisplayBetPer()) * astopDistance);
        }

        if (limitSwitch.isChecked()) {
            double alimitDistance = parseDouble(getTextValue(hedgeStakeInput));
            limitLevelStr = isLong
                    ? priceFormat.format(parseDouble(price.replace(",", ".")) + parseDouble(market.getDisplayBetPer()) * alimitDistance)
                    : priceFormat.format(parseDouble(price.replace(",", ".")) - parseDouble(market.getDisplayBetPer()) * alimitDistance);
        }

        // The hedge flag is inverted: a checked hedge switch sends "0". The direction flag is "0"
        // for a long.
        String hedgeTypeAX = hedgeSwitch.isChecked() ? "0" : "1";
        String bflagsAX = isLong ? "0" : "1";
        boolean autoStopLimit = limitSwitch.isChecked();
        // Attached-order code: "1" for limit only, "2" whenever the stop is on, "3" when both are
        // on, "0" otherwise. The type becomes "2", and the quote mode is sent, only when some
        // order is attached.
        String autoAllocateSuspendLimitOrder = autoStopLimit ? "1" : "0";

        if (stopLossSwitch.isChecked()){
            autoStopLimit = true;
            autoAllocateSuspendLimitOrder = "2";
        }

        String manageBreakevenActiongResult = stopLossSwitch.isChecked() && limitSwitch.isChecked() ? "3" : autoAllocateSuspendLimitOrder;
        String limitType = autoStopLimit ? "2" : "0";
        String limitAction = autoStopLimit ? getAtQuoteAtMarketCode() : "0";
        String openAtQuoteInt = guaranteedSwitch.isChecked() ? "1" : "0";

        // Both timestamps are in seconds. They reach the crash report only when the trade is
        // rejected.
        openPosition(
                isLong, // Long Order
                contractName,
                contractGroup,
                contractMonth,
                price,    //Price
                amount,    //Amount
                stopLevelStr, // astop Level
                limitLevelStr, // aLimit Level
                autoStopLimit, // autostopLimit
                hedgeTypeAX, //hedgeTypeAX
                bflagsAX, //bflagsAX
                manageBreakevenActiongResult, //Manage Breakeven Action
                limitType, //aType
                limitAction, //aStopActionNullable
                openAtQuoteInt,
                guaranteeSwitch.isChecked(),
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
                lastFeedSeconds
        );
        // Analytics are logged as soon as the call is queued, before the outcome is known.
        if (market != null && marketName != null) {
            Bundle params = new Bundle();
            String description = "Market " + (isLong ? "Buy" : "Sell") + " : " + marketName + " - " + market.getMarketID();
            params.putString("content_type", description);

            App.getFirebaseAnalytics().logEvent("select_item", params);

            try {
                Map<String, String> params2 = new HashMap<>();
                params2.put("Market", marketName);
                params2.put("Stake", amount);
                params2.put("Direction", isLong ? "BUY" : "SELL");
                App.trackEvent("M Position Opened", params2);
            }catch(Exception ex){

            }
        }
    }

    /**
     * Night mode is read from the current configuration's uiMode, so it follows the theme the
     * activity is running with.
     */
    private boolean isDarkMode(){
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // Shows the stored quote in the market's price format until the stream sends a new one
    private void updatePriceFormatViews() {
        askPriceView.setText(priceFormat.format(parseDouble(getAskPriceOrZero())));
        askView.setText(priceFormat.format(parseDouble(getBidPrice())));
    }

    // The action button keeps the brand colours unless the night theme is on
    private boolean useDefaultColors() {
        return !isDarkMode();
    }

    public String getTextValue(TextView view) {
        return view.getText().toString();
    }

    /**
     * Large and extra-large screen layouts count as tablets. selectTab locks other devices to
     * portrait except on the chart tab.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Configures the chart WebView and loads chartUrl once. populateMarket sets a URL before
     * onCreate calls this, so the first call loads it. The later chart URL response calls it
     * again, but that call returns at the first check unless an error cleared chartLoaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadChart(){
        if(chartLoaded) return;
        if(chartUrl.equals("")) {
            Log.d("chart", "empty, load next");
            return;
        }
        chartLoaded = true;
        ToggleableScrollWebView webView = (ToggleableScrollWebView) findViewById(R.id.chart_web_view);
        WebSettings webSettings = webView.getSettings();
        // The chart page needs scripts and DOM storage. Mixed content is allowed in compatibility
        // mode, and remote debugging is on only for debuggable builds.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webSettings.setDomStorageEnabled(true);

        webView.setScrollEnabled(false);

        // Android 6.0 renders the chart in software
        if (Build.VERSION.RELEASE.equals("6.0")) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // The spinner stays until the page reports 100% progress.
        findViewById(R.id.loading_progress_chart).setVisibility(View.VISIBLE);

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Console messages are read and dropped; returning true stops the WebView from
                // logging them itself.
                try {
                    cm.message();
                    cm.lineNumber();
                    cm.sourceId();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress >= 100){
                    findViewById(R.id.loading_progress_chart).setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

        });

        webView.setWebViewClient(new WebViewClient() {

            // Clearing chartLoaded lets the next loadChart call, such as the one after
            // reconnecting, try again. The newer overload below forwards here, and it fires for
            // failed subresources as well as for the page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("pribeza", "Error: " + description);
                chartLoaded = false;
            }

            // From Android 7.0 the WebResourceRequest overload below is called instead, so this
            // rewrite of "ChartRMV1" to "stx-phone" applies only on older systems. Returning true
            // keeps links inside the chart view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("pribeza", "Processing webview url click...");
                view.loadUrl(url.replace("ChartRMV1", "stx-phone"));
                return true;
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                Log.e("pribeza", "Error: " + rerr.getDescription().toString());
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.i("pribeza", "Processing webview url click...");
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            public void onPageFinished(WebView view, String url) {
            }
        });

        Log.i("pribeza", "first load chart: "+chartUrl);
        webView.loadUrl(chartUrl);
    }

    // Static accessors used from listeners and callbacks
    static void refreshPrices(MarketDetailActivity activity) {
        // Refreshes only the guaranteed-stop cost label.
        activity.updateGuaranteedLabel();
    }

    static void refreshOrderPreview(MarketDetailActivity activity) {
        // Re-derives the stop and limit prices or distances and both profit labels.
        activity.recalculateAmounts();
    }

    static int getSellSide() {
        return SIDE_SELL;
    }

    static RelativeLayout getOrderLayout(MarketDetailActivity activity) {
        return activity.actionButtonContainer;
    }

    static String trimZeros(String number) {
        return trimTrailingZeros(number);
    }

    static EditText getPriceInput(MarketDetailActivity activity) {
        return activity.priceInput;
    }

    static EditText getBuyAmountInput(MarketDetailActivity activity) {
        return activity.buyAmountInput;
    }

    static EditText getAmendLimitEdit(MarketDetailActivity activity) {
        return activity.amendLimitEdit;
    }

    static EditText getStakeInput(MarketDetailActivity activity) {
        return activity.stakeInput;
    }

    static EditText getHedgeStakeInput(MarketDetailActivity activity) {
        return activity.hedgeStakeInput;
    }

    static EditText getAmendStopEdit(MarketDetailActivity activity) {
        return activity.amendStopEdit;
    }

    static boolean isOrderInProgress(MarketDetailActivity activity) {
        return activity.orderInProgress;
    }

    static boolean checkChartReady(MarketDetailActivity activity) {
        return activity.isChartReady;
    }

    /**
     * Moves the entry price in priceInput one DisplayBetPer lower, rounded half up to the market's
     * decimal places: 1.2345 with step 0.0001 and four places gives 1.2344. recalculatePrices then
     * shifts the stop and limit prices with it.
     */
    private void decreaseRate() {
        String priceText;
        double price;
        try {
            priceText = getTextValue(priceInput);
            price = com.pribeza.finsamobile.util.NumberParser.parseDouble(priceText);
            double step = parseDouble(market.getDisplayBetPer());
            double newPrice = com.pribeza.finsamobile.util.TradingManager.roundHalfUp(
                    price - step, Integer.parseInt(market.getPrcGenDecimalPlaces()));
            priceInput.setText(priceFormat.format(newPrice));
            recalculatePrices();
        } catch (NumberFormatException e) {
            com.pribeza.finsamobile.util.ToastWrapper.makeTextWithDuration(this,
                    "Invalid rate", 0).show();
        }
        updateBuyProfit();
        updateSellProfit();
    }

    /**
     * Mirror of decreaseRate, one step higher: 1.2345 becomes 1.2346.
     */
    private void increaseRate() {
        String priceText;
        double price;
        try {
            priceText = getTextValue(priceInput);
            price = com.pribeza.finsamobile.util.NumberParser.parseDouble(priceText);
            double step = parseDouble(market.getDisplayBetPer());
            double newPrice = com.pribeza.finsamobile.util.TradingManager.roundHalfUp(
                    price + step, Integer.parseInt(market.getPrcGenDecimalPlaces()));
            priceInput.setText(priceFormat.format(newPrice));
            recalculatePrices();
        } catch (NumberFormatException e) {
            com.pribeza.finsamobile.util.ToastWrapper.makeTextWithDuration(this,
                    "Invalid rate", 0).show();
        }
        updateBuyProfit();
        updateSellProfit();
    }

    /**
     * Fetches the account's default stake, hedge and guarantee options for this market and fills
     * the ticket from them. Trading mode 1 sends "0" and any other mode sends "1".
     */
    private void loadWebOptions(long tempId) {
        App.getApiClient().getService().getClientWebOptionInfo(
                PreferencesManager.getAccessToken(),
                PreferencesManager.getDefaultTrading() == 1 ? "0" : "1",
                com.pribeza.finsamobile.util.TradingManager.getDefaultPlatformId(),
                String.valueOf(tempId)
        ).enqueue(new Callback<ClientWebOptionInfoResponse>() {
            @Override
            public void onResponse(Call<ClientWebOptionInfoResponse> call, Response<ClientWebOptionInfoResponse> response) {
                if (response.isSuccessful()) {
                    // Order defaults apply when the auto-close switch is on and deal defaults
                    // otherwise. "#0.##" shows 2.50 as 2.5 and 10 as 10. Only the deal branch
                    // copies the one-click flag.
                    if (!isLoading) {
                        webOptionInfo = response.body();

                        if (autoCloseSwitch.isChecked()) {

                            getStakeInput(MarketDetailActivity.this).setText(new DecimalFormat("#0.##").format(getClientOptionInfo(MarketDetailActivity.this).getOrderDefaultStake().stripTrailingZeros()));
                            getHedgeSwitch(MarketDetailActivity.this).setChecked(getClientOptionInfo(MarketDetailActivity.this).isOrderAlwayHedge());
                        } else {

                            getStakeInput(MarketDetailActivity.this).setText(new DecimalFormat("#0.##").format(getClientOptionInfo(MarketDetailActivity.this).getDealDefaultStake().stripTrailingZeros()));
                            getHedgeSwitch(MarketDetailActivity.this).setChecked(getClientOptionInfo(MarketDetailActivity.this).isDealAlwayHedge());
                            isChartReady = getClientOptionInfo(MarketDetailActivity.this).isOneClickTrade();
                        }
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(getString(R.string.insa_failed_error_message), response.body())));
                    // Any failure disables the settings item, since that dialog needs
                    // webOptionInfo. The menu may not have been created yet, hence the null check.
                    if (getOptionsMenu(MarketDetailActivity.this) != null) {
                        getOptionsMenu(MarketDetailActivity.this).findItem(R.id.action_settings).setEnabled(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ClientWebOptionInfoResponse> call, Throwable t) {
                if (crashlyticsEnabled) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(getString(R.string.insa_failed_error_message), t.getMessage())));
                }
                if (getOptionsMenu(MarketDetailActivity.this) != null) {
                    getOptionsMenu(MarketDetailActivity.this).findItem(R.id.action_settings).setEnabled(false);
                }
            }
        });
    }

    /**
     * Saves one half of the web options. hedgedMode 1 sends the order stake, hedge and guarantee;
     * 0 sends the deal ones. The one-click, stop type and order type values go with both. The
     * caller sets the new values on webOptionInfo first.
     */
    private void saveWebOptions(final int hedgedMode) {
        showProgressDialog();
        App.getApiClient().getService().saveClientWebOption(
                PreferencesManager.getAccessToken(),
                PreferencesManager.getDefaultTrading() == 1 ? "0" : "1",
                com.pribeza.finsamobile.util.TradingManager.getDefaultCurrencyCode(),
                String.valueOf(hedgedMode),
                (hedgedMode == 1 ? webOptionInfo.getOrderDefaultStake() : webOptionInfo.getDealDefaultStake()).stripTrailingZeros().toPlainString(),
                String.valueOf(hedgedMode == 1 ? webOptionInfo.isOrderAlwayHedge() : webOptionInfo.isDealAlwayHedge()),
                String.valueOf(hedgedMode == 1 ? webOptionInfo.isOrderAlwayGuarantee() : webOptionInfo.isDealAlwayGuarantee()),
                String.valueOf(webOptionInfo.isOneClickTrade()),
                String.valueOf(webOptionInfo.getStopTypeID()),
                String.valueOf(webOptionInfo.getTradeOrderTypeID())
        ).enqueue(new Callback<com.pribeza.finsamobile.rest.models.Response>() {

            @Override
            public void onResponse(Call<com.pribeza.finsamobile.rest.models.Response> call, Response<com.pribeza.finsamobile.rest.models.Response> response) {
                // The spinner started by this method is closed on every outcome; only failures are
                // reported to the user.
                dismissLoadingDialog();
                if (!response.isSuccessful()) {
                    com.pribeza.finsamobile.util.ToastWrapper.makeText(MarketDetailActivity.this, "Setting save failed. Please try again.").show();
                }
            }

            @Override
            public void onFailure(Call<com.pribeza.finsamobile.rest.models.Response> call, Throwable t) {
                com.pribeza.finsamobile.util.ToastWrapper.makeText(MarketDetailActivity.this, "Setting save failed. Please try again.").show();
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Steps the stop distance in buyAmountInput up by one and moves the stop price in
     * amendLimitEdit to match. Focus is cleared first because the price field's watcher reacts
     * only while focused, so the text set here sends no preview of its own.
     */
    private void increaseQuantity() {
        if (amendLimitEdit.isFocused()) {
            amendLimitEdit.clearFocus();
        }
        if (amendStopEdit.isFocused()) {
            amendStopEdit.clearFocus();
        }

        // Amend modes measure from the position's opening price or the order's price. An empty
        // field starts from the minimum distance plus one, and the step then adds one more; text
        // 10 becomes 11.
        if (autoFill || autoFillMode) {
            double openingPrice = autoFill ? openBet.getOpeningPrice() : getOpeningOrderPrice();
            if (!getTextValue(buyAmountInput).equals("")) {
                maxStake = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(buyAmountInput));
            } else {
                maxStake = calculateStopStake() + 1;
            }
            maxStake++;
            buyAmountInput.setText(trimTrailingZeros(priceFormat.format(maxStake)));
            buyAmountInput.setCursorVisible(false);

            double price = 0;

            // For a Buy position the stop lies below: opening 100.0, distance 11 and DisplayBetPer
            // 0.5 give 94.5. For a Sell it lies above. For an order, a limit-priced order
            // subtracts and a stop-priced one adds, whatever its direction.
            if (autoFill) {
                double direction = openBet.getDirection().equals("Buy") ? -1 : 1;
                price = openingPrice + (direction * (maxStake * parseDouble(market.getDisplayBetPer())));
            } else {
                if (!openingOrder.getLimitOrderPrice().equals("-")) {
                    double direction = -1;
                    price = openingPrice + (direction * (maxStake * parseDouble(market.getDisplayBetPer())));
                } else {
                    price = openingPrice + ((maxStake * parseDouble(market.getDisplayBetPer())));
                }
            }

            amendLimitEdit.setText(priceFormat.format(price));

            // buyAmountMode is forced false for the recalculation so the price is derived from the
            // new distance, not the distance from the old price. It is then restored.
            boolean savedBuyMode = buyAmountMode;
            buyAmountMode = false;
            recalculateAmounts();
            buyAmountMode = savedBuyMode;

        } else {
            if (!getTextValue(buyAmountInput).equals("")) {
                maxStake = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(buyAmountInput));
            } else {
                maxStake = calculateStopStake() + 1;
            }
            maxStake++;
            buyAmountInput.setText(trimTrailingZeros(priceFormat.format(maxStake)));
            buyAmountInput.setCursorVisible(false);
            double price;

            // New trades measure from the typed entry on the order ticket and otherwise from the
            // live quote: the ask when currentColorIndex is 1, the bid otherwise.
            if (autoCloseSwitch.isChecked()) {
                price = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(priceInput));
            } else {
                price = (currentColorIndex == SIDE_SELL) ?
                        com.pribeza.finsamobile.util.NumberParser.parseDouble(getAskPriceOrZero()) :
                        com.pribeza.finsamobile.util.NumberParser.parseDouble(getBidPrice());
            }

            // With currentColorIndex 1 the sign is -1: ask 100.0, distance 6 and DisplayBetPer 0.5
            // give a stop of 97.0. On the other side the stop is the bid plus 3.0.
            int direction = (currentColorIndex == SIDE_SELL) ? -1 : 1;
            maxStake = direction * maxStake;
            amendLimitEdit.setText(priceFormat.format(price + (maxStake * parseDouble(market.getDisplayBetPer()))).replace(",", "."));
        }

        // Only the stop's profit label depends on this change. Focus returns to the distance field
        // and the keyboard is hidden.
        updateBuyProfit();
        amendLimitEdit.setCursorVisible(false);
        buyAmountMode = false;
        buyAmountInput.requestFocus();
        hideKeyboard();
    }

    /**
     * Steps the stop distance down by one, using the same price arithmetic as increaseQuantity,
     * and holds it at the minimum from calculateStopStake.
     */
    private void decreaseQuantity() {
        if (amendLimitEdit.isFocused()) {
            amendLimitEdit.clearFocus();
        }
        if (amendStopEdit.isFocused()) {
            amendStopEdit.clearFocus();
        }

        if (autoFill || autoFillMode) {
            double openingPrice = autoFill ? openBet.getOpeningPrice() : getOpeningOrderPrice();
            if (!getTextValue(buyAmountInput).equals("") && !getTextValue(buyAmountInput).equals(
                    "-INF")) {
                maxStake = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(buyAmountInput));
            } else {
                maxStake = calculateStopStake() + 1;
            }

            // A value below the minimum is first raised to it; for example, 3 with a minimum of 5
            // becomes 5 and stays there.
            if (maxStake < calculateStopStake()) {
                maxStake = calculateStopStake();
            }

            // Step down by one, but not below the minimum stake
            double newStake;
            if ((maxStake - 1) == (calculateStopStake() - 1)) {
                newStake = calculateStopStake();
            } else {
                newStake = maxStake - 1;
                maxStake = newStake;
            }
            buyAmountInput.setText(trimTrailingZeros(priceFormat.format(newStake)));

            buyAmountInput.setCursorVisible(false);

            double price = 0;

            if (autoFill) {
                double direction = openBet.getDirection().equals("Buy") ? -1 : 1;
                price = openingPrice + (direction * (maxStake * parseDouble(market.getDisplayBetPer())));
            } else {
                if (!openingOrder.getLimitOrderPrice().equals("-")) {
                    double direction = -1;
                    price = openingPrice + (direction * (maxStake * parseDouble(market.getDisplayBetPer())));
                } else {
                    double direction = 1;
                    price = openingPrice + (direction * (maxStake * parseDouble(market.getDisplayBetPer())));
                }
            }

            amendLimitEdit.setText(priceFormat.format(price));
            boolean savedBuyMode = buyAmountMode;
            buyAmountMode = false;
            recalculateAmounts();
            buyAmountMode = savedBuyMode;

        } else {
            if (!getTextValue(buyAmountInput).equals("")) {
                maxStake = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(buyAmountInput));
            } else {
                maxStake = calculateStopStake() + 1;
            }

            // Values under the minimum plus one, rounded, snap to the minimum. With a minimum of
            // 5, text 5.5 becomes 5, while 8 becomes 7.
            if (maxStake < Math.rint(calculateStopStake() + 1)) {
                maxStake = calculateStopStake();
            }

            // Step down by one, but not below the minimum stake
            double newStake;
            if ((maxStake - 1) == (calculateStopStake() - 1)) {
                newStake = calculateStopStake();
            } else {
                newStake = maxStake - 1;
                maxStake = newStake;
            }
            buyAmountInput.setText(trimTrailingZeros(priceFormat.format(newStake)).replace(",", "."));
            buyAmountInput.setCursorVisible(false);

            double price;
            if (autoCloseSwitch.isChecked()) {
                price = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(priceInput));
            } else {
                price = (currentColorIndex == SIDE_SELL) ?
                        com.pribeza.finsamobile.util.NumberParser.parseDouble(getAskPriceOrZero()) :
                        com.pribeza.finsamobile.util.NumberParser.parseDouble(getBidPrice());
            }

            int direction = (currentColorIndex == SIDE_SELL) ? -1 : 1;
            maxStake = direction * maxStake;
            amendLimitEdit.setText(priceFormat.format(price + (maxStake * parseDouble(market.getDisplayBetPer()))).replace(",", "."));
        }

        updateBuyProfit();
        amendLimitEdit.setCursorVisible(false);
        buyAmountMode = false;
        buyAmountInput.requestFocus();
        hideKeyboard();
    }

    /**
     * The delay never drops below 1: from 12 the next value is 1, and from there the test fails
     * and the delay stays at 1 ms.
     */
    private void decreaseStepCounter() {
        int counter = countdown;
        if (counter > 10) {
            counter -= 11;
            countdown = counter;
        }
    }

    /**
     * Strips trailing zeros and then a bare trailing dot from formatted decimals: "1.2500" becomes
     * "1.25" and "3.000" becomes "3". Commas are turned into dots after the stripping.
     */
    private static String trimTrailingZeros(String number) {
        return number.replaceAll("[0]*$", "").replaceAll("\\.$", "").replace(",", ".");
    }

    /**
     * Goes through Double.toString so the decimal text is rounded rather than the binary value:
     * 2.675 gives 2.68, whereas new BigDecimal(2.675) would see 2.67499... and give 2.67.
     */
    private double roundTwoDecimals(double value) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Steps the limit distance in hedgeStakeInput up by one and moves the limit price in
     * amendStopEdit, on the opposite side from the stop.
     */
    private void increaseHedgeStake() {
        if (amendLimitEdit.isFocused()) {
            amendLimitEdit.clearFocus();
        }
        if (amendStopEdit.isFocused()) {
            amendStopEdit.clearFocus();
        }

        if (autoFill || autoFillMode) {
            double openingPrice = autoFill ? openBet.getOpeningPrice() : getOpeningOrderPrice();
            if (!getTextValue(hedgeStakeInput).equals("") && !getTextValue(hedgeStakeInput).equals("-INF")) {
                hedgeStep = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(hedgeStakeInput));
            } else {
                hedgeStep = calculateLimitStake() + 1;
            }
            hedgeStep++;
            hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(hedgeStep)));
            hedgeStakeInput.setCursorVisible(false);
            double price = 0;

            // A Buy position's limit lies above the opening price and a Sell's below. For an
            // order, a limit-priced order adds and a stop-priced one subtracts.
            if (autoFill) {
                double direction = openBet.getDirection().equals("Buy") ? 1 : -1;
                price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
            } else {
                if (!openingOrder.getLimitOrderPrice().equals("-")) {
                    double direction = 1;
                    price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
                } else {
                    double direction = -1;
                    price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
                }
            }

            amendStopEdit.setText(priceFormat.format(price));
            boolean savedBuyMode = buyAmountMode;
            buyAmountMode = false;
            recalculateAmounts();
            buyAmountMode = savedBuyMode;

        } else {
            if (!getTextValue(hedgeStakeInput).equals("")) {
                hedgeStep = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(hedgeStakeInput));
            } else {
                hedgeStep = calculateLimitStake() + 1;
            }
            hedgeStep++;
            hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(hedgeStep)));
            hedgeStakeInput.setCursorVisible(false);

            double price;
            if (autoCloseSwitch.isChecked()) {
                price = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(priceInput));
            } else {
                price = (currentColorIndex == SIDE_SELL) ?
                        com.pribeza.finsamobile.util.NumberParser.parseDouble(getAskPriceOrZero()) :
                        com.pribeza.finsamobile.util.NumberParser.parseDouble(getBidPrice());
            }

            // Here the distance is subtracted after the sign flip. With currentColorIndex 1, ask
            // 100.0, distance 6 and DisplayBetPer 0.5, the limit becomes 103.0; on the other side
            // it is the bid minus 3.0.
            int direction = (currentColorIndex == SIDE_SELL) ? -1 : 1;
            hedgeStep = direction * hedgeStep;
            amendStopEdit.setText(priceFormat.format(price - (hedgeStep * parseDouble(market.getDisplayBetPer()))).replace(",", "."));
        }

        updateSellProfit();
        amendStopEdit.setCursorVisible(false);
        // With hasLimitOrder false, later recalculations derive the limit price from this
        // distance.
        hasLimitOrder = false;
        hedgeStakeInput.requestFocus();
        hideKeyboard();
    }

    /**
     * Steps the limit distance down by one, held at calculateLimitStake, using the same price
     * arithmetic as increaseHedgeStake.
     */
    private void decreaseHedgeStake() {
        if (amendLimitEdit.isFocused()) {
            amendLimitEdit.clearFocus();
        }
        if (amendStopEdit.isFocused()) {
            amendStopEdit.clearFocus();
        }

        if (autoFill || autoFillMode) {
            double openingPrice = autoFill ? openBet.getOpeningPrice() : getOpeningOrderPrice();
            if (!getTextValue(hedgeStakeInput).equals("")) {
                hedgeStep = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(hedgeStakeInput));
            } else {
                hedgeStep = calculateLimitStake() + 1;
            }

            if (hedgeStep < calculateLimitStake()) {
                hedgeStep = calculateLimitStake();
            }

            // Step down by one, but not below the minimum stake
            double newStep;
            if ((hedgeStep - 1) == (calculateLimitStake() - 1)) {
                newStep = calculateLimitStake();
            } else {
                newStep = hedgeStep - 1;
                hedgeStep = newStep;
            }
            hedgeStakeInput.setText(this.trimTrailingZeros(this.priceFormat.format(newStep)));
            hedgeStakeInput.setCursorVisible(false);

            double price = 0;

            if (autoFill) {
                double direction = openBet.getDirection().equals("Buy") ? 1 : -1;
                price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
            } else {
                if (!openingOrder.getLimitOrderPrice().equals("-")) {
                    double direction = 1;
                    price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
                } else {
                    double direction = -1;
                    price = openingPrice + (direction * hedgeStep * parseDouble(market.getDisplayBetPer()));
                }
            }

            amendStopEdit.setText(priceFormat.format(price));
            boolean savedBuyMode = buyAmountMode;
            buyAmountMode = false;
            recalculateAmounts();
            buyAmountMode = savedBuyMode;

        } else {
            if (!getTextValue(hedgeStakeInput).equals("")) {
                hedgeStep = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(hedgeStakeInput));
            } else {
                hedgeStep = calculateLimitStake() + 1;
            }

            // Values under the rounded minimum plus one snap to the minimum. With a minimum of 4,
            // text 4.5 becomes 4, while 9 becomes 8.
            if (hedgeStep < Math.rint(calculateLimitStake() + 1)) {
                hedgeStep = calculateLimitStake();
            }

            // Step down by one, but not below the minimum stake
            double newStep;
            if ((hedgeStep - 1) == (calculateLimitStake() - 1)) {
                newStep = calculateLimitStake();
            } else {
                newStep = hedgeStep - 1;
                hedgeStep = newStep;
            }
            hedgeStakeInput.setText(this.trimTrailingZeros(this.priceFormat.format(newStep)));
            hedgeStakeInput.setCursorVisible(false);

            double price;
            if (autoCloseSwitch.isChecked()) {
                price = com.pribeza.finsamobile.util.NumberParser.parseDouble(getTextValue(priceInput));
            } else {
                price = (currentColorIndex == SIDE_SELL) ?
                        com.pribeza.finsamobile.util.NumberParser.parseDouble(getAskPriceOrZero()) :
                        com.pribeza.finsamobile.util.NumberParser.parseDouble(getBidPrice());
            }

            int direction = (currentColorIndex == SIDE_SELL) ? -1 : 1;
            hedgeStep = direction * hedgeStep;
            amendStopEdit.setText(priceFormat.format(price - (hedgeStep * parseDouble(market.getDisplayBetPer()))).replace(",", "."));
        }

        updateSellProfit();
        amendStopEdit.setCursorVisible(false);
        hasLimitOrder = false;
        hedgeStakeInput.requestFocus();
        hideKeyboard();
    }

    /**
     * Turns the tier string into table rows. "1,0,100,5|2,100,500,10" gives Tier 1 "0 - 100" "5%"
     * and Tier 2 "100 - 500" "10%". Pieces with fewer than four fields are skipped, and a null
     * string hides the whole section.
     */
    private void buildMarginTiers(String tierData) {
        if (tierData == null) {
            findViewById(R.id.sectionMarginTier).setVisibility(View.GONE);
            return;
        }
        marginTiers = new ArrayList<>();
        // Tiers are separated by "|", each holding "index,from,to,percent"
        String[] tiers = tierData.split("\\|");
        for (String tier : tiers) {
            String[] parts = tier.split(",");
            if (parts.length >= 4) {
                String tierLabel = "Tier " + parts[0];
                String range = parts[1] + " - " + parts[2];
                String margin = parts[3] + "%";
                marginTiers.add(new MarginTier(tierLabel, range, margin));
            }
        }

        // An empty result leaves the list without an adapter. The adapter also gets lastPrice,
        // which loadMarketInfo sets before calling here.
        if (marginTiers.size() > 0) {
            marginTierList = findViewById(R.id.listMarginTier);
            marginTierList.setLayoutManager(new LinearLayoutManager(this));
            listAdapter = new MarginTierAdapter(marginTiers, lastPrice);
            marginTierList.setAdapter(listAdapter);
        }
    }

    /**
     * Lenient parse where null or bad text gives 0. Commas become dots first, so "2,5" turns into
     * "2.5", which still fails as an int and yields 0.
     */
    private int parseInt(String s) {
        try {
            return Integer.parseInt(s.replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Lenient parse that accepts a decimal comma: "1,25" gives 1.25, and null or text such as
     * "N/A" gives 0.0.
     */
    private double parseDouble(String s) {
        try {
            return Double.parseDouble(s.replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return 0d;
        }
    }

    /**
     * Warns before leaving a pre-filled ticket. Continue turns both attached orders off, refills
     * the distances with the current minimums, clears dialogShown and then changes tab. Cancel
     * changes nothing, and the dialog cannot be dismissed any other way.
     */
    private void showFirstTimeSetup(final int tabIndex) {
        final MarketDetailActivity a = this;
        new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setTitle("First Time Setup")
                .setMessage("You will lose the pre-filled order details if you click away.")
                .setCancelable(false)
                .setPositiveButton("Continue", (dialog, whichButton) -> {
                    if (a.stopLossSwitch.isChecked()) a.stopLossSwitch.setChecked(false);
                    if (a.limitSwitch.isChecked()) a.limitSwitch.setChecked(false);
                    a.buyAmountInput.setText((a.calculateStopStake()) + "");
                    a.hedgeStakeInput.setText((a.calculateLimitStake()) + "");
                    a.dialogShown = false;
                    a.selectTab(tabIndex);
                })
                .setNegativeButton("Cancel", (dialog, whichButton) -> {
                })
                .create()
                .show();
    }

    /**
     * Shows the simulation result. In trading mode 1, only notional and margin show, in the market
     * currency or "$" when the market has none. Otherwise each figure shows in market currency
     * with the base currency in brackets, and the notional, commission and pip rows appear only
     * when the raw JSON mentions Notional. A null body from a failed response lands in the catch.
     */
    private void updateSimulatedTradeView(TradeRequestSimulateResponse simulatedTrade) {
        try {
            findViewById(R.id.layout_notional_stakes).setVisibility(View.VISIBLE);
            findViewById(R.id.divider_layout_notional_stakes).setVisibility(View.VISIBLE);
            if (PreferencesManager.getDefaultTrading() == 1) {
                findViewById(R.id.row_commission).setVisibility(View.GONE);
                findViewById(R.id.row_pip).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.tv_default_currency_stake))
                        .setText(String.format("%s", TradingManager.formatCurrencyForInstrument(String.valueOf(simulatedTrade.getNotionalMC()), market.getCurrency() == null ? "$" : market.getCurrency())));
                ((TextView) findViewById(R.id.tv_est_margin))
                        .setText(String.format("Est. Margin: %s", TradingManager.formatCurrencyForInstrument(String.valueOf(simulatedTrade.getMarginMC()), market.getCurrency() != null ? market.getCurrency() : "$")));
            } else {
                // The CFD suffix is stripped from both currency codes before they are used as
                // symbols.
                final String baseCCY = TradingManager.stripCfdSuffix(PreferencesManager.getCfdBaseCurrencyCode());
                final String marketCCY = TradingManager.stripCfdSuffix(market.getCurrency());

                if (simulatedTrade.getJson().contains("Notional")) {
                    findViewById(R.id.row_commission).setVisibility(View.VISIBLE);
                    findViewById(R.id.row_pip).setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.tv_default_currency_stake))
                            .setText(String.format("%s (%s)", formatPrice(marketCCY, simulatedTrade.getNotionalMC()), formatPrice(baseCCY, simulatedTrade.getNotionalCC())));

                    ((TextView) findViewById(R.id.tv_comm))
                            .setText(String.format("%s (%s)", formatPrice(marketCCY, simulatedTrade.getCommMC()), formatPrice(baseCCY, simulatedTrade.getCommCC())));

                    ((TextView) findViewById(R.id.tv_pip))
                            .setText(String.format("%s (%s)", formatPrice(marketCCY, simulatedTrade.getPipMC()), formatPrice(baseCCY, simulatedTrade.getPipCC())));
                }

                ((TextView) findViewById(R.id.tv_est_margin)).setText(String.format("Est. Margin: %s (%s)", formatPrice(marketCCY, simulatedTrade.getMarginMC()), formatPrice(baseCCY, simulatedTrade.getMarginCC())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Biometric confirmation; success resets the session timeout
    private void showBiometricPrompt() {
        // Callbacks run on the main executor. Any error, including cancel, and any rejected
        // attempt show the session-expired dialog. Success clears the stored timeout start, so
        // checkSessionTimeout does nothing until the next pause.
        BiometricPrompt biometricPrompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        invokeShowSessionExpiredDialog(MarketDetailActivity.this);
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        PreferencesManager.setTimeoutStart(0L);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        invokeShowSessionExpiredDialog(MarketDetailActivity.this);
                    }
                });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_subtitle))
                .setNegativeButtonText(getString(R.string.biometric_cancel))
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    static boolean isPendingAction(MarketDetailActivity activity) {
        return activity.hasOrders;
    }

    static ClientWebOptionInfoResponse getClientOptionInfo(MarketDetailActivity activity) {
        return activity.webOptionInfo;
    }

    /**
     * Amends a pending order from the ticket: stake, entry price, attached stop and limit, and the
     * guarantee and hedge flags. The entry price decides whether the order goes as a stop or a
     * limit relative to the live quote.
     */
    void submitAmendOpenOrder() {
        showProgressDialog();

        boolean isBuy = (openingOrder.getDirection().equals("Buy"));

        String symbolId = TradingManager.getDefaultCurrencyCode();
        if (PreferencesManager.getDefaultTrading() == 2) {
            symbolId = market.getCurrency();
        }
        String platformId = TradingManager.getDefaultPlatformId();
        String orderId = openingOrder.getOrderID();
        // 1 when the order already has an attached stop or limit; 0 when both IDO prices are "-".
        int iStop = openingOrder.getIDOStopOrderPrice().equals("-") && openingOrder.getIDOLimitOrderPrice().equals("-") ? 0 : 1;
        String price = getTextValue(priceInput);
        price = price.replace(",", ".");
        String stake = getTextValue(stakeInput);

        String stopLoss;
        if (stopLossSwitch.isChecked()) {
            // Double.parseDouble throws on empty text, so each distance field must hold a number
            // when its switch is on. A Buy order's stop sits below the entry and its limit above;
            // a Sell's are the other way round.
            double stopStake = Double.parseDouble(getTextValue(buyAmountInput));

            stopLoss = isBuy ? priceFormat.format(parseDouble(price) - (Double.parseDouble(market.getDisplayBetPer()) * stopStake)) : priceFormat.format(parseDouble(price) + (Double.parseDouble(market.getDisplayBetPer()) * stopStake));
        } else{
            stopLoss = "0";
        }
        String hedgeStake;
        if (limitSwitch.isChecked()) {
            double stopStake = Double.parseDouble(getTextValue(hedgeStakeInput));

            hedgeStake = isBuy ? priceFormat.format(parseDouble(price) + (Double.parseDouble(market.getDisplayBetPer()) * stopStake)) : priceFormat.format(parseDouble(price) - (Double.parseDouble(market.getDisplayBetPer()) * stopStake));
        } else{
            hedgeStake = "0";
        }
        // Attached-order code: "1" for limit only, "2" for stop only, "3" for both, "0" for none.
        int hasLimit = 0;
        int hasStop = 0;
        String stopLimit = "0";
        if(limitSwitch.isChecked()){
            hasLimit = 1;
            stopLimit = "1";
        }else if(stopLossSwitch.isChecked()){
            hasStop = 1;
            stopLimit = "2";
        }
        if(stopLossSwitch.isChecked() && limitSwitch.isChecked()){
            hasStop = 1;
            stopLimit = "3";
        }
        // Combines the order's existing stop/limit prices with the current switch states
        int iLimit = 3;
        // Resulting action: 3 when attached orders exist and some stay on; 2 when they exist and
        // all are switched off; 1 when adding to an order that had none; 0 when there were none
        // and none are set.
        if (iStop != 0) {
            if (hasLimit == 0 && hasStop == 0) {
                iLimit = 2;
            }
        } else {
            iLimit = (hasLimit != 0 || hasStop != 0) ? 1 : 0;
        }
        double dPrice = Double.parseDouble(getTextValue(priceInput).replace(",", "."));

        String dCommission = getAtQuoteAtMarketCode();

        // Reference quote: the ask for a Buy and the bid for a Sell, or the feed's raw last when
        // the quote mode code is "1" and that value is non-zero.
        String sell_bid;
        if (isBuy) { // Buy
            sell_bid = getAskPriceOrZero();
        } else { // Sell
            sell_bid = getBidPrice();
        }
        if (getAtQuoteAtMarketCode().equals("1")) {
            if (fixedAmount != 0) {
                sell_bid = String.valueOf(fixedAmount);
            }
        }

        String limit = "0";
        String stop = "0";
        String direction = "2";

        // A Sell below the reference is sent as a limit (direction "2") and at or above it as a
        // stop ("1"). A Buy below the reference goes as a stop ("1") and at or above as a limit
        // ("2"). For example, a Buy with ask 100 and entry 98 gives stop "98.0" and limit "0".
        if (!isBuy) { // Sell
            if (dPrice < Double.parseDouble(sell_bid)) { // LIMIT
                limit = String.valueOf(dPrice);
                stop = "0";
                direction = "2";
            } else {
                stop = String.valueOf(dPrice);
                limit = "0";
                direction = "1";
            }
        } else {  // if Buy
            if (dPrice < Double.parseDouble(sell_bid)) {
                stop = String.valueOf(dPrice);
                limit = "0";
                direction = "1";
            } else {
                limit = String.valueOf(dPrice);
                stop = "0";
                direction = "2";
            }
        }

        String guaranteed = guaranteeSwitch.isChecked() ? "1" : "0";
        String hedged = guaranteedSwitch.isChecked() ? "1" : "0";

        ApiService apiService =
                App.getApiClient().getService();
        Call<ResultResponse> call = apiService.amendOpenOrder2(PreferencesManager.getAccessToken(),
                symbolId,
                platformId,
                orderId,
                stake,
                direction,
                "2",
                dCommission,
                stop,
                limit,
                String.valueOf(iLimit),
                guaranteed,
                stopLimit,
                hedgeStake,
                stopLoss,
                hedged);

        call.enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                dismissLoadingDialog();

                // Status "-1" is a rejection: its message is shown and the screen stays. Any other
                // status finishes with has_trade false, since an order changed and no position
                // did.
                if (response.isSuccessful()) {
                    ResultResponse positionsResp = response.body();
                    if (positionsResp.getStatus().equals("-1")) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialogStyle);
                        builder1.setTitle("Operation Unsuccessful")
                                .setMessage(positionsResp.getMessage())
                                .setPositiveButton("Ok", (dialog, id) -> {

                                });
                        AlertDialog dialog1 = builder1.create();
                        dialog1.show();
                    } else {
                        ToastWrapper.makeTextWithDuration(context, "Order #" + orderId + " updated", Toast.LENGTH_LONG).show();
                        try {
                            App.trackEvent("M Order Amended", new HashMap<String, String>() {
                                {
                                    put("Market", getMarketName(MarketDetailActivity.this));
                                    put("Stake", stake);
                                }
                            });
                        } catch (Exception ignored) {
                        }
                        Intent intent = new Intent();
                        intent.putExtra("has_trade", false);
                        setResult(Activity.RESULT_OK, intent);
                        finish();

                    }


                } else {
                    Log.e("pribeza", "" +response.message());
                    ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable t) {
                dismissLoadingDialog();
                Log.e(getPackageName(), "" + t.getMessage());
                ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Focusable popup shown below the anchor; touches outside it dismiss it.
     */
    private void showTooltip(View anchorView, String message) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_tooltip, null);

        TextView text = popupView.findViewById(R.id.tooltipText);
        text.setText(message);

        // Create the popup window
        PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(anchorView, 0, 0);
    }

    static Menu getOptionsMenu(MarketDetailActivity activity) {
        return activity.optionsMenu;
    }

    /**
     * Maps the market's AtQuoteAtMarket setting to the code requests expect: "1" sends "2", "2"
     * sends "1", and anything else, including a null market or setting, sends "0". Code "1" is
     * also what makes the price logic use fixedAmount.
     */
    String getAtQuoteAtMarketCode() {
        if(market == null || market.getAtQuoteAtMarket() == null){
            return "0";
        }
        switch (market.getAtQuoteAtMarket()){
            case "1":
                return "2";
            case "2":
                return "1";
            default:
                return "0";
        }
    }

    /**
     * Attaches, changes or removes the stop and limit on an open position. Levels are measured
     * from the opening price, not the live quote. For a Buy opened at 50.0 with DisplayBetPer 0.1,
     * a stop distance of 30 gives 47.0 and a limit distance of 40 gives 54.0.
     */
    void submitCloseOrder() {
        showProgressDialog();
        boolean isBuy = (openBet.getDirection().equals("Buy"));

        OpenBet openBet = this.openBet;
        String symbolId = TradingManager.getDefaultCurrencyCode();
        if (PreferencesManager.getDefaultTrading() == 2) {
            symbolId = market.getCurrency();
        }
        String platformID = TradingManager.getDefaultPlatformId();
        String marketID = String.valueOf(openBet.getMarketID());
        String quoteID = String.valueOf(openBet.getQuoteID());
        String expiryDate = openBet.getExpiryDate();
        String direction = openBet.getDirection();
        // "0" when the bet has no attached order; this picks between insert and amend below.
        String orderID = hasOpenOrder(openBet) ? openBet.getOpenBetsOrder().getOpenBetsOrder().getOrderID() : "0";
        String stake = String.valueOf(openBet.getStake());
        String positionID = openBet.getPositionID();
        double openingPrice = openBet.getOpeningPrice();

        String stopLoss;
        if (stopLossSwitch.isChecked()) {
            double stopStake = Double.parseDouble(getTextValue(buyAmountInput));
            stopLoss = isBuy ? priceFormat.format(openingPrice - (Double.parseDouble(market.getDisplayBetPer()) * stopStake)) : priceFormat.format(openingPrice + (Double.parseDouble(market.getDisplayBetPer()) * stopStake));
        } else {
            stopLoss = "0";
        }
        String hedgeStake;
        if (limitSwitch.isChecked()) {
            double stopStake = Double.parseDouble(getTextValue(hedgeStakeInput));
            hedgeStake = isBuy ? priceFormat.format(openingPrice + (Double.parseDouble(market.getDisplayBetPer()) * stopStake)) : priceFormat.format(openingPrice - (Double.parseDouble(market.getDisplayBetPer()) * stopStake));
        } else {
            hedgeStake = "0";
        }
        String dBetAmount = getTextValue(stakeInput);

        // "1" for a Buy position.
        String dBuySell = openBet.getDirection().equals("Buy") ? "1" : "0";

        String dRelevance = limitSwitch.isChecked() ? "1" : "0";

        boolean limit = limitSwitch.isChecked();
        // Code "1" for limit only, "2" when the stop is on, "3" for both. The quote mode is sent
        // only when something is attached.
        String stopLimit = dRelevance;

        if (stopLossSwitch.isChecked()) {
            limit = true;
            stopLimit = "2";
        }

        if (stopLossSwitch.isChecked() && limitSwitch.isChecked()) {
            stopLimit = "3";
        }

        String dCommission = limit ? getAtQuoteAtMarketCode() : "0";
        String hedged = guaranteedSwitch.isChecked() ? "1" : "0";
        String waitToPrice = guaranteeSwitch.isChecked() ? "1" : "0";
        boolean guaranteed = guaranteeSwitch.isChecked();
        ApiService apiService =
                App.getApiClient().getService();
        Call<TradeResponse> call;
        Call<DeleteOrderResponse> deleteCall = null;
        Call<AmendPositionResponse> amendCall = null;

        // Both switches off on a position that has a close order: remove that order
        if (!limit && hasOpenOrder(openBet)) {
            deleteCall = apiService.deleteClientOrder(PreferencesManager.getAccessToken(),
                    openBet.getOpenBetsOrder().getOpenBetsOrder().getOrderID(),
                    platformID);
            deleteCall.enqueue(new Callback<DeleteOrderResponse>() {
                @Override
                public void onResponse(Call<DeleteOrderResponse> call, Response<DeleteOrderResponse> response) {
                    dismissLoadingDialog();

                    if (response.isSuccessful()) {
                        DeleteOrderResponse positionsResp = response.body();
                        if (positionsResp.getStatus().equals("-1")) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialogStyle);
                            builder1.setTitle("Operation Unsuccessful")
                                    .setMessage(positionsResp.getMessage())
                                    .setPositiveButton("Ok", (dialog, id) -> {

                                    });
                            AlertDialog dialog1 = builder1.create();
                            dialog1.show();
                        } else {
                            ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "Close order removed.", Toast.LENGTH_SHORT).show();

                            try {
                                App.trackEvent("M Close Order Removed", new HashMap<String, String>() {
                                    {
                                        put("Market", getMarketName(MarketDetailActivity.this));
                                        put("Stake", dBetAmount);
                                    }
                                });
                            } catch (Exception ignored) {
                            }
                            // Removal also counts as a trade change, so has_trade is true.
                            Intent intent = new Intent();
                            intent.putExtra("has_trade", true);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                    } else {
                        Log.e("pribeza", "" + response.message());
                        ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "" + response.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<DeleteOrderResponse> call, Throwable t) {
                    dismissLoadingDialog();
                    Log.e("pribeza", "" + t.getMessage());
                    ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // With no existing order, a new close order is inserted, even when both switches are off.
        // The insert sends the stake field's text, while the amend branch sends the position's own
        // stake.
        if (orderID.equals("0")) {
            call = apiService.insertCloseOrder(
                    PreferencesManager.getAccessToken(),
                    symbolId,
                    platformID,
                    marketID,
                    quoteID,
                    dBuySell,
                    dBetAmount,
                    guaranteed,
                    stopLimit,
                    "2",
                    dCommission,
                    hedgeStake,
                    stopLoss,
                    hedged,
                    positionID);


            call.enqueue(new Callback<TradeResponse>() {
                @Override
                public void onResponse(Call<TradeResponse> call, Response<TradeResponse> response) {
                    dismissLoadingDialog();

                    if (response.isSuccessful()) {
                        TradeResponse positionsResp = response.body();
                        if (positionsResp.getStatus().equals("-1")) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialogStyle);
                            builder1.setTitle("Operation Unsuccessful")
                                    .setMessage(positionsResp.getMessage())
                                    .setPositiveButton("Ok", (dialog, id) -> {

                                    });
                            AlertDialog dialog1 = builder1.create();
                            dialog1.show();
                        } else {

                            ToastWrapper.makeTextWithDuration(context, "Position #" + positionID + " updated", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            intent.putExtra("has_trade", true);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }


                    } else {
                        Log.e("pribeza", "" + response.message());
                        ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<TradeResponse> call, Throwable t) {
                    dismissLoadingDialog();
                    Log.e(getPackageName(), "" + t.getMessage());
                    ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                }
            });


            // Analytics run once the call is queued, not when it succeeds.
            if (market != null && marketName != null) {
                Bundle bundle = new Bundle();
                bundle.putString("content_type", "Insert Close Order : " + marketName + " - " + market.getMarketID());
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("Market", marketName);
                    params.put("Stake", dBetAmount);
                    params.put("Direction", isBuy ? "BUY" : "SELL");
                    App.trackEvent("M Position Amended", params);
                } catch (Exception ignored) {

                }
                App.getFirebaseAnalytics().logEvent("select_item", bundle);
            }
            return;
        } else {

            // Copied to an effectively final local so the callback's toast can use it.
            String finalOrderID = orderID;
            amendCall = apiService.amendCloseOrder(PreferencesManager.getAccessToken(),
                    symbolId,
                    platformID,
                    marketID,
                    expiryDate,
                    direction,
                    orderID,
                    stake,
                    stopLimit,
                    "2",
                    dCommission,
                    hedgeStake,
                    stopLoss,
                    hedged,
                    waitToPrice);
            amendCall.enqueue(new Callback<AmendPositionResponse>() {
                @Override
                public void onResponse(Call<AmendPositionResponse> call, Response<AmendPositionResponse> response) {
                    dismissLoadingDialog();

                    if (response.isSuccessful()) {
                        AmendPositionResponse positionsResp = response.body();
                        if (positionsResp.getStatus().equals("-1")) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialogStyle);
                            builder1.setTitle("Operation Unsuccessful")
                                    .setMessage(positionsResp.getMessage())
                                    .setPositiveButton("Ok", (dialog, id) -> {

                                    });
                            AlertDialog dialog1 = builder1.create();
                            dialog1.show();
                        } else {
                            ToastWrapper.makeTextWithDuration(context, "Position #" + finalOrderID + " updated", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            intent.putExtra("has_trade", true);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }


                    } else {
                        Log.e("pribeza", "" + response.message());
                        ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<AmendPositionResponse> call, Throwable t) {
                    dismissLoadingDialog();
                    Log.e(getPackageName(), "" + t.getMessage());
                    ToastWrapper.makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                }
            });


            if (market != null && marketName != null) {
                Bundle bundle = new Bundle();
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("Market", marketName);
                    params.put("Stake", dBetAmount);
                    params.put("Direction", isBuy ? "BUY" : "SELL");
                    App.trackEvent("M Position Amended", params);
                } catch (Exception ignored) {
                }
                bundle.putString("content_type", "Amend Close Order : " + marketName + " - " + market.getMarketID());
                App.getFirebaseAnalytics().logEvent("select_item", bundle);
            }
        }

    }

    /**
     * Modal dialog. Ok drops the price connection, opens login and finishes without a transition.
     */
    private void showSessionExpiredDialog() {
        final MarketDetailActivity activity = this;
        MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(activity);
        builder1.setTitle("Session Expired");
        builder1.setMessage("Please Login Again");
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                "Ok",
                (dialog, id) -> {
            PriceConnectionHandler handler = PriceConnectionHandler.instance;
            if (handler != null) {
                handler.disconnect();
            }
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
            activity.overridePendingTransition(0, 0);
        });

        builder1.create().show();
    }

    static String getMarketName(MarketDetailActivity activity) {
        return activity.marketName;
    }

    /**
     * Switches the ticket into the amend or close view: the sell tab with the stake steppers and
     * expand buttons hidden, an exit confirmation that resets the form, and then the matching
     * populate method.
     */
    @SuppressLint("SetTextI18n")
    private void showModifyView() {
        // select market order without re-entering the tab handling
        if (!isClosing) {
            isClosing = true;
            orderType = 1;
            selectTab(1);
            isClosing = false;
        } else {
            orderType = 1;
            selectTab(1);
        }
        buyButton.setVisibility(View.GONE);
        decreaseButton.setVisibility(View.GONE);
        expandButton.setVisibility(View.GONE);
        collapseButton.setVisibility(View.GONE);

        findViewById(R.id.exit_btn).setVisibility(View.GONE);
        findViewById(2131362005).setVisibility(View.VISIBLE);

        findViewById(R.id.exit_btn).setOnClickListener(v1 ->
                new AlertDialog.Builder(context, R.style.PribezaTheme_AlertDialog)
                        .setTitle(marketName)
                        .setMessage(autoFillMode ? "Stop modify order?" : "Stop modify position?")
                        .setCancelable(false)
                        .setPositiveButton("Confirm",
                                (dialog, which) -> {
                                    autoFillMode = false;
                                    autoFill = false;
                                    resetTradeForm();
                                })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show());

        // Each flag comes from its own intent extra and picks the filler: an amended position, a
        // position being closed or an amended order.
        if (autoFill)
            populateOpenBet();
        if (closingAllBets)
            bindOpenBet();
        if (autoFillMode)
            populateAmendOrder();
    }

    /**
     * Returns the minimum open order distance in ticks held in lastBuyPrice.
     */
    static double getLastBuyPrice(MarketDetailActivity activity) {
        return activity.lastBuyPrice;
    }

    /**
     * Closes the position at the live side it exits at, the bid for a Buy and the ask for a Sell,
     * with the amount typed in amount_input and the latest encrypted quote.
     */
    void closePosition() {

        OpenBet bet = openBet;

        String currencyCode, marketId, positionId, quoteId, amount, price, clientOrderID;
        int direction;
        boolean isSingle;

        String defaultCurrencyCode = TradingManager.getDefaultCurrencyCode();
        currencyCode = PreferencesManager.getDefaultTrading() == 2 ? market.getCurrency() : defaultCurrencyCode;
        clientOrderID = TradingManager.getDefaultPlatformId();
        marketId = String.valueOf(bet.getMarketID());
        positionId = bet.getPositionID();
        quoteId = String.valueOf(bet.getQuoteID());
        amount = ((TextView) findViewById(R.id.amount_input)).getText().toString();

        direction = bet.getDirection().equals("Buy") ? 1 : 0;
        price = (bet.getDirection().equals("Buy") ? bidPrice : askPrice).replace(",", ".");
        isSingle = true;

        showProgressDialog();

        Call<TradeRequest> call = App.getApiClient().getService()
                .insertClosePosition3(
                        PreferencesManager.getAccessToken(),
                        currencyCode,
                        clientOrderID,
                        marketId,
                        positionId,
                        quoteId,
                        price,
                        amount,
                        String.valueOf(direction),
                        isSingle,
                        true,
                        encryptedMessage);

        call.enqueue(new Callback<TradeRequest>() {
            @Override
            public void onResponse(@NonNull Call<TradeRequest> call, @NonNull Response<TradeRequest> response) {

                if (response.isSuccessful()) {
                    TradeRequest request = response.body();

                    // Status "-1" with a positive referral id means a dealer must approve. A
                    // spinner is shown and a one-second poll starts unless refreshTimer already
                    // holds one. A plain "-1" shows the server's message.
                    if (request.getStatus().equals("-1")) {
                        dismissLoadingDialog();
                        // referred to a trader: poll for the outcome
                        if (request.getReferralID() != null && Long.parseLong(request.getReferralID()) > 0) {
                            progressDialog = ProgressDialog.show(context, "Referred to trader", "Please wait...", true);
                            if (refreshTimer != null)
                                return;
                            // create timer
                            refreshTimer = new Timer();

                            refreshTimer.schedule(
                                    new ReferralPollTask(request.getReferralID(),
                                            PreferencesManager.getAccessToken(), currencyCode,
                                            clientOrderID, false, amount,
                                            price, false),
                                    0, 1000);
                            return;
                        }
                        new AlertDialog.Builder(context, R.style.PribezaTheme_AlertDialog)
                                .setTitle("Close Position Failed").setMessage(request.getMessage())
                                .setPositiveButton("Ok", (dialog, which) -> {
                                }).create().show();
                        return;
                    }
                    // The price is reformatted for the toast; if that fails, a plain message is
                    // shown instead.
                    try {

                        String message = "Position Closed\n" + (direction == 1 ? "Buy " : "Sell ") + amount + " @ "
                                + priceFormat.format(callParseDouble(MarketDetailActivity.this, price));

                        ToastWrapper.makeTextWithDuration(context, message, 1).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastWrapper.makeTextWithDuration(context, "Position Closed", 1).show();
                    }

                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("Market", getMarketName(MarketDetailActivity.this));
                        params.put("Stake", amount);
                        params.put("Direction", direction == 1 ? "BUY" : "SELL");

                        // Log custom event
                        App.trackEvent("M Position Closed", params);
                    } catch (Exception e) {
                    }

                    // has_trade true tells the caller a position changed.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("has_trade", true);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();

                } else {
                    dismissLoadingDialog();
                    Log.e("pribeza", "" + response.message());
                    ToastWrapper.makeTextWithDuration(MarketDetailActivity.this,
                            "" + response.message(), 0).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<TradeRequest> call, @NonNull Throwable t) {
                dismissLoadingDialog();
                Log.e("pribeza", "" + t.getMessage());
                new AlertDialog.Builder(context, R.style.PribezaTheme_AlertDialog)
                        .setTitle("Close Position Failed").setMessage("" + t.getMessage())
                        .setPositiveButton("Ok",
                                (dialog, which) -> {
                                }) // Provide empty listener for Ok button
                        .create().show();
            }
        });
        // Logged once the call is queued, whatever the outcome.
        if (market != null && marketName != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,
                    "Close Position : " + marketName + " - " + market.getMarketID());
            App.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle);
        }
    }

    /**
     * Returns fixedAmount, the raw last value from the feed.
     */
    static double getLastSellPrice(MarketDetailActivity activity) {
        return activity.fixedAmount;
    }

    static SwitchButton getStopLossSwitch(MarketDetailActivity activity) {
        return activity.stopLossSwitch;
    }

    /**
     * Runs on each feed while the limit switch is on. It requires text in both buyAmountInput and
     * amendStopEdit, then flags a buyAmountInput value below calculateStopStake, after rounding to
     * the market's decimals, with errors on both fields.
     */
    private void validateLimitInputs() {
        if (limitSwitch.isChecked()) {
            if (buyAmountInput.getText().toString().equals("")) {
                buyAmountInput.setError("value Required");
                return;
            }
            if (amendStopEdit.getText().toString().equals("")) {
                amendStopEdit.setError("value Required");
                return;
            }
            // The price bound is |minimum x DisplayBetPer + offset|, where offset is minus the
            // entry price on side 1 and plus it otherwise. Entry 100, minimum 5 and DisplayBetPer
            // 0.5 give "<= 97.5" on side 1 and ">= 102.5" on the other side.
            String comparator;
            if (currentColorIndex == buyColorIndex) {
                comparator = " <= ";
            } else {
                comparator = " >= ";
            }
            double offset = (currentColorIndex == buyColorIndex ? -1 : 1) * getEntryPrice();
            try {
                int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
                if (TradingManager.roundHalfUp(Double.parseDouble(getTextValue(buyAmountInput)), decimalPlaces)
                        < calculateStopStake()) {
                    amendStopEdit.setError(String.format("value must be %s %s", comparator,
                            priceFormat.format(Math.abs(calculateStopStake()
                                    * Double.parseDouble(market.getDisplayBetPer()) + offset))));
                    buyAmountInput.setError(String.format("value must be %s %s", " >= ",
                            Double.valueOf(calculateStopStake())));
                    return;
                }
            } catch (NumberFormatException e) {
                amendStopEdit.setError(String.format("value must be %s %s", comparator,
                        priceFormat.format(Math.abs(calculateStopStake()
                                * Double.parseDouble(market.getDisplayBetPer()) + offset))));
                buyAmountInput.setError(String.format("value must be %s %s", " >= ",
                        Double.valueOf(calculateStopStake())));
                return;
            }
            // A valid value clears errors left by earlier ticks.
            if (buyAmountInput.getError() != null) {
                buyAmountInput.setError(null);
            }
            if (amendStopEdit.getError() != null) {
                amendStopEdit.setError(null);
            }
        }
    }

    static SwitchButton getHedgeSwitch(MarketDetailActivity activity) {
        return activity.hedgeSwitch;
    }

    /**
     * Formats money with US symbols whatever the default locale. Whole values use "#,###" (1234.0
     * gives "1,234") and others "#,###.##" (1234.567 gives "1,234.57"), with the symbol put in
     * front.
     */
    private String formatPrice(String symbol, double value) {

        DecimalFormat df;
        if (value % 1 == 0) {
            df = new DecimalFormat("#,###");
        } else {
            df = new DecimalFormat("#,###.##");
        }
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.US);
        df.setDecimalFormatSymbols(dfs);
        return symbol + df.format(value);
    }

    /**
     * Sends the market deal built by placeOrder, together with the market's quote id and the
     * encrypted quote. It handles three outcomes: a referral that starts polling, a rejection
     * shown in a dialog, or success that finishes the screen.
     */
    private void openPosition(boolean isBuy, String currencyCode, String clientOrderID, String accountCode,
            String price, String amount, String stopQuoteBet, String limitQuoteBet, boolean hasHedgeAndLimit,
            String stopLossLevel, String takeProfitLevel, String upperBarrierLevel, String upperBarrierVol,
            String lowerBarrierLevel, String lowerBarrierVol, boolean hasLowerLimit, long now, long quoteDate) {

        Call<TradeResponse> call = App.getApiClient().getService()
                .insertOpenPosition3(
                        currencyCode, clientOrderID, accountCode,
                        String.valueOf(market.getMarketID()),
                        String.valueOf(market.getQuoteID()),
                        price,
                        amount,
                        stopLossLevel,
                        takeProfitLevel,
                        hasHedgeAndLimit,
                        hasLowerLimit,
                        upperBarrierLevel,
                        upperBarrierVol,
                        lowerBarrierLevel,
                        limitQuoteBet,
                        stopQuoteBet,
                        lowerBarrierVol,
                        true,
                        true,
                        encryptedMessage);

        call.enqueue(new Callback<TradeResponse>() {
            @Override
            public void onResponse(@NonNull Call<TradeResponse> call, @NonNull Response<TradeResponse> response) {
                if (response.isSuccessful()) {

                    TradeResponse response1 = response.body();

                    // Status "-1" means rejected or referred. A positive referral id starts the
                    // one-second poll, unless refreshTimer is already running, and leaves the
                    // spinner dialog up.
                    if (response1.getStatus().equals("-1")) {

                        dismissLoadingDialog();

                        // referred to a trader: poll for the outcome
                        if (response1.getReferralID() != null && Long.parseLong(response1.getReferralID()) > 0) {
                            progressDialog = ProgressDialog.show(context, "Referred to trader", "Please wait...", true);
                            if (refreshTimer != null)
                                return;
                            // create timer
                            refreshTimer = new Timer();

                            refreshTimer.schedule(
                                    new ReferralPollTask(response1.getReferralID(), currencyCode, clientOrderID,
                                            accountCode, isBuy,
                                            amount, price, true),
                                    0, 1000);
                            return;
                        }
                        try {

                            // Rejections for insufficient margin or a changed price are not sent
                            // to the crash report. Others are, with the amount, price, both quotes
                            // and the feed and current timestamps.
                            if (!response1.getMessage().contains("insufficient Margin")
                                    &&
                                    !response1.getMessage().contains("The price of this instrument has changed"))

                            {

                                FirebaseCrashlytics.getInstance().setCustomKey("Price", amount + " amount at " + price);
                                FirebaseCrashlytics.getInstance().setCustomKey("Current Status",
                                        String.format("Buy: %s Sell: %s",
                                                getAskPriceOrZero(),
                                                getBidPrice()));
                                FirebaseCrashlytics.getInstance().setCustomKey("Feed Timestamp", "" + quoteDate);
                                FirebaseCrashlytics.getInstance().setCustomKey("Current Timestamp", "" + now);
                                FirebaseCrashlytics.getInstance().setCustomKey("Market",
                                        getMarketName(MarketDetailActivity.this));

                                FirebaseCrashlytics.getInstance()
                                        .recordException(new TradeFailedException(response1.getMessage()));

                            }

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Trade Result");
                            bundle.putString("Status", "Failed");

                            App.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Text from the last '#' onward is cut before display: "Rejected #42"
                        // shows "Rejected ".
                        String exception = response1.getMessage();
                        int position = exception.lastIndexOf('#');
                        if (position != -1) {
                            exception = exception.substring(0, position);
                        }

                        new AlertDialog.Builder(context, R.style.PribezaTheme_AlertDialog)
                                .setTitle("Trade Failed").setMessage(exception)
                                .setPositiveButton("Ok", (dialog, which) -> {
                                }).create().show();
                        return;
                    }
                    // A toast formatting error falls back to a plain message; the screen finishes
                    // with has_trade true either way.
                    try {

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Trade Executed");
                        bundle.putString("Market", (isBuy ? "Buy " : "Sell ") + getMarketName(MarketDetailActivity.this));

                        App.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                        bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Trade Result");
                        bundle.putString("Status", "Passed");

                        App.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                        String message = "Trade Executed\n" + (isBuy ? "Buy " : "Sell ") + amount + " @ "
                                + response1.getPrice() + " opened";

                        ToastWrapper.makeTextWithDuration(context, message, 1).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastWrapper.makeTextWithDuration(context, "Trade Executed", 1).show();
                    }

                    dismissLoadingDialog();

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("has_trade", true);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    dismissLoadingDialog();
                    Log.e("pribeza", "" + response.message());
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Trade Result");
                    bundle.putString("Status", "Failed");

                    App.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                    ToastWrapper.makeTextWithDuration(context,
                            "An error has occurred. Please try again later.", 1).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<TradeResponse> call, @NonNull Throwable t) {
                dismissLoadingDialog();
                Log.e(getPackageName(), "" + t.getMessage());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Trade Result");
                bundle.putString("Status", "Failed");

                App.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                ToastWrapper.makeTextWithDuration(context,
                        "An error has occurred. Please try again later.", 1).show();
            }
        });
    }

    static SwitchButton getLimitSwitch(MarketDetailActivity activity) {
        return activity.limitSwitch;
    }

    /**
     * A null or empty ask counts as "0", so callers never parse null or empty text.
     */
    private String getAskPriceOrZero() {
        if (askPrice == null || askPrice.equals(""))
            return "0";
        else
            return askPrice;
    }

    /**
     * Order-ticket counterpart of validateLimitInputs. With auto-close on, a hedgeStakeInput value
     * below calculateLimitStake gets errors, shown only on fields that are on screen.
     */
    private void validateAutoCloseInputs() {
        if (autoCloseSwitch.isChecked()) {
            if (hedgeStakeInput.getText().toString().equals("")) {
                hedgeStakeInput.setError("value Required");
                return;
            }
            if (amendLimitEdit.getText().toString().equals("")) {
                amendLimitEdit.setError("value Required");
                return;
            }
            // The bound is |minimum x DisplayBetPer + offset|, with offset plus the entry on side
            // 1. Entry 100, minimum 4 and DisplayBetPer 0.5 give ">= 102"; on the other side "<=
            // 98".
            String comparator;
            if (currentColorIndex == buyColorIndex) {
                comparator = " >= ";
            } else {
                comparator = " <= ";
            }
            double offset = (currentColorIndex == buyColorIndex ? 1 : -1) * getEntryPrice();
            try {
                int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
                if (TradingManager.roundHalfUp(parseDouble(getTextValue(hedgeStakeInput)), decimalPlaces)
                        < calculateLimitStake()) {
                    if (amendLimitEdit.isShown()) {
                        amendLimitEdit.setError(String.format("value must be %s %s", comparator,
                                priceFormat.format(Math.abs(calculateLimitStake()
                                        * Double.parseDouble(market.getDisplayBetPer()) + offset))));
                    }
                    if (hedgeStakeInput.isShown()) {
                        hedgeStakeInput.setError(String.format("value must be %s %s", " >= ",
                                Double.valueOf(calculateLimitStake())));
                    }
                    return;
                }
            } catch (NumberFormatException e) {
                if (amendLimitEdit.isShown()) {
                    amendLimitEdit.setError(String.format("value must be %s %s", comparator,
                            priceFormat.format(Math.abs(calculateLimitStake()
                                    * Double.parseDouble(market.getDisplayBetPer()) + offset))));
                }
                if (hedgeStakeInput.isShown()) {
                    hedgeStakeInput.setError(String.format("value must be %s %s", " >= ",
                            Double.valueOf(calculateLimitStake())));
                }
                return;
            }
            if (hedgeStakeInput.getError() != null) {
                hedgeStakeInput.setError(null);
            }
            if (amendLimitEdit.getError() != null) {
                amendLimitEdit.setError(null);
            }
        }
    }

    static SwitchButton getGuaranteeSwitch(MarketDetailActivity activity) {
        return activity.guaranteeSwitch;
    }

    /**
     * Mean of the displayed ask and bid, read from the labels so it matches what is shown: 1.2350
     * and 1.2346 give 1.2348. "N/A" in either label gives 0.
     */
    private double getMidPrice() {

        if (getTextValue(askPriceView).equals("N/A"))
            return 0;
        if (getTextValue(askView).equals("N/A"))
            return 0;

        return (parseDouble(getTextValue(askPriceView).replaceAll(",", ".")) +
                Double.parseDouble(getTextValue(askView).replaceAll(",", "."))) / 2;
    }

    /**
     * Places an entry order at the price in priceInput, with the attached stop and limit measured
     * from that price. Where the entry sits against the live quote decides the order type and
     * which price field gets the value.
     */
    void placeEntryOrder() {
        showProgressDialog();

        boolean isBuy = orderType != 1;

        String currency = TradingManager.getDefaultCurrencyCode();
        int mode = PreferencesManager.getDefaultTrading();
        if (mode == 2) {
            currency = market.getCurrency();
        }

        String tradingPlatformID = TradingManager.getDefaultPlatformId();
        String marketIDText = String.valueOf(market.getMarketID());
        String quoteIDText = String.valueOf(market.getQuoteID());
        // A buy is priced from getAskPriceOrZero and a sell from the bid. A quote that arrived as
        // "N/A" stops the order here.
        String priceText = isBuy ? getAskPriceOrZero() : getBidPrice();

        if (priceText.equals("N/A")){
            ToastWrapper
                    .makeTextWithDuration(this, "Invalid price. Try again later.", Toast.LENGTH_SHORT)
                    .show();
            dismissLoadingDialog();
            return;
        }

        String stake = getTextValue(stakeInput);
        double selectedPrice = Double.parseDouble(getTextValue(priceInput));
        String stopLossAmount = "0";
        if (stopLossSwitch.isChecked()) {
            double click = Double.parseDouble(getTextValue(buyAmountInput));

            String finalStopLossAmount = isBuy ? priceFormat.format(selectedPrice - (parseDouble(market.getDisplayBetPer()) * click)) :
                    priceFormat.format(selectedPrice + (parseDouble(market.getDisplayBetPer()) * click));
            stopLossAmount = finalStopLossAmount;
        }
        String limitAmount = "0";
        if (limitSwitch.isChecked()) {
            double click = Double.parseDouble(getTextValue(hedgeStakeInput));

            String finalLimitAmount = isBuy ? priceFormat.format(selectedPrice + (parseDouble(market.getDisplayBetPer()) * click)) :
                    priceFormat.format(selectedPrice - (parseDouble(market.getDisplayBetPer()) * click));
            limitAmount = finalLimitAmount;
        }
        // A checked hedge switch sends "0" and an unchecked one "1".
        String hedge = "";
        if (hedgeSwitch.isChecked()) {
            hedge = "0";
        } else {
            hedge = "1";
        }

        String direction = isBuy ? "0" : "1";
        String orderType = "2";

        // 1 = limit, 2 = stop, 3 = both attached
        boolean hasAttachedOrders = false;
        String ord_deal_type = "0";
        if (limitSwitch.isChecked()) {
            hasAttachedOrders = true;
            ord_deal_type = "1";
        } else if (stopLossSwitch.isChecked()) {
            hasAttachedOrders = true;
            ord_deal_type = "2";
        }

        if (stopLossSwitch.isChecked() && limitSwitch.isChecked()) {
            ord_deal_type = "3";
            hasAttachedOrders = true;
        }

        // The order type compares the entry with the ask for a Buy or the bid for a Sell, or with
        // the raw last when the quote mode is "1" and that value is non-zero.
        String targetPrice = isBuy ? getAskPriceOrZero() : getBidPrice();

        if (getAtQuoteAtMarketCode().equals("1") && fixedAmount != 0) {
            targetPrice = String.valueOf(fixedAmount);
        }

        double priceVal = Double.parseDouble(targetPrice);

        // A Buy below the reference, or a Sell at or above it, is type "1"; the rest keep "2". A
        // Buy with ask 100 and entry 98 gives type "1".
        boolean isPending = isBuy ? selectedPrice < priceVal : !(selectedPrice < priceVal);

        if (isPending) orderType = "1";

        String guaranteed = getAtQuoteAtMarketCode();
        String openPrice = "0";
        String triggerPrice = "0";

        // The entry goes into the open-price field for a Buy below the ask or a Sell at or above
        // the bid, and into the trigger field otherwise; the other field stays "0". These
        // comparisons always use the live ask or bid.
        if (isBuy) {
            boolean belowAsk = selectedPrice < Double.parseDouble(getAskPriceOrZero());
            if (belowAsk) {
                openPrice = String.valueOf(selectedPrice);
            } else {
                triggerPrice = String.valueOf(selectedPrice);
            }
        } else {
            boolean belowBid = !(selectedPrice < Double.parseDouble(getBidPrice()));
            if (belowBid) {
                openPrice = String.valueOf(selectedPrice);
            } else {
                triggerPrice = String.valueOf(selectedPrice);
            }
        }

        String price = openPrice;
        String triggerPx = triggerPrice;
        String limitPrice = limitAmount;
        String stopPrice = stopLossAmount;
        boolean forceOpen = guaranteeSwitch.isChecked();
        String guaranteedStop = guaranteedSwitch.isChecked() ? "1" : "0";
        boolean isBuyFinal = isBuy;
        App.getApiClient().getService().insertOpenOrder2(
                PreferencesManager.getAccessToken(),
                currency,
                tradingPlatformID,
                hedge,
                marketIDText,
                quoteIDText,
                direction,
                stake,
                orderType,
                "2",
                guaranteed,
                price,
                triggerPx,
                hasAttachedOrders,
                forceOpen,
                ord_deal_type,
                limitPrice,
                stopPrice,
                guaranteedStop)
                .enqueue(new Callback<com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse>() {
                    @Override
                    public void onResponse(Call<com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse> call, Response<com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse> response) {
                        dismissLoadingDialog();
                        if (!response.isSuccessful()) {
                            Log.e("marketapp", "" + response.message());

                            ToastWrapper
                                    .makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();

                            return;
                        }
                        // Status "-1" is a rejection shown in a dialog. Success finishes with
                        // has_trade false because only an order was placed.
                        com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse insertOrderResponse = response.body();
                        if (insertOrderResponse.getStatus().equals("-1")) {
                            new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                                    .setTitle("Unsuccessful Order")
                                    .setMessage(insertOrderResponse.getMessage())
                                    .setPositiveButton("Ok", (dialog, which) -> { })
                                    .create().show();
                            return;
                        }
                        String successMsg = (isBuyFinal ? "Buy " : "Sell ") + getMarketName(MarketDetailActivity.this) + " order placed at " + selectedPrice;
                        ToastWrapper
                                .makeTextWithDuration(context, successMsg, Toast.LENGTH_LONG)
                                .show();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("has_trade", false);
                        setResult(Activity.RESULT_OK,returnIntent);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse> call, Throwable t) {
                        dismissLoadingDialog();
                        Log.e(getPackageName(), "" + t.getMessage());

                        ToastWrapper
                                .makeTextWithDuration(context, "An error has occurred. Please try again later.", Toast.LENGTH_LONG).show();

                    }
                });
        if (market != null && marketName != null) {

            Bundle params = new Bundle();
            params.putString(
                    FirebaseAnalytics.Param.CONTENT_TYPE,
                    "Order " + (isBuy ? "Buy" : "Sell") + " : " +
                            marketName +
                            " - " +
                            market.getMarketID()
            );
            App.getFirebaseAnalytics().logEvent(
                    FirebaseAnalytics.Event.SELECT_ITEM,
                    params
            );

            try {
                Map<String, String> eventAttributes = new HashMap<>();
                eventAttributes.put("Market", marketName);
                eventAttributes.put("Stake", stake);
                eventAttributes.put("Direction", isBuy ? "BUY" : "SELL");
                App.trackEvent("M Order Opened", eventAttributes);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null or empty bid counts as "0".
     */
    private String getBidPrice() {
        return bidPrice != null && !bidPrice.equals("") ? bidPrice : "0";
    }

    /**
     * Validates and sends a market deal: a buy unless the sell tab (orderType 1) is selected,
     * priced at the ask or the bid.
     */
    void submitOrder(){
        showProgressDialog();
        boolean isBuy = orderType != 1;
        String currency = TradingManager.getDefaultCurrencyCode();
        int mode = PreferencesManager.getDefaultTrading();
        if (mode == 2) {
            currency = market.getCurrency();
        }
        String tradingPlatformID = TradingManager.getDefaultPlatformId();
        String price = isBuy ? getAskPriceOrZero() : getBidPrice();

        if (price.equals("N/A")){
            ToastWrapper
                    .makeTextWithDuration(this, "Invalid price. Try again later.", Toast.LENGTH_SHORT)
                    .show();
            dismissLoadingDialog();
            return;
        }

        // The quote is reformatted to the market's decimals; "1.23456" with four places gives
        // "1.2346". An unparsable quote is sent as it is.
        try {
            double nPrice = Double.parseDouble(price.replace(",", "."));

            price = priceFormat.format(nPrice);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        String stake = getTextValue(stakeInput);

        // BigDecimal rejects empty or non-numeric stake text, which ends the attempt with a toast
        // and closes the spinner.
        try {
            new BigDecimal(stake);
        } catch (NumberFormatException e) {
            ToastWrapper
                    .makeTextWithDuration(this, String.format("Invalid stake", getMinStake().stripTrailingZeros().toPlainString()), Toast.LENGTH_SHORT)
                    .show();
            dismissLoadingDialog();
            return;
        }

        placeOrder(isBuy, PreferencesManager.getAccessToken(), currency, tradingPlatformID, price, stake);
    }

    static int getCurrentColorIndex(MarketDetailActivity activity) {
        return activity.currentColorIndex;
    }

    /**
     * Fills the ticket from the Realm market and sets up per-market state: quote copies, price
     * format, GSL labels, switch states, default or signal distances, price labels, chart URL and
     * header. It needs a market with a GSL distance and returns otherwise. onCreate and every
     * UpdateEvent call it.
     */
    void populateMarket() {
        if (market == null || market.getGSLDis() == null) {
            return;
        }
        encryptedMessage = market.getEncryptedMessage();
        bidPrice = market.getBid();
        askPrice = market.getAsk();

        // Selecting the title views lets them scroll when they use marquee ellipsizing.
        findViewById(R.id.market_title).setSelected(true);
        findViewById(R.id.lbl_outer_title).setSelected(true);

        // The pattern has one zero per decimal place: three places give "0.000", and zero or one
        // place gives "0.0".
        String decimalPlaces = "0";
        if (market.getPrcGenDecimalPlaces().equals("")) {
            decimalPlaces = "0";
        }
        int decimalPlaceVal = market.getPrcGenDecimalPlaces().equals("") ? 0 : Integer.parseInt(market.getPrcGenDecimalPlaces());
        for (int i = decimalPlaceVal - 1; i > 0; i--) {
            decimalPlaces += "0";
        }
        priceFormat = new DecimalFormat("0." + decimalPlaces);

        String guaranteedFee = market.getGSLDis();

        TextView txtGslPercent = findViewById(R.id.label_gsl_percentage);
        // "\\.0*$" strips only an all-zero fraction, so "2.00" shows "2" while "0.50" stays. A
        // percent flag of "1" adds "%".
        txtGslPercent.setText(market.getGSLCharge().replaceAll("\\.0*$", "") + (market.getIsGSLChargePercent().equals("1") ? "%" : ""));

        TextView txtGslVal = findViewById(R.id.label_gsl_value);
        // When the distance has a dot, trailing zeros and then a bare dot are removed: "1.500"
        // shows "1.5".
        txtGslVal.setText(
                (guaranteedFee.contains(".") ?
                        guaranteedFee.replaceAll("0*$", "").replaceAll("\\.$", "") : guaranteedFee)
                        + (market.getIsGSLPercent().equals("1") ? "%" : ""));

        // Guaranteed stops are offered only when the market allows them, and the switch is enabled
        // only on a new ticket. Amend and close modes leave it as it was.
        if (market.getAllowGtdsStops().equals("0")) {
            allowGtdsStops = false;
            guaranteeSwitch.setEnabled(false);
        } else {
            allowGtdsStops = true;

            if (!closingAllBets && !autoFill && !autoFillMode) {
                guaranteeSwitch.setEnabled(true);
            }
        }

        // Amend and close tickets lock the order/deal switch. A market signal turns on the order
        // ticket with stop and limit, and a signal order turns on the order ticket. Otherwise the
        // switch is forced on and locked while isClosing is false, and off and free while it is
        // true.
        if (autoFill || autoFillMode || closingAllBets) {
            autoCloseSwitch.setEnabled(false);
        } else {
            if (fromMarketSignal) {
                autoCloseSwitch.setChecked(true);
                autoCloseSwitch.setEnabled(true);
                limitSwitch.setChecked(true);
                stopLossSwitch.setChecked(true);
            } else if (fromSignalOrder) {
                autoCloseSwitch.setChecked(true);
                autoCloseSwitch.setEnabled(true);
            }
            else {
                allowAutoFill = true;
                autoCloseSwitch.setChecked(!isClosing);
                autoCloseSwitch.setEnabled(isClosing);
            }
        }

        if (webOptionInfo != null) {
            restoreOrderDefaults();
        }

        // These two drive the minimum distances; see calculateStopStake and calculateLimitStake.
        minCloseDistance = parseDouble(market.getMinCloseOrderDisTicks());
        lastBuyPrice = parseDouble(market.getMinOpenOrderDisTicks());

        if (allowClose) {
            // A market signal takes its side from the report's direction ("1" sells), enters at
            // target 1 and sets whole-point distances. For a Sell with entry 1.2000, target 1.1950
            // and DisplayBetPer 0.0001, the limit distance is 50; the stop distance is |stop -
            // entry| / DisplayBetPer.
            if (fromMarketSignal) {
                SignalMarket signalMarket = com.pribeza.finsamobile.util.TradingManager.signalMarkets.get(Integer.parseInt(openBetKey));
                if (signalMarket.getReport().getDirection().equals("1")) {
                    orderType = 1;
                    selectTab(1);
                    priceInput.setText(signalMarket.getReport().getSellEntryTarget1());
                    hedgeStakeInput.setText(new DecimalFormat("#").format(Math.abs((parseDouble(signalMarket.getReport().getSellEntryTarget1()) -
                            parseDouble(signalMarket.getReport().getSellTarget1())) / parseDouble(market.getDisplayBetPer()))));
                    buyAmountInput.setText(new DecimalFormat("#").format(Math.abs((parseDouble(signalMarket.getReport().getStop()) -
                            parseDouble(signalMarket.getReport().getSellEntryTarget1())) / parseDouble(market.getDisplayBetPer()))));
                } else {
                    orderType = 2;
                    selectTab(2);
                    priceInput.setText(signalMarket.getReport().getBuyEntryTarget1());
                    String limit = new DecimalFormat("#").format(Math.abs((parseDouble(signalMarket.getReport().getBuyTarget1()) -
                            parseDouble(signalMarket.getReport().getBuyEntryTarget1())) / parseDouble(market.getDisplayBetPer())));
                    hedgeStakeInput.setText(limit);
                    String stop = new DecimalFormat("#").format(Math.abs((parseDouble(signalMarket.getReport().getBuyEntryTarget1()) -
                            parseDouble(signalMarket.getReport().getStop())) / parseDouble(market.getDisplayBetPer())));
                    buyAmountInput.setText(stop);
                }
                recalculatePrices();
            } else if (fromSignalOrder) {
                if (signalOrder.getDirection().equals("Sell")) {
                    orderType = 1;
                    selectTab(1);
                } else {
                    orderType = 2;
                    selectTab(2);
                }

                priceInput.setText(priceFormat.format(Math.abs(parseDouble(signalOrder.getTargetPrice()))));

                if (!signalOrder.getLimitOrderPrice().equals("")) {
                    limitSwitch.setChecked(true);
                    hedgeStakeInput.setText(new DecimalFormat("#").format(Math.abs((parseDouble(signalOrder.getTargetPrice()) -
                            parseDouble(signalOrder.getLimitOrderPrice())) / parseDouble(market.getDisplayBetPer()))));
                }
                if (!signalOrder.getStopOrderPrice().equals("")) {
                    stopLossSwitch.setChecked(true);
                    buyAmountInput.setText(new DecimalFormat("#").format(Math.abs((parseDouble(signalOrder.getStopOrderPrice()) -
                            parseDouble(signalOrder.getTargetPrice())) / parseDouble(market.getDisplayBetPer()))));
                }
                recalculatePrices();

                signalOrderApplied = true;
            } else if (!autoFill && !autoFillMode) {
                // An amended order or position keeps the distances filled from its own levels.
                buyAmountInput.setText(String.valueOf(calculateStopStake()));
                hedgeStakeInput.setText(String.valueOf(calculateLimitStake()));
            }
        }

        // Close and amend-position tickets request a preview straight away.
        if (closingAllBets || autoFill) {
            submitNormalOrder();
        }

        // Labels are overwritten only when a quote is known, so a missing value keeps whatever the
        // layout shows.
        if (!getAskPriceOrZero().equals("0")) {
            askPriceView.setText(priceFormat.format(Double.parseDouble(getAskPriceOrZero())));
        }

        if (!getBidPrice().equals("0")) {
            askView.setText(priceFormat.format(Double.parseDouble(getBidPrice())));
        }

        if (!market.getHigh().equals("0")) {
            highView.setText(priceFormat
                    .format(Double.valueOf(String.valueOf(market.getHigh()))));
        }

        if (!market.getLow().equals("0")) {
            lowView.setText(priceFormat
                    .format(Double.valueOf(String.valueOf(market.getLow()))));
        }
        try {
            // Same point spread as in the feed handler, computed from the stored quote.
            double spread = (parseDouble(market.getAsk()) - parseDouble(market.getBid())) / parseDouble(market.getBetPer());
            NumberFormat formatter = new DecimalFormat("#.##");
            spreadView.setText(formatter.format(spread));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (market.getDailyChange() != null
                && !market.getDailyChange().equals("")
                && !market.getDailyChange().equals("0.0")) {
            dailyChangeView.setText(priceFormat
                    .format(Double.valueOf(market.getDailyChange())));
        }

        if (Double.doubleToRawLongBits(parseDouble(market.getDailyChange())) < 0) {
            dailyChangeView.setTextColor(Color.parseColor("#c23a3e"));
        } else {
            dailyChangeView.setTextColor(Color.parseColor("#1e81c5"));
        }

        // Empty distance fields get the current minimums.
        if (allowClose) {
            if (getTextValue(buyAmountInput).equals("")) {
                buyAmountInput.setText(trimTrailingZeros(priceFormat.format(calculateStopStake())));
            }
            if (getTextValue(hedgeStakeInput).equals("")) {
                hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(calculateLimitStake())));
            }
        }

        // Initial prices sit one minimum stop distance either side of the side's quote, using
        // BetPer. Ask 100, minimum 5 and BetPer 0.5 give 102.5 in amendLimitEdit and 97.5 in
        // amendStopEdit. Each fill is skipped while bidAskLoaded or hasLimitOrder is set,
        // respectively.
        if (allowClose) {
            if (!bidAskLoaded) {
                double openPrice = parseDouble(currentColorIndex == defaultPriceMode ? getAskPriceOrZero() : getBidPrice());
                amendLimitEdit.setText(priceFormat.format(openPrice + (calculateStopStake() * Double.parseDouble(market.getBetPer()))).replace(",","."));
            }
            if (!hasLimitOrder) {
                double openPrice = parseDouble(currentColorIndex == defaultPriceMode ? getAskPriceOrZero() : getBidPrice());
                amendStopEdit.setText(priceFormat.format(openPrice - (calculateStopStake() * Double.parseDouble(market.getBetPer()))).replace(",","."));
            }
        } else {
            recalculateAmounts();
        }

        // Token from the last login, sent as ots in the chart URL; empty when there is none.
        String token = "";
        try {
            LoginResponse loginResponse = com.pribeza.finsamobile.util.TradingManager.loginResponse;
            if (loginResponse != null)
                token = loginResponse.getToken();
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            token = "";
        }

        String cot = token;

        // Asks the server for a chart path. On success the URL becomes chart_host + body + "&ots="
        // + token and loadChart is called, which returns early unless the first load failed.
        App.getApiClient().getService().getChartURL(PreferencesManager.getAccessToken(), String.valueOf(market.getMarketID()),
                String.valueOf(market.getQuoteID()), TradingManager.getDefaultPlatformId()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    Log.e("marketapp", "" + response.message());
                    return;
                }
                if (isLoading)
                    return;
                chartUrl = getString(R.string.chart_host);
                chartUrl = chartUrl + response.body() + String.format("&ots=%s", cot);
                callLoadChart(MarketDetailActivity.this);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("error", "" + t.getMessage());
            }
        });

        // A fallback URL, demo or live by account, is built right away so onCreate's loadChart has
        // something to load before the response arrives.
        chartUrl = this.getString(PreferencesManager.isDemoAccount() ? R.string.chartUrlDemo : R.string.chartUrl);

        Long marketId = market.getMarketID();
        Long marketQuoteId = market.getQuoteID();
        chartUrl += String.format("?SID=%s&MID=%s&QID=%s&ots=%s", PreferencesManager.getAccessToken(), marketId, marketQuoteId, token);

        String brand = this.getString(R.string.brandName);
        if (brand.equals("TN"))
            chartUrl += "&brand=TN";

        cashMargin = market.getMarginType().equals("false");

        // From here on, feeds for this quote are matched.
        quoteId = market.getQuoteID();

        try {
            if (marketName != null) {
                // The name is split on "-": "EUR/USD - Rolling" gives the title "EUR/USD" and the
                // subtitle "Rolling". Without a dash the subtitle is hidden.
                String[] parts = marketName.split("-");
                TextView headerSubtitle = findViewById(R.id.header_subtitle);
                TextView headerTitle = findViewById(R.id.header_title);
                if (parts.length > 0) {
                    headerTitle.setText(parts[0].trim());
                }
                if (parts.length > 1) {
                    headerSubtitle.setText(parts[1].trim());
                    headerSubtitle.setVisibility(View.VISIBLE);
                } else {
                    headerSubtitle.setVisibility(View.GONE);
                }
            }
            loadMarketInfo(market.getMarketID());
        } catch (Exception e) {
            // Any failure reading the details shows a toast and a modal dialog that finishes the
            // screen.
            e.printStackTrace();
            ToastWrapper
                    .makeTextWithDuration(this, "Failed to read market detail. Please try again later.", Toast.LENGTH_LONG)
                    .show();
            new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                    .setTitle("Market Not Found")
                    .setMessage("Failed to read market detail. Please try again later.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialog, which) -> finish())
                    .create().show();
        }
    }

    static TextView getAskPriceView(MarketDetailActivity activity) {
        return activity.askPriceView;
    }

    /**
     * With guarantee on, the label adds the charge from calculateGslCharge formatted as currency;
     * with it off, it reads just Guaranteed.
     */
    private void updateGuaranteedLabel() {
        try {
            String gslApply = guaranteeSwitch.isChecked() ? "Guaranteed (Cost: " + TradingManager.formatCurrency(String.valueOf(calculateGslCharge())) + ")" : "Guaranteed";
            TextView lbl = findViewById(R.id.lbl_gsl);
            lbl.setText(gslApply);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static TextView getAskView(MarketDetailActivity activity) {
        return activity.askView;
    }

    /**
     * A null market counts as allowing guaranteed stops.
     */
    private boolean isGuaranteedEnabled() {
        return guaranteeSwitch.isChecked() && (market == null || !market.getAllowGtdsStops().equals("0"));
    }

    /**
     * Shows the profit or loss if the stop price in amendLimitEdit is hit, only while the stop
     * switch is on. The entry depends on mode: the typed price on the order ticket, the ask (buy
     * tab) or bid otherwise, the position's opening price and stake, or the order's price and
     * stake.
     */
    private void updateBuyProfit() {
        if (!stopLossSwitch.isChecked()) {
            return;
        }

        final int mode = getCurrentMode();
        final double betPer = parseDouble(market.getBetPer());
        final int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
        final int fractionalPrice = parseInt(market.getPrcGenFractionalPrice());

        final double bid = parseDouble(orderType == 2 ? getAskPriceOrZero() : getBidPrice());

        final double amendLimit = parseDouble(amendLimitEdit.getText().toString());
        final double stake = parseDouble(stakeInput.getText().toString());
        final double entry = mode == MODE_SWITCHED ? parseDouble(priceInput.getText().toString()) : bid;

        double profitValue = 0.0d;

        // simple mode (BUY)
        if (mode == MODE_BASIC || mode == MODE_SWITCHED) {
            // In every branch the price that gains when the trade profits comes first: entry then
            // stop for the sell tab or a Sell, stop then entry otherwise.
            if (orderType == 1) {
                profitValue = TradingManager.calculateProfitLoss(
                        entry, amendLimit, betPer, stake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendLimit, entry, betPer, stake, fractionalPrice, decimalPlaces
                );
            }
        }

        // closing order
        if (mode == MODE_CLOSE_ORDER || mode == MODE_OPEN_ORDER) {
            final double openPrice = openBet.getOpeningPrice();
            final double openStake = openBet.getStake();
            if (!openBet.getDirection().equals("Buy")) {
                profitValue = TradingManager.calculateProfitLoss(
                        openPrice, amendLimit, betPer, openStake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendLimit, openPrice, betPer, openStake, fractionalPrice, decimalPlaces
                );
            }
        }

        // open order
        if (mode == MODE_LIMIT_ORDER) {
            final double orderPrice = getOpeningOrderPrice();
            final double orderStake = parseDouble(openingOrder.getStake());
            if (!openingOrder.getDirection().equals("Buy")) {
                profitValue = TradingManager.calculateProfitLoss(
                        orderPrice, amendLimit, betPer, orderStake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendLimit, orderPrice, betPer, orderStake, fractionalPrice, decimalPlaces
                );
            }
        }

        // Rounded half up to three places and then formatted with the price pattern. "$" is used
        // as the symbol when the market has no currency.
        profitValue = TradingManager.roundHalfUp(profitValue, 3);
        String finalProfitText = TradingManager.formatCurrencyForInstrument(priceFormat.format(profitValue), market.getCurrency() == null ? "$" : market.getCurrency());

        buyResultText.setText(finalProfitText);

        if (profitValue < 0.0d) {
            buyResultText.setTextColor(Color.parseColor("#FF0000"));
        } else {
            buyResultText.setTextColor(Color.parseColor("#3399FF"));
        }
    }

    /**
     * Same calculation as updateBuyProfit, applied to the limit price in amendStopEdit and shown
     * in openInterestText, while the limit switch is on.
     */
    private void updateSellProfit() {
        if (!limitSwitch.isChecked()) {
            return;
        }

        final int mode = getCurrentMode();
        final double betPer = parseDouble(market.getBetPer());
        final int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
        final int fractionalPrice = parseInt(market.getPrcGenFractionalPrice());

        final double bid = parseDouble(orderType == 2 ? getAskPriceOrZero() : getBidPrice());
        final double amendStop = parseDouble(amendStopEdit.getText().toString());
        final double stake = parseDouble(stakeInput.getText().toString());
        final double entry = mode == MODE_SWITCHED ? parseDouble(priceInput.getText().toString()) : bid;

        double profitValue = 0.0d;

        // simple mode (SELL)
        if (mode == MODE_BASIC || mode == MODE_SWITCHED) {
            if (orderType == 1) {
                profitValue = TradingManager.calculateProfitLoss(
                        entry, amendStop, betPer, stake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendStop, entry, betPer, stake, fractionalPrice, decimalPlaces
                );
            }
        }

        // closing order
        if (mode == MODE_CLOSE_ORDER || mode == MODE_OPEN_ORDER) {
            final double openPrice = openBet.getOpeningPrice();
            final double openStake = openBet.getStake();
            if (!openBet.getDirection().equals("Buy")) {
                profitValue = TradingManager.calculateProfitLoss(
                        openPrice, amendStop, betPer, openStake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendStop, openPrice, betPer, openStake, fractionalPrice, decimalPlaces
                );
            }
        }

        // open order
        if (mode == MODE_LIMIT_ORDER) {
            final double orderPrice = getOpeningOrderPrice();
            final double orderStake = parseDouble(openingOrder.getStake());
            if (!openingOrder.getDirection().equals("Buy")) {
                profitValue = TradingManager.calculateProfitLoss(
                        orderPrice, amendStop, betPer, orderStake, fractionalPrice, decimalPlaces
                );
            } else {
                profitValue = TradingManager.calculateProfitLoss(
                        amendStop, orderPrice, betPer, orderStake, fractionalPrice, decimalPlaces
                );
            }
        }

        profitValue = TradingManager.roundHalfUp(profitValue, 3);
        String finalProfitText = TradingManager.formatCurrencyForInstrument(priceFormat.format(profitValue), market.getCurrency() == null ? "$" : market.getCurrency());

        openInterestText.setText(finalProfitText);

        if (profitValue < 0.0d) {
            openInterestText.setTextColor(Color.parseColor("#FF0000"));
        } else {
            openInterestText.setTextColor(Color.parseColor("#3399FF"));
        }
    }

    /**
     * Minimum stake for the settings dialog: 0.5, or the web option minimum once loaded. It is 0.1
     * when the bet's or the market's id and currency are both in the exemption lists, with the bet
     * checked first.
     */
    private BigDecimal getMinStake() {
        BigDecimal minStake = new BigDecimal("0.5");

        if (webOptionInfo != null) {
            minStake = webOptionInfo.getWebMinStake();
        }

        if (openBet != null) {
            if (Arrays.asList(MinStakeExemptions.marketIds).contains((int) openBet.getMarketID()) &&
                    Arrays.asList(MinStakeExemptions.currencies).contains(openBet.getCurrency())) {
                return new BigDecimal("0.1");
            }
        }

        if (market != null) {
            if (Arrays.asList(MinStakeExemptions.marketIds).contains((int) market.getMarketID()) &&
                    Arrays.asList(MinStakeExemptions.currencies).contains(market.getCurrency())) {
                return new BigDecimal("0.1");
            }
        }

        return minStake;
    }

    /**
     * Brings each switched-on pair into line in the direction the user last edited, from distance
     * to price or from price to distance. Base prices are the live quotes for new trades and the
     * position's or order's opening price in close and amend modes. On the order ticket the typed
     * entry replaces both.
     */
    private void recalculateAmounts() {
        Log.d("pribeza","verifyTheCloseOrder");
        // Here bid holds the ask quote and offer holds the bid quote.
        double bid = NumberParser.parseDouble(getAskPriceOrZero());
        double offer = NumberParser.parseDouble(getBidPrice());
        if (closingAllBets) {
            bid = openBet.getOpeningPrice();
            offer = openBet.getOpeningPrice();
        }

        double betPer = parseDouble(market.getDisplayBetPer());
        if (autoFill || autoFillMode) {
            if (autoFill) {
                bid = openBet.getOpeningPrice();
                offer = openBet.getOpeningPrice();
            } else {
                bid = getOpeningOrderPrice();
                offer = getOpeningOrderPrice();
            }
        }

        double price = 0.0;

        boolean isAutoCloseChecked = autoCloseSwitch.isChecked();

        if (isAutoCloseChecked) {
            if (!getTextValue(priceInput).equals("")) {
                price = NumberParser.parseDouble(getTextValue(priceInput).replace(",", "."));
            }
        }

        // The first branch covers the non-buy side: currentColorIndex not 1 and no amended Buy
        // position or order. There the stop lies above: bid 100, distance 4 and DisplayBetPer 0.5
        // give 102.0. In reverse, a typed stop of 103.0 gives (103 - 100) / 0.5 = 6. The other
        // branch mirrors this below the ask.
        if (stopLossSwitch.isChecked()) {
            if (((!autoFill && !closingAllBets) || !openBet.getDirection().equals("Buy"))
                    && (!autoFillMode || !openingOrder.getDirection().equals("Buy"))
                    && currentColorIndex != defaultPriceMode) {
                if (!buyAmountMode) {
                    amendLimitEdit.setText((priceFormat.format((isAutoCloseChecked ? price : offer) + NumberParser.parseDouble(getTextValue(buyAmountInput)) * betPer).replace(",", ".")));
                } else {
                    // The distance is not overwritten while its own field has focus, so typing
                    // there is not disturbed. An empty price counts as the base price, giving 0.
                    if (!buyAmountInput.isFocused()) {
                        double v = isAutoCloseChecked ? price : offer;
                        String limitText = getTextValue(amendLimitEdit).equals("") ? String.valueOf(v) : getTextValue(amendLimitEdit);
                        buyAmountInput.setText(
                                trimTrailingZeros(
                                        priceFormat.format((NumberParser.parseDouble(limitText) - v) / betPer)
                                )
                        );
                    }
                }
            } else {
                if (!buyAmountMode) {
                    amendLimitEdit.setText((
                            priceFormat.format((isAutoCloseChecked ? price : bid) - NumberParser.parseDouble(getTextValue(buyAmountInput)) * betPer)
                                    .replace(",", ".")));
                } else {
                    if (!buyAmountInput.isFocused()) {
                        double v = isAutoCloseChecked ? price : bid;
                        String limitText = getTextValue(amendLimitEdit).equals("") ? String.valueOf(v) : getTextValue(amendLimitEdit);
                        buyAmountInput.setText(
                                trimTrailingZeros(
                                        priceFormat.format((v - NumberParser.parseDouble(limitText)) / betPer)
                                )
                        );
                    }
                }
            }
        }

        // The limit pair uses the opposite signs: on the non-buy side the limit is below the bid
        // (100 - 6 x 0.5 = 97.0), and on the buy side above the ask. hasLimitOrder picks the
        // direction.
        if (limitSwitch.isChecked()) {
            if (((!autoFill && !closingAllBets) || !openBet.getDirection().equals("Buy"))
                    && (!autoFillMode || !openingOrder.getDirection().equals("Buy"))
                    && currentColorIndex != defaultPriceMode) {
                if (!hasLimitOrder) {
                    amendStopEdit.setText((
                            priceFormat.format((isAutoCloseChecked ? price : offer) - NumberParser.parseDouble(getTextValue(hedgeStakeInput)) * betPer)
                                    .replace(",", ".")));
                } else {
                    if (!hedgeStakeInput.isFocused()) {
                        double v = isAutoCloseChecked ? price : offer;
                        String stopText = getTextValue(amendStopEdit).equals("") ? String.valueOf(v) : getTextValue(amendStopEdit);
                        hedgeStakeInput.setText(
                                trimTrailingZeros(
                                        priceFormat.format((v - NumberParser.parseDouble(stopText)) / betPer))
                        );
                    }
                }
            } else {
                if (!hasLimitOrder) {
                    amendStopEdit.setText((
                            priceFormat.format((isAutoCloseChecked ? price : bid) + NumberParser.parseDouble(getTextValue(hedgeStakeInput)) * betPer)
                                    .replace(",", ".")));
                } else {
                    if (!hedgeStakeInput.isFocused()) {
                        double v = isAutoCloseChecked ? price : bid;
                        String stopText = getTextValue(amendStopEdit).equals("") ? String.valueOf(v) : getTextValue(amendStopEdit);
                        hedgeStakeInput.setText(
                                trimTrailingZeros(
                                        priceFormat.format((NumberParser.parseDouble(stopText) - v) / betPer)
                                )
                        );
                    }
                }
            }
        }
        updateBuyProfit();
        updateSellProfit();
    }

    /**
     * A limit-priced order uses its limit price; one without a limit price (shown as "-") uses its
     * stop price.
     */
    private double getOpeningOrderPrice() {
        return parseDouble(openingOrder.getLimitOrderPrice().equals("-") ? openingOrder.getStopOrderPrice() : openingOrder.getLimitOrderPrice());
    }

    /**
     * One-way version of recalculateAmounts that always derives the stop and limit prices from the
     * distances. On the buy side (side 1, or an amended Buy position or order) the stop is under
     * the ask and the limit over it: ask 100, stop 4, limit 6 and DisplayBetPer 0.5 give 98.0 and
     * 103.0. The other side mirrors this around the bid.
     */
    private void recalculatePrices() {
        double bid = NumberParser.parseDouble(getAskPriceOrZero());
        double offer = NumberParser.parseDouble(getBidPrice());

        double betPer = parseDouble(market.getDisplayBetPer());
        if (autoFill || autoFillMode) {
            if (autoFill) {
                bid = openBet.getOpeningPrice();
                offer = openBet.getOpeningPrice();
            } else {
                bid = getOpeningOrderPrice();
                offer = getOpeningOrderPrice();
            }
        }

        double price = 0.0;

        boolean isAutoCloseChecked = autoCloseSwitch.isChecked();

        if (isAutoCloseChecked) {
            String priceText = getTextValue(priceInput).replace(",", ".");
            price = NumberParser.parseNumber(priceText);
        }

        if (stopLossSwitch.isChecked()) {
            if ((autoFill && openBet.getDirection().equals("Buy")) ||
                    (autoFillMode && openingOrder.getDirection().equals("Buy")) ||
                    currentColorIndex == defaultPriceMode) {
                amendLimitEdit.setText((
                        priceFormat.format(((isAutoCloseChecked ? price : bid) - NumberParser.parseNumber(getTextValue(buyAmountInput)) * betPer))
                                .replace(",", ".")));
            } else {
                amendLimitEdit.setText((
                        priceFormat.format((isAutoCloseChecked ? price : offer) + NumberParser.parseNumber(getTextValue(buyAmountInput)) * betPer)
                                .replace(",", ".")));
            }
        }

        if (limitSwitch.isChecked()) {
            if ((autoFill && openBet.getDirection().equals("Buy")) ||
                    (autoFillMode && openingOrder.getDirection().equals("Buy")) ||
                    currentColorIndex == defaultPriceMode) {
                amendStopEdit.setText((
                        priceFormat.format(((isAutoCloseChecked ? price : bid) + NumberParser.parseNumber(getTextValue(hedgeStakeInput)) * betPer))
                                .replace(",", ".")));
            } else {
                amendStopEdit.setText((
                        priceFormat.format((isAutoCloseChecked ? price : offer) - NumberParser.parseNumber(getTextValue(hedgeStakeInput)) * betPer)
                                .replace(",", ".")));
            }
        }
        updateBuyProfit();
        updateSellProfit();
    }

    /**
     * Price for a stop or limit placed priceOffset x corprDelta away from the side's price: the
     * bid for Sell and the ask otherwise, or the mid for orderType "market". A stop adds for a
     * Sell and subtracts otherwise; a limit does the reverse. A Buy stop with ask 100, offset 0.5
     * and delta 4 gives 98.0, rounded to the given decimal places.
     */
    private double calculateTriggerPrice(
            String bidPrice,
            String askPrice,
            String orderSide,
            String orderType,
            String priceOffsetText,
            double corprDelta,
            String switchMode,
            String decimalPlacesText,
            String fractionalPriceText
    ) {
        double priceOffset = parseDouble(priceOffsetText);
        double executionPrice = getExecutionPrice(bidPrice, askPrice, orderSide, orderType);

        boolean isAddition =
                switchMode.equals("stop") ? orderSide.equals("Sell") : !orderSide.equals("Sell");

        double offsetValue =
                (isAddition ? 1 : -1) *
                        (priceOffset * corprDelta);

        double finalValue = executionPrice + offsetValue;
        return TradingManager.roundHalfUp(finalValue, Integer.parseInt(decimalPlacesText));
    }

    private double getExecutionPrice(
            String bidPrice,
            String askPrice,
            String orderSide,
            String orderType
    ) {
        double bid = parseDouble(bidPrice);
        double ask = parseDouble(askPrice);

        if (orderType.equals("market")) {
            return (bid + ask) / 2.0;
        }

        return orderSide.equals("Sell")
                ? bid
                : ask;
    }

    /**
     * Flags are checked in a fixed order, so closing wins over amending a position, which wins
     * over amending an order. Plain tickets split on the auto-close switch.
     */
    private int getCurrentMode() {
        if (closingAllBets) {
            return MODE_OPEN_ORDER;
        }
        if (autoFill) {
            return MODE_CLOSE_ORDER;
        }
        if (autoFillMode) {
            return MODE_LIMIT_ORDER;
        }
        if (!autoCloseSwitch.isChecked()) {
            return MODE_BASIC;
        }
        return MODE_SWITCHED;
    }

    /**
     * Compares the time since onPause stored the timeout start with the threshold resource, in
     * milliseconds. Leaving at T and returning at T + 300000 with a threshold of 300000 prompts. A
     * start of 0, set after a biometric success, skips the check.
     */
    private void checkSessionTimeout() {
        long lastForegroundTime = PreferencesManager.getTimeoutStart();

        if (lastForegroundTime == 0L) {
            AppLog.verbose("No timeout start time set");
            return;
        }

        int timeout = getResources().getInteger(R.integer.timeout_background_millis);
        long timeInBackground = new Date().getTime() - lastForegroundTime;

        AppLog.verbose("Timeout check - Start time: %d, Time in background: %d, Threshold: %d", lastForegroundTime, timeInBackground, timeout);
        AppLog.verbose("Biometric enabled: %b", PreferencesManager.getUseBiometric());

        if (timeInBackground >= timeout && PreferencesManager.getUseBiometric()) {
            AppLog.verbose("Showing biometric prompt - Background time exceeded threshold with biometrics enabled");
            showBiometricPrompt();
        } else if (timeInBackground >= timeout) {
            AppLog.verbose("Showing session expired - Background time exceeded threshold without biometrics");
            showSessionExpiredDialog();
        }
    }

    /**
     * Returns the ticket to a blank new-trade state: amend-only views hidden, inputs enabled,
     * stake "0", attached orders off, buy/sell tabs hidden and the info tab (0) selected.
     */
    private void resetTradeForm() {
        findViewById(R.id.orderCard).setVisibility(View.GONE);
        findViewById(R.id.expertMode).setVisibility(View.VISIBLE);
        findViewById(R.id.orderContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.tradingHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.autoCloseSwitch).setEnabled(true);
        findViewById(R.id.autoCloseValue).setEnabled(true);
        findViewById(R.id.buyProfitContainer).setEnabled(true);
        findViewById(R.id.buyAmountContainer).setEnabled(true);
        findViewById(R.id.btnSetBuyAmount).setEnabled(true);
        findViewById(R.id.stopLossSwitch).setEnabled(true);
        findViewById(R.id.stopLossValue).setEnabled(true);
        findViewById(R.id.sellProfitContainer).setEnabled(true);
        findViewById(R.id.hedgeStakeContainer).setEnabled(true);
        findViewById(R.id.btnSetHedgeStake).setEnabled(true);
        findViewById(R.id.btnSetStopLoss).setEnabled(false);
        findViewById(R.id.btnSetLimitLoss).setEnabled(false);
        findViewById(R.id.limitSwitch).setEnabled(true);
        findViewById(R.id.stopLossContainer).setEnabled(true);
        findViewById(R.id.limitLossContainer).setEnabled(true);
        decreaseButton.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
        collapseButton.setVisibility(View.VISIBLE);
        expandButton.setVisibility(View.VISIBLE);
        stakeInput.setEnabled(true);
        stakeInput.setText("0");
        findViewById(R.id.hedgePriceSeekBar).setEnabled(true);
        stopLossSwitch.setChecked(false);
        limitSwitch.setChecked(false);
        findViewById(R.id.tabBuy).setVisibility(View.GONE);
        findViewById(R.id.tabSell).setVisibility(View.GONE);
        orderType = 0;
        selectTab(orderType);
    }

    /**
     * Shows the tabs if they are hidden and refreshes the account summary; onResume also calls
     * this.
     */
    private void setupTradeViews() {
        if (findViewById(R.id.tabs).getVisibility() == View.INVISIBLE) {
            findViewById(R.id.tabs).setVisibility(View.VISIBLE);
        }
        TextView balance = findViewById(R.id.balanceAmount);
        TradingManager.updateAccountSummaryViews(balance, findViewById(R.id.netEquityAmount), findViewById(R.id.freeEquityAmount), findViewById(R.id.usedMarginAmount), findViewById(R.id.marginIndicatorAmount), null, null);
    }

    /**
     * Colours the bars, back arrow and ticket views from stored preferences. PreferencesManager is
     * initialised first because the colour getters read it.
     */
    void applyTheme() {
        if (!PreferencesManager.isInitialized()) {
            PreferencesManager.init(this);
        }
        findViewById(R.id.collapsingToolbar).setElevation(0.0f);
        getWindow().setNavigationBarColor(Color.parseColor(PreferencesManager.getBackgroundColor()));
        getWindow().setStatusBarColor(Color.parseColor(PreferencesManager.getBackgroundColor()));

        Drawable back = ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_back, null);
        back = DrawableCompat.wrap(back);
        DrawableCompat.setTint(back, Color.parseColor(PreferencesManager.getForegroundColor()));
        getSupportActionBar().setHomeAsUpIndicator(back);

        findViewById(R.id.chart_container).setBackgroundColor(Color.parseColor(PreferencesManager.getBackgroundColor()));
        GradientDrawable backgroundRoundedShape = (GradientDrawable) findViewById(R.id.checkboxContainer).getBackground();
        // When the night-gray and light-white resources resolve to the same colour, the card uses
        // the preference background; otherwise it uses night gray.
        if (getResources().getColor(R.color.colorNightGray) == getResources().getColor(R.color.colorLightWhite)) {
            backgroundRoundedShape.setColor(Color.parseColor(PreferencesManager.getBackgroundColor()));
        } else {
            backgroundRoundedShape.setColor(getResources().getColor(R.color.colorNightGray));
        }

        ((TextView) findViewById(R.id.buyLabel)).setTextColor(Color.parseColor(PreferencesManager.getForegroundColor()));
        ((TextView) findViewById(R.id.tradingHeader)).setTextColor(Color.parseColor(PreferencesManager.getForegroundColor()));
        ((TextView) findViewById(R.id.buyAmountLabel)).setTextColor(Color.parseColor(PreferencesManager.getForegroundColor()));
        TradingManager.applySwitchColors(context, findViewById(R.id.hedgePriceSeekBar));
        TradingManager.applySwitchColors(context, findViewById(R.id.hedgeStakeSwitch));
        TradingManager.applySwitchColors(context, findViewById(R.id.btnSetHedgeStake));
        TradingManager.applySwitchColors(context, findViewById(R.id.btnSetStopLoss));
        TradingManager.applySwitchColors(context, findViewById(R.id.btnSetLimitLoss));
        TradingManager.applySwitchColors(context, findViewById(R.id.hedgeStakeContainer));
        findViewById(R.id.tradingBackgroundSignal).setBackgroundColor(Color.parseColor("#1c2a35"));
    }

    /**
     * Attaches all listeners, the keyboard-aware layout handling and the EventBus registration. It
     * then switches to the amend or close view when the ticket is not a plain one.
     */
    private void intializeListeners() {
        Log.i("intialize", "intializing");
        setupListeners();
        initialized = true;

        findViewById(R.id.simulate_scrollView).setVerticalScrollBarEnabled(false);
        findViewById(R.id.simulate_scrollView).setHorizontalScrollBarEnabled(false);

        final View rootView = findViewById(R.id.rootLayout);

        // Runs on every layout pass. Hiding the details while the keyboard is up keeps the fields
        // visible. When the keyboard goes, the details come back, the action button returns only
        // on the buy or sell tab with a positive stake, and one recalculation runs.
        rootView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        () -> {
                            // The keyboard counts as shown once the root view shrinks by more than 120dp
                            if ((int) ((rootView.getRootView().getHeight() - rootView.getHeight())
                                    / context.getResources().getDisplayMetrics().density) > 120) {
                                // For example, a root of 2000 px, content of 1200 px and density
                                // 2.5 give 320 dp, above 120, so the details and the action button
                                // are hidden.
                                animationDisabled = true;
                                findViewById(R.id.childDetail).setVisibility(View.GONE);
                                actionButtonContainer.setVisibility(View.GONE);
                                return;
                            }
                            if (!animationDisabled)
                                return;
                            animationDisabled = false;
                            findViewById(R.id.childDetail).setVisibility(View.VISIBLE);
                            if (hasOrders || autoFill || autoFillMode) {
                                int selectedTab = orderType;
                                if ((selectedTab == 1 || selectedTab == 2)
                                        && NumberParser.parseDouble(stakeInput.getText().toString()) > 0.0) {
                                    actionButtonContainer.setVisibility(View.VISIBLE);
                                }
                            }

                            recalculateAmounts();
                        });

        actionButtonContainer.setOnClickListener(new OrderClickListener(this));
        findViewById(2131362486).setOnTouchListener((v, event) -> {
            // Hack for keeping the keyboard hidden until the user clicks on an edit text
            if (event.getAction() == MotionEvent.ACTION_MOVE)
                findViewById(2131362486).requestFocus();
            return false;
        });

        // Tab handlers. The info and chart tabs switch directly. Buy and sell need a market, clear
        // allowAutoFill and may show the setup warning first.
        findViewById(R.id.orderDescTab).setOnClickListener(
                view -> {
                    orderType = 0;
                    selectTab(0);
                });

        findViewById(R.id.buySellTab).setOnClickListener(
                view -> {
                    if (market == null) {
                        return;
                    }
                    allowAutoFill = false;
                    if (dialogShown) {
                        showFirstTimeSetup(1);
                        return;
                    }
                    orderType = 1;
                    selectTab(1);
                });

        findViewById(R.id.LimitStopOrders).setOnClickListener(
                view -> {
                    if (market == null) {
                        return;
                    }
                    allowAutoFill = false;
                    if (dialogShown) {
                        showFirstTimeSetup(2);
                        return;
                    }
                    orderType = 2;
                    selectTab(2);
                });


        findViewById(R.id.chartTab).setOnClickListener(
                view -> {
                    orderType = 3;
                    selectTab(3);
                    loadChart();
                });
        // The distance watchers act only on user input: text set from code while the field is
        // unfocused is ignored, and text unchanged since the last handled change is skipped.
        buyAmountInput.addTextChangedListener(new TextWatcher() {
            String lastText;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!getBuyAmountInput(MarketDetailActivity.this).isFocused()) {
                    return;
                }
                if (getBuyAmountInput(MarketDetailActivity.this).getText().toString().equals(lastText)) {
                    return;
                }
                lastText = getBuyAmountInput(MarketDetailActivity.this).getText().toString();
                refreshOrderPreview(MarketDetailActivity.this);
                refreshPrices(MarketDetailActivity.this);
                submitSimulateRequest("insert_order");
            }
        });

        hedgeStakeInput.addTextChangedListener(new TextWatcher() {
            String lastText;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!getHedgeStakeInput(MarketDetailActivity.this).isFocused()) {
                    return;
                }
                if (getHedgeStakeInput(MarketDetailActivity.this).getText().toString().equals(lastText)) {
                    return;
                }
                lastText = getHedgeStakeInput(MarketDetailActivity.this).getText().toString();
                refreshOrderPreview(MarketDetailActivity.this);
                refreshPrices(MarketDetailActivity.this);
                submitSimulateRequest("insert_order");
            }
        });


        amendLimitEdit.addTextChangedListener(new TextWatcher() {
            private String lastText = "";
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only while the view from getAmendLimitEdit has focus. Text set from code while
                // that view is unfocused triggers no refresh or simulate request.
                if (isUpdating || !getAmendLimitEdit(MarketDetailActivity.this).isFocused())
                    return;

                try {
                    isUpdating = true;
                    String input = s.toString();

                    // Ensure only one "."
                    int len = input.length();
                    String text1 = input.replace(".", "");
                    // With more than one dot, the first is kept and the rest removed: "1.2.3"
                    // becomes "1.23". Replacing the text re-enters this method, which returns
                    // because isUpdating is set, and lastText is set so the change is not handled
                    // twice.
                    if (len - text1.length() > 1) {
                        int ind = input.indexOf('.');
                        String a1 = input;
                        if (ind >= 0) {
                            a1 = input.replace(".", "");
                            a1 = a1.substring(0, ind) + "." + a1.substring(ind);
                        }
                        s.replace(0, len, a1);
                        lastText = a1;
                        return;
                    }

                    if (input.equals(lastText))
                        return;

                    lastText = input;
                    refreshOrderPreview(MarketDetailActivity.this);

                    refreshPrices(MarketDetailActivity.this);

                    submitSimulateRequest("insert_order");
                } finally {
                    isUpdating = false;
                }
            }
        });

        // Same handling as the watcher above, for the limit price field.
        amendStopEdit.addTextChangedListener(new TextWatcher() {
            private String lastText = "";
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating || !getAmendStopEdit(MarketDetailActivity.this).isFocused())
                    return;

                try {
                    isUpdating = true;
                    String input = s.toString();

                    // Ensure only one "."
                    int len = input.length();
                    String text1 = input.replace(".", "");
                    if (len - text1.length() > 1) {
                        int ind = input.indexOf('.');
                        String a1 = input;
                        if (ind >= 0) {
                            a1 = input.replace(".", "");
                            a1 = a1.substring(0, ind) + "." + a1.substring(ind);
                        }
                        s.replace(0, len, a1);
                        lastText = a1;
                        return;
                    }

                    if (input.equals(lastText))
                        return;

                    lastText = input;
                    refreshOrderPreview(MarketDetailActivity.this);

                    refreshPrices(MarketDetailActivity.this);

                    submitSimulateRequest("insert_order");
                } finally {
                    isUpdating = false;
                }
            }
        });


        // onStop unregisters, so registration is checked here and again in onResume.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (!autoFill && !autoFillMode && !closingAllBets) {
            return;
        }
        showModifyView();
    }

    static void callLoadChart(MarketDetailActivity activity) {
        activity.loadChart();
    }

    // Fills the ticket from a pending opening order that is being amended
    private void populateAmendOrder() {
        OpeningOrder order = openingOrder;
        // Decimal places come from the order's current price text: "1.23456" has five, giving
        // "0.00000".
        StringBuilder decimalFormatString = new StringBuilder("0");
        int decimalPlaces;
        if (order.getCurrentPrice().split("\\.").length > 1) {
            decimalPlaces = order.getCurrentPrice().split("\\.")[1].length();
        } else {
            decimalPlaces = 0;
        }
        for (; decimalPlaces > 1; decimalPlaces--) {
            decimalFormatString.append("0");
        }
        priceFormat = new DecimalFormat("0." + decimalFormatString);
        String limitPrice = !order.getLimitOrderPrice().equals("-") ? priceFormat.format(Double.valueOf(order.getLimitOrderPrice())) : "";
        // The order's price is its stop price, or its limit price when no stop is set.
        String orderPrice = !order.getStopOrderPrice().equals("-") ? priceFormat.format(Double.valueOf(order.getStopOrderPrice())) : limitPrice;
        autoCloseSwitch.setChecked(true);
        stakeInput.setText(order.getStake());
        stakeValue = Double.parseDouble(getTextValue(stakeInput));
        actionButtonContainer.setVisibility(View.VISIBLE);
        ((TextView) findViewById(2131363324)).setText(2131951645);
        priceInput.setText(orderPrice);
        guaranteedSwitch.setChecked(order.getIDOIsGuaranteed());
        if (order.getIDOTrailingPoint() == 1) {
            trailingSwitch.setChecked(true);
            guaranteedSwitch.setEnabled(false);
        }
        findViewById(2131363121).setVisibility(View.GONE);
        findViewById(2131363118).setVisibility(View.GONE);
        findViewById(2131363119).setVisibility(View.GONE);
        hedgeSwitch.setEnabled(false);
        updateEstimatedMargin(stakeValue);
        double betPer = parseDouble(market.getDisplayBetPer());
        // Attached distances are measured from the order's own price (the stop price when no limit
        // price is set) and rounded to three places. A Buy with price 1.1000, attached limit
        // 1.1050 and DisplayBetPer 0.0001 gives 50.0. Sell orders swap the subtraction.
        if (!order.getIDOLimitOrderPrice().equals("-")) {
            limitSwitch.setChecked(true);
            if (order.getLimitOrderPrice().equals("-")) {
                if (order.getDirection().equals("Buy")) {
                    hedgeStakeInput.setText(String.valueOf(TradingManager.roundHalfUp((NumberParser.parseDouble(order.getIDOLimitOrderPrice())
                            - NumberParser.parseDouble(order.getStopOrderPrice())) / parseDouble(market.getDisplayBetPer()),
                            3)));
                } else {
                    hedgeStakeInput.setText(String.valueOf(TradingManager.roundHalfUp((parseDouble(order.getStopOrderPrice())
                            - Double.parseDouble(order.getIDOLimitOrderPrice())) / betPer, 3)));
                }
            } else if (order.getDirection().equals("Buy")) {
                hedgeStakeInput.setText(String.valueOf(TradingManager.roundHalfUp((parseDouble(order.getIDOLimitOrderPrice())
                        - Double.parseDouble(order.getLimitOrderPrice())) / parseDouble(market.getDisplayBetPer()), 3)));
            } else {
                hedgeStakeInput.setText(String.valueOf(TradingManager.roundHalfUp((Double.parseDouble(order.getLimitOrderPrice())
                        - parseDouble(order.getIDOLimitOrderPrice())) / betPer, 3)));
            }
        }
        // The attached stop works the same way: a Buy's stop is below its price, giving (price -
        // stop) / DisplayBetPer, and a Sell's is above. Bad numbers are reported with the order id
        // and the screen closes.
        if (!order.getIDOStopOrderPrice().equals("-")) {
            stopLossSwitch.setChecked(true);
            try {
                if (order.getLimitOrderPrice().equals("-")) {
                    if (order.getDirection().equals("Buy")) {
                        buyAmountInput.setText(String.valueOf(TradingManager.roundHalfUp((NumberParser.parseDouble(order.getStopOrderPrice())
                                - NumberParser.parseDouble(order.getIDOStopOrderPrice()))
                                / parseDouble(market.getDisplayBetPer()), 3)));
                    } else {
                        buyAmountInput.setText(String.valueOf(TradingManager.roundHalfUp((parseDouble(order.getIDOStopOrderPrice())
                                - Double.parseDouble(order.getStopOrderPrice())) / betPer, 3)));
                    }
                } else if (order.getDirection().equals("Buy")) {
                    buyAmountInput.setText(String.valueOf(TradingManager.roundHalfUp((parseDouble(order.getLimitOrderPrice())
                            - Double.parseDouble(order.getIDOStopOrderPrice())) / parseDouble(market.getDisplayBetPer()), 3)));
                } else {
                    buyAmountInput.setText(String.valueOf(TradingManager.roundHalfUp((Double.parseDouble(order.getIDOStopOrderPrice())
                            - parseDouble(order.getLimitOrderPrice())) / betPer, 3)));
                }
            } catch (NumberFormatException exception) {
                FirebaseCrashlytics.getInstance().setCustomKey("Order ID: ", order.getOrderID());
                FirebaseCrashlytics.getInstance().recordException(exception);
                exception.printStackTrace();
                ToastWrapper.makeTextWithDuration(this, "Amend order has an issue. Please try again later.", 0).show();
                finish();
            }
        }
        recalculateAmounts();
        updateGuaranteedLabel();
    }

    static double callParseDouble(MarketDetailActivity activity, String value) {
        return activity.parseDouble(value);
    }

    // Fills the ticket from an open bet that is being amended
    private void populateOpenBet() {
        OpenBet bet = openBet;
        findViewById(2131362245).setEnabled(false);
        findViewById(2131362006).setEnabled(false);
        stakeInput.setText(String.valueOf(bet.getStake()));
        findViewById(2131362008).setEnabled(false);
        autoCloseSwitch.setEnabled(false);
        findViewById(2131363121).setVisibility(View.GONE);
        findViewById(2131363120).setVisibility(View.VISIBLE);
        findViewById(2131363118).setVisibility(View.GONE);
        findViewById(2131363119).setVisibility(View.GONE);
        hedgeSwitch.setEnabled(false);
        ((TextView) findViewById(2131363324)).setText("Amend Deal");
        ((TextView) findViewById(2131362005)).setText("Amend Trade");
        // stakeValue is set by the assignment inside the call, so the margin is estimated for the
        // position's stake.
        updateEstimatedMargin(stakeValue = Double.parseDouble(getTextValue(stakeInput)));
        StringBuilder decimalFormatString = new StringBuilder("0");
        // One zero per decimal place of the bet: three places give "0.000".
        for (int i = bet.getPrcGenDecimalPlaces() - 1; i > 0; i--) {
            decimalFormatString.append("0");
        }
        priceFormat = new DecimalFormat("0." + decimalFormatString);
        ((TextView) findViewById(2131363270)).setText(String.valueOf(bet.getOpeningPrice()));
        NumberFormat format = new DecimalFormat("0.00");
        ((TextView) findViewById(2131363267))
                .setText(TradingManager.formatCurrencyForInstrument(format.format(parseDouble(bet.getProfitLoss())), bet.getCurrency()));
        if (Double.doubleToRawLongBits(parseDouble(bet.getProfitLoss())) < 0L) {
            ((TextView) findViewById(2131363267)).setTextColor(Color.parseColor("#FF0000"));
        } else {
            ((TextView) findViewById(2131363267)).setTextColor(Color.parseColor("#3399FF"));
        }
        // These replace the switch listeners from setupListeners, since a switch keeps one
        // checked-change listener. The button hides only when both orders are off and the bet has
        // none attached, and it shows when one is turned on or an order exists. Either way a
        // preview is requested.
        limitSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // Hide the order button once neither limit nor stop is set
            if (!stopLossSwitch.isChecked() && !isChecked && !hasOpenOrder(openBet)) {
                hasOrders = false;
                if (!animationDisabled) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ticket_hide_button);
                    animation.setAnimationListener(new ButtonHideListener(this));
                    actionButtonContainer.setEnabled(false);
                    actionButtonContainer.startAnimation(animation);
                }
            }
            if ((isChecked && !hasOpenOrder(openBet) || hasOpenOrder(openBet)) && actionButtonContainer.getVisibility() == View.GONE) {
                hasOrders = true;
                actionButtonContainer.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ticket_show_limit);
                if (!animationDisabled) {
                    actionButtonContainer.startAnimation(animation);
                }
            }
            if (isChecked && autoFill && getTextValue(hedgeStakeInput).equals("")) {
                hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(calculateLimitStake())));
            }
            findViewById(2131361969)
                    .setBackgroundColor(getResources().getColor(isChecked ? 2131100741 : 2131099730));
            limitLabel.setTypeface(null, isChecked ? 1 : 0);
            findViewById(2131363039).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            updateGuaranteedLabel();
            submitSimulateRequest(isChecked ? "insert_order" : "delete_order");
        });
        stopLossSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // Hide the order button once neither limit nor stop is set
            if (!limitSwitch.isChecked() && !isChecked && !hasOpenOrder(openBet)) {
                hasOrders = false;
                if (!animationDisabled) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ticket_hide_button);
                    animation.setAnimationListener(new ButtonHideListener(this));
                    actionButtonContainer.setEnabled(false);
                    actionButtonContainer.startAnimation(animation);
                }
            }
            if ((isChecked && !hasOpenOrder(openBet) || hasOpenOrder(openBet)) && actionButtonContainer.getVisibility() == View.GONE) {
                hasOrders = true;
                actionButtonContainer.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ticket_show_stop);
                if (!animationDisabled) {
                    actionButtonContainer.startAnimation(animation);
                }
            }
            if (isChecked && autoFill && getTextValue(buyAmountInput).equals("")) {
                buyAmountInput.setText(trimTrailingZeros(priceFormat.format(calculateStopStake())));
            }
            findViewById(2131361968)
                    .setBackgroundColor(getResources().getColor(isChecked ? 2131100741 : 2131099730));
            stopLabel.setTypeface(null, isChecked ? 1 : 0);
            findViewById(2131362983).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            trailingSwitch.setChecked(false);
            updateGuaranteedLabel();
            submitSimulateRequest(isChecked ? "insert_order" : "delete_order");
        });
        // The ticket's side follows the bet: 1 for Buy, 0 for Sell.
        currentColorIndex = bet.getDirection().equals("Buy") ? buyDirection : sellDirection;
        // Existing attached orders fill the distances from the opening price. A Buy opened at 100
        // with a limit at 103 and DisplayBetPer 0.5 gives 6, and its stop at 98 gives 4. Sell
        // positions swap the subtraction.
        if (hasOpenOrder(bet)) {
            OpenBetsOrder openBetsOrder = bet.getOpenBetsOrder().getOpenBetsOrder();
            if (!openBetsOrder.getLimitPrice().equals("0")) {
                hasOrders = true;
                if (bet.getDirection().equals("Buy")) {
                    hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format((Double.parseDouble(openBetsOrder.getLimitPrice()) - bet.getOpeningPrice())
                            / parseDouble(market.getDisplayBetPer()))));
                } else {
                    hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format((bet.getOpeningPrice() - Double.parseDouble(openBetsOrder.getLimitPrice()))
                            / parseDouble(market.getDisplayBetPer()))));
                }
                limitSwitch.setChecked(true);
                hasLimitOrder = true;
            }
            if (!openBetsOrder.getStopPrice().equals("0")) {
                hasOrders = true;
                if (bet.getDirection().equals("Buy")) {
                    buyAmountInput.setText(trimTrailingZeros(priceFormat.format((bet.getOpeningPrice() - Double.parseDouble(openBetsOrder.getStopPrice()))
                            / parseDouble(market.getDisplayBetPer()))));
                } else {
                    buyAmountInput.setText(trimTrailingZeros(priceFormat.format((Double.parseDouble(openBetsOrder.getStopPrice()) - bet.getOpeningPrice())
                            / parseDouble(market.getDisplayBetPer()))));
                }
                stopLossSwitch.setChecked(true);
                // A trailing stop turns the trailing switch on and locks the guaranteed switch;
                // type "G" marks a guaranteed stop.
                if (openBetsOrder.getTrailingPoint().equals("1")) {
                    trailingSwitch.setChecked(true);
                    guaranteedSwitch.setEnabled(false);
                }
                if (openBetsOrder.getType() != null && openBetsOrder.getType().equals("G")) {
                    guaranteedSwitch.setChecked(true);
                }
                hasStopOrder = true;
            }
            actionButtonContainer.setVisibility(hasOrders ? View.VISIBLE : View.GONE);
        }
        // Empty distances are filled with minimums only once an ask has arrived, since the
        // minimums use the spread.
        if (autoFill && !getAskPriceOrZero().equals("0")) {
            if (getTextValue(buyAmountInput).equals("")) {
                buyAmountInput.setText(trimTrailingZeros(priceFormat.format(calculateStopStake())));
            }
            if (getTextValue(hedgeStakeInput).equals("")) {
                hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(calculateLimitStake())));
            }
        }
        recalculateAmounts();
    }

    static void callUpdateWithValue(MarketDetailActivity activity, String value) {
        activity.submitSimulateRequest(value);
    }

    /**
     * Read-only view of a position being closed. It shows the open price and profit, fills the
     * amount with the stake, and disables every step button, switch and editable value.
     */
    private void bindOpenBet () {
        final EditText amountInput;
        OpenBet openBet = this.openBet;
        // Price pattern shows one decimal place more than the current price
        String pricePattern = "0";
        // For example, a current price of 1.2345 has four decimals and yields the pattern
        // "0.00000".
        String[] split = Double.toString(Math.abs(openBet.getCurrentPrice())).split("\\.");
        int decimalDigits;
        if (split.length == 2)
            decimalDigits = split[1].length();
        else
            decimalDigits = 0;
        for (int i = 0; i < decimalDigits; i++) {
            pricePattern += "0";
        }
        priceFormat = new DecimalFormat("0." + pricePattern);
        findViewById(R.id.layout_current_price_info).setVisibility(View.VISIBLE);
        final DecimalFormat profitLossFormat = new DecimalFormat("0.00");
        final TextView profitLossLabel = findViewById(R.id.value_profit_loss);
        profitLossLabel.setText(TradingManager.formatCurrencyForInstrument(profitLossFormat.format(parseDouble(openBet.getProfitLoss())),openBet.getCurrency()));
        if (Double.doubleToRawLongBits(parseDouble(openBet.getProfitLoss())) < 0)
            ((TextView) findViewById(R.id.value_profit_loss)).setTextColor(Color.parseColor("#FF0000"));
        else
            ((TextView) findViewById(R.id.value_profit_loss)).setTextColor(Color.parseColor("#3399FF"));

        TextView openPriceLabel = findViewById(R.id.value_open_price);
        String pricePrice = String.valueOf(openBet.getOpeningPrice());
        openPriceLabel.setText(pricePrice);

        amountInput = findViewById(R.id.amount_input);
        amountInput.setText(String.valueOf(openBet.getStake()));
        findViewById(R.id.value_effect_size).setVisibility(View.GONE);
        findViewById(R.id.effect_size_label).setVisibility(View.GONE);

        findViewById(R.id.limit_label_decrease).setEnabled(false);
        findViewById(R.id.limit_label_increase).setEnabled(false);

        findViewById(R.id.stop_price_decrease).setEnabled(false);
        findViewById(R.id.stop_price_increase).setEnabled(false);

        findViewById(R.id.value_amount).setEnabled(false);
        findViewById(R.id.value_hedge_amount).setEnabled(false);

        findViewById(R.id.stake_entry_decrease).setEnabled(false);
        findViewById(R.id.stop_label_decrease).setEnabled(false);
        findViewById(R.id.limit_quantity_decrease).setEnabled(false);
        findViewById(R.id.hedge_stake_decrease).setEnabled(false);
        findViewById(R.id.stake_entry_increase).setEnabled(false);
        findViewById(R.id.stop_label_increase).setEnabled(false);
        findViewById(R.id.limit_quantity_increase).setEnabled(false);
        findViewById(R.id.hedge_stake_increase).setEnabled(false);

        stakeInput.setText(String.valueOf(openBet.getStake()));
        findViewById(R.id.stake_entry_increase).setEnabled(false);
        autoCloseSwitch.setEnabled(false);
        hedgeSwitch.setEnabled(false);

        ((TextView) findViewById(R.id.place_order_txt)).setText(R.string.position_alert);
        stakeValue = Double.parseDouble(getTextValue(stakeInput));

        guaranteeSwitch.setEnabled(false);
        guaranteedSwitch.setEnabled(false);

        limitSwitch.setEnabled(false);
        stopLossSwitch.setEnabled(false);

        // Existing orders show as distances rounded to two places, using the bet's BetPer. A Buy
        // opened at 100 with a limit at 103 and BetPer 0.5 shows 6.0, and a stop at 98 shows 4.0.
        if (hasOpenOrder(openBet)) {
            OpenBetsOrder openBetsOrder = openBet.getOpenBetsOrder().getOpenBetsOrder();

            if (!openBetsOrder.getLimitPrice().equals("0")) {
                hasOrders = true;
                limitSwitch.setChecked(true);
                String hedgeMoney = String.valueOf(TradingManager.roundHalfUp((openBet.getOpeningPrice()
                        - Double.parseDouble(openBetsOrder.getLimitPrice()))
                        * (openBet.getDirection().equals("Buy") ? -1 : 1) / openBet.getBetPer(), 2));
                hedgeStakeInput.setText(hedgeMoney);
            }

            if (!openBetsOrder.getStopPrice().equals("0")) {
                hasOrders = true;
                stopLossSwitch.setChecked(true);
                String stopLossText = String.valueOf(TradingManager.roundHalfUp((openBet.getOpeningPrice()
                        - Double.parseDouble(openBetsOrder.getStopPrice()))
                        * (openBet.getDirection().equals("Buy") ? 1 : -1) / openBet.getBetPer(), 2));
                buyAmountInput.setText(stopLossText);
                guaranteedSwitch.setChecked(openBetsOrder.getTrailingPoint().equals("1"));
            }
        }
        hideKeyboard();
    }

    static void invokeShowSessionExpiredDialog (MarketDetailActivity marketDetailActivity) {
        marketDetailActivity.showSessionExpiredDialog();
    }

    /**
     * Wires the main ticket controls. Each switch recalculates and requests a preview, step
     * buttons repeat on a long press, and touching a distance or price field sets which member of
     * the pair follows the other.
     */
    private void setupListeners() {
        final MarketDetailActivity marketDetailActivity = MarketDetailActivity.this;
        stakeInput.setCursorVisible(false);
        // Order/deal switch. It shows the entry field when on and the stop/limit block when off,
        // and shows the current side's price, or the raw last in quote mode "1". On new tickets it
        // applies the order or deal defaults, but keeps a stake the user changed and a hedge
        // switch the user clicked.
        autoCloseSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            marketDetailActivity.findViewById(R.id.label_action).setBackgroundColor(marketDetailActivity.getResources().getColor(isChecked ? R.color.switchOn : R.color.buttonOff));
            ((TextView) marketDetailActivity.findViewById(R.id.buy_autoclose_label)).setTypeface(null, isChecked ? Typeface.BOLD : Typeface.NORMAL);
            marketDetailActivity.findViewById(R.id.hedge_stake_wrapper).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (marketDetailActivity.getAtQuoteAtMarketCode().equals("1")) {
                ((TextView) marketDetailActivity.findViewById(R.id.value_amount)).setText(String.valueOf(marketDetailActivity.fixedAmount));
            } else {
                ((TextView) marketDetailActivity.findViewById(R.id.value_amount)).setText(marketDetailActivity.priceFormat.format(NumberParser.parseDouble((marketDetailActivity.currentColorIndex == defaultPriceMode) ? marketDetailActivity.getAskPriceOrZero() : marketDetailActivity.getBidPrice())));
            }
            if (isChecked) {
                marketDetailActivity.findViewById(R.id.layout_limit_stop).setVisibility(View.GONE);
                marketDetailActivity.findViewById(R.id.limit_stop_logo).setVisibility(View.GONE);
            } else {
                marketDetailActivity.findViewById(R.id.layout_limit_stop).setVisibility(View.VISIBLE);
                marketDetailActivity.findViewById(R.id.limit_stop_logo).setVisibility(View.VISIBLE);
            }
            marketDetailActivity.submitNormalOrder();
            if (!marketDetailActivity.autoFillMode && !marketDetailActivity.autoFill
                    && !marketDetailActivity.closingAllBets && marketDetailActivity.webOptionInfo != null) {
                if (marketDetailActivity.autoCloseSwitch.isChecked()) {
                    if (!marketDetailActivity.isHedged) {
                        marketDetailActivity.stakeInput.setText(new DecimalFormat("#0.##").format(marketDetailActivity.webOptionInfo.getOrderDefaultStake().stripTrailingZeros()));
                    }

                    if (!marketDetailActivity.bidAskLoaded) {
                        marketDetailActivity.hedgeSwitch.setChecked(marketDetailActivity.webOptionInfo.isOrderAlwayHedge());
                    }

                    if (marketDetailActivity.webOptionInfo.isOrderAlwayGuarantee()) {
                        marketDetailActivity.guaranteeSwitch.setChecked(true);
                    }
                } else {
                    if (!marketDetailActivity.isHedged) {
                        marketDetailActivity.stakeInput.setText(new DecimalFormat("#0.##").format(marketDetailActivity.webOptionInfo.getDealDefaultStake().stripTrailingZeros()));
                    }

                    if (!marketDetailActivity.bidAskLoaded) {
                        marketDetailActivity.hedgeSwitch.setChecked(marketDetailActivity.webOptionInfo.isDealAlwayHedge());
                    }
                }
            }

            if (!marketDetailActivity.allowAutoFill) {
                ((TextView) marketDetailActivity.findViewById(R.id.place_order_txt)).setText(isChecked ? "Place Order" : "Place Deal");
            }

        }));

        // Turning the stop off also clears guarantee, which needs a stop. On new tickets guarantee
        // first takes the order default. In amend-order mode an empty distance gets the minimum.
        stopLossSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            marketDetailActivity.findViewById(R.id.action_stop_loss).setBackgroundColor(marketDetailActivity.getResources().getColor(isChecked ? R.color.switchOn : R.color.buttonOff));
            marketDetailActivity.stopLabel.setTypeface(null, isChecked ? Typeface.BOLD : Typeface.NORMAL);
            marketDetailActivity.findViewById(R.id.stop_loss_wrapper).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (!marketDetailActivity.autoFillMode && !marketDetailActivity.autoFill && !marketDetailActivity.closingAllBets) {
                ClientWebOptionInfoResponse response = marketDetailActivity.webOptionInfo;
                if (response != null) {
                    marketDetailActivity.guaranteeSwitch.setChecked(response.isOrderAlwayGuarantee());
                }
            }

            marketDetailActivity.recalculatePrices();
            marketDetailActivity.submitNormalOrder();
            if (!isChecked) {
                marketDetailActivity.guaranteeSwitch.setChecked(false);
            }
            if (marketDetailActivity.autoFillMode && marketDetailActivity.buyAmountInput.getText().toString().equals("")) {
                marketDetailActivity.buyAmountInput.setText(String.valueOf(marketDetailActivity.calculateStopStake()));
            }
        }));

        // In amend-order mode, an empty limit distance gets the minimum after the switch changes.
        limitSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            marketDetailActivity.findViewById(R.id.action_limit_profit).setBackgroundColor(marketDetailActivity.getResources().getColor(isChecked ? R.color.switchOn : R.color.buttonOff));
            marketDetailActivity.limitLabel.setTypeface(null, isChecked ? Typeface.BOLD : Typeface.NORMAL);
            marketDetailActivity.findViewById(R.id.layout_amend_limit).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            marketDetailActivity.recalculatePrices();
            marketDetailActivity.submitNormalOrder();
            if (marketDetailActivity.autoFillMode && marketDetailActivity.hedgeStakeInput.getText().toString().equals("")) {
                marketDetailActivity.hedgeStakeInput.setText(String.valueOf(marketDetailActivity.calculateLimitStake()));
            }
        }));
        // Holding a step button repeats its action while it stays pressed
        findViewById(R.id.stop_label_increase).setOnLongClickListener(v -> {
            // The runnable stops once the button is released. Returning true from the long-click
            // keeps the click listener from also firing.
            pendingRunnable = () -> {
                if (!findViewById(R.id.stop_label_increase).isPressed()) return;
                marketDetailActivity.increaseRate();
                decreaseStepCounter();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        findViewById(R.id.stop_label_decrease).setOnLongClickListener(v -> {
            pendingRunnable = () -> {
                if (!findViewById(R.id.stop_label_decrease).isPressed()) return;
                decreaseRate();
                decreaseStepCounter();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        // Once the hedge switch has been clicked, defaults no longer reset it.
        hedgeSwitch.setOnClickListener(v -> {
            bidAskLoaded = true;
        });


        findViewById(R.id.stop_label_increase).setOnClickListener(v -> increaseRate());

        findViewById(R.id.stop_label_decrease).setOnClickListener(v -> decreaseRate());

        stakeInput.setFilters(new InputFilter[]{new DecimalInputFilter(10, 2)});

        // While stakeValue is 0, any touch clears the field so typing does not start after a "0".
        // Returning false lets the EditText handle the touch.
        stakeInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                stakeInput.setCursorVisible(true);
            }
            if (stakeValue == 0.0)
                stakeInput.setText("");
            return false;
        });

        // Touching a distance makes its price follow it; touching a price, in the listeners below,
        // makes the distance follow.
        hedgeStakeInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hedgeStakeInput.setCursorVisible(true);
                hasLimitOrder = false;
            }
            return false;
        });

        amendStopEdit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                amendStopEdit.setCursorVisible(true);
                hasLimitOrder = true;
            }
            return false;
        });

        amendLimitEdit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                amendLimitEdit.setCursorVisible(true);
                buyAmountMode = true;
            }
            return false;
        });

        buyAmountInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                buyAmountInput.setCursorVisible(true);
                buyAmountMode = false;
            }
            return false;
        });

        // Leaving either price field resyncs both pairs.
        amendStopEdit.setOnFocusChangeListener((view, focus) -> {
            if (!focus) {
                recalculateAmounts();
            }
        });

        amendLimitEdit.setOnFocusChangeListener((view, focus) -> {
            if (!focus) {
                recalculateAmounts();
            }
        });

        // Done hides the keyboard; returning false lets the default action run as well.
        stakeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        hedgeStakeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        amendStopEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        amendLimitEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        buyAmountInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        priceInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return false;
            }
            return false;
        });

        // Keeps stakeValue in step with the text, using 0.0 for empty or bad input, then previews
        // and refreshes the guaranteed cost, which depends on the stake. A non-empty stake means
        // the button should show.
        stakeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    stakeValue = (s.toString().equals("") ? 0.0 : Double.parseDouble(s.toString()));
                } catch (NumberFormatException ex) {
                    stakeValue = (0.0);
                }
                MarketDetailActivity.this.submitNormalOrder();
                refreshPrices(MarketDetailActivity.this);
                marketDetailActivity.hasOrders = (!marketDetailActivity.getTextValue(MarketDetailActivity.getStakeInput(marketDetailActivity)).equals(""));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Edits made while the field has focus are the user's, so later defaults leave the
            // stake alone.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (getStakeInput(MarketDetailActivity.this).hasFocus()) {
                    MarketDetailActivity.this.isHedged = true;
                }

            }
        });




        // Close-ticket amount goes up by one, but never above the position's stake when closing:
        // with a stake of 3, an amount of 3 stays at 3.0.
        findViewById(R.id.amount_increase).setOnClickListener(v -> {
            TextView stakeEntryText = findViewById(R.id.amount_input);
            try{
                BigDecimal doubleValue = new BigDecimal(getTextValue(stakeEntryText)).add(BigDecimal.ONE);
                if (closingAllBets && doubleValue.doubleValue() > openBet.getStake()) {
                    stakeEntryText.setText(openBet.getStake() + "");
                } else {
                    stakeEntryText.setText(String.valueOf(doubleValue));
                }
            }catch (NumberFormatException ne){
                ne.printStackTrace();
            }
            stakeEntryText.setCursorVisible(false);
        });

        // Goes down by one with a floor of 1: 1 gives 0, shown as 1, and 0.5 gives -0.5, also
        // shown as 1.
        findViewById(R.id.amount_decrease).setOnClickListener(v -> {
            TextView stakeEntryText = findViewById(R.id.amount_input);
            try{
                BigDecimal doubleValue = new BigDecimal(getTextValue(stakeEntryText)).subtract(BigDecimal.ONE);
                stakeEntryText.setText(String.valueOf(doubleValue.signum() >= 1 ? doubleValue : BigDecimal.ONE));
            }catch (NumberFormatException ne){
                ne.printStackTrace();
            }
            stakeEntryText.setCursorVisible(false);
        });


        ((TextView) findViewById(R.id.amount_input)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    stakeValue = (s.toString().equals("") ? 0.0 : Double.parseDouble(s.toString()));
                } catch (NumberFormatException ex) {
                    stakeValue = (0.0);
                }
                MarketDetailActivity.this.submitNormalOrder();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Adds one to the stake from the field, or to 0 when the field is empty. Reaching exactly
        // 1 from 0 brings the action button in.
        findViewById(R.id.stake_entry_increase).setOnClickListener(v -> {
            if (!getTextValue(stakeInput).equals("")) {
                stakeValue = Double.parseDouble(getTextValue(stakeInput));
            } else {
                stakeValue = 0.0;
            }
            stakeInput.setText(String.valueOf(stakeValue += 1.0));
            stakeInput.setCursorVisible(false);
            if (stakeValue == 1.0) {
                hasOrders = true;
                if (animationDisabled) return;
                actionButtonContainer.setVisibility(View.VISIBLE);
                Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.bottom_up);
                if (!animationDisabled) {
                    actionButtonContainer.startAnimation(bottomUp);
                }
            }
            isHedged = true;
            updateGuaranteedLabel();
            updateBuyProfit();
            updateSellProfit();
        });


        findViewById(R.id.stake_entry_decrease).setOnClickListener(v -> {
            // At exactly 1 the button is animated out, because this step takes the stake to 0.
            if (stakeValue == 1.0) {
                if (!animationDisabled) {
                    Animation bottomDown = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.bottom_down);
                    bottomDown.setAnimationListener(new ButtonHideListener(marketDetailActivity));
                    actionButtonContainer.setEnabled(false);
                    actionButtonContainer.startAnimation(bottomDown);
                } else {
                    hasOrders = false;
                }
            }

            // An empty field counts as 1, so the step gives 0. From 0 the result -1 is shown as
            // 0.0. Other values step down by one and show up to two decimals: 3.5 gives 2.5.
            if (!getTextValue(stakeInput).equals("")) {
                stakeValue = parseDouble(getTextValue(stakeInput));
            } else {
                stakeValue = 1.0;
            }
            // The stake never goes below zero
            double newStake = stakeValue - 1.0;
            if (newStake == -1.0) {
                newStake = 0.0;
            } else {
                stakeValue = newStake;
            }
            stakeInput.setText(String.valueOf(Math.rint(newStake * 100.0) / 100.0));
            stakeInput.setCursorVisible(false);
            isHedged = true;
            updateGuaranteedLabel();
            updateBuyProfit();
            updateSellProfit();
        });

        findViewById(R.id.limit_quantity_increase).setOnClickListener(v -> {
            increaseQuantity();
        });

        findViewById(R.id.limit_quantity_decrease).setOnClickListener(v -> {
            decreaseQuantity();
        });

        findViewById(R.id.hedge_stake_increase).setOnClickListener(v -> {
            increaseHedgeStake();
        });

        findViewById(R.id.hedge_stake_decrease).setOnClickListener(v -> {
            decreaseHedgeStake();
        });


        findViewById(R.id.limit_quantity_increase).setOnLongClickListener(v -> {
            pendingRunnable = () -> {
                if (!findViewById(R.id.limit_quantity_increase).isPressed()) return;
                increaseQuantity();
                decreaseStepCounter();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        findViewById(R.id.limit_quantity_decrease).setOnLongClickListener(v -> {
            pendingRunnable = () -> {
                if (!findViewById(R.id.limit_quantity_decrease).isPressed()) return;
                decreaseQuantity();
                decreaseStepCounter();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        findViewById(R.id.hedge_stake_increase).setOnLongClickListener(v -> {
            pendingRunnable = () -> {
                if (!findViewById(R.id.hedge_stake_increase).isPressed()) return;
                increaseHedgeStake();
                decreaseStepCounter();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        findViewById(R.id.hedge_stake_decrease).setOnLongClickListener(v -> {
            pendingRunnable = () -> {
                if (!findViewById(R.id.hedge_stake_decrease).isPressed()) return;
                decreaseHedgeStake();
                decreaseStepCounter();
                handler.postDelayed(pendingRunnable, countdown);
            };
            countdown = 100;
            handler.postDelayed(pendingRunnable, countdown);
            return true;
        });

        guaranteeSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            // The first change while auto-filling only gets acknowledged
            if (autoFill && !guaranteeConfirmed) {
                guaranteeConfirmed = true;
                return;
            }
            // A new guarantee state changes the minimum stop distance, so the distance is reset to
            // that minimum before refreshing and previewing.
            updateGuaranteedLabel();
            buyAmountInput.setText(String.valueOf(calculateStopStake()));
            refreshStakeFields();
            recalculateAmounts();
            submitSimulateRequest("insert_order");
        }));
        // When guaranteed stops are allowed, the guaranteed input is disabled while this is on.
        // Turning it on clears the trailing switch.
        guaranteedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MarketDetailActivity activity = MarketDetailActivity.this;
                if (activity.allowGtdsStops) {
                    activity.findViewById(R.id.input_guaranteed).setEnabled(!isChecked);
                }
                if (isChecked) {
                    trailingSwitch.setChecked(false);
                }
                MarketDetailActivity.this.submitSimulateRequest("insert_order");
            }
        });
    }

    /**
     * A bet has an attached order when both the outer holder and its inner order are present.
     * onCreate builds one for bets that have a stop type.
     */
    boolean hasOpenOrder(OpenBet openBet) {
        return openBet.getOpenBetsOrder() != null && openBet.getOpenBetsOrder().getOpenBetsOrder() != null;
    }

    /**
     * Applies the saved defaults: order stake and hedge when the auto-close switch is on, with
     * guarantee only if a stop is on and the default asks for it; otherwise deal stake and hedge,
     * with guarantee off. webOptionInfo must not be null, and both callers check it.
     */
    protected void restoreOrderDefaults() {
        if(autoCloseSwitch.isChecked() && webOptionInfo != null){
            stakeInput.setText(webOptionInfo.getOrderDefaultStake().stripTrailingZeros().toPlainString());
            hedgeSwitch.setChecked(webOptionInfo.isOrderAlwayHedge());

            if(stopLossSwitch.isChecked() && webOptionInfo.isOrderAlwayGuarantee()){
                guaranteeSwitch.setChecked(true);
            }
            else{
                guaranteeSwitch.setChecked(false);
            }
        }
        else{
            stakeInput.setText(webOptionInfo.getDealDefaultStake().stripTrailingZeros().toPlainString());
            hedgeSwitch.setChecked(webOptionInfo.isDealAlwayHedge());

            isChartReady = webOptionInfo.isOneClickTrade();
            guaranteeSwitch.setChecked(false);
        }
    }

    /**
     * Margin for a stake is Margin x stake, or on cash margin stake x (mid / BetPer) x Margin%.
     * Margin 20 and stake 2 give 40; cash margin with stake 2, mid 100, BetPer 1 and 5% gives 10.
     * Only IllegalStateException is caught.
     */
    public void updateEstimatedMargin(double newVal) {
        try {
            double value;
            if (!cashMargin)
                value = TradingManager.roundHalfUp(parseDouble(market.getMargin()) * newVal, 2);
            else
                value = TradingManager.roundHalfUp(newVal * (getMidPrice() / Double.parseDouble(market.getBetPer())) * (parseDouble(market.getMargin()) / 100), 2);
            String currency = market.getCurrency() == null ? "$" : market.getCurrency();
            ((TextView) findViewById(R.id.estMarginLabel)).setText("Est Margin: " + TradingManager.formatCurrencyForInstrument(String.valueOf(value), currency));
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Highlights one tab and shows its panels. Phones are locked to portrait except on the chart
     * tab. The buy and sell tabs set the side, request a preview and show their price, or the raw
     * last in quote mode "1".
     */
    public void selectTab(int n) {

        findViewById(R.id.selInfoBtn).setSelected(false);
        ((ImageButton) findViewById(R.id.selInfoBtn)).setColorFilter(getResources().getColor(R.color.colorWhite));
        findViewById(R.id.selBuyBtn).setSelected(false);
        findViewById(R.id.selSellBtn).setSelected(false);
        findViewById(R.id.selChartBtn).setSelected(false);
        ((ImageButton) findViewById(R.id.selChartBtn)).setColorFilter(getResources().getColor(R.color.colorWhite));

        if (!isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        switch (n) {
            // Info
            case 0:
                App.trackEvent(
                        "M Market Info",
                        MapFactory.singletonMap("Market", marketName)
                );
                findViewById(R.id.selInfoBtn).setSelected(true);
                findViewById(R.id.selSellBtn).setSelected(true);
                findViewById(R.id.selBuyBtn).setSelected(true);
                ((ImageButton) findViewById(R.id.selInfoBtn)).setColorFilter(getResources().getColor(R.color.colorMainBlue));
                findViewById(R.id.topBubbleTablet).setVisibility(View.GONE);
                findViewById(R.id.bottomBubblePhone).setVisibility(View.GONE);
                findViewById(R.id.bottomBubblePhoneChart).setVisibility(View.VISIBLE);
                actionButtonContainer.setVisibility(View.GONE);
                break;

            // Sell
            case 1:
                // The sell (1) and buy (2) tabs each record an analytics event, set
                // currentColorIndex to 0 or 1, refresh the stop and limit fields for that side,
                // and show the action button only when hasOrders is set.
                if (!allowAutoFill)
                    ((TextView) findViewById(R.id.sb_right)).setText((autoCloseSwitch.isChecked()) ? "Place Order" : "Place Deal");
                if (marketName != null)
                    App.trackEvent(
                            "M Market Sell",
                            MapFactory.singletonMap("Market", marketName)
                    );
                currentColorIndex = defaultColorIndex;
                submitNormalOrder();
                findViewById(R.id.selSellBtn).setSelected(true);
                ((Button) findViewById(R.id.selSellBtn)).setTextColor(Color.argb(255, 255, 255, 255));
                findViewById(R.id.topBubbleTablet).setVisibility(View.GONE);
                findViewById(R.id.bottomBubblePhone).setVisibility(View.VISIBLE);
                findViewById(R.id.bottomBubblePhoneChart).setVisibility(View.GONE);
                actionButtonContainer.setVisibility(hasOrders ? View.VISIBLE : View.GONE);
                refreshStakeFields();
                // The closed-market toast needs isClosing false and buyManualMode set.
                if (!isClosing && buyManualMode)
                    ToastWrapper.makeTextWithDuration(this, "Market closed. Accepting order only.", Toast.LENGTH_LONG).show();
                try {
                    if (!closingAllBets && (market != null && getBidPrice() != null)) {
                        double price = NumberParser.parseNumber(getBidPrice());
                        if (getAtQuoteAtMarketCode().equals("1") && fixedAmount != 0.0)
                            price = fixedAmount;
                        if (priceFormat != null)
                            ((TextView) findViewById(R.id.sb_sellPrice)).setText(priceFormat.format(price));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((GradientDrawable) findViewById(R.id.sb_center).getBackground()).setColor(ContextCompat.getColor(this, R.color.colorSell));

                break;
            // Buy
            case 2:
                if (!allowAutoFill)
                    ((TextView) findViewById(R.id.sb_right)).setText((autoCloseSwitch.isChecked()) ? "Place Order" : "Place Deal");
                if (marketName != null)
                    App.trackEvent(
                            "M Market Buy",
                            MapFactory.singletonMap("Market", marketName)
                    );
                currentColorIndex = defaultPriceMode;
                submitNormalOrder();
                findViewById(R.id.selBuyBtn).setSelected(true);
                ((Button) findViewById(R.id.selBuyBtn)).setTextColor(Color.argb(255, 255, 255, 255));
                findViewById(R.id.topBubbleTablet).setVisibility(View.GONE);
                findViewById(R.id.bottomBubblePhone).setVisibility(View.VISIBLE);
                findViewById(R.id.bottomBubblePhoneChart).setVisibility(View.GONE);
                actionButtonContainer.setVisibility(hasOrders ? View.VISIBLE : View.GONE);
                refreshStakeFields();
                if (!isClosing && buyManualMode)
                    ToastWrapper.makeTextWithDuration(this, "Market closed. Accepting order only.", Toast.LENGTH_LONG).show();


                try {
                    if (!closingAllBets && (market != null && getAskPriceOrZero() != null)) {
                        double price = NumberParser.parseDouble(getAskPriceOrZero());
                        if (getAtQuoteAtMarketCode().equals("1") && fixedAmount != 0.0)
                            price = fixedAmount;
                        ((TextView) findViewById(R.id.sb_sellPrice)).setText(priceFormat.format(price));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((GradientDrawable) findViewById(R.id.sb_center).getBackground()).setColor(ContextCompat.getColor(this, R.color.colorBuy));
                break;
            // Chart
            case 3:
                if (marketName != null)
                    App.trackEvent(
                            "M Market Chart",
                            MapFactory.singletonMap("Market", marketName)
                    );
                findViewById(R.id.selChartBtn).setSelected(true);
                findViewById(R.id.selBuyBtn).setSelected(true);
                findViewById(R.id.selSellBtn).setSelected(true);
                ((ImageButton) findViewById(R.id.selChartBtn)).setColorFilter(getResources().getColor(R.color.colorMainBlue));
                findViewById(R.id.topBubbleTablet).setVisibility(View.VISIBLE);
                findViewById(R.id.bottomBubblePhone).setVisibility(View.GONE);
                findViewById(R.id.bottomBubblePhoneChart).setVisibility(View.GONE);
                actionButtonContainer.setVisibility(View.GONE);
                if (!isTablet(this)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
                break;
        }
    }


    /**
     * Keeps stop and limit tied to the live quote for new trades; it runs on each feed and tab
     * change. On the buy side, stop = ask - distance x DisplayBetPer and limit = ask + distance,
     * so ask 100 with 4 and 6 points at 0.5 gives 98.0 and 103.0. The other side uses the bid with
     * opposite signs.
     */
    void refreshStakeFields() {
        // Returns until a live Realm market with a point value is present.
        if (market == null || !market.isValid() || market.getDisplayBetPer() == null) {
            return;
        }
        double sellPrice = NumberParser.parseDouble(getAskPriceOrZero());
        double buyPrice = NumberParser.parseNumber(getBidPrice());
        double newValue;
        double betPer = parseDouble(market.getDisplayBetPer());
        boolean autoFillPrice = autoCloseSwitch.isChecked();
        double midPrice = 0.0;

        if (autoFillPrice) {
            midPrice = NumberParser.parseNumber(getTextValue(priceInput));
        }

        if (stopLossSwitch.isChecked()) {
            if (autoFill && openBet.getDirection().equals("Buy") || autoFillMode && openingOrder.getDirection().equals("Buy") || currentColorIndex == defaultPriceMode) {
                // Empty distances get the minimums, unless the field has focus.
                if (getTextValue(buyAmountInput).equals("") && !buyAmountInput.isFocused())
                    buyAmountInput.setText(String.valueOf(calculateStopStake()));
                // With buyAmountMode set, the typed price wins and the distance is recalculated,
                // unless the distance field has focus.
                if (!buyAmountMode) {
                    double amPrice = autoFillPrice ? midPrice : sellPrice;
                    newValue = amPrice - NumberParser.parseNumber(getTextValue(buyAmountInput)) * betPer;
                    amendLimitEdit.setText(priceFormat.format(newValue).replace(",", "."));
                } else {
                    if (!buyAmountInput.isFocused()) {
                        double amPrice = autoFillPrice ? midPrice : sellPrice;
                        double newStake = (amPrice - NumberParser.parseNumber(getTextValue(amendLimitEdit).equals("") ? String.valueOf(amPrice) : getTextValue(amendLimitEdit))) / betPer;
                        buyAmountInput.setText(trimTrailingZeros(priceFormat.format(newStake)));
                    }
                }
            } else {
                if (getTextValue(buyAmountInput).equals("") && !buyAmountInput.isFocused())
                    buyAmountInput.setText(String.valueOf(calculateStopStake()));
                if (!buyAmountMode) {
                    double amPrice = autoFillPrice ? midPrice : buyPrice;
                    newValue = amPrice + NumberParser.parseNumber(getTextValue(buyAmountInput)) * betPer;
                    amendLimitEdit.setText(priceFormat.format(newValue).replace(",", "."));
                } else {
                    if (!buyAmountInput.isFocused()) {
                        double amPrice = autoFillPrice ? midPrice : buyPrice;
                        double newStake = (NumberParser.parseNumber(getTextValue(amendLimitEdit).equals("") ? String.valueOf(amPrice) : getTextValue(amendLimitEdit)) - amPrice) / betPer;
                        buyAmountInput.setText(trimTrailingZeros(priceFormat.format(newStake)));
                    }
                }
            }
        }

        if (limitSwitch.isChecked()) {
            if (autoFill && openBet.getDirection().equals("Buy") || autoFillMode && openingOrder.getDirection().equals("Buy") || currentColorIndex == defaultPriceMode) {
                if (getTextValue(hedgeStakeInput).equals("") && !hedgeStakeInput.isFocused())
                    hedgeStakeInput.setText(String.valueOf(calculateLimitStake()));
                if (!hasLimitOrder) {
                    double newPrice = (autoFillPrice ? midPrice : sellPrice) + NumberParser.parseNumber(getTextValue(hedgeStakeInput)) * betPer;
                    amendStopEdit.setText(priceFormat.format(newPrice).replace(",", "."));
                } else if (!hedgeStakeInput.isFocused()) {
                    double hPrice = autoFillPrice ? midPrice : sellPrice;
                    double newStake = (NumberParser.parseNumber(getTextValue(amendStopEdit).equals("") ? String.valueOf(hPrice) : getTextValue(amendStopEdit)) - hPrice) / betPer;
                    hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(newStake)));
                }
            } else {
                if (getTextValue(hedgeStakeInput).equals("") && !hedgeStakeInput.isFocused())
                    hedgeStakeInput.setText(String.valueOf(calculateLimitStake()));
                if (!hasLimitOrder) {
                    double hPrice = autoFillPrice ? midPrice : buyPrice;
                    amendStopEdit.setText(priceFormat.format(hPrice - NumberParser.parseNumber(getTextValue(hedgeStakeInput)) * betPer).replace(",", "."));
                } else {
                    if (!hedgeStakeInput.isFocused()) {
                        double hPrice = autoFillPrice ? midPrice : buyPrice;
                        double newStake = (hPrice - NumberParser.parseNumber(getTextValue(amendStopEdit).equals("") ? String.valueOf(hPrice) : getTextValue(amendStopEdit))) / betPer;
                        hedgeStakeInput.setText(trimTrailingZeros(priceFormat.format(newStake)));
                    }
                }
            }
        }
    }

    /**
     * Only one spinner at a time; a second call while one is showing does nothing.
     */
    protected void showProgressDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            return;
        loadingDialog = new ACProgressFlower.Builder(this)
                .direction(100)
                .themeColor(-1)
                .fadeColor(Color.DKGRAY)
                .build();
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Preview without a specific order action.
     */
    public void submitNormalOrder() {
        submitSimulateRequest("normal");
    }

    /**
     * Every five seconds, while the screen is resumed and online, reconnects the price stream if
     * no feed has arrived for more than five whole seconds. The first run only seeds
     * lastUpdateTime when it is null.
     */
    public void startFeedWatchdog() {
        Log.d("getop", "feedPingEventStart");
        if (scheduler.isShutdown() || scheduler.isTerminated()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        scheduler.scheduleAtFixedRate(() -> {
            try {
                if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && TradingManager.hasInternetConnection(MarketDetailActivity.this)) {
                    LocalDateTime now;
                    if (this.lastUpdateTime == null) {
                        this.lastUpdateTime = LocalDateTime.now();
                    } else {
                        now = LocalDateTime.now();
                        // getSeconds truncates, so 5.9 s counts as 5 and waits for the next check.
                        // A feed at 10:00:00 checked at 10:00:06 triggers a reconnect.
                        if (Duration.between(this.lastUpdateTime, now).getSeconds() > 5
                        ) {
                            Log.d("feed", "no Feed during last 5 seconds. Resubscribe Feed! ");
                            PriceConnectionHandler handler = PriceConnectionHandler.instance;
                            if (handler != null)
                                handler.reconnect();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Previews a deal's margin and costs. It runs only for deals (auto-close off), after onCreate
     * clears allowAutoFill, and with a live market and an encrypted quote. Amended positions
     * preview their close order, closing tickets the close, and everything else an open.
     */
    public void submitSimulateRequest(String utility) {
        if (PreferencesManager.getDefaultTrading() == 1) {
            findViewById(R.id.card_amounts_group).setVisibility(View.GONE);
            findViewById(R.id.button_amounts_grid).setVisibility(View.GONE);
        }

        if (!autoCloseSwitch.isChecked()) {
            if (allowAutoFill) {
                findViewById(R.id.resultsContainer).setVisibility(View.GONE);
                return;
            }

            if (market == null || encryptedMessage == null || !market.isValid()) {
                return;
            }

            // Values sent: stakeValue as text (2.0 becomes "2.0"), the bid for the sell tab and
            // the ask for any other tab, and direction "1" for the sell tab.
            String stake = String.valueOf(this.stakeValue);
            String marketId = String.valueOf(market.getMarketID());
            String positionID = openBet != null ? openBet.getPositionID() : "0";
            String quoteID = String.valueOf(market.getQuoteID());
            String quoteBarrierLevel = String.valueOf(orderType != 1 ? getAskPriceOrZero() : getBidPrice());
            String orderDirection = orderType == 1 ? "1" : "0";
            // An existing bet keeps its own direction: "1" for a sell, "0" for a buy
            final String direction = autoFill ? !openBet.getDirection().equals("Sell") ? "0" : "1" : orderDirection;

            String stopPrice;
            String limitPrice;
            boolean hasStopLossOrder;
            String utilityType;

            // stopPrice carries the limit price from amendStopEdit and limitPrice the stop price
            // from amendLimitEdit. The code is "1" for limit, "2" for stop and "3" for both.
            if (limitSwitch.isChecked()) {
                stopPrice = amendStopEdit.getText().toString();
                hasStopLossOrder = true;
                utilityType = "1";
            } else {
                hasStopLossOrder = false;
                utilityType = "0";
                stopPrice = "0";
            }

            if (stopLossSwitch.isChecked()) {
                limitPrice = amendLimitEdit.getText().toString();
                utilityType = "2";
                hasStopLossOrder = true;
            } else {
                limitPrice = "0";
            }

            String utilityCode = stopLossSwitch.isChecked() && limitSwitch.isChecked() ? "3" : utilityType;

            String positionBarrierLevel = hasStopLossOrder ? getAtQuoteAtMarketCode() : "0";

            // All-trading mode 1 uses the default currency code; other modes use the market's
            // currency.
            String currency = PreferencesManager.getAllTradingMode() == 1
                    ? TradingManager.getDefaultCurrencyCode() : market.getCurrency();

            // In amend-position mode only delete_order and insert_order send anything here.
            // "normal" falls through to the open-position preview at the end of the chain.
            if (autoFill && !utility.equals("normal")) {
                int ccyUnits = guaranteedSwitch.isChecked() ? 1 : 0;

                if (utility.equals("delete_order")) {
                    String orderID = openBet.getOrderID();
                    App.getApiClient().getService().deleteClientOrderSimulate(PreferencesManager.getAccessToken(), orderID,
                            TradingManager.getDefaultPlatformId()).enqueue(new Callback<TradeRequestSimulateResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Response<TradeRequestSimulateResponse> response) {
                            updateSimulatedTradeView(response.body());
                        }

                        @Override
                        public void onFailure(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Throwable t) {
                        }
                    });
                    return;
                }
                if (utility.equals("insert_order")) {

                    // A bet without an order id gets an insert preview; one with an id gets an
                    // amend preview for that order.
                    if (openBet.getOrderID() == null) {
                        App.getApiClient().getService().insertCloseOrderSimulate(
                                PreferencesManager.getAccessToken(),
                                currency,
                                TradingManager.getDefaultPlatformId(),
                                marketId,
                                quoteID,
                                direction,
                                String.valueOf(openBet.getStake()),
                                isGuaranteedEnabled(),
                                utilityCode,
                                "2",
                                positionBarrierLevel,
                                stopPrice,
                                limitPrice,
                                ccyUnits,
                                openBet.getPositionID()
                        ).enqueue(new Callback<TradeRequestSimulateResponse>() {
                            @Override
                            public void onResponse(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Response<TradeRequestSimulateResponse> response) {
                                updateSimulatedTradeView(response.body());
                            }

                            @Override
                            public void onFailure(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Throwable t) {
                            }
                        });
                        return;
                    }
                    App.getApiClient().getService().amendCloseOrderSimulate(
                            PreferencesManager.getAccessToken(),
                            currency,
                            TradingManager.getDefaultPlatformId(),
                            marketId,
                            openBet.getExpiryDate(),
                            openBet.getDirection(),
                            openBet.getOrderID(),
                            String.valueOf(openBet.getStake()),
                            utilityCode,
                            "2",
                            positionBarrierLevel,
                            stopPrice,
                            limitPrice,
                            ccyUnits,
                            isGuaranteedEnabled() ? "1" : "0"
                    ).enqueue(new Callback<TradeRequestSimulateResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Response<TradeRequestSimulateResponse> response) {
                            updateSimulatedTradeView(response.body());
                        }

                        @Override
                        public void onFailure(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Throwable t) {
                        }
                    });
                    return;
                }

            } else if (closingAllBets) {
                // Closing previews send the position id, the side's quote and the stake field.
                ApiService service = App.getApiClient().getService();
                Boolean isMobile = Boolean.TRUE;

                //  ------- CLOSE POSITION
                service.insertClosePositionSimulate(
                        PreferencesManager.getAccessToken(),
                        currency,
                        TradingManager.getDefaultPlatformId(),
                        marketId,
                        positionID,
                        quoteID,
                        quoteBarrierLevel,
                        stake,
                        direction,
                        isMobile,
                        isMobile,
                        encryptedMessage
                ).enqueue(new Callback<TradeRequestSimulateResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Response<TradeRequestSimulateResponse> response) {
                        updateSimulatedTradeView(response.body());

                    }

                    @Override
                    public void onFailure(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Throwable t) {
                    }
                });
            }


            // ---OPEN POSITION---- //
            else {
                // A checked guaranteed switch sends "1"; a checked hedge switch sends "0".
                final String ccyUnits = guaranteedSwitch.isChecked() ? "1" : "0";
                String hedged = hedgeSwitch.isChecked() ? "0" : "1";
                ApiService service = App.getApiClient().getService();
                final Boolean isMobile = Boolean.TRUE;

                service.insertOpenPositionSimulate(
                        PreferencesManager.getAccessToken(),
                        currency,
                        TradingManager.getDefaultPlatformId(),
                        marketId,
                        quoteID,
                        quoteBarrierLevel,
                        stake,
                        hedged,
                        direction,
                        hasStopLossOrder,
                        isGuaranteedEnabled(),
                        utilityCode,
                        "2",
                        positionBarrierLevel,
                        stopPrice,
                        limitPrice,
                        ccyUnits,
                        isMobile,
                        isMobile,
                        encryptedMessage
                ).enqueue(new Callback<TradeRequestSimulateResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Response<TradeRequestSimulateResponse> response) {
                        updateSimulatedTradeView(response.body());
                    }

                    @Override
                    public void onFailure(@NonNull Call<TradeRequestSimulateResponse> call, @NonNull Throwable t) {
                    }
                });
            }
        }
    }

    /**
     * A shut-down executor runs no further checks; startFeedWatchdog creates a new one.
     */
    public void stopFeedWatchdog() {
        try {
            if (this.scheduler != null && !this.scheduler.isShutdown() && !this.scheduler.isTerminated())
                this.scheduler.shutdown();
            Log.d("getop", "feedPingEventStop");
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Guaranteed-stop charge for the current stake, rounded to two places. As a percent it is
     * charge x 0.01 x mid x stake / BetPer, so 0.3 with bid 99, ask 101, stake 2 and BetPer 1
     * gives 0.6. As a flat fee it is charge x stake, so 1.5 x 2 = 3.0. NaN and exceptions give
     * 0.0.
     */
    public double calculateGslCharge() {
        try {
            double bidPrice = parseDouble(getBidPrice());
            double offerPrice = parseDouble(getAskPriceOrZero());
            double gslCharge = parseDouble(market.getGSLCharge());
            boolean isPercentage = market.getIsGSLChargePercent().equals("1");
            double BetPer = parseDouble(market.getBetPer());
            double midPrice = (Math.abs(bidPrice + offerPrice)) / 2;
            double endVal;

            if (isPercentage) {
                endVal = (gslCharge * 0.01 * midPrice * this.stakeValue) / BetPer;
            } else {
                endVal = gslCharge * this.stakeValue;
            }

            if (Double.isNaN(endVal)) {
                return 0.0;
            }
            return roundTwoDecimals(endVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0.0;
    }

    // Price that profit and loss distances are measured from.
    double getEntryPrice() {
        // Buy orders being amended use their limit price, or their stop price when no limit is
        // set. Positions use the opening price and the order ticket the typed price. Otherwise the
        // ask is used when priceMode equals askPriceMode, and the bid if not.
        if (autoFillMode && openingOrder.getDirection().equals("Buy")) {
            if (!openingOrder.getLimitOrderPrice().equals("-")) {
                return Double.parseDouble(openingOrder.getLimitOrderPrice());
            }
            if (!openingOrder.getStopOrderPrice().equals("-")) {
                return Double.parseDouble(openingOrder.getStopOrderPrice());
            }
        }
        if (autoFill) {
            return openBet.getOpeningPrice();
        }
        if (autoCloseSwitch.isChecked()) {
            return NumberParser.parseNumber(getNormalizedText(priceInput).replace(",", "."));
        }
        if (priceMode == askPriceMode) {
            return Double.parseDouble(getAskPriceOrZero());
        }
        return Double.parseDouble(getBidPrice());
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Only the key release is routed to onBackPressed, so one press shows the discard dialog
        // once. That release is consumed here so super does not route it again.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            onBackPressed();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Fills the info tab from the market info response: expiry, margin, tiers, spreads, point
     * value, stake range and sessions.
     */
    void loadMarketInfo(long marketId) {
        App.getApiClient().getService().getMarketInfo(PreferencesManager.getAccessToken(),
                String.valueOf(marketId), TradingManager.getDefaultPlatformId())
                .enqueue(new Callback<MarketInfo>() {
                    @Override
                    public void onResponse(@NonNull Call<MarketInfo> call, @NonNull Response<MarketInfo> response) {
                        if (!response.isSuccessful()) {
                            ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "Failed to load market detail.", Toast.LENGTH_SHORT).show();
                            Log.e("pribeza", response.message() + "");
                            return;
                        }

                        MarketInfo marketInfo = response.body();

                        String spreads = String.valueOf(marketInfo.getSpreads());
                        // Rolling contracts show the month tag; others show the expiry date.
                        String expiry = String.valueOf(marketInfo.getContractMonthTag());

                        ((TextView) findViewById(R.id.expiry_date)).setText(expiry.contains("Rolling") ? expiry : String.valueOf(marketInfo.getExpiryDate()));
                        ((TextView) findViewById(R.id.market_margin)).setText(String.valueOf(marketInfo.getMargin()));
                        // "5%" is parsed as 5.0. It must be set before buildMarginTiers, which
                        // passes it to the adapter.
                        if(marketInfo.getMargin() != null && marketInfo.getMargin() != null) {
                            String marginStr = marketInfo.getMargin().replace("%", "");
                            try {
                                lastPrice = Double.parseDouble(marginStr);
                            } catch (NumberFormatException e) {
                               lastPrice = 0;
                            }
                        } else {
                            lastPrice = 0;
                        }

                        buildMarginTiers(marketInfo.getTierInfo());
                        // A spread of "0" keeps the feed's computed spread in the label. The P&L
                        // spread row shows only percentage values.
                        if (!spreads.equals("0")) {
                            spreadView.setText(spreads);
                        }
                        ((TextView) findViewById(R.id.spreads_pnl)).setText(spreads.contains("%") ? spreads : "N/A");
                        ((TextView) findViewById(R.id.point_value)).setText(String.valueOf(marketInfo.getBetPer()));


                        // "1,100" shows as "1 100".
                        if (marketInfo.getMinMaxStake() != null)
                            ((TextView) findViewById(R.id.min_max_stake)).setText(marketInfo.getMinMaxStake().split(",")[0]
                                    + " " + marketInfo.getMinMaxStake().split(",")[1]);

                        // "& " separators become line breaks. A missing session is reported to
                        // Sentry with the market name.
                        if (marketInfo.getTradeSession() != null)
                            ((TextView) findViewById(R.id.session_times)).setText(marketInfo.getTradeSession().replace("& ", "\n"));
                        else Sentry.captureMessage("TradeSession Null, Market Name: " + marketInfo.getName());

                    }

                    @Override
                    public void onFailure(Call<MarketInfo> call, Throwable t) {
                        ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "Failed to load market detail.", Toast.LENGTH_SHORT).show();
                        Log.e("pribeza", t.getMessage() + "");
                    }
                });
    }

    /**
     * Absolute ask-bid gap rounded to the market's decimals: 1.23456 and 1.23446 give 0.0001 at
     * four places. Unreadable decimal places leave it unrounded.
     */
    double getSpread() {
        double abs = Math.abs(Double.parseDouble(getAskPriceOrZero()) - Double.parseDouble(getBidPrice()));
        try {
            return TradingManager.roundHalfUp(abs, Integer.parseInt(market.getPrcGenDecimalPlaces()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return abs;
        }
    }

    /**
     * Text with commas turned into dots, for parsing numbers written under a comma locale.
     */
    public String getNormalizedText(TextView view) {
        return view.getText().toString().replace(",", ".");
    }

    /**
     * Minimum limit distance in points is (ticks x BetPer - spread) / DisplayBetPer, with no
     * spread on the order ticket, rounded to two places. For a deal with 10 ticks, BetPer and
     * DisplayBetPer 0.0001 and a spread of 0.0002, that is (0.001 - 0.0002) / 0.0001 = 8.
     */
    double calculateLimitStake() {
        double spread = autoCloseSwitch.isChecked() ? 0.0 : getSpread();
        double stake = ((autoCloseSwitch.isChecked() ? lastBuyPrice : minCloseDistance) * Double.parseDouble(market.getBetPer()) - spread)
                / parseDouble(market.getDisplayBetPer());
        // For an amended position, the minimum is turned into a limit price off the live quote and
        // then back into a distance from the opening price, so it reflects how far the market has
        // moved.
        if (autoFill) {
            double triggerPrice = calculateTriggerPrice(getBidPrice(), getAskPriceOrZero(), openBet.getDirection(), "ourQuote",
                    market.getDisplayBetPer(), stake, "limit", market.getPrcGenDecimalPlaces(), market.getPrcGenFractionalPrice());
            int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
            stake = TradingManager.roundHalfUp((triggerPrice - openBet.getOpeningPrice()) * (openBet.getDirection().equals("Buy") ? 1 : -1)
                    / parseDouble(market.getDisplayBetPer()), decimalPlaces);
        }
        return Math.rint(stake * 100.0) / 100.0;
    }

    /**
     * Minimum stop distance in points, with the spread added. Plain: 10 ticks x BetPer 0.0001 +
     * spread 0.0002 = 0.0012, over DisplayBetPer 0.0001, gives 12. Guaranteed with a percent GSL
     * of 2, bid 99, ask 101, spread 2 and DisplayBetPer 1: 100 x 0.02 + 2 = 4. A point GSL uses
     * GSL x BetPer + spread.
     */
    double calculateStopStake() {
        double spread = getSpread();
        double gslDistance = parseDouble(market.getGSLDis());
        double amount = (autoCloseSwitch.isChecked() ? lastBuyPrice : minCloseDistance) * Double.valueOf(market.getBetPer()) + spread;
        double stake = (guaranteeSwitch.isChecked()
                ? market.getIsGSLPercent().equals("1")
                ? (parseDouble(getAskPriceOrZero()) + parseDouble(getBidPrice())) / 2.0 * (gslDistance / 100.0) + spread
                : gslDistance * parseDouble(market.getBetPer()) + spread : amount) / parseDouble(market.getDisplayBetPer());
        // Amended positions convert through a stop price off the live quote, as
        // calculateLimitStake does.
        if (autoFill) {
            double triggerPrice = calculateTriggerPrice(getBidPrice(), getAskPriceOrZero(), openBet.getDirection(), "ourQuote",
                    market.getDisplayBetPer(), stake, "stop", market.getPrcGenDecimalPlaces(), market.getPrcGenFractionalPrice());
            int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
            stake = TradingManager.roundHalfUp((triggerPrice - openBet.getOpeningPrice()) * (openBet.getDirection().equals("Buy") ? -1 : 1)
                    / parseDouble(market.getDisplayBetPer()), decimalPlaces);
        }
        return Math.rint(stake * 100.0) / 100.0;
    }

    /**
     * Leaves at once unless an amend is in progress with the action button showing, in which case
     * a discard dialog asks first. Exit animations come from intent extras, with ticket defaults.
     */
    @Override
    public void onBackPressed() {
        if (!autoFillMode && !autoFill || actionButtonContainer.getVisibility() != View.VISIBLE) {
            finish();
            overridePendingTransition(getIntent().getIntExtra("anim id in", R.anim.ticket_exit_in),
                    getIntent().getIntExtra("anim id out", R.anim.ticket_exit_out));
            return;
        }
        MarketDetailActivity activity = this;
        new AlertDialog.Builder(context, 2132017496).setTitle("Discard changes?")
                .setMessage("No changes will be made.").setCancelable(true).setNegativeButton("Cancel", null)
                .setPositiveButton("Ok", (dialog, which) -> activity.finish()).create().show();
    }

    /**
     * In landscape the chart WebView moves into the full-screen container and the status bar is
     * hidden; in portrait it moves back. It is removed from its parent first because a view can
     * have only one parent.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        try {
            View view = (ToggleableScrollWebView) findViewById(2131363347);
            ViewGroup parent = (ViewGroup) view.getParent();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Move the chart into the full screen container
                if (parent != null) {
                    parent.removeView(view);
                }
                ((RelativeLayout) findViewById(2131362747)).addView(view);
                findViewById(2131361911).setVisibility(View.GONE);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                return;
            }
            if (parent != null) {
                parent.removeView(view);
            }
            ((RelativeLayout) findViewById(2131362476)).addView(view);
            findViewById(2131361911).setVisibility(View.VISIBLE);
            getWindow().getDecorView().setSystemUiVisibility(0);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131558439);
        context = this;
        // Mode flags come from the intent. A signal order also carries its JSON, which Gson
        // parses.
        marketId = getIntent().getLongExtra("selected_market", 0L);
        autoFill = getIntent().getBooleanExtra("amend_position", false);
        autoFillMode = getIntent().getBooleanExtra("amend_order", false);
        closingAllBets = getIntent().getBooleanExtra("delete_position", false);
        fromMarketSignal = getIntent().getBooleanExtra("signal_order", false);
        if (fromSignalOrder = getIntent().getBooleanExtra("signaldp_order", false)) {
            String stringExtra = getIntent().getStringExtra("signaldp_order_json");
            signalOrder = (SignalDPOrderResponse) new Gson()
                    .fromJson(stringExtra, new TypeToken<SignalDPOrderResponse>() {}.getType());
        }
        openBetKey = getIntent().getStringExtra("selected_id");
        boolean isDelete = closingAllBets;
        // Close and amend tickets use existing levels, so the watchdog and the web options are not
        // started.
        if (isDelete || autoFill || autoFillMode) {
            shouldStartPriceUpdates = false;
        }
        if (isDelete) {
            marketName = getIntent().getStringExtra("selected_market_name");
        }
        // This Realm stays open until onDestroy.
        realm = Realm.getInstance(realmConfig = RealmProvider.createRealmConfig(this));
        setSupportActionBar((Toolbar) findViewById(2131363101));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyTheme();
        askPriceView = (TextView) findViewById(2131363213);
        askView = (TextView) findViewById(2131363217);
        highView = (TextView) findViewById(2131363232);
        lowView = (TextView) findViewById(2131363234);
        spreadView = (TextView) findViewById(2131363311);
        minStakeText = (TextView) findViewById(2131363224);
        dailyChangeView = (TextView) findViewById(2131363226);
        buyButton = (Button) findViewById(2131362045);
        decreaseButton = (Button) findViewById(2131362010);
        expandButton = (ImageButton) findViewById(2131362023);
        collapseButton = (ImageButton) findViewById(2131362017);
        actionButtonContainer = (RelativeLayout) findViewById(2131362067);
        stakeInput = (EditText) findViewById(2131362245);
        priceInput = (EditText) findViewById(2131362248);
        hedgeStakeInput = (EditText) findViewById(2131362250);
        amendLimitEdit = (EditText) findViewById(2131362253);
        amendStopEdit = (EditText) findViewById(2131362251);
        buyAmountInput = (EditText) findViewById(2131362254);
        buyResultText = (TextView) findViewById(2131363321);
        openInterestText = (TextView) findViewById(2131363309);
        limitLabel = (TextView) findViewById(2131363307);
        stopLabel = (TextView) findViewById(2131363320);
        autoCloseSwitch = (SwitchButton) findViewById(2131363007);
        hedgeSwitch = (SwitchButton) findViewById(2131363004);
        stopLossSwitch = (SwitchButton) findViewById(2131363017);
        limitSwitch = (SwitchButton) findViewById(2131363020);
        guaranteeSwitch = (SwitchButton) findViewById(2131363018);
        guaranteedSwitch = (SwitchButton) findViewById(2131363019);
        trailingSwitch = (SwitchButton) findViewById(R.id.trailingSwitch);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(askPriceView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(askView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) findViewById(2131363109), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // Demo accounts trade in "DMD" instead of "USD"
        if (!PreferencesManager.isDemoAccount()) {
            if (TradingManager.currencyCodes.contains("DMD")) {
                TradingManager.currencyCodes.clear();
            }
        } else if (TradingManager.currencyCodes.contains("USD")) {
            TradingManager.currencyCodes.remove("USD");
            if (!TradingManager.currencyCodes.contains("DMD")) {
                TradingManager.currencyCodes.add("DMD");
            }
        }
        // orderType is still 1 here, so the sell tab opens. Its preview request sends nothing
        // because allowAutoFill is still true.
        selectTab(orderType);
        setupTradeViews();
        MarketDetailActivity activity = this;
        findViewById(2131362635)
                .setOnClickListener(view -> activity.showTooltip(view,
                "The total value of a position, calculated by multiplying the size by the markets price."));
        findViewById(2131362139)
                .setOnClickListener(view -> activity.showTooltip(view, "A fee charged by the broker for conducting a trade."));
        findViewById(2131362681)
                .setOnClickListener(view -> activity.showTooltip(view,
                "A measure of the smallest price move in a currency pair, showing the change in value."));
        // Amend and close tickets look up their order or bet in TradingManager. A bet with a stop
        // type gets an attached-order holder built from its own levels, with "-" becoming "0" and
        // type "T" marking a trailing stop, so hasOpenOrder and the populate methods see it.
        try {
            if (autoFillMode) {
                openingOrder = TradingManager.openingOrders.get(openBetKey);
                FirebaseCrashlytics.getInstance().setCustomKey("Order ID", openingOrder.getOrderID());
            }
            if (autoFill || closingAllBets) {
                if ((openBet = TradingManager.openBets.get(openBetKey)).getStopType() != null) {
                    OpenBetsOrderOuter outer = new OpenBetsOrderOuter();
                    OpenBetsOrder order = new OpenBetsOrder();
                    outer.setOpenBetsOrder(order);
                    order.setLimitPrice(openBet.getLimitOrderPrice().equals("-") ? "0" : openBet.getLimitOrderPrice());
                    order.setStopPrice(openBet.getStopOrderPrice().equals("-") ? "0" : openBet.getStopOrderPrice());
                    order.setOrderID("0");
                    order.setTrailingPoint(openBet.getStopType().equals("T") ? "1" : "0");
                    order.setType(openBet.getStopType());
                    order.setOrderID(openBet.getOrderID());
                    openBet.setOpenBetsOrder(outer);
                }
                // From here on, the position id is attached to crash reports.
                FirebaseCrashlytics.getInstance().setCustomKey("Position ID", openBet.getPositionID());
            }
        } catch (IndexOutOfBoundsException e) {
            ToastWrapper.makeTextWithDuration(this, getString(2131952133), Toast.LENGTH_SHORT).show();
            finish();
            return;
        } catch (NullPointerException e) {
            // A missing entry ends the screen with has_logout set in the result.
            ToastWrapper.makeTextWithDuration(this, getString(2131952151), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("has_logout", true);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        try {
            // The default locale is set from a string resource, which also changes how
            // DecimalFormat writes numbers; price code replaces commas with dots before showing or
            // parsing.
            Locale locale = new Locale(getString(2131951725));
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;
            getBaseContext().getResources()
                    .updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
        market = (Market) realm.where(Market.class).equalTo("MarketID", marketId).findFirst();
        // The watchlist check counts stored user rows for this market, the current user and the
        // selected watchlist.
        if (realm.where(Market.class).equalTo("MarketID", Long.valueOf(marketId)).equalTo("users.username", PreferencesManager.getUsername())
                .equalTo("users.watchlist", PreferencesManager.getSelectedWatchlist()).count() != 0L) {
            hasWatchlist = true;
        }
        // populateMarket runs before intializeListeners, so the switch changes it makes fire none
        // of the setupListeners handlers.
        populateMarket();
        // Trading mode 1 and the other modes fetch details from different endpoints, each with its
        // own callback.
        if (PreferencesManager.getDefaultTrading() == 1) {
            App.getApiClient().getService()
                    .getMarketDetailsWithMarketID(PreferencesManager.getAccessToken(), String.valueOf(marketId),
                    TradingManager.getDefaultPlatformId()).enqueue(new MarketResponseCallback(this));
        } else {
            App.getApiClient().getService()
                    .getMarketDetailsWithMarketIDCFD(PreferencesManager.getAccessToken(), String.valueOf(marketId),
                    TradingManager.getDefaultPlatformId()).enqueue(new MarketFetchCallback(this));
        }
        // Repeats the price format from populateMarket when the market has non-zero point values,
        // and shows the stored quote in it.
        Market currentMarket = market;
        if (currentMarket != null && !currentMarket.getBetPer().equals("0") && !market.getDisplayBetPer().equals("0")) {
            StringBuilder builder = new StringBuilder("0");
            if (market.getPrcGenDecimalPlaces().equals("")) {
                builder = new StringBuilder("0");
            }
            for (int i = market.getPrcGenDecimalPlaces().equals("") ? 0
                    : Integer.parseInt(market.getPrcGenDecimalPlaces()) - 1; i > 0; i--) {
                builder.append("0");
            }
            priceFormat = new DecimalFormat("0." + builder);
            updatePriceFormatViews();
        }
        if (shouldStartPriceUpdates) {
            startFeedWatchdog();
            loadWebOptions(marketId);
        }
        loadChart();
        // Plain tickets open on the sell tab.
        if (getCurrentMode() == MODE_BASIC || getCurrentMode() == MODE_SWITCHED) {
            isSimpleMode = true;
            orderType = 1;
            selectTab(1);
        }
        intializeListeners();
        // allowAutoFill is cleared in every branch, which enables previews. The button colour
        // marks the mode: grey for a new ticket, red for closing and blue for amending, or the
        // preference background in night mode.
        if (!autoFill && !autoFillMode) {
            if (closingAllBets) {
                allowAutoFill = false;
                String color = useDefaultColors() ? "#f13335" : PreferencesManager.getBackgroundColor();
                ((GradientDrawable) findViewById(2131362067).getBackground()).setColor(Color.parseColor(color));
            } else {
                allowAutoFill = false;
                ((GradientDrawable) findViewById(2131362067).getBackground()).setColor(Color.parseColor("#9a9a9a"));
            }
        } else {
            allowAutoFill = false;
            String color = useDefaultColors() ? "#0080c0" : PreferencesManager.getBackgroundColor();
            ((GradientDrawable) findViewById(2131362067).getBackground()).setColor(Color.parseColor(color));
        }
        App.getFirebaseAnalytics().setCurrentScreen(this, getClass().getSimpleName(), null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu for later callbacks. Amend and close tickets hide one item; others tint
        // two icons with the foreground colour. A market in the watchlist gets the filled icon.
        this.optionsMenu = menu;
        getMenuInflater().inflate(2131689481, menu);
        if (!autoFillMode && !autoFill && !closingAllBets) {
            Drawable drawable = DrawableCompat.wrap(menu.findItem(2131361882).getIcon());
            DrawableCompat.setTint(drawable, Color.parseColor(PreferencesManager.getForegroundColor()));
            menu.findItem(2131361882).setIcon(drawable);
            Drawable drawable1 = DrawableCompat.wrap(menu.findItem(2131361855).getIcon());
            DrawableCompat.setTint(drawable1, Color.parseColor(PreferencesManager.getForegroundColor()));
            menu.findItem(2131361855).setIcon(drawable1);
        } else {
            menu.findItem(2131361882).setVisible(false);
        }
        if (hasWatchlist) {
            this.optionsMenu.findItem(2131361870).setIcon(2131231768);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the watchdog, writes the last shown quote back into the Realm market and posts
        // MarketsUpdatedEvent so lists can refresh. It then closes Realm, unregisters from
        // EventBus, cancels any referral poll and closes the spinner. The write must come before
        // realm.close.
        stopFeedWatchdog();
        super.onDestroy();
        try {
            MarketDetailActivity activity = this;
            // Store the last known prices with the market
            realm.executeTransaction(transactionRealm -> {
                Market currentMarket = activity.market;
                if (currentMarket != null) {
                    currentMarket.setAsk(String.valueOf(activity.getAskPriceOrZero()));
                    activity.market.setBid(String.valueOf(activity.getBidPrice()));
                    activity.market.setDailyChange(activity.getNormalizedText(activity.dailyChangeView));
                }
            });
            EventBus.getDefault().post(new MarketsUpdatedEvent());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Realm openRealm = realm;
        if (openRealm != null && !openRealm.isClosed()) {
            realm.close();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        Timer timer = refreshTimer;
        if (timer != null) {
            timer.cancel();
        }
        dismissLoadingDialog();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so the discard check applies. The favourite item toggles
        // watchlist membership on the server and shows a pending icon until the answer comes back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_edit: {
                Intent intent = new Intent(this, ManageAlertActivity.class);
                intent.putExtra("selected_market", market.getMarketID());
                startActivityForResult(intent, 2332);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_to_down);
                return true;
            }

            case R.id.action_favorite:{
                optionsMenu.findItem(R.id.action_favorite).setIcon(R.drawable.favorite_large_pending);
                if (hasWatchlist) {
                    App.getApiClient().getService().removeWatchlist(PreferencesManager.getAccessToken(),PreferencesManager.getSelectedWatchlist(), String.valueOf(market.getMarketID())).enqueue(new WatchlistRemoveCallback(this));
                }
                else {
                    App.getApiClient().getService().addWatchlist(PreferencesManager.getAccessToken(),PreferencesManager.getSelectedWatchlist(), String.valueOf(market.getMarketID())).enqueue(new Callback<com.pribeza.finsamobile.rest.models.Response>() {
                        @Override
                        public void onFailure(Call<com.pribeza.finsamobile.rest.models.Response> call, Throwable t) {
                            ToastWrapper.makeTextWithDuration(context, "Failed to add. Please try again.", Toast.LENGTH_SHORT).show();
                            getOptionsMenu(MarketDetailActivity.this).findItem(R.id.action_favorite).setIcon(R.drawable.favorite_large);
                        }

                        @Override
                        public void onResponse(Call<com.pribeza.finsamobile.rest.models.Response> call, Response<com.pribeza.finsamobile.rest.models.Response> response) {
                            if (response.isSuccessful()) {
                                // Status -1 means the watchlist is full.
                                if (response.body().getStatus() == -1) {
                                    ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "You have reached the limit for the number of market you can add. Please remove some and try again.", Toast.LENGTH_SHORT).show();
                                } else {

                                    // Watchlist was added, store it with the market
                                    if (realm.isInTransaction()) {
                                        realm.commitTransaction();
                                    }
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // Locate the stored market by its ID
                                            Market marketObj = realm.where(Market.class).equalTo("MarketID", marketId).findFirst();
                                            if (marketObj == null) {
                                                ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "Please wait while market is loading..", Toast.LENGTH_SHORT).show();
                                                getOptionsMenu(MarketDetailActivity.this).findItem(R.id.action_favorite).setIcon(R.drawable.favorite_large);
                                                return;
                                            }
                                            User newUser = new User(PreferencesManager.getUsername(), 0, PreferencesManager.getSelectedWatchlist());
                                            marketObj.getUsers().add(newUser);

                                            // Shown prices, with commas turned into dots, are
                                            // copied into the stored market so the watchlist has a
                                            // quote. The daily change is copied only when the
                                            // stored one is "0.0".
                                            if (!getTextValue(getAskView(MarketDetailActivity.this)).equals("N/A")) {
                                                marketObj.setBid(getTextValue(getAskView(MarketDetailActivity.this)).replace(",", "."));
                                                marketObj.setAsk(getTextValue(getAskPriceView(MarketDetailActivity.this)).replace(",", "."));
                                                if (market.getDailyChange().equals("0.0")) {
                                                    if (!getTextValue(dailyChangeView).equals("")) {
                                                        marketObj.setDailyChange(getTextValue(dailyChangeView).replace(",", "."));
                                                    } else {
                                                        marketObj.setDailyChange("0.0");
                                                    }
                                                }
                                                // Sign bit set: negative values, including -0.0
                                                if (Double.doubleToRawLongBits(callParseDouble(MarketDetailActivity.this, market.getDailyChange())) < 0L) {
                                                    dailyChangeView.setTextColor(Color.parseColor("#c23a3e"));
                                                } else {
                                                    dailyChangeView.setTextColor(Color.parseColor("#1e81c5"));
                                                }

                                            }
                                            // New members go to the end of the watchlist order.
                                            marketObj.setOrder(PreferencesManager.nextOrderNum());
                                            hasWatchlist = true;
                                            getOptionsMenu(MarketDetailActivity.this).findItem(R.id.action_favorite).setIcon(R.drawable.favorite_large_selected);
                                            PreferencesManager.removeEmptyUser(PreferencesManager.getUsername());
                                            ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, getMarketName(MarketDetailActivity.this) + " has been added to " + PreferencesManager.getSelectedWatchlist() + " Watchlist", Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                }
                            }
                            else {
                                ToastWrapper.makeTextWithDuration(context, "Failed to add. Please try again.", Toast.LENGTH_SHORT).show();
                                getOptionsMenu(MarketDetailActivity.this).findItem(R.id.action_favorite).setIcon(R.drawable.favorite_large);
                            }
                        }
                    });
                }

                return true;
            }
            case R.id.action_settings:{
                // The settings dialog needs loaded web options; otherwise a toast explains why it
                // does not open.
                if (allowClose && webOptionInfo != null){
                    App.trackEvent("M Market Settings", MapFactory.singletonMap("Market", marketName));
                    View view = getLayoutInflater().inflate(R.layout.market_default_order_settings, null);

                    androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                            .setCancelable(true)
                            .setPositiveButton("Save", null)
                            .setNegativeButton("Cancel", (dialog, which) -> {

                            }).create();
                    TradingManager.applySwitchColors(context, view.findViewById(R.id.alwaysHedge));
                    TradingManager.applySwitchColors(context, view.findViewById(R.id.gslSwitch));
                    TradingManager.applySwitchColors(context, view.findViewById(R.id.alwaysDealHedge));
                    TradingManager.applySwitchColors(context, view.findViewById(R.id.one_click_switch));
                    com.kyleduo.switchbutton.SwitchButton alwaysHedgeSwitch = view.findViewById(R.id.alwaysHedge);
                    com.kyleduo.switchbutton.SwitchButton defaultGSLSwitch = view.findViewById(R.id.gslSwitch);
                    com.kyleduo.switchbutton.SwitchButton alwaysDealHedgeSwitch = view.findViewById(R.id.alwaysDealHedge);
                    EditText defaultStake = view.findViewById(R.id.defaultOrderStake);

                    defaultStake.setText(webOptionInfo.getOrderDefaultStake().stripTrailingZeros().toPlainString());
                    defaultStake.setFilters(new InputFilter[]{new DecimalInputFilter(10, 2)});
                    alwaysHedgeSwitch.setChecked(webOptionInfo.isOrderAlwayHedge());
                    defaultGSLSwitch.setChecked(webOptionInfo.isOrderAlwayGuarantee());
                    EditText defaultDealStake = view.findViewById(R.id.defaultDealStake);
                    defaultDealStake.setText(webOptionInfo.getDealDefaultStake().stripTrailingZeros().toPlainString());
                    defaultDealStake.setFilters(new InputFilter[]{new DecimalInputFilter(10, 2)});
                    alwaysDealHedgeSwitch.setChecked(webOptionInfo.isDealAlwayHedge());
                    com.kyleduo.switchbutton.SwitchButton oneClickSwitch = view.findViewById(R.id.one_click_switch);
                    oneClickSwitch.setChecked(webOptionInfo.isOneClickTrade());

                    // The Save handler is attached after the dialog shows, replacing the default
                    // handler so invalid input leaves the dialog open.
                    alertDialog.setOnShowListener(dialog -> {
                        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setOnClickListener(v -> {
                            // Parse and save the option data
                            try {
                                BigDecimal orderStake = new BigDecimal(defaultStake.getText().toString());
                                BigDecimal dealStake = new BigDecimal(defaultDealStake.getText().toString());
                                // Both stakes must lie between the minimum from getMinStake and
                                // the web maximum, inclusive.
                                if (orderStake.compareTo(webOptionInfo.getWebMaxStake()) > 0 ||
                                        orderStake.compareTo(getMinStake()) < 0 ||
                                        dealStake.compareTo(webOptionInfo.getWebMaxStake()) > 0 ||
                                        dealStake.compareTo(getMinStake()) < 0
                                ) {
                                    ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "value must be in range", Toast.LENGTH_LONG).show();

                                } else {
                                    // Order-side changes set needSync and save with mode 1;
                                    // deal-side and one-click changes set needFullSync and save
                                    // with mode 0; both may be sent. The ticket then takes the new
                                    // defaults.
                                    boolean needFullSync = false;
                                    boolean needSync = false;
                                    if (webOptionInfo.isOrderAlwayHedge() != alwaysHedgeSwitch.isChecked()) {
                                        webOptionInfo.setOrderAlwayHedge(alwaysHedgeSwitch.isChecked());
                                        needSync = true;
                                    }
                                    if (!webOptionInfo.getOrderDefaultStake().equals(orderStake)) {
                                        webOptionInfo.setOrderDefaultStake(orderStake);
                                        needSync = true;
                                    }
                                    if (webOptionInfo.isOrderAlwayGuarantee() != defaultGSLSwitch.isChecked()) {
                                        webOptionInfo.setOrderAlwayGuarantee(defaultGSLSwitch.isChecked());
                                        needSync = true;
                                    }
                                    if (webOptionInfo.isDealAlwayHedge() != alwaysDealHedgeSwitch.isChecked()) {
                                        webOptionInfo.setDealAlwayHedge(alwaysDealHedgeSwitch.isChecked());
                                        needFullSync = true;
                                    }
                                    if (!webOptionInfo.getDealDefaultStake().equals(dealStake)) {
                                        webOptionInfo.setDealDefaultStake(dealStake);
                                        needFullSync = true;
                                    }
                                    if (webOptionInfo.isOneClickTrade() != oneClickSwitch.isChecked()) {
                                        webOptionInfo.setOneClickTrade(oneClickSwitch.isChecked());
                                        needFullSync = true;
                                    }

                                    if (needFullSync) {
                                        saveWebOptions(0);
                                    }
                                    if (needSync) {
                                        saveWebOptions(1);
                                    }
                                    restoreOrderDefaults();
                                    alertDialog.dismiss();
                                }
                            } catch (NumberFormatException ee) {
                                ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "invalid value", Toast.LENGTH_LONG).show();
                            }
                        });
                    });

                    // Live check while typing: empty, out-of-range or unparsable text sets an
                    // error, and valid text clears it.
                    defaultDealStake.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            try {
                                if (s.toString().equals("")) {
                                    defaultDealStake.setError("value required");
                                } else {
                                    BigDecimal cur = new BigDecimal(s.toString());
                                    if (cur.compareTo(getClientOptionInfo(MarketDetailActivity.this).getWebMaxStake()) > 0
                                            || cur.compareTo(getMinStake()) < 0
                                    ) {
                                        defaultDealStake.setError(String.format("value must be larger or equal to %s and value must be less or equal to %s", getMinStake().stripTrailingZeros().toPlainString(),
                                                getClientOptionInfo(MarketDetailActivity.this).getWebMaxStake().stripTrailingZeros().toPlainString()));
                                    } else {
                                        defaultDealStake.setError(null);
                                    }
                                }
                            } catch (Exception exx) {
                                defaultDealStake.setError("invalid value");
                            }
                        }
                    });

                    defaultStake.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            try {
                                if (s.toString().equals("")) {
                                    defaultStake.setError("value required");
                                } else {
                                    BigDecimal cur = new BigDecimal(s.toString());
                                    if (cur.compareTo(getClientOptionInfo(MarketDetailActivity.this).getWebMaxStake()) > 0
                                            || cur.compareTo(getMinStake()) < 0
                                    ) {
                                        defaultStake.setError(String.format("value must be larger or equal to %s and value must be less or equal to %s", getMinStake().stripTrailingZeros().toPlainString(),
                                                getClientOptionInfo(MarketDetailActivity.this).getWebMaxStake().stripTrailingZeros().toPlainString()));
                                    } else {
                                        defaultStake.setError(null);
                                    }
                                }
                            } catch (Exception exx) {
                                defaultStake.setError("invalid value");
                            }
                        }
                    });

                    alertDialog.setView(view);
                    alertDialog.show();
                }
                else {
                    ToastWrapper.makeText(this, "Unable to load web option. Please try again later.").show();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the price connection and records when the screen was left.
     */

    @Override
    protected void onPause() {
        super.onPause();
        if (PriceConnectionHandler.instance!= null )
            PriceConnectionHandler.instance.setPaused(true);
        // checkSessionTimeout measures the time away from this stamp.
        PreferencesManager.setTimeoutStart(new Date().getTime());
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The paused flag is cleared only when the connection is down, together with the
        // reconnect.
        if (PriceConnectionHandler.instance!= null && !PriceConnectionHandler.instance.isConnected()) {
            PriceConnectionHandler.instance.setPaused(false);
            PriceConnectionHandler.instance.reconnect();
        }
        setupTradeViews();
        checkSessionTimeout();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Cancelled and set to null because a cancelled Timer cannot schedule again.
        if(stopTimer != null) {
            stopTimer.cancel();
            stopTimer = null;
        }


    }

    /**
     * Dismissing can fail once the window is gone, so errors are caught and reported.
     */
    protected void dismissLoadingDialog(){
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        catch (Exception exx){
            exx.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exx);
        }
    }

    void hideKeyboard(){
        // When focus is not on an edit field it moves to a button first. The keyboard is then
        // closed and the window told to keep it hidden.
        if (getCurrentFocus() == null || !(( getCurrentFocus()) instanceof EditText)) {
            decreaseButton.requestFocus();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(decreaseButton.getWindowToken(), 0);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Timer task that asks the server about a referred trade once per run. Its fields keep the
     * values passed by the opening or closing call.
     */
    class ReferralPollTask extends TimerTask {
        private final String sessionKey;
        private final String userToken;
        private final String orderId;
        private final String referralCode;
        private final String redirectTarget;
        private final String statusText;
        private final boolean hedgeEnabled;
        private final boolean guaranteeEnabled;
        final MarketDetailActivity activity = MarketDetailActivity.this;

        ReferralPollTask(String userToken, String sessionKey, String referralCode, String orderId, boolean hedgeEnabled, String statusText, String redirectTarget, boolean guaranteeEnabled) {
            this.sessionKey = sessionKey;
            this.userToken = userToken;
            this.orderId = orderId;
            this.referralCode = referralCode;
            this.guaranteeEnabled = guaranteeEnabled;
            this.hedgeEnabled = hedgeEnabled;
            this.statusText = statusText;
            this.redirectTarget = redirectTarget;
        }

        @Override
        public void run() {
            // This runs on the Timer's own thread. The request is only enqueued here and Retrofit
            // delivers the callback on the Android main thread. The market id is the plain value
            // taken from the intent, so no Realm object is read on this thread.
            App.getApiClient().getService().pollReferral(
                    sessionKey,
                    userToken,
                    orderId,
                    String.valueOf(marketId)
            ).enqueue(new PollReferralCallback(ReferralPollTask.this));
        }

        // The session id that this poll sends as SID, and the language id sent beside it
        static String getUserToken(ReferralPollTask task) {
            return task.sessionKey;
        }

        static String getReferralCode(ReferralPollTask task) {
            return task.orderId;
        }

        static String getStatusText(ReferralPollTask task) {
            return task.statusText;
        }

        static String getRedirectTarget(ReferralPollTask task) {
            return task.redirectTarget;
        }

        // The side of the trade: true for a buy
        static boolean getHedgeEnabled(ReferralPollTask task) {
            return task.hedgeEnabled;
        }

        // true when the referred trade opens a position, false when it closes one
        static boolean getGuaranteeEnabled(ReferralPollTask task) {
            return task.guaranteeEnabled;
        }

        /**
         * Shows the outcome, closes the spinner and finishes with has_trade true. If the toast
         * fails, a plain message is shown instead.
         */
        void showResultAndFinish(Context c, String message) {
            try {
                ToastWrapper.makeTextWithDuration(c, message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                ToastWrapper.makeTextWithDuration(c, "Trade Executed", Toast.LENGTH_LONG).show();
            }
            dismissLoadingDialog();
            Intent result = new Intent();
            result.putExtra("has_trade", true);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}

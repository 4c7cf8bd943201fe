package com.pribeza.finsamobile;

import G8.m_2;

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
import io.realm.T_2;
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

public class MarketDetailActivity extends ConnectionAwareActivity {

    Context context;
    ProgressDialog progressDialog;
    T_2 realmConfig;
    Realm realm;

    boolean chartLoaded;
    TSnackbar snackbar;
    DecimalFormat priceFormat;

    LocalDateTime lastUpdateTime;

    private static int defaultPriceMode = 1;

    int MODE_BASIC = 1;
    int MODE_SWITCHED = 2;
    int MODE_CLOSE_ORDER = 3;
    int MODE_LIMIT_ORDER = 4;
    int MODE_OPEN_ORDER = 5;
    int orderType = 1;

    boolean hasWatchlist = false;
    boolean isLoading = false;
    boolean allowAutoFill = true;
    boolean allowGtdsStops = true;
    boolean cashMargin = false;
    boolean isClosing = false;

    Timer refreshTimer;

    String chartUrl = "";
    long quoteId;
    long marketId;
    boolean autoFill = false;
    boolean autoFillMode = false;
    boolean editMode = false;

    private RelativeLayout actionButtonContainer;
    private TextView minStakeText;
    private EditText buyAmountInput;
    private SwitchButton guaranteedSwitch;
    private EditText hedgeStakeInput;
    private SwitchButton guaranteeSwitch;
    private SwitchButton autoCloseSwitch;
    private ImageButton decreaseButton;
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
    private app.adapter.MarginTierAdapter marginTierAdapter;
    private List<MarginTier> marginTiers;

    private SwitchButton stopLossSwitch;
    private SwitchButton limitSwitch;
    private SwitchButton hedgeSwitch;
    private ClientWebOptionInfoResponse webOptionInfo;
    private OpenBet openBet;

    private String marketName;
    private String encryptedMessage, bidPrice, askPrice;
    private double fixedAmount;
    private String openBetKey = "";
    private double minCloseDistance = 0.0;
    private double lastBuyPrice = 0.0;
    private boolean closingAllBets = false;
    private SignalDPOrderResponse signalOrder;
    private OpeningOrder openingOrder;
    private boolean fromMarketSignal = false;
    private boolean fromSignalOrder = false;
    private boolean isMissingBet = false;
    private boolean buyManualMode = false;
    private boolean buyAmountMode = false;
    private boolean hasLimitOrder = false;
    private Timer pollTimer = new Timer();
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private boolean hasOrders = false;
    private boolean animationDisabled = false;
    private double stakeValue = 0.0;
    Market market;
    private double maxStake = 5.0;
    private double hedgeStep = 5.0;
    private boolean guaranteeConfirmed = false;
    private boolean allowClose = true;
    private long lastFeedSeconds = 0;
    private String savedAskLabel;
    private boolean isChartReady = false;
    private static int defaultColorIndex = 0;
    private int currentColorIndex = defaultColorIndex;
    boolean initialized = false;
    private Menu optionsMenu;

    Handler handler = new Handler();
    int countdown = 100;
    Runnable pendingRunnable;

    boolean isHedged = false;
    boolean bidAskLoaded = false;
    double lastPrice = 0;
    dialog.LoadingDialog loadingDialog;

    @m_2
    public void onEvent(final events.UpdateEvent event){
        TradingManager.latestUpdate = event.getData();
        runOnUiThread(() -> refreshFromLatestUpdate());
    }

    @m_2
    public void onEvent(final events.MarketFeedEvent marketFeedEvent){

        runOnUiThread(() -> {
            try {
                if(snackbar != null){
                    if(snackbar.p()) {
                        snackbar.j();
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            if(findViewById(R.id.profit_loss_text_total) != null) {
                TradingManager.updateProfitLossViews(this, (TextView) findViewById(R.id.profit_loss_text_total), (TextView) findViewById(R.id.profit_loss_marketcode), (TextView) findViewById(R.id.profit_loss_stake), null, null);
            }
        });

        lastUpdateTime = LocalDateTime.now();

        // Each feed is written to Realm before the quote check below, so a feed for another quote
        // is still stored. The else branch then returns, so any feeds listed after it are neither
        // stored nor shown.
        for(MarketFeed item : marketFeedEvent.getFeeds()){

            // A fresh default Realm is opened and closed for every feed, separate from the realm
            // field. A quote with no stored Market changes nothing.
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

                encryptedMessage = item.getEncryptedMessage();
                bidPrice = String.valueOf(item.getBid());
                askPrice = String.valueOf(item.getAsk());
                fixedAmount = item.getRawLast();

                lastFeedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                if(closingAllBets || autoFill) {
                    double result;
                    double price;

                    // A Sell is valued at the ask and a Buy at the bid. For a Sell the opening
                    // price is passed first; for a Buy the bid is passed first. This requires
                    // openBet to be set whenever closingAllBets or autoFill is true.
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

                    double pl = TradingManager.round(result, 2);

                    // price is assigned in two branches, so it is not effectively final and cannot
                    // be captured by the lambda itself.
                    double finalPrice = price;

                    runOnUiThread(() -> {

                        try {
                            DecimalFormat df = new DecimalFormat ( "0.00" );

                            if(TradingManager.openBets != null) {
                                // A missing entry under openBetKey sets isMissingBet and skips
                                // this update. Once the flag is set, later updates reach the label
                                // even though no entry is written. If a bet is stored under the
                                // empty key, it is recorded as non-fatal and the label is left
                                // unchanged.
                                if (TradingManager.openBets.get(openBetKey) != null || isMissingBet) {
                                    if(TradingManager.openBets.get(openBetKey) != null) {
                                        TradingManager.openBets.get(openBetKey).setProfitLoss(df.format(pl));

                                        TradingManager.openBets.get(openBetKey).setCurrentPrice(finalPrice);
                                    }
                                }else{
                                    if(TradingManager.openBets.get("") != null) {
                                        FirebaseCrashlytics.getInstance().recordException(new errors.NonFatalException(TradingManager.openBets.get("").getMessage()));
                                    }else{
                                        isMissingBet = true;
                                    }
                                    return;
                                }
                            }

                            // This tests the sign bit, so -0.0 counts as negative here, unlike pl
                            // < 0.
                            if(Double.doubleToRawLongBits(pl) < 0){
                                ((TextView)findViewById(R.id.profit_loss_text)).setTextColor(Color.parseColor("#FF0000"));
                            }else{
                                ((TextView)findViewById(R.id.profit_loss_text)).setTextColor(Color.parseColor("#3399FF"));
                            }
                            ((TextView)findViewById(R.id.profit_loss_text)).setText(TradingManager.formatWithCurrency(df.format(pl), openBet.getCurrency()));
                        }catch(Exception ex){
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

                try {
                    runOnUiThread(() -> {
                        // In closing or auto-fill modes the stake fields keep their current
                        // values.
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
                        // This reacts only when tradability changes, the auto-close switch is off,
                        // and allowAutoFill is false. isClosing then holds the new tradable state.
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
                                // The label is saved before the button is greyed out, so the
                                // tradable branch can restore it.
                                savedAskLabel = ((TextView)findViewById(R.id.buy_button_main_text)).getText().toString();
                                actionButtonContainer.setEnabled(false);
                                ((GradientDrawable)actionButtonContainer.getBackground()).setColor(Color.parseColor("#9a9a9a"));
                            }
                        }

                        validateLowerLimits();
                        validateUpperLimits();

                        // Placeholder text becomes 0.0 before the comparison below reads the old
                        // ask back as a number.
                        if(getTextValue(askPriceView).equals("") || getTextValue(askPriceView).equals("N/A")) {
                            askPriceView.setText("0.0");
                        }

                        // This compares against the ask still on screen, so it must run before
                        // askPriceView is overwritten. An equal ask shows the red arrow.
                        if (item.getAsk() > parseDouble(getTextValue(askPriceView))) {
                            ((ImageView) findViewById(R.id.buy_arrow)).setImageResource(R.drawable.top_green_arrow);
                        } else {
                            ((ImageView) findViewById(R.id.buy_arrow)).setImageResource(R.drawable.bottom_red_arrow);
                        }

                        if(askPriceView == null || priceFormat == null) {
                            return;
                        }
                        // A decimal comma from the locale is shown as a point.
                        askPriceView.setText(priceFormat.format(item.getAsk()).replace(",","."));
                        askView.setText(priceFormat.format(item.getBid()).replace(",","."));
                        highView.setText(priceFormat.format(item.getHigh()).replace(",","."));
                        lowView.setText(priceFormat.format(item.getLow()).replace(",","."));
                        dailyChangeView.setText(priceFormat.format(item.getDaily()).replace(",","."));

                        try {
                            // Spread in points is (ask - bid) / betPer. For example, ask 1.2345,
                            // bid 1.2343 and betPer 0.0001 give 2. "#.##" keeps at most two
                            // decimals.
                            double betper = item.getAsk() - item.getBid();
                            betper = betper/parseDouble(market.getBetPer());

                            NumberFormat spreadFormat = new DecimalFormat ( "#.##" );

                            spreadView.setText(spreadFormat.format(betper));

                            Log.d("testfinsa", "onEvent: ask: "+item.getAsk()+" - "+item.getBid()+" / "+market.getBetPer()+" = "+betper);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }

                        // This is the same sign-bit test, so a daily change of -0.0 is shown in
                        // the negative colour.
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
                // a feed for another quote ends the processing of this event
                return;
            }
        }
    }

    @m_2
    public void onEvent(connection.ConnectionStateEvent event){
        // crashlyticsEnabled follows the connection state on every event.
        crashlyticsEnabled = event.connected;

        if(!event.connected){
            View v = findViewById(R.id.main_content_container);

            if(v != null) {
                // The snackbar is shown only if the container view exists, and it stays up until a
                // connected event.
                snackbar = TSnackbar.make(v, "Connection Lost", TSnackbar.LENGTH_INDEFINITE);

                snackbar.t(Color.WHITE);

                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.snackbar_connection_lost));
                TextView mainTextView = snackbarView.findViewById(R.id.snackbar_text);
                mainTextView.setTextColor(Color.WHITE);

                snackbar.w();
            }
        }else{

            if(snackbar != null){
                if(snackbar.p()) {
                    snackbar.j();
                }
            }

            // Reconnect only when the price connection is down, so a live connection is not
            // restarted.
            if(PriceConnectionHandler.instance != null) {
                if (!PriceConnectionHandler.instance.isConnected()) {
                    PriceConnectionHandler.instance.reconnect();
                }
            }
        }

        // 3 is MODE_CLOSE_ORDER. A chart that has not loaded, or failed and reset chartLoaded, is
        // retried on reconnect.
        if(event.connected && orderType == 3) {
            if(!chartLoaded) {
                loadChart();
            }
        }
    }

    /**
     * Starts true and is overwritten by each ConnectionStateEvent.
     */
    Boolean crashlyticsEnabled = true;
    @m_2
    public void onEvent(connection.SocketDisconnectedEvent event) {
        Log.i("socket", "socket disconnected");

        // While the activity is below STARTED, or the network is unavailable, a socket drop
        // triggers nothing here.
        if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            if (!TradingManager.isNetworkAvailable(this)) {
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
     * Levels are the entry price offset by displayBetPer × distance, and they stay "0" when their
     * switch is off. For example, a long at 100.5 with displayBetPer 0.1, stop distance 20 and
     * limit distance 30 gives a stop of 98.5 and a limit of 103.5. A short mirrors both.
     */
    private void placeOrder(boolean isLong, String contractName, String contractGroup, String contractMonth, String price, String amount) {
        String stopLevelStr = "0";
        String limitLevelStr = "0";

        if (stopLossSwitch.isChecked()) {
            // The stop distance is read from buyAmountInput and the limit distance from
            // hedgeStakeInput.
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

        // A checked hedge switch sends "0", and a long sends "0" for bflagsAX.
        String hedgeTypeAX = hedgeSwitch.isChecked() ? "0" : "1";
        String bflagsAX = isLong ? "0" : "1";
        boolean autoStopLimit = limitSwitch.isChecked();
        // The resulting code is limit only → "1", stop only → "2", both → "3", neither → "0".
        // autoStopLimit is true when either switch is on.
        String autoAllocateSuspendLimitOrder = autoStopLimit ? "1" : "0";

        if (stopLossSwitch.isChecked()){
            autoStopLimit = true;
            autoAllocateSuspendLimitOrder = "2";
        }

        String manageBreakevenActiongResult = stopLossSwitch.isChecked() && limitSwitch.isChecked() ? "3" : autoAllocateSuspendLimitOrder;
        String limitType = autoStopLimit ? "2" : "0";
        String limitAction = autoStopLimit ? getAtQuoteAtMarketCode() : "0";
        // openAtQuoteInt comes from guaranteedSwitch, while the boolean argument below comes from
        // guaranteeSwitch.
        String openAtQuoteInt = guaranteedSwitch.isChecked() ? "1" : "0";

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
        // Analytics run after openPosition and only when both market and marketName are set. A
        // failure in the custom event is swallowed.
        if (market != null && marketName != null) {
            Bundle params = new Bundle();
            String description = "Market " + (isLong ? "Buy" : "Sell") + " : " + marketName + " - " + market.getMarketID();
            params.putString("content_type", description);

            App.getFirebaseAnalyticsInstance().logEvent("select_item", params);

            try {
                Map<String, String> params2 = new HashMap<>();
                params2.put("Market", marketName);
                params2.put("Stake", amount);
                params2.put("Direction", isLong ? "BUY" : "SELL");
                App.logCustomEvent("M Position Opened", params2);
            }catch(Exception ex){

            }
        }
    }

    private boolean isDarkMode(){
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * True for both large and xlarge screen sizes.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadChart(){
        // chartLoaded is set before loading, so repeated calls do not reload the page. An empty
        // chartUrl returns without setting it, so a later call can still load.
        if(chartLoaded) return;
        if(chartUrl.equals("")) {
            Log.d("chart", "empty, load next");
            return;
        }
        chartLoaded = true;
        ToggleableScrollWebView webView = (ToggleableScrollWebView) findViewById(R.id.chart_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Remote WebView debugging is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webSettings.setDomStorageEnabled(true);

        webView.setScrollEnabled(false);

        // Android 6.0 renders the chart in software
        if (Build.VERSION.RELEASE.equals("6.0")) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        findViewById(R.id.loading_progress_chart).setVisibility(View.VISIBLE);

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                try {
                    cm.message();
                    cm.lineNumber();
                    cm.sourceId();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // Returning true consumes console messages. The values read above are discarded.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner is hidden once progress reaches 100.
                if (newProgress >= 100){
                    findViewById(R.id.loading_progress_chart).setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("pribeza", "Error: " + description);
                // Clearing the flag lets the next connected event in close-order mode call
                // loadChart again.
                chartLoaded = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("pribeza", "Processing webview url click...");
                // Clicked links load in this same view, with "ChartRMV1" replaced by "stx-phone".
                // The request-based overload below loads the URL unchanged.
                view.loadUrl(url.replace("ChartRMV1", "stx-phone"));
                return true;
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                Log.e("pribeza", "Error: " + rerr.getDescription().toString());
                // This forwards to the older callback, so either error path clears chartLoaded. On
                // newer platforms this callback also fires for failing subresources, not just the
                // main page.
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
}

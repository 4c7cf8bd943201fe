package com.pribeza.finsamobile;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.MarketInfo;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.OpenBetsOrder;
import com.pribeza.finsamobile.rest.models.OpenBetsOrderOuter;
import com.pribeza.finsamobile.rest.models.OpeningOrder;
import com.pribeza.finsamobile.rest.models.SignalDPOrderResponse;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.PriceUtil;
import com.pribeza.finsamobile.util.RealmProvider;
import com.pribeza.finsamobile.util.ToastWrapper;
import com.pribeza.finsamobile.util.ToggleableScrollWebView;
import com.pribeza.finsamobile.util.TradingManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kyleduo.switchbutton.SwitchButton;

import bus.EventDispatcher;
import drawable.DrawableTint;
import events.MarketsUpdatedEvent;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.sentry.q1_2;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Timer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import textview.TextViewStyler;

/** Detail screen for a single market:
 *  live prices, watchlist, order entry and the embedded chart.
 *  Also used to amend or close positions and orders.
 */
public class MarketDetailActivity extends ConnectionAwareActivity {
    /**
     * Compared with priceMode to choose the ask over the bid.
     */
    private static int askPriceMode = 1;
    private EditText amendLimitEdit;
    private EditText amendStopEdit;
    private EditText limitPriceInput;
    private RelativeLayout actionButtonContainer;
    private SwitchButton orderSwitch;
    private SwitchButton hedgeSwitch;
    private SwitchButton stopLossSwitch;
    private SwitchButton limitSwitch;
    private SwitchButton guaranteeSwitch;
    private SwitchButton guaranteedSwitch;
    private OpenBet openBet;
    private OpeningOrder openingOrder;
    private String marketName;
    private SignalDPOrderResponse signalDpOrderResponse;
    RealmConfiguration realmConfig;
    Realm realm;
    private TextView askPriceView;
    private TextView askView;
    private TextView highView;
    private TextView lowView;
    private RecyclerView marginTierList;
    LocalDateTime lastUpdateTime;
    private Menu optionsMenu;
    private TextView dailyChangeView;
    private TextView buyResultText;
    private TextView openInterestText;
    long quoteId;
    private TextView limitLabel;
    Market market;
    private TextView stopLabel;
    private TextView spreadView;
    private TextView minStakeText;
    private Button buyButton;
    long marketId;
    private Button decreaseButton;
    private ImageButton expandButton;
    Context context;
    private ImageButton collapseButton;
    private EditText stakeInput;
    DecimalFormat priceFormat;
    private EditText priceInput;
    private EditText hedgeStakeInput;
    int MODE_BASIC = 1;
    int MODE_SWITCHED = 2;
    int MODE_LIMIT_ORDER = 4;
    int MODE_OPEN_ORDER = 5;
    int orderType = 1;
    boolean hasWatchlist = false;
    boolean isLoading = false;
    boolean allowAutoFill = true;
    boolean allowGtdsStops = true;
    boolean amendPosition = false;
    boolean amendOrder = false;
    private String selectedId = "";
    private double tradeAmount = 0.0;
    private double orderAmount = 0.0;
    private boolean deletePosition = false;
    private boolean signalOrder = false;
    private boolean signalDpOrder = false;
    private Timer refreshTimer = new Timer();
    private boolean isSimpleMode = false;
    private boolean shouldStartPriceUpdates = true;
    /**
     * A priceMode other than askPriceMode makes every entry price use the bid.
     */
    private int priceMode = MarketDetailActivity.defaultPriceMode;
    double lastPrice = 0.0;

    // Price that profit and loss distances are measured from.
    double getEntryPrice() {
        // Only a Buy order being amended takes its entry from the order itself: the limit price
        // first, then the stop price, with "-" meaning the level is unset. A Sell order, or a Buy
        // order with neither level set, falls through to the checks below.
        if (amendOrder && openingOrder.getDirection().equals("Buy")) {
            if (!openingOrder.getLimitOrderPrice().equals("-")) {
                return Double.parseDouble(openingOrder.getLimitOrderPrice());
            }
            if (!openingOrder.getStopOrderPrice().equals("-")) {
                return Double.parseDouble(openingOrder.getStopOrderPrice());
            }
        }
        if (amendPosition) {
            return openBet.getOpeningPrice();
        }
        // In order mode the typed price is the entry, so a decimal comma such as "1,2345" is read
        // as 1.2345.
        if (orderSwitch.isChecked()) {
            return PriceUtil.parsePrice(getNormalizedText(priceInput).replace(",", "."));
        }
        // Otherwise the live quote is used: the ask when priceMode equals askPriceMode, and the
        // bid in every other case.
        if (priceMode == askPriceMode) {
            return Double.parseDouble(getAskPrice());
        }
        return Double.parseDouble(getBidPrice());
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Only the key release is routed to onBackPressed, so one press shows the discard dialog
        // once. The event still goes on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            onBackPressed();
        }
        return super.dispatchKeyEvent(event);
    }

    void loadMarketInfo(long marketId) {
        App.getStringsFromCompanion().getLocalizedStrings().getMarketInfo(PreferencesManager.getAccessToken(),
                String.valueOf(marketId), TradingManager.getDefaultPlatformId())
                .enqueue(new Callback<MarketInfo>() {
                    @Override
                    public void onResponse(@NonNull Call<MarketInfo> call, @NonNull Response<MarketInfo> response) {
                        if (!response.isSuccessful()) {
                            ToastWrapper.makeText(MarketDetailActivity.this, "Failed to load market detail.", Toast.LENGTH_SHORT).show();
                            Log.e("pribeza", response.message() + "");
                            return;
                        }

                        MarketInfo marketInfo = response.body();

                        String spreads = String.valueOf(marketInfo.getSpreads());
                        String expiry = String.valueOf(marketInfo.getContractMonthTag());

                        ((TextView) findViewById(R.id.expiry_date)).setText(expiry.contains("Rolling") ? expiry : String.valueOf(marketInfo.getExpiryDate()));
                        ((TextView) findViewById(R.id.market_margin)).setText(String.valueOf(marketInfo.getMargin()));
                        // A "%" suffix is stripped, so "5%" stores 5.0. A null or unparsable
                        // margin stores 0.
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

                        refreshPriceField(MarketDetailActivity.this, marketInfo.getTierInfo());
                        // A spreads value of "0" leaves the profit text as it was.
                        if (!spreads.equals("0")) {
                            getProfitText(MarketDetailActivity.this).setText(spreads);
                        }
                        ((TextView) findViewById(R.id.spreads_pnl)).setText(spreads.contains("%") ? spreads : "N/A");
                        ((TextView) findViewById(R.id.point_value)).setText(String.valueOf(marketInfo.getBetPer()));


                        // Expects at least two comma-separated parts. "1,500" is shown as "1 500".
                        if (marketInfo.getMinMaxStake() != null)
                            ((TextView) findViewById(R.id.min_max_stake)).setText(marketInfo.getMinMaxStake().split(",")[0]
                                    + " " + marketInfo.getMinMaxStake().split(",")[1]);

                        // Each "& " separator starts a new line, so two sessions show on two
                        // lines.
                        if (marketInfo.getTradeSession() != null)
                            ((TextView) findViewById(R.id.session_times)).setText(marketInfo.getTradeSession().replace("& ", "\n"));
                        else q1_2.g("TradeSession Null, Market Name: " + marketInfo.getName());

                    }

                    @Override
                    public void onFailure(Call<MarketInfo> call, Throwable t) {
                        ToastWrapper.makeText(MarketDetailActivity.this, "Failed to load market detail.", Toast.LENGTH_SHORT).show();
                        Log.e("pribeza", t.getMessage() + "");
                    }
                });
    }

    double getSpread() {
        // Absolute, so the order of ask and bid does not matter. Ask 1.2345 and bid 1.2340 with 4
        // decimals give 0.0005.
        double abs = Math.abs(Double.parseDouble(getAskPrice()) - Double.parseDouble(getBidPrice()));
        try {
            return TradingManager.round(abs, Integer.parseInt(market.getPrcGenDecimalPlaces()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return abs;
        }
    }

    public String getNormalizedText(TextView view) {
        return view.getText().toString().replace(",", ".");
    }

    double calculateLimitStake() {
        // In order mode the spread is not deducted and orderAmount replaces tradeAmount.
        double spread = orderSwitch.isChecked() ? 0.0 : getSpread();
        // Example: amount 100, BetPer 1, spread 2, DisplayBetPer 1 gives a stake of (100*1-2)/1 =
        // 98.
        double stake = ((orderSwitch.isChecked() ? orderAmount : tradeAmount) * Double.parseDouble(market.getBetPer()) - spread)
                / parseDouble(market.getDisplayBetPer());
        // When amending, the stake becomes the distance from the opening price to the trigger
        // price. It is positive when the limit lies on the profit side of a Buy and is negated for
        // a Sell.
        if (amendPosition) {
            double triggerPrice = calculateTriggerPrice(getBidPrice(), getAskPrice(), openBet.getDirection(), "ourQuote",
                    market.getDisplayBetPer(), stake, "limit", market.getPrcGenDecimalPlaces(), market.getPrcGenFractionalPrice());
            int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
            stake = TradingManager.round((triggerPrice - openBet.getOpeningPrice()) * (openBet.getDirection().equals("Buy") ? 1 : -1)
                    / parseDouble(market.getDisplayBetPer()), decimalPlaces);
        }
        // Rounds to two decimals with half-even ties, e.g. 98.456 -> 98.46.
        return Math.rint(stake * 100.0) / 100.0;
    }

    double calculateStopStake() {
        // Unlike the limit stake, the spread is always added here, even in order mode.
        double spread = getSpread();
        double gslDistance = parseDouble(market.getGSLDis());
        double amount = (orderSwitch.isChecked() ? orderAmount : tradeAmount) * Double.valueOf(market.getBetPer()) + spread;
        // A guaranteed stop uses the GSL distance. When IsGSLPercent is "1" it is a percent of the
        // mid price: ask 101, bid 99, GSL 5 and spread 2 give 100*0.05+2 = 7. Otherwise it is GSL
        // points * BetPer + spread. Either result is divided by DisplayBetPer.
        double stake = (guaranteeSwitch.isChecked()
                ? market.getIsGSLPercent().equals("1")
                ? (parseDouble(getAskPrice()) + parseDouble(getBidPrice())) / 2.0 * (gslDistance / 100.0) + spread
                : gslDistance * parseDouble(market.getBetPer()) + spread : amount) / parseDouble(market.getDisplayBetPer());
        if (amendPosition) {
            double triggerPrice = calculateTriggerPrice(getBidPrice(), getAskPrice(), openBet.getDirection(), "ourQuote",
                    market.getDisplayBetPer(), stake, "stop", market.getPrcGenDecimalPlaces(), market.getPrcGenFractionalPrice());
            int decimalPlaces = Integer.parseInt(market.getPrcGenDecimalPlaces());
            // The sign is the reverse of the limit case, so a stop below the opening price of a
            // Buy gives a positive distance.
            stake = TradingManager.round((triggerPrice - openBet.getOpeningPrice()) * (openBet.getDirection().equals("Buy") ? -1 : 1)
                    / parseDouble(market.getDisplayBetPer()), decimalPlaces);
        }
        return Math.rint(stake * 100.0) / 100.0;
    }

    @Override
    public void onBackPressed() {
        // Read as (!amendOrder && !amendPosition) || buttons hidden. A new trade, or an amend with
        // the action buttons hidden, exits at once with the transitions passed in the intent. Only
        // a visible amend asks before discarding.
        if (!amendOrder && !amendPosition || actionButtonContainer.getVisibility() != View.VISIBLE) {
            finish();
            overridePendingTransition(getIntent().getIntExtra("anim id in", 2130772000),
                    getIntent().getIntExtra("anim id out", 2130771999));
            return;
        }
        MarketDetailActivity activity = this;
        new AlertDialog.Builder(context, 2132017496).setTitle("Discard changes?")
                .setMessage("No changes will be made.").setCancelable(true).setNegativeButton("Cancel", null)
                .setPositiveButton("Ok", (dialog, which) -> activity.finish()).create().show();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        try {
            View view = (ToggleableScrollWebView) findViewById(2131363347);
            // A View can have only one parent: addView throws IllegalStateException unless the
            // chart is first removed from its current container.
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
        marketId = getIntent().getLongExtra("selected_market", 0L);
        amendPosition = getIntent().getBooleanExtra("amend_position", false);
        amendOrder = getIntent().getBooleanExtra("amend_order", false);
        deletePosition = getIntent().getBooleanExtra("delete_position", false);
        signalOrder = getIntent().getBooleanExtra("signal_order", false);
        // The assignment stores the flag, and the JSON is parsed only when the flag is true.
        if (signalDpOrder = getIntent().getBooleanExtra("signaldp_order", false)) {
            String stringExtra = getIntent().getStringExtra("signaldp_order_json");
            signalDpOrderResponse = (SignalDPOrderResponse) new Gson()
                    .fromJson(stringExtra, new TypeToken<SignalDPOrderResponse>() {}.getType());
        }
        selectedId = getIntent().getStringExtra("selected_id");
        boolean isDelete = deletePosition;
        // Deleting or amending starts no live price updates.
        if (isDelete || amendPosition || amendOrder) {
            shouldStartPriceUpdates = false;
        }
        if (isDelete) {
            marketName = getIntent().getStringExtra("selected_market_name");
        }
        realm = Realm.getInstance(realmConfig = RealmProvider.getConfiguration(this));
        setSupportActionBar((Toolbar) findViewById(2131363101));
        getSupportActionBar().t(false);
        getSupportActionBar().s(true);
        initLayout();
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
        limitPriceInput = (EditText) findViewById(2131362254);
        buyResultText = (TextView) findViewById(2131363321);
        openInterestText = (TextView) findViewById(2131363309);
        limitLabel = (TextView) findViewById(2131363307);
        stopLabel = (TextView) findViewById(2131363320);
        orderSwitch = (SwitchButton) findViewById(2131363007);
        hedgeSwitch = (SwitchButton) findViewById(2131363004);
        stopLossSwitch = (SwitchButton) findViewById(2131363017);
        limitSwitch = (SwitchButton) findViewById(2131363020);
        guaranteeSwitch = (SwitchButton) findViewById(2131363018);
        guaranteedSwitch = (SwitchButton) findViewById(2131363019);
        TextViewStyler.apply(askPriceView);
        TextViewStyler.apply(askView);
        TextViewStyler.apply((TextView) findViewById(2131363109));
        // Demo accounts trade in "DMD" instead of "USD"
        if (!PreferencesManager.isDemoAccount()) {
            // Live accounts drop the whole currency list once it holds "DMD". Demo accounts swap
            // "USD" for "DMD" only while "USD" is present.
            if (TradingManager.currencies.contains("DMD")) {
                TradingManager.currencies.clear();
            }
        } else if (TradingManager.currencies.contains("USD")) {
            TradingManager.currencies.remove("USD");
            if (!TradingManager.currencies.contains("DMD")) {
                TradingManager.currencies.add("DMD");
            }
        }
        selectOrderType(orderType);
        setupOrderControls();
        MarketDetailActivity activity = this;
        findViewById(2131362635)
                .setOnClickListener(view -> activity.showInfoPopup(view,
                "The total value of a position, calculated by multiplying the size by the markets price."));
        findViewById(2131362139)
                .setOnClickListener(view -> activity.showInfoPopup(view, "A fee charged by the broker for conducting a trade."));
        findViewById(2131362681)
                .setOnClickListener(view -> activity.showInfoPopup(view,
                "A measure of the smallest price move in a currency pair, showing the change in value."));
        try {
            if (amendOrder) {
                // A null order or position reaching the calls below ends in the
                // NullPointerException branch.
                openingOrder = TradingManager.openOrders.get(selectedId);
                FirebaseCrashlytics.getInstance().setCustomKey("Order ID", openingOrder.getOrderID());
            }
            if (amendPosition || deletePosition) {
                // When a stop type exists, an order is built from the position's own levels. "-"
                // becomes "0", type "T" marks it trailing, and it ends with the position's order
                // ID.
                if ((openBet = TradingManager.openPositions.get(selectedId)).getStopType() != null) {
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
                FirebaseCrashlytics.getInstance().setCustomKey("Position ID", openBet.getPositionID());
            }
        } catch (IndexOutOfBoundsException e) {
            ToastWrapper.makeText(this, getString(2131952133), Toast.LENGTH_SHORT).show();
            finish();
            return;
        } catch (NullPointerException e) {
            ToastWrapper.makeText(this, getString(2131952151), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("has_logout", true);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        try {
            // The locale override is best effort, and failures are only printed.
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
        // The watchlist flag needs this market linked to the current username and to the current
        // watchlist name.
        if (realm.where(Market.class).equalTo("MarketID", Long.valueOf(marketId)).equalTo("users.username", PreferencesManager.getUsername())
                .equalTo("users.watchlist", PreferencesManager.getWatchlistName()).count() != 0L) {
            hasWatchlist = true;
        }
        initMarketData();
        // Account type 1 loads details from one endpoint. All other types use the CFD endpoint.
        if (PreferencesManager.getAccountType() == 1) {
            App.getStringsFromCompanion().getLocalizedStrings()
                    .getMarketDetailsWithMarketID(PreferencesManager.getAccessToken(), String.valueOf(marketId),
                    TradingManager.getDefaultPlatformId()).enqueue(new MarketDetailsCallback(this));
        } else {
            App.getStringsFromCompanion().getLocalizedStrings()
                    .getMarketDetailsWithMarketIDCFD(PreferencesManager.getAccessToken(), String.valueOf(marketId),
                    TradingManager.getDefaultPlatformId()).enqueue(new MarketDetailsCfdCallback(this));
        }
        Market currentMarket = market;
        // No price format is set when BetPer or DisplayBetPer is "0". Stakes are divided by
        // DisplayBetPer.
        if (currentMarket != null && !currentMarket.getBetPer().equals("0") && !market.getDisplayBetPer().equals("0")) {
            StringBuilder builder = new StringBuilder("0");
            if (market.getPrcGenDecimalPlaces().equals("")) {
                builder = new StringBuilder("0");
            }
            // The builder starts with one zero and the loop adds one fewer than the decimal
            // places. 3 places give "0.000", while 1 place or an empty value give "0.0".
            for (int i = market.getPrcGenDecimalPlaces().equals("") ? 0
                    : Integer.parseInt(market.getPrcGenDecimalPlaces()) - 1; i > 0; i--) {
                builder.append("0");
            }
            priceFormat = new DecimalFormat("0." + builder);
            updatePriceFormatViews();
        }
        if (shouldStartPriceUpdates) {
            startPriceUpdates(marketId);
        }
        setupChart();
        // Basic and switched modes always force order type 1.
        if (getCurrentMode() == MODE_BASIC || getCurrentMode() == MODE_SWITCHED) {
            isSimpleMode = true;
            orderType = 1;
            selectOrderType(1);
        }
        updateOrderPanel();
        // The action button colour follows the mode. Delete is red, amend is blue, and both use
        // the accent colour when default colours are off. A plain new trade is grey, and autofill
        // is off in every case.
        if (!amendPosition && !amendOrder) {
            if (deletePosition) {
                allowAutoFill = false;
                String color = useDefaultColors() ? "#f13335" : PreferencesManager.getAccentColor();
                ((GradientDrawable) findViewById(2131362067).getBackground()).setColor(Color.parseColor(color));
            } else {
                allowAutoFill = false;
                ((GradientDrawable) findViewById(2131362067).getBackground()).setColor(Color.parseColor("#9a9a9a"));
            }
        } else {
            allowAutoFill = false;
            String color = useDefaultColors() ? "#0080c0" : PreferencesManager.getAccentColor();
            ((GradientDrawable) findViewById(2131362067).getBackground()).setColor(Color.parseColor(color));
        }
        App.getAnalytics().setCurrentScreen(this, getClass().getSimpleName(), null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        getMenuInflater().inflate(2131689481, menu);
        // Only a new trade gets the tinted icons. Amend and delete hide the item instead.
        if (!amendOrder && !amendPosition && !deletePosition) {
            Drawable drawable = DrawableTint.wrap(menu.findItem(2131361882).getIcon());
            DrawableTint.setTint(drawable, Color.parseColor(PreferencesManager.getToolbarIconColor()));
            menu.findItem(2131361882).setIcon(drawable);
            Drawable drawable1 = DrawableTint.wrap(menu.findItem(2131361855).getIcon());
            DrawableTint.setTint(drawable1, Color.parseColor(PreferencesManager.getToolbarIconColor()));
            menu.findItem(2131361855).setIcon(drawable1);
        } else {
            menu.findItem(2131361882).setVisible(false);
        }
        // A market on the watchlist shows a different icon on this item.
        if (hasWatchlist) {
            this.optionsMenu.findItem(2131361870).setIcon(2131231768);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Updates stop first, so the prices saved below are not overwritten while the transaction
        // runs.
        stopPriceUpdates();
        super.onDestroy();
        try {
            MarketDetailActivity activity = this;
            // Store the last known prices with the market
            realm.executeTransaction(transactionRealm -> {
                Market currentMarket = activity.market;
                if (currentMarket != null) {
                    currentMarket.setAsk(String.valueOf(activity.getAskPrice()));
                    activity.market.setBid(String.valueOf(activity.getBidPrice()));
                    activity.market.setDailyChange(activity.getNormalizedText(activity.dailyChangeView));
                }
            });
            EventDispatcher.getDefault().post(new MarketsUpdatedEvent());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The realm is closed only after the transaction above has used it, and only when it is
        // still open.
        Realm openRealm = realm;
        if (openRealm != null && !openRealm.isClosed()) {
            realm.close();
        }
        if (EventDispatcher.getDefault().isRegistered(this)) {
            EventDispatcher.getDefault().unregister(this);
        }
        Timer timer = refreshTimer;
        if (timer != null) {
            timer.cancel();
        }
        cleanUp();
    }
}

package com.pribeza.finsamobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import app.adapter.MarginTierAdapter;
import dialog.LoadingDialog;
import com.pribeza.finsamobile.pricing.PriceConnectionHandler;
import com.pribeza.finsamobile.rest.models.ClientWebOptionInfoResponse;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.OpeningOrder;
import com.pribeza.finsamobile.rest.models.SignalDPOrderResponse;
import com.pribeza.finsamobile.rest.models.User;
import com.pribeza.finsamobile.util.DecimalInputFilter;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.ToastWrapper;
import com.pribeza.finsamobile.util.TradingManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.T_2;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows a single market and lets the user trade it, manage its alerts,
 * its watchlist entry and the default order settings.
 */
public class MarketDetailActivity extends ConnectionAwareActivity{

    private OpeningOrder openingOrder;
    private ClientWebOptionInfoResponse webOptionInfo;



    // Menu
    private Menu optionsMenu;


    Timer refreshTimer;

    // Market
    Context context;
    Market market = null;
    private RecyclerView marginTierList;
    private MarginTierAdapter listAdapter;
    int selectedMode = 1;
    int MODE_LIMIT_ORDER = 4;
    int MODE_OPEN_ORDER = 5;
    boolean hasWatchlist = false;

    long quoteId;
    T_2 realmConfig;
    Realm realm;
    long marketId;
    private String marketName;

    boolean allowAutoFill = true;
    boolean autoFillMode = false;

    private Timer stopTimer = new Timer();



    private boolean allowClose = true;

    private int currentColorIndex = defaultColorIndex;

    ProgressDialog progressDialog;
    boolean isHedged = false;
    private Button decreaseButton;

    private SignalDPOrderResponse signalOrder;
     boolean bidAskLoaded = false;


    LoadingDialog loadingDialog;


    double lastPrice = 0.0;
    LocalDateTime lastUpdateTime;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation follows the same path as the back button.
                onBackPressed();
                return true;
            case R.id.action_edit: {
                Intent intent = new Intent(this, ManageAlertActivity.class);
                // The result comes back under request code 2332.
                intent.putExtra("selected_market", market.getMarketID());
                startActivityForResult(intent, 2332);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_to_down);
                return true;
            }

            case R.id.action_favorite:{
                // The pending icon is shown until the request answers. On the add path each
                // failure branch puts back the plain icon and success sets the selected one.
                optionsMenu.findItem(R.id.action_favorite).setIcon(R.drawable.favorite_large_pending);
                // Add or remove is chosen from the local hasWatchlist flag, not by asking the
                // server.
                if (hasWatchlist) {
                    App.getStringsFromCompanion().getLocalizedStrings().removeWatchlist(PreferencesManager.getAccessToken(),PreferencesManager.getSelectedWatchlist(), String.valueOf(market.getMarketID())).enqueue(new WatchlistRemoveCallback(this));
                }
                else {
                    App.getStringsFromCompanion().getLocalizedStrings().addWatchlist(PreferencesManager.getAccessToken(),PreferencesManager.getSelectedWatchlist(), String.valueOf(market.getMarketID())).enqueue(new Callback<com.pribeza.finsamobile.rest.models.Response>() {
                        @Override
                        public void onFailure(Call<com.pribeza.finsamobile.rest.models.Response> call, Throwable t) {
                            ToastWrapper.makeTextWithDuration(context, "Failed to add. Please try again.", Toast.LENGTH_SHORT).show();
                            getOptionsMenu(MarketDetailActivity.this).findItem(R.id.action_favorite).setIcon(R.drawable.favorite_large);
                        }

                        @Override
                        public void onResponse(Call<com.pribeza.finsamobile.rest.models.Response> call, Response<com.pribeza.finsamobile.rest.models.Response> response) {
                            if (response.isSuccessful()) {
                                // A successful HTTP response with status -1 means the watchlist
                                // limit was reached. Nothing is stored in that case.
                                if (response.body().getStatus() == -1) {
                                    ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "You have reached the limit for the number of market you can add. Please remove some and try again.", Toast.LENGTH_SHORT).show();
                                } else {

                                    // Watchlist was added, store it with the market
                                    if (realm.i0()) {
                                        realm.p();
                                    }
                                    realm.x1(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // Locate the stored market by its ID
                                            Market marketObj = realm.J1(Market.class).j("MarketID", marketId).n();
                                            // The market is not stored yet, so the icon is reset
                                            // and hasWatchlist stays false. The next tap tries to
                                            // add again.
                                            if (marketObj == null) {
                                                ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "Please wait while market is loading..", Toast.LENGTH_SHORT).show();
                                                getOptionsMenu(MarketDetailActivity.this).findItem(R.id.action_favorite).setIcon(R.drawable.favorite_large);
                                                return;
                                            }
                                            User newUser = new User(PreferencesManager.getUsername(), 0, PreferencesManager.getSelectedWatchlist());
                                            marketObj.getUsers().add(newUser);

                                            // Prices are copied only when the view shows a real
                                            // price. Commas become dots, so "1,2345" is stored as
                                            // "1.2345".
                                            if (!getTextValue(getBidPriceView(MarketDetailActivity.this)).equals("N/A")) {
                                                marketObj.setBid(getTextValue(getBidPriceView(MarketDetailActivity.this)).replace(",", "."));
                                                marketObj.setAsk(getTextValue(getAskPriceView(MarketDetailActivity.this)).replace(",", "."));
                                                // The daily change is filled from the result label
                                                // only when the market still reports "0.0". An empty
                                                // label stores "0.0".
                                                if (market.getDailyChange().equals("0.0")) {
                                                    if (!getTextValue(getResultLabel(MarketDetailActivity.this)).equals("")) {
                                                        marketObj.setDailyChange(getTextValue(getResultLabel(MarketDetailActivity.this)).replace(",", "."));
                                                    } else {
                                                        marketObj.setDailyChange("0.0");
                                                    }
                                                }
                                                // Sign bit set: negative values, including -0.0
                                                if (Double.doubleToRawLongBits(parseScaledPrice(MarketDetailActivity.this, market.getDailyChange())) < 0L) {
                                                    getResultLabel(MarketDetailActivity.this).setTextColor(Color.parseColor("#c23a3e"));
                                                } else {
                                                    // Zero and positive changes are shown in blue.
                                                    getResultLabel(MarketDetailActivity.this).setTextColor(Color.parseColor("#1e81c5"));
                                                }

                                            }
                                            marketObj.setOrder(PreferencesManager.nextOrderNum());
                                            // The flag flips only after the market was stored.
                                            // From then on, the favourite action removes instead
                                            // of adding.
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

                // This returns before the request completes. The outcome only changes the icon
                // later, in the callbacks.
                return true;
            }
            case R.id.action_settings:{
                // Settings open only when closing is allowed and the web options have loaded.
                // Otherwise the user gets the toast below.
                if (allowClose && webOptionInfo != null){
                    App.logScreenView("M Market Settings", MapFactory.singletonMap("Market", marketName));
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

                    // stripTrailingZeros then toPlainString shows 5.00 as "5" and 10.00 as "10".
                    // Using stripTrailingZeros alone would give 1E+1 for 10.00.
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

                    // The click listener is set on the positive button itself, which replaces the
                    // dialog's default close-on-click. The dialog therefore closes only through
                    // the dismiss call after validation passes. Out-of-range or unparsable input
                    // keeps it open with a toast.
                    alertDialog.setOnShowListener(dialog -> {
                        Button button = alertDialog.i(DialogInterface.BUTTON_POSITIVE);
                        button.setOnClickListener(v -> {
                            // Parse and save the option data
                            try {
                                // An empty or malformed field throws NumberFormatException here.
                                // It is caught below before any field of webOptionInfo has been
                                // changed.
                                BigDecimal orderStake = new BigDecimal(defaultStake.getText().toString());
                                BigDecimal dealStake = new BigDecimal(defaultDealStake.getText().toString());
                                // Bounds are inclusive. A stake equal to the minimum or to the web
                                // maximum is accepted. Both stakes must be in range or nothing is
                                // saved.
                                if (orderStake.compareTo(webOptionInfo.getWebMaxStake()) > 0 ||
                                        orderStake.compareTo(getMinStake()) < 0 ||
                                        dealStake.compareTo(webOptionInfo.getWebMaxStake()) > 0 ||
                                        dealStake.compareTo(getMinStake()) < 0
                                ) {
                                    ToastWrapper.makeTextWithDuration(MarketDetailActivity.this, "value must be in range", Toast.LENGTH_LONG).show();

                                } else {
                                    // Order hedge, order stake and order guarantee changes lead to
                                    // saveWebOptions(1). Deal hedge, deal stake and one-click
                                    // changes lead to saveWebOptions(0). When both groups changed,
                                    // both calls run, the 0 call first. With no change neither
                                    // runs, but defaults are still restored and the dialog closes.
                                    boolean needFullSync = false;
                                    boolean needSync = false;
                                    if (webOptionInfo.isOrderAlwayHedge() != alwaysHedgeSwitch.isChecked()) {
                                        webOptionInfo.setOrderAlwayHedge(alwaysHedgeSwitch.isChecked());
                                        needSync = true;
                                    }
                                    // BigDecimal.equals also compares scale. A stored 5 and typed
                                    // "5.00" count as different, so such an edit still marks the
                                    // order settings for sync.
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

                    defaultDealStake.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // These are live hints only. Empty text reports "value required", and
                            // text BigDecimal cannot parse, such as ".", reports "invalid value".
                            // Save re-checks the values independently.
                            try {
                                if (s.toString().equals("")) {
                                    defaultDealStake.setError("value required");
                                } else {
                                    BigDecimal cur = new BigDecimal(s.toString());
                                    if (cur.compareTo(getClientOptionInfo(MarketDetailActivity.this).getWebMaxStake()) > 0
                                            || cur.compareTo(getMinStakeValue(MarketDetailActivity.this)) < 0
                                    ) {
                                        // Bounds are shown without trailing zeros or exponent
                                        // form, for example "1" and "500".
                                        defaultDealStake.setError(String.format("value must be larger or equal to %s and value must be less or equal to %s", getMinStakeValue(MarketDetailActivity.this).stripTrailingZeros().toPlainString(),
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
                                            || cur.compareTo(getMinStakeValue(MarketDetailActivity.this)) < 0
                                    ) {
                                        defaultStake.setError(String.format("value must be larger or equal to %s and value must be less or equal to %s", getMinStakeValue(MarketDetailActivity.this).stripTrailingZeros().toPlainString(),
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

                    alertDialog.m(view);
                    alertDialog.show();
                }
                else {
                    ToastWrapper.makeText(this, "Unable to load web option. Please try again later.");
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
        // The handler instance can be null, so pausing is skipped then.
        if (PriceConnectionHandler.instance!= null )
            PriceConnectionHandler.instance.setPaused(true);
        // The time of every pause is stored in milliseconds since the epoch.
        PreferencesManager.setTimeoutStart(new Date().getTime());
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!G8.c_2.d().k(this)) {
            G8.c_2.d().q(this);
        }
        // Unpausing and reconnecting happen only when a handler exists and is not connected.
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
        if (G8.c_2.d().k(this)) {
            G8.c_2.d().s(this);
        }
        // A cancelled Timer cannot schedule again, since java.util.Timer throws
        // IllegalStateException. Nulling the field marks that state, and the null check keeps a
        // later onStop from cancelling twice.
        if(stopTimer != null) {
            stopTimer.cancel();
            stopTimer = null;
        }


    }

    /**
     * Any exception while dismissing is printed and sent to Crashlytics instead of propagating. A
     * missing or hidden dialog is a no-op.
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
        // If focus is not in an EditText, focus moves to the decrease button first. The window
        // token used below is taken from that button.
        if (getCurrentFocus() == null || !(( getCurrentFocus()) instanceof EditText)) {
            decreaseButton.requestFocus();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(decreaseButton.getWindowToken(), 0);
        }
        // Keeps the soft keyboard hidden when the window regains focus, not just for this moment.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    class ReferralPollTask extends TimerTask {
        private final String sessionKey;
        private final String userToken;
        private final String orderId;
        private final String referralCode;
        private final String redirectTarget;
        private final String statusText;
        private final boolean hedgeEnabled;
        private final boolean guaranteeEnabled;

        /**
         * The parameter order differs from the field order. userToken comes before sessionKey, and
         * hedgeEnabled before statusText, so positional callers must follow this signature.
         */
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
            // delivers the callback on the Android main thread. market must be non-null when the
            // task fires.
            App.getStringsFromCompanion().getLocalizedStrings().pollReferral(
                    sessionKey,
                    userToken,
                    orderId,
                    String.valueOf(market.getMarketID())
            ).enqueue(new PollReferralCallback(ReferralPollTask.this));
        }

        /**
         * Closes the loading dialog and returns RESULT_OK with has_trade=true to the caller, then
         * finishes this screen. If showing the message throws, a generic "Trade Executed" toast is
         * shown in its place.
         */
        private void showResultAndFinish(Context c, String message) {
            try {
                ToastWrapper.makeTextWithDuration(c, message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                ToastWrapper.makeTextWithDuration(c, "Trade Executed", Toast.LENGTH_LONG).show();
            }
            ToastWrapper.makeTextWithDuration(c, message, Toast.LENGTH_LONG).show();
            dismissLoadingDialog();
            Intent result = new Intent();
            result.putExtra("has_trade", true);
            setResult(RESULT_OK, result);
            finish();
        }
    }

}

/*
 * Drives MarketDetailActivity under Robolectric against the stub trading and price servers, then
 * checks each result twice: on screen, and by querying the server's REST service directly. Every
 * test starts from logIn, which stores a new session in PreferencesManager and TradingManager and
 * starts the price connection. open builds a ticket for market 1001, and extras switch it to
 * close, amend-order or amend-position mode. loaded waits for a usable ticket; deal, fillOrder and
 * placeOrder then fill it in, while positions and orders read server state so tests compare counts
 * taken before and after. syncPositions and syncOrders copy server state into TradingManager's
 * maps before an amend or close ticket is opened.
 */
package com.pribeza.finsamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.pribeza.finsamobile.rest.models.OpenBet;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

import com.pribeza.finsamobile.pricing.PriceConnectionHandler;
import com.pribeza.finsamobile.rest.models.LoginResponse;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.TradingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.Wait;

/** The trade ticket, opened for a market as the main screen opens it, against the stub trading server. */
@RunWith(RobolectricTestRunner.class)
public class MarketDetailActivityTest {
    @org.junit.Rule public final testsupport.PausesScreens screens = new testsupport.PausesScreens();

    /**
     * Market id sent as the "selected_market" extra on every ticket and expected back in the
     * alerts intent and in the chart URL.
     */
    static final long UK100 = 1001;

    /**
     * Runs before every test, so each one starts with a new access token, currency and default
     * trading setting in PreferencesManager, the login reply in TradingManager, and a price
     * connection under way.
     */
    @Before
    public void logIn() throws Exception {
        Wait.servers();
        Context context = RuntimeEnvironment.getApplication();
        PreferencesManager.init(context);
        // Retrofit's execute() is synchronous, so the session exists before the next line; a
        // failed login leaves body() null and the next line throws, failing the test before it
        // starts.
        LoginResponse login = App.getApiClient().getService().login("demo", "demo123", "127.0.0.1", "", "1").execute().body();
        PreferencesManager.setAccessToken(login.getSID());
        PreferencesManager.setCurrencies(login.getCurrencyCode());
        PreferencesManager.setDefaultTrading(1);
        PreferencesManager.setSelectedWatchlist("My Markets");
        TradingManager.loginResponse = login;
        // The constructed handler is kept in no local; the next line reaches it through the static
        // PriceConnectionHandler.instance and starts connecting, so bid and ask can stream into
        // the ticket.
        new PriceConnectionHandler(true, login.getClientLoginInfo().getLoginID(), "SPREAD", login.getToken(), context);
        PriceConnectionHandler.instance.connectNext();
    }

    /**
     * Builds the ticket intent with the market id, then merges any mode extras; setup() takes the
     * activity through create, start and resume. Passing null opens a plain dealing ticket.
     */
    private ActivityController<MarketDetailActivity> open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketDetailActivity.class).putExtra("selected_market", UK100);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(MarketDetailActivity.class, intent).setup();
    }

    @Test
    public void bidAndAskFollowTheStream() {
        MarketDetailActivity ticket = open(null).get();
        TextView ask = ticket.findViewById(R.id.ask_price_view), bid = ticket.findViewById(R.id.bid_price_view);
        // First wait: a real quote has arrived, so the ask is neither empty nor "0.0".
        assertTrue(Wait.until(() -> ask.getText().length() > 0 && !ask.getText().toString().equals("0.0")));
        String firstAsk = ask.getText().toString(), firstBid = bid.getText().toString();
        // Second wait: either side differs from the first quote, showing that the views keep
        // updating from the stream and don't stop at one price.
        assertTrue(Wait.until(() -> !ask.getText().toString().equals(firstAsk) || !bid.getText().toString().equals(firstBid)));
        assertNotEquals("", bid.getText().toString());
    }

    /**
     * Opens a plain ticket and blocks until it can deal: manual buy mode on, a real ask shown and
     * the client option info loaded. Every dealing and order test starts here.
     */
    private MarketDetailActivity loaded() {
        MarketDetailActivity ticket = open(null).get();
        TextView ask = ticket.findViewById(R.id.ask_price_view);
        // Loaded: the market's details from the server (a market stored by an earlier ticket shows first, in order mode) and
        // the account's default stakes (their reply overwrites the stake field, so a stake typed before it is lost).
        assertTrue(Wait.until(() -> ticket.buyManualMode && ask.getText().length() > 0 && !ask.getText().toString().equals("0.0")
                && MarketDetailActivity.getClientOptionInfo(ticket) != null));
        return ticket;
    }

    private List<OpenBet> positions() throws Exception {
        // Reads open positions straight from the server, not from the app's cache; tests compare
        // its size or look up position ids in it.
        return App.getApiClient().getService().getOpenBets(PreferencesManager.getAccessToken(), "GBP", "1").execute().body().getOpenBets();
    }

    /** Picks the side, types the stake and taps the deal button, confirming the dialog when one shows. */
    private void deal(MarketDetailActivity ticket, int side, String stake) {
        // side is a view id clicked before the stake is typed; callers pass R.id.LimitStopOrders
        // or R.id.buySellTab.
        ticket.findViewById(side).performClick();
        ((EditText) ticket.findViewById(R.id.amount_input)).setText(stake);
        ticket.findViewById(R.id.market_detail_action_button).performClick();
        // After a short pause, only a showing AlertDialog gets its positive button tapped, so an
        // earlier dialog that is already dismissed is skipped and a deal that needs no
        // confirmation goes through untouched.
        Wait.settle(200);
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void buyAndSellDealsOpenPositions() throws Exception {
        // Snapshot taken first, so positions already on the server don't affect the result.
        int before = positions().size();
        MarketDetailActivity buy = loaded();
        deal(buy, R.id.LimitStopOrders, "2");
        // Finishing with RESULT_OK is the ticket's success signal; the refusal tests instead check
        // that the ticket stays open.
        assertTrue(Wait.until(buy::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        MarketDetailActivity sell = loaded();
        // A second, separate ticket on the same market deals through the other tab with a stake of
        // 3.
        deal(sell, R.id.buySellTab, "3");
        assertTrue(Wait.until(sell::isFinishing));
        List<OpenBet> after = positions();
        // Two deals add two positions: for example, 4 before gives 6 after.
        assertEquals(before + 2, after.size());
    }

    @Test
    public void emptyStakeIsRefused() throws Exception {
        int before = positions().size();
        MarketDetailActivity ticket = loaded();
        // The ticket must stop an empty stake: half a second later it is still open and the server
        // has no new position.
        deal(ticket, R.id.LimitStopOrders, "");
        Wait.settle(500);
        assertFalse(ticket.isFinishing());
        assertEquals(before, positions().size());
    }

    @Test
    public void starAndUnstarTheMarket() {
        MarketDetailActivity ticket = loaded();
        // The favourite menu item toggles the watchlist flag; the latest toast text is the
        // assertion message, so a refusal shows its reason in the report.
        shadowOf(ticket).clickMenuItem(R.id.action_favorite);
        boolean added = Wait.until(() -> ticket.hasWatchlist);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), added);
        // Tapping the item again must clear the same flag.
        shadowOf(ticket).clickMenuItem(R.id.action_favorite);
        assertTrue(Wait.until(() -> !ticket.hasWatchlist));
    }

    @Test
    public void opensPriceAlertsAndChart() {
        MarketDetailActivity ticket = loaded();
        shadowOf(ticket).clickMenuItem(R.id.action_edit);
        // The alerts screen is started with the same market id; if the extra were missing,
        // getLongExtra would return its default 0 and fail the check.
        Intent alerts = shadowOf(ticket).getNextStartedActivity();
        assertEquals(ManageAlertActivity.class.getName(), alerts.getComponent().getClassName());
        assertEquals(UK100, alerts.getLongExtra("selected_market", 0));
        // Switching to the chart tab loads a URL whose MID parameter carries the market id, as in
        // "MID=1001".
        ticket.findViewById(R.id.chartTab).performClick();
        android.webkit.WebView chart = ticket.findViewById(R.id.chart_web_view);
        assertTrue(Wait.until(() -> shadowOf(chart).getLastLoadedUrl() != null));
        assertTrue(shadowOf(chart).getLastLoadedUrl().contains("MID=" + UK100));
    }

    @Test
    public void sessionTimeoutAsksForBiometricsThenLogin() {
        // Keeps the controller, not just the activity, so the test can pause and resume it; it
        // doesn't wait for prices because only the session check on resume is under test.
        ActivityController<MarketDetailActivity> controller = open(null);
        MarketDetailActivity ticket = controller.get();
        PreferencesManager.setUseBiometric(true);
        // Pause, then move the timeout start 600_000 ms (ten minutes) back, so that on resume the
        // session has been idle long enough to expire.
        controller.pause();
        PreferencesManager.setTimeoutStart(System.currentTimeMillis() - 600_000);
        controller.resume();
        Wait.settle(300);
        // With biometrics on, the resume adds the androidx biometric prompt fragment, which is
        // found by its tag.
        assertTrue(ticket.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null);
        // Second round with biometrics off: the same timeout must show an expiry dialog instead,
        // and its positive button must start LoginActivity.
        PreferencesManager.setUseBiometric(false);
        controller.pause();
        PreferencesManager.setTimeoutStart(System.currentTimeMillis() - 600_000);
        controller.resume();
        Wait.settle(300);
        android.app.Dialog expired = ShadowDialog.getLatestDialog();
        assertTrue(expired.isShowing());
        ((androidx.appcompat.app.AlertDialog) expired).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.settle(100);
        assertEquals(LoginActivity.class.getName(), shadowOf(ticket).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void simulationShowsMarginAndCost() {
        MarketDetailActivity ticket = loaded();
        // Picks the tab and types a stake of 2 without dealing; the ticket must then show an
        // estimated margin and fill the default-currency stake view.
        ticket.findViewById(R.id.LimitStopOrders).performClick();
        ((EditText) ticket.findViewById(R.id.amount_input)).setText("2");
        TextView margin = ticket.findViewById(R.id.tv_est_margin), notional = ticket.findViewById(R.id.tv_default_currency_stake);
        assertTrue(Wait.until(() -> margin.getText().toString().startsWith("Est. Margin")));
        assertTrue(notional.getText().length() > 0);
    }

    private java.math.BigDecimal savedOrderStake() {
        try {
            // Reads the saved order default stake for market 1001 from the server; the IOException
            // is rethrown as AssertionError, so the method needs no throws clause and can be
            // called inside the Wait.until lambda below.
            return App.getApiClient().getService().getClientWebOptionInfo(PreferencesManager.getAccessToken(), "0", "1", String.valueOf(UK100))
                    .execute().body().getOrderDefaultStake();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void savesDefaultOrderSettings() {
        MarketDetailActivity ticket = loaded();
        assertTrue(Wait.until(() -> MarketDetailActivity.getClientOptionInfo(ticket) != null));
        // Picks a value different from the one saved, so the save is always a change: a saved 7
        // gives "8", and anything else gives "7".
        String stake = savedOrderStake().intValue() == 7 ? "8" : "7";
        shadowOf(ticket).clickMenuItem(R.id.action_settings);
        Wait.settle(100);
        // The settings menu item shows an AlertDialog with a defaultOrderStake field, which its
        // positive button saves.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.defaultOrderStake)).setText(stake);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(() -> !settings.isShowing()));
        // Polls the server until the saved value matches; compareTo ignores scale, so 7.00 matches
        // "7" where equals would not.
        assertTrue(Wait.until(() -> savedOrderStake().compareTo(new java.math.BigDecimal(stake)) == 0));
    }

    /** Fills TradingManager.openBets from the server, as the price stream's account details do. */
    private void syncPositions() throws Exception {
        // A new map drops anything cached before; LinkedHashMap keeps the server's order, keyed by
        // position id.
        TradingManager.openBets = new java.util.LinkedHashMap<>();
        for (OpenBet b : positions()) TradingManager.openBets.put(b.getPositionID(), b);
    }

    /** Opens a buy deal from the ticket and returns the new position, with TradingManager.openBets filled. */
    private OpenBet dealtPosition(String stake) throws Exception {
        // These are the ids present before the deal; the new position is the first server entry
        // not among them, and get() fails the test with NoSuchElementException if there is none.
        List<String> before = new java.util.ArrayList<>();
        for (OpenBet b : positions()) before.add(b.getPositionID());
        MarketDetailActivity opening = loaded();
        deal(opening, R.id.LimitStopOrders, stake);
        assertTrue(Wait.until(opening::isFinishing));
        // The cache is filled after the deal, so it already holds the returned position when a
        // close or amend ticket is opened.
        syncPositions();
        return positions().stream().filter(b -> !before.contains(b.getPositionID())).findFirst().get();
    }

    @Test
    public void closesAPositionInFull() throws Exception {
        OpenBet opened = dealtPosition("2");
        // Close mode: delete_position with the position id and the market name, merged with the
        // market id by open.
        MarketDetailActivity closing = open(new Intent().putExtra("delete_position", true)
                .putExtra("selected_id", opened.getPositionID()).putExtra("selected_market_name", opened.getMarket())).get();
        assertTrue(Wait.until(() -> closing.market != null));
        ((EditText) closing.findViewById(R.id.buyAmountInput)).setText("2");
        closing.findViewById(R.id.market_detail_action_button).performClick();
        // A confirmation may come first, late or not at all.
        assertTrue(Wait.until(() -> closing.isFinishing() || confirmation() != null));
        // The confirmation is tapped only if one is showing now; either way the ticket must then
        // finish.
        if (confirmation() != null) confirmation().performClick();
        assertTrue(Wait.until(closing::isFinishing));
        String id = opened.getPositionID();
        // The closed id must be gone from the server's list.
        assertTrue(positions().stream().noneMatch(b -> b.getPositionID().equals(id)));
    }

    @Test
    public void referredTradeIsPolledUntilAccepted() throws Exception {
        int before = positions().size();
        MarketDetailActivity ticket = loaded();
        // A stake of 150 takes the referral path this test names; the ticket finishes once the
        // referral is accepted.
        deal(ticket, R.id.LimitStopOrders, "150");
        // Two Wait.until calls in a row give the referral polling up to two wait periods to
        // finish.
        assertTrue(Wait.until(ticket::isFinishing) || Wait.until(ticket::isFinishing));
        assertEquals(before + 1, positions().size());
    }

    @Test
    public void requoteIsAcceptedWithinItsCountdown() throws Exception {
        int before = positions().size();
        MarketDetailActivity ticket = loaded();
        // A stake of 250 is answered with a requote: the test waits for a showing dialog whose
        // positive button reads "Accept", then taps it before the countdown ends.
        deal(ticket, R.id.LimitStopOrders, "250");
        assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("Accept")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(ticket::isFinishing));
        assertEquals(before + 1, positions().size());
    }

    private List<com.pribeza.finsamobile.rest.models.OpeningOrder> orders() throws Exception {
        // Pending orders straight from the server, with the same session and arguments as
        // positions.
        return App.getApiClient().getService().getOpenOrders(PreferencesManager.getAccessToken(), "GBP", "1").execute().body().getOpeningOrder();
    }

    /** Places a buy order from the ticket at the given distance below the ask, with a stop 20 and a limit 30 points away. */
    /** Fills a buy order on the ticket at the given distance below the ask with the stake; returns its level. */
    private static double fillOrder(MarketDetailActivity ticket, int below, String stake) {
        ticket.findViewById(R.id.LimitStopOrders).performClick();
        ((com.kyleduo.switchbutton.SwitchButton) ticket.findViewById(R.id.autoCloseSwitch)).setChecked(true);
        // The level is the shown ask minus below: an ask of 7500.0 with below 50 gives 7450.0,
        // written into price_input after the auto-close switch is turned on. It is returned so
        // callers can check the server's price.
        double level = Double.parseDouble(((TextView) ticket.findViewById(R.id.ask_price_view)).getText().toString()) - below;
        ((EditText) ticket.findViewById(R.id.price_input)).setText(String.valueOf(level));
        ((EditText) ticket.findViewById(R.id.amount_input)).setText(stake);
        return level;
    }

    /**
     * Places a buy order below points under the ask with a stake of 2, a stop 20 away in
     * buyAmountInput and a limit 30 away in hedge_stake_input, then returns its level; if the
     * ticket doesn't finish, the failure shows the latest toast text.
     */
    private double placeOrder(int below) {
        MarketDetailActivity ticket = loaded();
        double level = fillOrder(ticket, below, "2");
        ((com.kyleduo.switchbutton.SwitchButton) ticket.findViewById(R.id.stopLossSwitch)).setChecked(true);
        ((EditText) ticket.findViewById(R.id.buyAmountInput)).setText("20");
        ((com.kyleduo.switchbutton.SwitchButton) ticket.findViewById(R.id.limitSwitch)).setChecked(true);
        ((EditText) ticket.findViewById(R.id.hedge_stake_input)).setText("30");
        ticket.findViewById(R.id.market_detail_action_button).performClick();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), Wait.until(ticket::isFinishing));
        return level;
    }

    /** Fills TradingManager.openingOrders from the server, as the price stream does, and returns the last order's id. */
    private String syncOrders() throws Exception {
        // Same pattern as syncPositions, keyed by order id; the server list is then read again and
        // the id of its last entry returned, which callers take as the order just placed.
        TradingManager.openingOrders = new java.util.LinkedHashMap<>();
        for (com.pribeza.finsamobile.rest.models.OpeningOrder o : orders()) TradingManager.openingOrders.put(o.getOrderID(), o);
        List<com.pribeza.finsamobile.rest.models.OpeningOrder> placed = orders();
        return placed.get(placed.size() - 1).getOrderID();
    }

    @Test
    public void pendingOrderKeepsItsStopAndLimit() throws Exception {
        // Worked example: a level of 7450 gives an order price of 7450, a stop of 7430 and a limit
        // of 7480; the 0.01 tolerance absorbs the parsing of the server's text prices.
        int before = orders().size();
        double level = placeOrder(50);
        List<com.pribeza.finsamobile.rest.models.OpeningOrder> after = orders();
        assertEquals(before + 1, after.size());
        com.pribeza.finsamobile.rest.models.OpeningOrder placed = after.get(after.size() - 1);
        assertEquals(level, Double.parseDouble(placed.getLimitOrderPrice()), 0.01);
        assertEquals(level - 20, Double.parseDouble(placed.getIDOStopOrderPrice()), 0.01);
        assertEquals(level + 30, Double.parseDouble(placed.getIDOLimitOrderPrice()), 0.01);
    }

    @Test
    public void amendsAPendingOrder() throws Exception {
        double level = placeOrder(60);
        String id = syncOrders();
        // Amend-order mode: amend_order with the id from syncOrders.
        MarketDetailActivity amending = open(new Intent().putExtra("amend_order", true).putExtra("selected_id", id)).get();
        assertTrue(Wait.until(() -> amending.market != null));
        ((EditText) amending.findViewById(R.id.price_input)).setText(String.valueOf(level - 10));
        amending.findViewById(R.id.market_detail_action_button).performClick();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), Wait.until(amending::isFinishing));
        com.pribeza.finsamobile.rest.models.OpeningOrder amended = orders().stream().filter(o -> o.getOrderID().equals(id)).findFirst().get();
        assertEquals(level - 10, Double.parseDouble(amended.getLimitOrderPrice()), 0.01);
        // The stop follows the order: from a level of 7450 the order moves to 7440, and the stop,
        // still 20 below, to 7420, which is level - 30.
        assertEquals(level - 30, Double.parseDouble(amended.getIDOStopOrderPrice()), 0.01);
    }

    /** Opens the amend-position ticket for the position, sets the stop and limit distances (null: off) and taps the button. */
    private OpenBet amendPosition(String id, String stop, String limit) throws Exception {
        // Refreshing before each opening means a second call sees the stop and limit set by the
        // first.
        syncPositions();
        MarketDetailActivity amending = open(new Intent().putExtra("amend_position", true).putExtra("selected_id", id)).get();
        assertTrue(Wait.until(() -> amending.market != null));
        ((com.kyleduo.switchbutton.SwitchButton) amending.findViewById(R.id.stopLossSwitch)).setChecked(stop != null);
        if (stop != null) ((EditText) amending.findViewById(R.id.buyAmountInput)).setText(stop);
        ((com.kyleduo.switchbutton.SwitchButton) amending.findViewById(R.id.limitSwitch)).setChecked(limit != null);
        if (limit != null) ((EditText) amending.findViewById(R.id.hedge_stake_input)).setText(limit);
        amending.findViewById(R.id.market_detail_action_button).performClick();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), Wait.until(amending::isFinishing));
        // Returns the position as the server now holds it.
        return positions().stream().filter(b -> b.getPositionID().equals(id)).findFirst().get();
    }

    @Test
    public void setsAndAmendsStopAndLimitOnAPosition() throws Exception {
        OpenBet opened = dealtPosition("2");
        OpenBet placed = amendPosition(opened.getPositionID(), "40", "60");
        // On this buy, the stop is the opening price minus 40 and the limit the opening price plus
        // 60: an opening of 7500 gives 7460 and 7560.
        assertEquals(opened.getOpeningPrice() - 40, Double.parseDouble(placed.getStopOrderPrice()), 0.01);
        assertEquals(opened.getOpeningPrice() + 60, Double.parseDouble(placed.getLimitOrderPrice()), 0.01);
        // Changing only the stop distance to 30 moves the stop to the opening price minus 30.
        OpenBet amended = amendPosition(opened.getPositionID(), "30", "60");
        assertEquals(opened.getOpeningPrice() - 30, Double.parseDouble(amended.getStopOrderPrice()), 0.01);
    }

    @Test
    public void removesStopAndLimitFromAPosition() throws Exception {
        OpenBet opened = dealtPosition("2");
        amendPosition(opened.getPositionID(), "40", "60");
        OpenBet removed = amendPosition(opened.getPositionID(), null, null);
        // The server shows "-" for a stop or limit that isn't set.
        assertEquals("-", removed.getStopOrderPrice());
        assertEquals("-", removed.getLimitOrderPrice());
    }

    /** The message of the alert dialog on top, once one shows that contains the text. */
    private static android.widget.Button confirmation() {
        // Returns the positive button only when the latest dialog is a showing AlertDialog and the
        // button is visible, and null otherwise; closesAPositionInFull polls it.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.Button yes = dialog instanceof AlertDialog && dialog.isShowing() ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
        return yes != null && yes.getVisibility() == android.view.View.VISIBLE ? yes : null;
    }

    private static boolean dialogSays(String text) {
        // True only while the latest dialog is a showing AlertDialog whose message view contains
        // the text; substring matching lets tests name just the key phrase.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(text);
    }

    @Test
    public void refusedDealShowsTheServersMessage() throws Exception {
        int before = positions().size();
        MarketDetailActivity ticket = loaded();
        // The server refuses a stake of 5000: its message must appear in a dialog, the ticket
        // stays open and no position is added.
        deal(ticket, R.id.LimitStopOrders, "5000");
        assertTrue(Wait.until(() -> dialogSays("insufficient Margin")));
        assertFalse(ticket.isFinishing());
        assertEquals(before, positions().size());
    }

    @Test
    public void orderLevelTooNearThePriceIsRefused() throws Exception {
        int before = orders().size();
        MarketDetailActivity ticket = loaded();
        // below 0 puts the level exactly at the ask; the ticket itself refuses it with a toast,
        // and the server's order count is unchanged.
        fillOrder(ticket, 0, "2");
        ticket.findViewById(R.id.market_detail_action_button).performClick();
        Wait.settle(300);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Order value must be <="));
        assertFalse(ticket.isFinishing());
        assertEquals(before, orders().size());
    }

    @Test
    public void amendingAVanishedOrderShowsTheServersMessage() throws Exception {
        placeOrder(70);
        String id = syncOrders();
        MarketDetailActivity amending = open(new Intent().putExtra("amend_order", true).putExtra("selected_id", id)).get();
        assertTrue(Wait.until(() -> amending.market != null));
        // The order is deleted on the server after the amend ticket has loaded it, so the amend
        // request meets an order that no longer exists.
        App.getApiClient().getService().deleteClientOrder(PreferencesManager.getAccessToken(), id, "1").execute();
        amending.findViewById(R.id.market_detail_action_button).performClick();
        assertTrue(Wait.until(() -> dialogSays("Order not found.")));
        assertFalse(amending.isFinishing());
    }

    @Test
    public void stopTooNearOnAPositionIsRefusedByTheTicket() throws Exception {
        OpenBet opened = dealtPosition("2");
        MarketDetailActivity amending = open(new Intent().putExtra("amend_position", true).putExtra("selected_id", opened.getPositionID())).get();
        assertTrue(Wait.until(() -> amending.market != null));
        ((com.kyleduo.switchbutton.SwitchButton) amending.findViewById(R.id.stopLossSwitch)).setChecked(true);
        ((EditText) amending.findViewById(R.id.buyAmountInput)).setText("-5");
        // The ticket refuses a stop distance of -5 with a toast, and the server still shows no
        // stop ("-").
        amending.findViewById(R.id.market_detail_action_button).performClick();
        Wait.settle(300);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Stop loss can't be placed"));
        assertFalse(amending.isFinishing());
        assertEquals("-", positions().stream().filter(b -> b.getPositionID().equals(opened.getPositionID())).findFirst().get().getStopOrderPrice());
    }

    @Test
    public void requoteLeftToRunOutClosesWithoutATrade() throws Exception {
        int before = positions().size();
        MarketDetailActivity ticket = loaded();
        deal(ticket, R.id.LimitStopOrders, "250");
        assertTrue(Wait.until(() -> dialogSays("Requoted at")));
        android.app.Dialog requote = ShadowDialog.getLatestDialog();
        // Runs the main looper for 16 simulated seconds without tapping, past the requote
        // countdown; the dialog must have closed and no position been added.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertFalse(requote.isShowing());
        assertEquals(before, positions().size());
    }

    @Test
    public void closingMoreThanThePositionShowsTheServersMessage() throws Exception {
        OpenBet opened = dealtPosition("2");
        MarketDetailActivity closing = open(new Intent().putExtra("delete_position", true)
                .putExtra("selected_id", opened.getPositionID()).putExtra("selected_market_name", opened.getMarket())).get();
        assertTrue(Wait.until(() -> closing.market != null));
        ((EditText) closing.findViewById(R.id.amount_input)).setText("5");
        // On this close ticket a stake of 5 is typed into amount_input, more than the position's
        // 2, so the server's message gives the range 0 to 2.
        closing.findViewById(R.id.market_detail_action_button).performClick();
        assertTrue(Wait.until(() -> dialogSays("The stake must be between 0 and 2")));
        assertFalse(closing.isFinishing());
        assertTrue(positions().stream().anyMatch(b -> b.getPositionID().equals(opened.getPositionID())));
    }

    @Test
    public void referralRejectedByTheDealerShowsWhy() throws Exception {
        // Opens a position of 150, then tries to close all 150 of it.
        OpenBet opened = dealtPosition("150");
        MarketDetailActivity closing = open(new Intent().putExtra("delete_position", true)
                .putExtra("selected_id", opened.getPositionID()).putExtra("selected_market_name", opened.getMarket())).get();
        assertTrue(Wait.until(() -> closing.market != null));
        ((EditText) closing.findViewById(R.id.buyAmountInput)).setText("150");
        closing.findViewById(R.id.market_detail_action_button).performClick();
        // A set refreshTimer means the ticket is polling the referred close; while it polls, a
        // close for the same position is sent straight to the server, and the ticket must then
        // show the dealer's rejection.
        assertTrue(Wait.until(() -> closing.refreshTimer != null));
        App.getApiClient().getService().insertClosePosition3(PreferencesManager.getAccessToken(), "GBP", "1", String.valueOf(UK100),
                opened.getPositionID(), "", "0", "100", "1", true, true, "").execute();
        assertTrue(Wait.until(() -> dialogSays("Rejected by dealer")));
    }

    @Test
    public void refusedOrderShowsTheServersMessage() throws Exception {
        int before = orders().size();
        MarketDetailActivity ticket = loaded();
        // A stake of 0.05, 50 points below the ask, is under the server's minimum: its message
        // shows in a dialog and no order is added.
        fillOrder(ticket, 50, "0.05");
        ticket.findViewById(R.id.market_detail_action_button).performClick();
        assertTrue(Wait.until(() -> dialogSays("below the minimum stake")));
        assertFalse(ticket.isFinishing());
        assertEquals(before, orders().size());
    }
}

/*
 * These Robolectric tests cover the main screen after a log-in to the stub's live account. They
 * cover the watchlist and its moving prices, positions and orders on the trade tab, history, the
 * account summary, settings, the background timeout, exit, logout, account switching and the
 * support chat. openMain builds MainActivity from the intent that ScreenSession.logIn returns.
 * Tests that need server data insert it through App.getApiClient's service, using the session's
 * access token, and only then read the screen. Because data arrives asynchronously, assertions
 * poll with Wait.until. Dialogs are answered through confirm, and the static state in
 * TradingManager and PreferencesManager is read back to see what the screen holds.
 */
package com.pribeza.finsamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.TradingManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import testsupport.Wait;

/** The main screen as LoginActivity opens it after logging the stub's live account in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @org.junit.Rule public final testsupport.PausesScreens screens = new testsupport.PausesScreens();

    private static ActivityController<MainActivity> openMain() {
        return Robolectric.buildActivity(MainActivity.class, ScreenSession.logIn("live", "live123", false)).setup();
    }

    /**
     * A list without an adapter counts as empty, so polling conditions can call this before the
     * list is filled.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * The helper presses the positive button of whatever dialog was shown last, handling both the
     * platform and the AppCompat AlertDialog classes. It then settles for 100 ms so the click's
     * work runs before the caller asserts.
     */
    private static void confirm(String button) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.settle(100);
    }

    @Test
    public void watchlistShowsTheServersMarketsWithPricesThatMove() {
        MainActivity activity = openMain().get();
        RecyclerView list = activity.findViewById(R.id.watchlist);
        // The test waits for at least three markets in the adapter and at least one laid-out row,
        // because the bid label is read from the first child.
        assertTrue(Wait.until(() -> count(list) >= 3 && list.getChildCount() > 0));
        TextView bid = list.getChildAt(0).findViewById(R.id.market_list_desc_buyTv);
        String first = bid.getText().toString();
        assertTrue(first.matches(".*\\d.*"));
        // The first bid must contain a digit and must then change, which shows that price updates
        // keep reaching the row.
        assertTrue("prices move", Wait.until(() -> !bid.getText().toString().equals(first)));
    }

    @Test
    public void tradeTabListsPositionsWithProfitAndLossAndPendingOrders() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        // The access token of the logged-in session is what the direct service calls below need.
        String sid = PreferencesManager.getAccessToken();
        // a buy with a stop-loss at 1234.5 (UK 100 prices have one decimal)
        String id = App.getApiClient().getService().insertOpenPosition3(sid, "GBP", "1", "1001", "5001", "0", "2", "0", "0",
                true, false, "2", "2", "1", null, "1234.5", null, false, true, "").execute().body().getPositionID();
        // Inserting a pending order through the same service gives the orders list at least one
        // entry to show.
        App.getApiClient().getService().insertOpenOrder(sid, "GBP", "1", "0", "2001", "6001", "0", "1", "1", "1", "1",
                "1.0", null, false, false, null, null, null).execute();
        MainActivity activity = controller.get();
        activity.selectTab(1);
        RecyclerView positions = activity.findViewById(R.id.positions_recycler_view);
        // The position id is the failure message. The test waits until that position's row is laid
        // out and its profit label holds a number.
        assertTrue(id, Wait.until(() -> rowOf(positions, id) != null
                && ((TextView) rowOf(positions, id).findViewById(R.id.pnlLabelView)).getText().toString().matches(".*\\d.*")));
        assertEquals("1234.5", ((TextView) rowOf(positions, id).findViewById(R.id.stopLossLabelView)).getText().toString());
        // No take-profit was set on the position, so its label shows a dash.
        assertEquals("-", ((TextView) rowOf(positions, id).findViewById(R.id.takeProfitLabelView)).getText().toString());
        activity.findViewById(R.id.button_trade_orders).performClick();
        RecyclerView orders = activity.findViewById(R.id.orders_recycler_view);
        // The orders list must hold at least as many rows as TradingManager.openingOrders has
        // entries, and that map must not be empty.
        assertTrue(Wait.until(() -> !TradingManager.openingOrders.isEmpty() && count(orders) >= TradingManager.openingOrders.size()));
    }

    /** With profits shown in points, a market's group header shows the sum of its positions' points, as its rows show them. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp") // the header and its rows on one screen
    public void profitsInPointsShowAGroupsPointsInItsHeader() throws Exception {
        MainActivity activity = openMain().get();
        // Profits are switched to points on the settings tab before the positions exist, so the
        // trade tab first shows them in points.
        activity.selectTab(3);
        ((CompoundButton) activity.findViewById(R.id.profit_as_point)).setChecked(true);
        String sid = PreferencesManager.getAccessToken();
        // Two identical buys on quote 6001 make a group with two rows under one header.
        for (int i = 0; i < 2; i++) // two buys of 3 on GBP/USD
            App.getApiClient().getService().insertOpenPosition3(sid, "GBP", "1", "2001", "6001", "0", "3", "0", "0",
                    false, false, "2", "2", "1", null, null, null, false, true, "").execute();
        activity.selectTab(1);
        RecyclerView positions = activity.findViewById(R.id.positions_recycler_view);
        com.pribeza.finsamobile.adapters.PositionAdapter[] adapter = new com.pribeza.finsamobile.adapters.PositionAdapter[1];
        // A header is an item whose getPositionId is null, and its rows are the items that follow
        // it up to the next null id. For example, header 12.4 with rows 6.2 and 6.2 gives a
        // difference of 0, which passes. A row that is not laid out gives NaN, which returns
        // false, so polling continues.
        assertTrue(Wait.until(() -> {
            adapter[0] = (com.pribeza.finsamobile.adapters.PositionAdapter) positions.getAdapter();
            for (int h = 0; adapter[0] != null && h < adapter[0].getItemCount(); h++) {
                String first = h + 1 < adapter[0].getItemCount() ? adapter[0].getPositionId(h + 1) : null;
                // The loop skips items that are not headers, a header that is the last item, and
                // groups whose first position is on a quote other than 6001.
                if (adapter[0].getPositionId(h) != null || first == null || TradingManager.openBets.get(first).getQuoteID() != 6001) continue;
                // Scrolling to the header lays out its rows. The tall screen qualifier keeps the
                // header and both rows on one screen.
                positions.scrollToPosition(h);
                double header = pnl(positions, h), rows = 0;
                for (int i = h + 1; i < adapter[0].getItemCount() && adapter[0].getPositionId(i) != null; i++) rows += pnl(positions, i);
                // The 0.2 tolerance allows for rounding between the header's sum and the rows'
                // displayed points.
                return !Double.isNaN(header + rows) && Math.abs(header - rows) < 0.2;
            }
            return false;
        }));
    }

    /** The profit shown in the row at this position, or NaN while the row is not laid out. */
    private static double pnl(RecyclerView list, int position) {
        // A position that is not laid out has no view holder and so gives NaN. A laid-out label is
        // parsed as a plain number.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? Double.NaN : Double.parseDouble(((TextView) row.itemView.findViewById(R.id.pnlLabelView)).getText().toString());
    }

    /** The row of the position in the trade tab's list, scrolled into view; null until it is laid out. */
    private static android.view.View rowOf(RecyclerView list, String positionId) {
        com.pribeza.finsamobile.adapters.PositionAdapter adapter = (com.pribeza.finsamobile.adapters.PositionAdapter) list.getAdapter();
        // The helper scans the adapter for the id and scrolls to it. Because the row may not be
        // bound until a later poll, callers keep asking until it returns a view.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            if (positionId.equals(adapter.getPositionId(i))) {
                list.scrollToPosition(i);
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                return row == null ? null : row.itemView;
            }
        return null;
    }

    @Test
    public void deleteOrderFromItsContextActionRemovesIt() throws Exception {
        MainActivity activity = openMain().get();
        String orderId = App.getApiClient().getService().insertOpenOrder(PreferencesManager.getAccessToken(), "GBP", "1", "0",
                "2001", "6001", "0", "1", "1", "1", "1", "1.0", null, false, false, null, null, null).execute().body().getOrderID();
        activity.selectTab(1);
        activity.findViewById(R.id.button_trade_orders).performClick();
        assertTrue(Wait.until(() -> TradingManager.openingOrders.containsKey(orderId)));
        // The order is chosen by setting selectedOrderId directly, and the menu item is made by
        // its title. This runs the delete action without a real long press or context menu.
        activity.selectedOrderId = orderId;
        activity.onContextItemSelected(new RoboMenuItem().setTitle("Delete Order"));
        confirm("Confirm");
        // Confirming the delete dialog must remove the order from openingOrders once the server
        // replies.
        assertTrue(Wait.until(() -> !TradingManager.openingOrders.containsKey(orderId)));
    }

    @Test
    public void exitClearsTheSessionAndClosesTheApp() {
        MainActivity activity = openMain().get();
        // Back opens an exit dialog. Confirming it must clear the access token and finish the
        // screen.
        activity.onBackPressed();
        confirm("Ok");
        assertNull(PreferencesManager.getAccessToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sessionExpiresAfterTheBackgroundTimeout() {
        ActivityController<MainActivity> controller = openMain();
        controller.pause();
        // The timeout start is set between pause and resume and placed 1 ms after the epoch, so
        // resuming finds the background timeout long passed.
        PreferencesManager.setTimeoutStart(1L);
        controller.resume();
        // The expiry dialog is confirmed. The screen must then start LoginActivity and finish
        // itself.
        confirm("Ok");
        Intent next = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void accountSummaryShowsBalanceAndEquity() {
        MainActivity activity = openMain().get();
        TextView balance = activity.findViewById(R.id.overview_balance_title);
        TextView equity = activity.findViewById(R.id.positions_equity_value);
        // Both labels must contain a digit, which shows that the balance and the equity were
        // filled in from the server.
        assertTrue(Wait.until(() -> balance.getText().toString().matches(".*\\d.*") && equity.getText().toString().matches(".*\\d.*")));
    }

    @Test
    public void historyListsTheTransactionsOfTheLastMonth() {
        MainActivity activity = openMain().get();
        activity.selectTab(2);
        // The screen's own first load (yesterday to today) lands first, so it can't replace the month's rows.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout loading = activity.findViewById(R.id.swipe_refresh);
        assertTrue(Wait.until(() -> !loading.isRefreshing()));
        // The month button starts its own load. Rows appearing after it show that the month's
        // transactions were listed.
        activity.findViewById(R.id.button_history_month).performClick();
        RecyclerView history = activity.findViewById(R.id.recycler_view_transaction);
        assertTrue(Wait.until(() -> count(history) > 0));
    }

    @Test
    public void logoutFromSettingsReturnsToLogIn() {
        MainActivity activity = openMain().get();
        activity.selectTab(3);
        activity.findViewById(R.id.logout).performClick();
        confirm("Ok");
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchingWatchlistShowsTheOtherWatchlistsMarkets() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        // Markets 3002 and 3003 are added on the server to a watchlist named Metals.
        for (String id : new String[]{"3002", "3003"})
            App.getApiClient().getService().addWatchlist(PreferencesManager.getAccessToken(), "Metals", id).execute();
        // The screen goes through pause and resume before the watchlist is picked, so it can load
        // the watchlist added on the server.
        controller.pause().resume();
        MainActivity activity = controller.get();
        ScreenSession.pickWatchlist(activity, "Metals");
        RecyclerView list = activity.findViewById(R.id.watchlist);
        // Exactly two rows must show, and the first symbol must start with Silver, so the list
        // shows the new watchlist's markets and not the first watchlist's.
        assertTrue(Wait.until(() -> list.getChildCount() == 2
                && ((TextView) list.getChildAt(0).findViewById(R.id.market_list_symbolTv)).getText().toString().startsWith("Silver")));
    }

    @Test
    public void switchingTradingAccountOpensTheLogInOfTheChosenAccount() {
        ScreenSession.logIn("demo", "demo123", true, true); // both accounts are remembered, so the switcher lists them
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, ScreenSession.logIn("live", "live123", false, true)).setup().get();
        RecyclerView accounts = openAccountSwitcher(activity);
        assertTrue(Wait.until(() -> accounts.getChildCount() == 3)); // live, demo, "Open Account"
        accounts.getChildAt(0).performClick(); // the account logged in last is the current one
        // Choosing the account already in use only shows a toast and starts nothing.
        assertEquals("Current Account Selected", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        accounts.getChildAt(1).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The log-in screen is built from the switcher's intent, so its form shows the chosen demo
        // account with the demo box ticked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("demo", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertTrue(((CompoundButton) login.findViewById(R.id.cb_demo)).isChecked());
    }

    /** Settings' tab of the tab bar, then its Switch Account button. */
    private static RecyclerView openAccountSwitcher(MainActivity activity) {
        // The helper finds the tab bar's Settings tab by its title text and clicks it, then
        // requires the settings view to be visible before opening the switcher dialog.
        android.view.ViewGroup tabs = activity.findViewById(R.id.tabGrid);
        for (int i = 0; i < tabs.getChildCount(); i++)
            if (((TextView) tabs.getChildAt(i).findViewById(R.id.titleView)).getText().toString().equals("Settings")) tabs.getChildAt(i).performClick();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.settings_view).getVisibility());
        activity.findViewById(R.id.switch_account_btn).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.mt4_form_accounts);
    }

    @Test
    public void accountSwitcherOpensAfterALogInWithoutRememberMe() {
        // Without remember-me no account is stored, so the only row is the Open Account entry.
        RecyclerView accounts = openAccountSwitcher(openMain().get());
        assertTrue(Wait.until(() -> accounts.getChildCount() == 1));
        assertEquals("Open Account", ((TextView) accounts.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void settingsSwitchToTheDarkMode() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        // AppCompat re-creates every activity it still holds when the night mode changes, those that earlier tests
        // left undestroyed too (their windows belong to a message queue that is gone): it is left holding this screen only.
        java.lang.reflect.Field held = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        held.setAccessible(true);
        ((java.util.Collection<?>) held.get(null)).removeIf(ref -> ((java.lang.ref.Reference<?>) ref).get() != controller.get().getDelegate());
        try {
            controller.get().selectTab(3);
            ((android.widget.Spinner) controller.get().findViewById(R.id.day_night)).setSelection(1);
            Wait.settle(300); // the screen is re-created (through its controller) in the night theme
            assertEquals(2, PreferencesManager.getDayNightMode());
            assertTrue(controller.get().isDarkMode(controller.get()));
        } finally {
            // The night mode is static: it goes back to the default so the next test starts in day mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            Wait.settle(100);
        }
    }

    @Test
    public void skipTradeConfirmationSettingIsKept() {
        // The same log-in intent builds a second screen. The switch's state there can only come
        // from the stored setting, not from the first screen's views.
        Intent main = ScreenSession.logIn("live", "live123", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        activity.selectTab(3);
        CompoundButton skip = activity.findViewById(R.id.confirm_trade);
        // Flipping whatever state the switch starts in keeps the test independent of the default
        // value.
        boolean chosen = !skip.isChecked();
        skip.setChecked(chosen);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(chosen, ((CompoundButton) again.findViewById(R.id.confirm_trade)).isChecked());
    }

    @Test
    public void supportFromSettingsOpensTheChatSdkForTheLoggedInUser() {
        // the SDK takes the user name as the customer's email: this account logs in with an email address
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, ScreenSession.logIn("alex@example.com", "alex123", false)).setup().get();
        activity.selectTab(3);
        // The settings tab shows the app version label before support is opened.
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.version_val)).getText().toString());
        activity.findViewById(R.id.support).performClick();
        Intent beacon = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(com.melvinia.beacon.ui.BeaconActivity.class.getName(), beacon.getComponent().getClassName());
        // The chat SDK's settings object is taken from the Koin container, to check that it
        // carries the user name as email, the full name, and the account code under accountid.
        settings.BeaconSettings sdk = org.koin.java.KoinJavaComponent.get(settings.BeaconSettings.class);
        assertEquals("alex@example.com", sdk.getEmail());
        assertEquals(TradingManager.loginResponse.getFullName(), sdk.getName());
        assertEquals(TradingManager.loginResponse.getClientLoginInfo().getAlphaCode(), sdk.getSessionAttributes().get("accountid"));
        // The SDK's entry screen forwards to its home screen, and the home screen's title shows
        // that the chat opened.
        android.app.Activity sdkScreen = Robolectric.buildActivity(com.melvinia.beacon.ui.BeaconActivity.class, beacon).setup().get();
        Intent home = Shadows.shadowOf(sdkScreen).getNextStartedActivity();
        assertEquals(com.melvinia.beacon.internal.presentation.ui.home.HomeActivity.class.getName(), home.getComponent().getClassName());
        android.app.Activity homeScreen = Robolectric.buildActivity(com.melvinia.beacon.internal.presentation.ui.home.HomeActivity.class, home).setup().get();
        Wait.settle(100);
        assertEquals("How can we help?", ((TextView) homeScreen.findViewById(com.melvinia.beacon.ui.R.id.homeTitle)).getText().toString());
    }
}

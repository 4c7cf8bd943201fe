/*
 * Holds session, account and currency state in static fields that any screen can read or
 * overwrite, and formats money amounts for display. getDefaultCurrencyCode fills the parallel code
 * and symbol lists from preference strings. The format methods then pick a symbol by index into
 * those lists. When PreferencesManager.getDefaultTrading() returns 2, they use cfdCurrencyIndex
 * instead of currencyIndex. If the index lookup throws, the symbol comes from currencySymbolMap.
 * resetSession clears login, bet and currency state and closes the price connection. The class
 * also has helpers for rounding, choosing a server host, checking connectivity, showing the
 * keyboard and colouring switches.
 */
package com.pribeza.finsamobile.util;

import app.logging.AppLog;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pribeza.finsamobile.R;
import com.pribeza.finsamobile.pricing.PriceConnectionHandler;
import com.pribeza.finsamobile.rest.models.AccountSummaryResponse;
import com.pribeza.finsamobile.rest.models.LoginResponse;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.OpeningOrder;
import com.pribeza.finsamobile.rest.models.Provider;
import com.pribeza.finsamobile.signals.models.SignalMarket;
import com.pribeza.finsamobile.signals.models.SignalMarketInfo;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TradingManager {

    public static LoginResponse loginResponse;
    public static Provider provider;
    public static String accountId = "";
    public static String userName = "";
    public static String platform = "";
    public static String environment = "";
    /**
     * Insertion-ordered, so iterating gives entries in the order they were put.
     */
    public static LinkedHashMap<String, OpenBet> openBets;
    public static LinkedHashMap<String, OpeningOrder> openingOrders;
    public static AccountSummaryResponse accountSummary;
    /**
     * currencyCodes and currencySymbols are parallel: entry i of one belongs with entry i of the
     * other. Both are filled only by getDefaultCurrencyCode and emptied by resetSession.
     */
    public static ArrayList<String> currencyCodes = new ArrayList<>();
    public static ArrayList<String> currencySymbols = new ArrayList<>();
    public static ArrayList<String> currencyLabels = new ArrayList<>();
    /** The e-mail of a deep link that belongs to another login; the login screen offers it. */
    public static String pendingEmail;
    /** The signal of the last signal deep link, and the key that came with it. */
    public static String signalLinkId;
    public static String signalLinkKey;
    public static int pricePrecision;
    public static ArrayList<SignalMarket> signalMarkets = new ArrayList<>();
    public static ArrayList<SignalMarketInfo> signalMarketInfos = new ArrayList<>();

    /**
     * Fallback symbols keyed by currency code, used when the list lookup fails. "default" maps to
     * an empty string. Several codes share "$" or "KR".
     */
    public static Map<String, String> currencySymbolMap = new HashMap<String, String>() {{
        put("AUD", "$");
        put("CAD", "$");
        put("CHF", "CHF");
        put("CNY", "\u00a5");
        put("DKK", "KR");
        put("DMD", "DMD");
        put("EUR", "\u20ac");
        put("GBP", "\u00a3");
        put("GHS", "\u20b5");
        put("HKD", "$");
        put("HUF", "Ft");
        put("JPY", "\u00a5");
        put("MXN", "Mex$");
        put("NGN", "\u20a6");
        put("NOK", "KR");
        put("NZD", "$");
        put("PLN", "z\u0142");
        put("PTS", "PTS");
        put("SEK", "KR");
        put("SGD", "$");
        put("USD", "$");
        put("ZAR", "R");
        put("default", "");
    }};

    /**
     * Maps short lowercase instrument keys to longer lowercase names. No method of this class
     * reads it.
     */
    public static Map<String, String> instrumentAliases = new HashMap<String, String>() {{
        put("ethereum", "ether");
        put("gold", "gold ");
        put("fra40", "france 40");
        put("ger30", "germany 30");
        put("tech100", "us tech 100");
        put("hk50", "hong kong 50");
        put("asx200", "australia50");
        put("dow30", "dow");
        put("oil", "crude");
        put("nik225", "japan 225");
        put("sa40", "south africa 40");
    }};

    public static String instrumentName = "";
    public static String tokenPrefix = "";
    public static String tokenSuffix = "";
    public static String sessionTag = "";
    /**
     * Index into the parallel lists for trading type 1. It is loaded from the saved selection.
     */
    public static int currencyIndex = 0;
    /**
     * 100 means "not resolved yet". Before formatting in trading type 2, the format methods
     * replace it with the position of the CFD base currency code. That position can be -1 if the
     * code is not in the list.
     */
    public static int cfdCurrencyIndex = 100;
    public static ArrayList<Integer> selectedIndexes = new ArrayList<>();
    // The data of the latest UpdateEvent, kept for the trade ticket
    public static Object latestUpdate;

    public static void clearSelectedIndexes() {
        selectedIndexes.clear();
    }

    /**
     * Also empties the currency lists, so the next getDefaultCurrencyCode reloads them. provider,
     * userName, platform, environment, currencyIndex and cfdCurrencyIndex keep their values, and
     * accountId becomes null rather than "".
     */
    public static void resetSession() {
        Log.d("Manager", "ResetEverything");
        loginResponse = null;
        accountId = null;
        openBets = null;
        openingOrders = null;
        currencyCodes.clear();
        currencySymbols.clear();
        accountSummary = null;
        instrumentName = "";
        // The account subscriptions are switched off and the handler disconnected only when it
        // exists and reports a connection.
        if (PriceConnectionHandler.instance != null && PriceConnectionHandler.instance.isConnected()) {
            PriceConnectionHandler.instance.setSubscribeToAccountDetails(false);
            PriceConnectionHandler.instance.setSubscribeToAccountSummary(false);
            PriceConnectionHandler.instance.disconnect();
        }
    }

    /**
     * The input is copied into an ArrayList first because the list from Arrays.asList has a fixed
     * size and removeAll would throw on it. Only exact "" entries are dropped: "A,a;;B,b" split on
     * ';' gives "A,a", "" and "B,b", and the middle entry is removed.
     */
    public static String[] removeEmptyStrings(String[] data) {
        List<String> result = new ArrayList<>(Arrays.asList(data));
        result.removeAll(Collections.singleton(""));
        return result.toArray(new String[result.size()]);
    }

    /**
     * Commas become dots before parsing, so "1234,5" reads as 1234.5, while "1,234.5" fails to
     * parse and gives "$0.0". The symbol comes from currencySymbols by index. Any exception there,
     * such as index -1 or an empty list, switches to currencySymbolMap by code and then to "".
     * Example: "-1234.5" with symbol "£" at the index gives "-£1,234.50".
     */
    private static String formatAmount(String amount, int currencyIndex, boolean showPositive, String currencyCode) {
        if (amount == null) {
            return "$0.0";
        }
        
        try {
            // Groups every three digits, always prints two fraction digits, and prints at least
            // one integer digit.
            DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###,##0.00");
            double parseDouble = Double.parseDouble(amount.replace(',', '.'));
            
            // Uses the sign bit, so "-0" prints as "-" + symbol + "0.00".
            if (isNegative(parseDouble)) {
                try {
                    return "-" + currencySymbols.get(currencyIndex) + decimalFormat.format(parseDouble * -1.0d);
                } catch (Exception e) {
                    return "-" + currencySymbolMap.getOrDefault(currencyCode, "") + decimalFormat.format(parseDouble * -1.0d);
                }
            }
            
            // A "+" is added only when showPositive is set and the value is above zero. Zero gets
            // no sign.
            String sign = showPositive && parseDouble > 0 ? "+" : "";
            try {
                return sign + currencySymbols.get(currencyIndex) + decimalFormat.format(parseDouble);
            } catch (Exception e) {
                return sign + currencySymbolMap.getOrDefault(currencyCode, "") + decimalFormat.format(parseDouble);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "$0.0";
        }
    }

    /**
     * Linear search that returns the first entry whose key equals the argument, or null when none
     * does.
     */
    public static SignalMarketInfo findSignalMarketInfo(String key) {
        for (SignalMarketInfo info : signalMarketInfos) {
            if (info.key.equals(key)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Removes every "-C" in the string, not only a trailing one: "EUR-C" gives "EUR".
     */
    public static String stripCfdSuffix(String code) {
        return code.replace("-C", "");
    }

    public static String getCurrentCurrencySymbol() {
        return getCurrencySymbol(null);
    }

    /**
     * A non-empty code skips the lists and reads the map with "$" as fallback, so "XYZ" gives "$".
     * Without a code, the index depends on the trading type. An empty list or an index past the
     * end gives "". Index -1 throws from get, the catch swallows it, and the result is also "".
     */
    public static String getCurrencySymbol(String currencyCode) {
        int index = currencyIndex;
        // The same lazy resolution of the CFD index appears in the three format methods below.
        if (cfdCurrencyIndex == 100 && PreferencesManager.getDefaultTrading() == 2) {
            ArrayList<String> codes = currencyCodes;
            cfdCurrencyIndex = codes.indexOf(PreferencesManager.getCfdBaseCurrencyCode());
        }
        if (PreferencesManager.getDefaultTrading() == 2) {
            index = cfdCurrencyIndex;
        }
        try {
            if (currencyCode != null && !currencyCode.isEmpty()) {
                return currencySymbolMap.getOrDefault(currencyCode, "$");
            }
            if (!currencySymbols.isEmpty() && index < currencySymbols.size()) {
                return currencySymbols.get(index);
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Passes "default" as the fallback key, so a failed list lookup prints no symbol.
     */
    public static String formatCurrency(String amount) {
        int index = currencyIndex;
        if (cfdCurrencyIndex == 100 && PreferencesManager.getDefaultTrading() == 2) {
            ArrayList<String> codes = currencyCodes;
            cfdCurrencyIndex = codes.indexOf(PreferencesManager.getCfdBaseCurrencyCode());
        }
        return formatAmount(amount, PreferencesManager.getDefaultTrading() == 2 ? cfdCurrencyIndex : index, false, "default");
    }

    public static String formatCurrencyForInstrument(String amount, String currencyCode) {
        int index = currencyIndex;
        // In trading type 2 the symbol comes from the CFD form of the code: "USD" is looked up as
        // "USD-C", and "USD-C" as it is. In other modes currencyIndex is used whatever the code.
        // The map fallback uses the code with "-C" removed. currencyCode must not be null.
        return formatAmount(amount, PreferencesManager.getDefaultTrading() == 2 ? currencyCode.contains("-C") ? currencyCodes.indexOf(currencyCode) : currencyCodes.indexOf(currencyCode + "-C") : index, false, currencyCode.replace("-C", ""));
    }

    public static String formatCurrencyWithSign(String amount) {
        int index = currencyIndex;
        if (cfdCurrencyIndex == 100 && PreferencesManager.getDefaultTrading() == 2) {
            ArrayList<String> codes = currencyCodes;
            cfdCurrencyIndex = codes.indexOf(PreferencesManager.getCfdBaseCurrencyCode());
        }
        // Same as formatCurrency but with showPositive set, so positive amounts get a leading "+".
        return formatAmount(amount, PreferencesManager.getDefaultTrading() == 2 ? cfdCurrencyIndex : index, true, "default");
    }

    /**
     * Loads the lists only when currencyCodes is empty, then returns the code for the current
     * trading type. Trading type 1 reads getCurrencies; every other value reads getCfdCurrencies.
     */
    public static String getDefaultCurrencyCode() {
        AppLog.verbose("Getting default currency code. Trading type: %s, CurrencyList size: %d",
            PreferencesManager.getDefaultTrading(), currencyCodes.size());

        if (currencyCodes.isEmpty()) {
            boolean isSpreadBetting = PreferencesManager.getDefaultTrading() == 1;
            String[] currencies;
            
            if (isSpreadBetting) {
                String currenciesStr = PreferencesManager.getCurrencies();
                AppLog.verbose("Loading SPREAD currencies: %s", currenciesStr);
                // Entries are separated by ';' or '|' and must each contain a comma, or parts[1]
                // throws. "GBP,&pound;" yields code "GBP" and symbol "£".
                currencies = removeEmptyStrings(currenciesStr.split("[;|]"));
            } else {
                AppLog.verbose("Loading CFD currencies: %s", PreferencesManager.getCfdCurrencies());
                currencies = removeEmptyStrings(PreferencesManager.getCfdCurrencies().split("[;|]"));
            }

            for (String currency : currencies) {
                AppLog.verbose("Processing currency: %s", currency);
                String[] parts = currency.split(",");
                currencyCodes.add(parts[0]);
                currencySymbols.add(Html.fromHtml(parts[1]).toString());
            }

            AppLog.verbose("After loading - CurrencyList size: %d, SymbolList size: %d", 
                currencyCodes.size(), currencySymbols.size());

            // Only type 1 uses the saved selection. An index past the end is reset to 0 and saved
            // again: a saved 5 with three codes becomes 0.
            if (isSpreadBetting) {
                currencyIndex = PreferencesManager.getSelectedCurrency();
                AppLog.verbose("SPREAD trading - Selected currency index: %d", currencyIndex);
                if (currencyIndex > currencyCodes.size() - 1) {
                    AppLog.wtf("Selected currency index (%d) out of bounds, resetting to 0", currencyIndex);
                    PreferencesManager.setSelectedCurrency(0);
                    currencyIndex = 0;
                }
            }

            // Log raw currencies arrays immediately after loading
            AppLog.verbose("Finished loading currencies. Final contents:");
            for (int i = 0; i < currencyCodes.size(); i++) {
                AppLog.verbose("Loaded CurrencyList[%d]: %s (Symbol: %s)", i, 
                    currencyCodes.get(i), 
                    i < currencySymbols.size() ? currencySymbols.get(i) : "No symbol");
            }
        }

        boolean isCfdTrading = PreferencesManager.getDefaultTrading() == 2;
        AppLog.verbose("Current trading type: %s", isCfdTrading ? "CFD" : "SPREAD");

        // In CFD mode the index is worked out again from the base code on every call. The base
        // code must be in the list, or currencyCodes.get(-1) throws.
        if (isCfdTrading) {
            // Get based_currency for CFDS
            String baseCurrency = PreferencesManager.getCfdBaseCurrencyCode();
            int newIndex = currencyCodes.indexOf(baseCurrency);
            AppLog.verbose("CFD trading - Base currency: %s, Current index: %d, New index: %d", 
                baseCurrency, cfdCurrencyIndex, newIndex);
            
            // Both branches return the same code. The branch only decides whether the stored index
            // changes.
            if (cfdCurrencyIndex != newIndex) {
                AppLog.verbose("Updating based_currency from %d to %d", cfdCurrencyIndex, newIndex);
                cfdCurrencyIndex = newIndex;
                return currencyCodes.get(cfdCurrencyIndex);
            }
            return currencyCodes.get(cfdCurrencyIndex);
        }
        
        AppLog.verbose("Returning currency for index %d: %s", 
            currencyIndex, 
            currencyIndex < currencyCodes.size() ? currencyCodes.get(currencyIndex) : "Invalid index");
        // currencyIndex must be within the list here, or get throws.
        return currencyCodes.get(currencyIndex);
    }

    public static String getDefaultPlatformId() {
        return "1";
    }

    /**
     * Computes (open - close) × factor ÷ position, rounded half-up. Example: open 100, close 98,
     * factor 10, position 2 gives 10.0. A zero position gives an infinite or NaN quotient, which
     * roundHalfUp turns into 0.0.
     */
    public static double calculateProfitLoss(double openPrice, double closePrice, double position, double priceCorrectFactor, int orderType, int decimalPlaces) {
        return roundHalfUp(((openPrice - closePrice) * priceCorrectFactor) / position, decimalPlaces);
    }

    /**
     * Apps not named "Harbor Markets" get a fixed host chosen by the current provider's display
     * name, or the second host when provider is null. "Harbor Markets" gets the primary or
     * secondary domain resource, based on the reachability flag in PreferencesManager.
     */
    public static String getServerHost(Context context) {
        if (!context.getString(R.string.app_name).equals("Harbor Markets")) {
            Provider currentProvider = provider;
            if (currentProvider != null && currentProvider.getDisplayName().equals("Summit Brokers")) {
                return "clients.summit-brokers.example";
            }
            return "clients.summit-brokers-au.example";
        } else if (PreferencesManager.isPrimaryDomainReachable()) {
            return context.getString(R.string.primary_domain);
        } else {
            return context.getString(R.string.secondary_domain);
        }
    }

    /**
     * Does network I/O, so Android rejects calls from the main thread. It returns true only for a
     * 204 reply with zero content length. Any other status, a body, or an IOException gives false.
     * Only the connect timeout is set to 1500 ms.
     */
    public static boolean hasInternetConnection(Context context) {
        if (!isNetworkAvailable(context)) {
            Log.d("mobileapp", "No network available!");
            return false;
        }

        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL("https://clients3.google.com/generate_204").openConnection();
            httpURLConnection.setRequestProperty("User-Agent", "Android");
            httpURLConnection.setRequestProperty("Connection", "close");
            httpURLConnection.setConnectTimeout(1500);
            httpURLConnection.connect();
            return httpURLConnection.getResponseCode() == 204 && httpURLConnection.getContentLength() == 0;
        } catch (IOException e) {
            Log.d("mobileapp", "Error checking internet connection");
            return false;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    public static boolean isNegative(double d) {
        // sign bit check, so -0.0 also counts as negative
        return Double.doubleToRawLongBits(d) < 0;
    }

    /**
     * A non-null active network means some network is up, not that it reaches the internet.
     */
    private static boolean isNetworkAvailable(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    /**
     * new BigDecimal(d) uses the exact binary value of the double, so 2.675, stored just below
     * itself, rounds to 2.67 at scale 2. Infinite and NaN inputs give 0.0, and a negative scale
     * throws IllegalArgumentException.
     */
    public static double roundHalfUp(double d, int scale) {
        if (scale >= 0) {
            return (Double.isInfinite(d) || Double.isNaN(d)) ? 0.0d : new BigDecimal(d).setScale(scale, RoundingMode.HALF_UP).doubleValue();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Focuses the view, asks for the soft keyboard with SHOW_IMPLICIT (1), and sets the window to
     * SOFT_INPUT_STATE_VISIBLE (4). Any failure is only printed.
     */
    public static void showKeyboard(View view, Activity activity) {
        try {
            view.requestFocus();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 1);
            activity.getWindow().setSoftInputMode(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A ColorStateList uses the first state row that matches, so "not enabled" wins over the
     * checked rows. A negated attribute means that state is absent. Colours map by position:
     * disabled, unchecked, checked. The thumb uses the foreground preference in all three states.
     * view must be a SwitchButton, or the cast throws.
     */
    public static void applySwitchColors(Context context, View view) {
        int[][] states = {{-android.R.attr.state_enabled}, {-android.R.attr.state_checked}, {android.R.attr.state_checked}};
        // Masks uiMode with UI_MODE_NIGHT_MASK (48) and compares the result with UI_MODE_NIGHT_YES
        // (32).
        boolean isDarkMode = (context.getResources().getConfiguration().uiMode & 48) == 32;
        // In dark mode the resource colour is written as "#RRGGBB", with the alpha removed by &
        // 0xffffff. Otherwise the preference string is used, and it must be parsable by
        // Color.parseColor.
        String backgroundColor = isDarkMode
                ? String.format("#%06X", Integer.valueOf(ContextCompat.getColor(context, R.color.colorSwitchButtonBackCheckedDark) & 0xffffff))
                : PreferencesManager.getBackgroundColor();
        int[] backColors = {ContextCompat.getColor(context, R.color.colorSwitchButtonBackUnchecked), ContextCompat.getColor(context, R.color.colorSwitchButtonBackChecked), Color.parseColor(backgroundColor)};
        int[] thumbColors = {Color.parseColor(PreferencesManager.getForegroundColor()), Color.parseColor(PreferencesManager.getForegroundColor()), Color.parseColor(PreferencesManager.getForegroundColor())};
        SwitchButton switchButton = (SwitchButton) view;
        switchButton.setBackColor(new ColorStateList(states, backColors));
        switchButton.setThumbColor(new ColorStateList(states, thumbColors));
    }

    public static void updateSummaryViews(Context context, TextView firstView, TextView secondView, TextView thirdView, TextView fourthView, TextView fifthView) {
    }

    /**
     * Does nothing while accountSummary is null. Available is position minus initial margin,
     * rounded to two places. Position "1500.00" and margin "250.456" give 1249.544, which becomes
     * 1249.54 and displays as "+£1,249.54" when the symbol is £. Both strings must parse as
     * numbers. fundedView and creditView may be null; the other views may not.
     */
    public static void updateAccountSummaryViews(
            TextView balanceView,
            TextView openPlView,
            TextView availableView,
            TextView marginView,
            TextView positionView,
            TextView creditView,
            TextView fundedView) {
        
        if (accountSummary != null) {
            String balance = formatCurrencyWithSign(accountSummary.getAccountBalance());
            String openPl = formatCurrencyWithSign(accountSummary.getOpenPL());
            
            double availableDouble = Double.parseDouble(accountSummary.getAccountPosition()) 
                    - Double.parseDouble(accountSummary.getInitialMargin());
            String available = formatCurrencyWithSign(String.valueOf(roundHalfUp(availableDouble, 2)));
            String margin = formatCurrencyWithSign(accountSummary.getInitialMargin());
            String position = formatCurrencyWithSign(accountSummary.getAccountPosition());
            String credit = formatCurrencyWithSign(accountSummary.getCreditAllocation());

            balanceView.setText(balance);
            openPlView.setText(openPl);
            availableView.setText(available);
            marginView.setText(margin);
            positionView.setText(position);
            if (fundedView != null) {
                fundedView.setText(accountSummary.getFundedPercentageString());
            }
            if (creditView != null) {
                creditView.setText(credit);
            }
        }
    }
}

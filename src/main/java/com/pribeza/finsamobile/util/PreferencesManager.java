/*
 * Keeps app settings and session data in the default SharedPreferences through static getters and
 * setters, each bound to a fixed key, with a few values stored as Gson JSON and the password
 * passed through StringCipher. init must run first: it stores the Context, the preferences and a
 * single Editor that every write then shares, and until then the fields are null, so any accessor
 * throws NullPointerException. Most setters put a value, then call apply and commit on that shared
 * editor. clearSession drops the session tokens and ids, while clear drops every key.
 */
package com.pribeza.finsamobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pribeza.finsamobile.rest.models.LoginResponse;
import com.pribeza.finsamobile.rest.models.Provider;
import com.pribeza.finsamobile.rest.models.tradenation.TradingAccount;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;


public class PreferencesManager {

    /**
     * Set only by init and null until then, which is what isUninitialized reports.
     */
    static SharedPreferences preferences;
    /**
     * Also set by init; isInitialized and getInstance test this field rather than preferences.
     */
    static Context context;
    /**
     * One editor created in init and shared by all writes, so a put that its own method has not
     * yet written is written by whichever write next calls apply or commit.
     */
    static SharedPreferences.Editor editor;
    /**
     * Created lazily by getInstance.
     */
    static PreferencesManager instance;
    /**
     * Passed, together with the same two strings, to StringCipher.create in both getPassword and
     * setPassword, so both build their cipher from identical arguments.
     */
    static byte[] cipherKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Writes back the whole set; both callers pass a fresh copy from getSkippedBiometricEmails
     * that holds lowercased entries.
     */
    private static void setSkippedBiometricEmails(Set<String> set) {
        PreferencesManager.editor.putStringSet("skipped_biometric_emails", set);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    /**
     * True once init has run; isUninitialized gives the opposite answer by checking preferences
     * instead.
     */
    public static boolean isInitialized() {
        return PreferencesManager.context != null;
    }

    public static Boolean getBoolean(String str, Boolean bool) {
        return PreferencesManager.preferences.getBoolean(str, bool);
    }

    /**
     * Generic read for keys with no dedicated getter; pairs with putString, and the caller's
     * default comes back when the key is absent.
     */
    public static String getString(String str, String str2) {
        return PreferencesManager.preferences.getString(str, str2);
    }

    /**
     * Both this and getDefaultTrading fall back to 0 when nothing was stored.
     */
    public static int getAllTradingMode() {
        return PreferencesManager.preferences.getInt("all_trading_mode", 0);
    }

    /**
     * Unlike the other token getters, this gives null rather than an empty string when no token is
     * stored, as after clearSession removes it.
     */
    public static String getAccessToken() {
        return PreferencesManager.preferences.getString("ACCESS_TOKEN", null);
    }

    public static int getDefaultTrading() {
        return PreferencesManager.preferences.getInt("default_trading", 0);
    }

    /**
     * Gives 0 until setTimeoutStart stores the long the caller passes.
     */
    public static long getTimeoutStart() {
        return PreferencesManager.preferences.getLong("timeout_start", 0L);
    }

    /**
     * Parses the JSON array stored under TradingAccounts into a list; when the key is absent, Gson
     * parses the empty default and returns null, so callers must handle null.
     */
    public static List<TradingAccount> getTradingAccounts() {
        return new Gson().fromJson(PreferencesManager.preferences.getString("TradingAccounts", ""), new TypeToken<List<TradingAccount>>() {
        }.getType());
    }

    // Copied, since the set returned by SharedPreferences must not be modified
    private static Set<String> getSkippedBiometricEmails() {
        // An absent key yields an empty HashSet, so callers never get null and can edit the result
        // freely.
        return new HashSet<>(PreferencesManager.preferences.getStringSet("skipped_biometric_emails", new HashSet<>()));
    }

    /**
     * Empty string when unset or after clearSession removes the key.
     */
    public static String getClientId() {
        return PreferencesManager.preferences.getString("ClientID", "");
    }

    public static Boolean hasWatchlistChanges() {
        return PreferencesManager.preferences.getBoolean("has_watchlist_changes", false);
    }

    public static boolean isEmailLoginBefore() {
        return PreferencesManager.preferences.getBoolean("IsEmailLoginBefore", false);
    }

    /**
     * Defaults to 1, unlike most integer settings here; removeEmptyUser also reads it to build the
     * entry it removes.
     */
    public static Integer getDefaultMode() {
        return PreferencesManager.preferences.getInt("DefaultMode", 1);
    }

    public static Integer getSelectedCurrency() {
        return PreferencesManager.preferences.getInt("selected_currency", 0);
    }

    /**
     * Defaults to true, so the primary domain counts as reachable until false is stored.
     */
    public static boolean isPrimaryDomainReachable() {
        return PreferencesManager.preferences.getBoolean("IsPrimaryDomainReachable", true);
    }

    public static Boolean isDemoAccount() {
        return PreferencesManager.preferences.getBoolean("is_demo_account", false);
    }

    public static Boolean isShowPercent() {
        return PreferencesManager.preferences.getBoolean("show_percent", false);
    }

    /**
     * Falls back to 1 when no mode was stored.
     */
    public static int getDayNightMode() {
        return PreferencesManager.preferences.getInt("DayNightMode", 1);
    }

    public static Boolean isSaveLogin() {
        return PreferencesManager.preferences.getBoolean("saveLogin", false);
    }

    public static Boolean isShowProfitsAsPoints() {
        return PreferencesManager.preferences.getBoolean("show_profits_as_points", false);
    }

    /**
     * Empty string when unset; clearSession leaves this key in place, so the username outlives the
     * session.
     */
    public static String getUsername() {
        return PreferencesManager.preferences.getString("username", "");
    }

    /**
     * clearSession removes this id along with the TN tokens, so all three read as empty
     * afterwards.
     */
    public static String getTnAccountId() {
        return PreferencesManager.preferences.getString("TNAccountID", "");
    }

    /**
     * Decrypts the stored value with a cipher built exactly as in setPassword; before any
     * setPassword, or after clearPassword, decrypt receives the empty default instead.
     */
    public static String getPassword() {
        String password = StringCipher.create("KEY_PLACEHOLDER", "SALT_PLACEHOLDER", cipherKey).decrypt(
                PreferencesManager.preferences.getString("password", ""));
        return password;
    }

    public static String getTnRefreshToken() {
        return PreferencesManager.preferences.getString("TNRefreshToken", "");
    }

    public static String getCfdCurrencies() {
        return PreferencesManager.preferences.getString("cfd_currencies", "");
    }

    public static String getBtaValue() {
        return PreferencesManager.preferences.getString("BTAValue", "");
    }

    public static String getCurrencies() {
        return PreferencesManager.preferences.getString("currencies", "");
    }

    public static String getCfdBaseCurrencyCode() {
        return PreferencesManager.preferences.getString("CFDBaseCurrencyCode", "");
    }

    /**
     * Goes through the generic getBoolean with a default of false, matching setUseBiometric, which
     * goes through putBoolean.
     */
    public static Boolean getUseBiometric() {
        return PreferencesManager.getBoolean("useBiometric", Boolean.FALSE);
    }

    /**
     * Colors are kept as hex strings, and these defaults apply until setBackgroundColor or
     * setForegroundColor store others.
     */
    public static String getBackgroundColor() {
        return PreferencesManager.preferences.getString("BackgroundColor", "#0e8488");
    }

    public static String getTnAccessToken() {
        return PreferencesManager.preferences.getString("TNAccessToken", "");
    }

    public static String getIdToken() {
        return PreferencesManager.preferences.getString("IdToken", "");
    }

    public static boolean isMobileStreaming() {
        return PreferencesManager.preferences.getBoolean("IsMobileStreaming", false);
    }

    public static String getForegroundColor() {
        return PreferencesManager.preferences.getString("ForegroundColor", "#ffffff");
    }

    public static String getAccountBrand() {
        return PreferencesManager.preferences.getString("account_brand", "au");
    }

    /**
     * Generic long read that pairs with putLong.
     */
    public static Long getLong(String str, Long l) {
        return PreferencesManager.preferences.getLong(str, l);
    }

    /**
     * Like getLoginResponse, this returns null when nothing was saved, since Gson yields null for
     * the empty default.
     */
    public static Provider getSelectedProvider() {
        return new Gson().fromJson(PreferencesManager.preferences.getString("SelectedProvider", ""), Provider.class);
    }

    public static LoginResponse getLoginResponse() {
        return new Gson().fromJson(PreferencesManager.preferences.getString("LoginResponse", ""), LoginResponse.class);
    }

    public static String getSelectedWatchlist() {
        return PreferencesManager.preferences.getString("SelectedWatchlist", "");
    }

    /**
     * Deletes the entry for str from empty_users, whose entries take the form user,mode; with the
     * mode read from getDefaultMode at call time. With empty_users "u1,1;u2,2;" and DefaultMode 1,
     * removing "u1" leaves "u2,2;". If u1 had been stored with a different mode, the contains
     * check passes but replace finds nothing and the string is unchanged. The key is rewritten in
     * every case.
     */
    public static void removeEmptyUser(String str) {
        String string = PreferencesManager.preferences.getString("empty_users", "");
        if (string.contains(str)) {
            string = string.replace(str + "," + getDefaultMode() + ";", "");
        }
        PreferencesManager.editor.putString("empty_users", string);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    /**
     * clearSession reads this flag, and when it is false the password is wiped along with the
     * session.
     */
    public static void setSaveLogin(boolean z) {
        PreferencesManager.editor.putBoolean("saveLogin", z);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setAccessToken(String str) {
        PreferencesManager.editor.putString("ACCESS_TOKEN", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    /**
     * Changing this also changes which empty_users entry removeEmptyUser can match.
     */
    public static void setDefaultMode(Integer num) {
        PreferencesManager.editor.putInt("DefaultMode", num);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setSelectedWatchlist(String str) {
        PreferencesManager.editor.putString("SelectedWatchlist", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setShowPercent(boolean z) {
        PreferencesManager.editor.putBoolean("show_percent", z);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setBtaValue(String str) {
        PreferencesManager.editor.putString("BTAValue", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setAllTradingMode(int i) {
        PreferencesManager.editor.putInt("all_trading_mode", i);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setCfdCurrencies(String str) {
        PreferencesManager.editor.putString("cfd_currencies", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setSelectedCurrency(Integer num) {
        PreferencesManager.editor.putInt("selected_currency", num);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setPrimaryDomainReachable(boolean z) {
        PreferencesManager.editor.putBoolean("IsPrimaryDomainReachable", z);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    /**
     * Delegates to putBoolean, so the same apply and commit sequence runs.
     */
    public static void setUseBiometric(Boolean bool) {
        PreferencesManager.putBoolean("useBiometric", bool);
    }

    public static void setCurrencies(String str) {
        PreferencesManager.editor.putString("currencies", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setEmailLoginBefore(boolean z) {
        PreferencesManager.editor.putBoolean("IsEmailLoginBefore", z);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setForegroundColor(String str) {
        PreferencesManager.editor.putString("ForegroundColor", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setHasWatchlistChanges(boolean z) {
        PreferencesManager.editor.putBoolean("has_watchlist_changes", z);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    /**
     * Calling toString on a null argument throws NullPointerException before anything is stored;
     * what gets stored is the result of encrypt, not the text passed in.
     */
    public static void setPassword(String charSequence) {
        StringCipher cipher = StringCipher.create("KEY_PLACEHOLDER", "SALT_PLACEHOLDER", cipherKey);
        PreferencesManager.editor.putString("password", cipher.encrypt(charSequence.toString()));
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    /**
     * Returns the current counter and stores it plus one, starting from 99: the first call returns
     * 99 and leaves 100, and the next returns 100. Past Integer.MAX_VALUE, the stored value wraps
     * to Integer.MIN_VALUE.
     */
    public static int nextOrderNum() {
        int i = PreferencesManager.preferences.getInt("order_num", 99);
        PreferencesManager.editor.putInt("order_num", i + 1);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
        return i;
    }

    /**
     * Generic boolean write used by setUseBiometric and by callers with their own keys; putLong
     * and putString follow the same put, apply, commit pattern.
     */
    public static void putBoolean(String str, Boolean bool) {
        PreferencesManager.editor.putBoolean(str, bool);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void putLong(String str, Long l) {
        PreferencesManager.editor.putLong(str, l);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void putString(String str, String str2) {
        PreferencesManager.editor.putString(str, str2);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    /**
     * Calls apply only, so the removal is written asynchronously, unlike the setters that also
     * commit.
     */
    public static void remove(String str) {
        PreferencesManager.editor.remove(str).apply();
    }

    public static void setAccountBrand(String str) {
        PreferencesManager.editor.putString("account_brand", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setBackgroundColor(String str) {
        PreferencesManager.editor.putString("BackgroundColor", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setClientId(String str) {
        PreferencesManager.editor.putString("ClientID", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setDayNightMode(int i) {
        PreferencesManager.editor.putInt("DayNightMode", i);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setDefaultTrading(int i) {
        PreferencesManager.editor.putInt("default_trading", i);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setDemoAccount(boolean z) {
        PreferencesManager.editor.putBoolean("is_demo_account", z);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setIdToken(String str) {
        PreferencesManager.editor.putString("IdToken", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setMobileStreaming(boolean z) {
        PreferencesManager.editor.putBoolean("IsMobileStreaming", z);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setShowProfitsAsPoints(boolean z) {
        PreferencesManager.editor.putBoolean("show_profits_as_points", z);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    /**
     * Stores the caller's value as given; getTimeoutStart reads it back.
     */
    public static void setTimeoutStart(long j) {
        PreferencesManager.editor.putLong("timeout_start", j);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setTnAccessToken(String str) {
        PreferencesManager.editor.putString("TNAccessToken", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setTnAccountId(String str) {
        PreferencesManager.editor.putString("TNAccountID", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setTnRefreshToken(String str) {
        PreferencesManager.editor.putString("TNRefreshToken", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setUsername(String str) {
        PreferencesManager.editor.putString("username", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    /**
     * isTradeConfirm reads this back, with a default of false.
     */
    public static void setTradeConfirm(boolean z) {
        PreferencesManager.editor.putBoolean("trade_confirm", z);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setSlEnabled(boolean z) {
        PreferencesManager.editor.putBoolean("SLEnabled", z);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    /**
     * Stored as Gson JSON and read back by getSelectedProvider; a null provider becomes the JSON
     * null literal, which reads back as null.
     */
    public static void setSelectedProvider(Provider provider) {
        PreferencesManager.editor.putString("SelectedProvider", new Gson().toJson(provider));
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static void setCfdBaseCurrencyCode(String str) {
        PreferencesManager.editor.putString("CFDBaseCurrencyCode", str);
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
    }

    public static Boolean isTradeConfirm() {
        return preferences.getBoolean("trade_confirm", false);
    }

    /**
     * Lowercases with the default locale before the lookup, matching how add and remove store
     * entries, so the check ignores case. Null or empty input is never treated as skipped.
     */
    public static boolean isSkippedBiometric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        return getSkippedBiometricEmails().contains(str.toLowerCase(Locale.getDefault()));
    }

    /**
     * Reads a copy, edits it and writes the whole set back; null or empty input changes nothing.
     */
    public static void removeSkippedBiometric(String str) {
        if (str != null && !str.isEmpty()) {
            String lowerCase = str.toLowerCase(Locale.getDefault());
            Set<String> skippedBiometricEmails = getSkippedBiometricEmails();
            skippedBiometricEmails.remove(lowerCase);
            setSkippedBiometricEmails(skippedBiometricEmails);
        }
    }

    /**
     * Same read, modify and write steps as removeSkippedBiometric; adding a value that is already
     * present leaves the set as it was.
     */
    public static void addSkippedBiometric(String str) {
        if (str != null && !str.isEmpty()) {
            String lowerCase = str.toLowerCase(Locale.getDefault());
            Set<String> skippedBiometricEmails = getSkippedBiometricEmails();
            skippedBiometricEmails.add(lowerCase);
            setSkippedBiometricEmails(skippedBiometricEmails);
        }
    }

    /**
     * Must run before any other method, since every accessor dereferences preferences or editor;
     * calling it again replaces the context, the preferences and the shared editor. The lint
     * suppression covers calling edit() here without committing at once, because the editor is
     * kept for later writes.
     */
    @SuppressLint({"CommitPrefEdits"})
    public static void init(Context context) {
        PreferencesManager.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    public static boolean isUninitialized() {
        return PreferencesManager.preferences == null;
    }

    /**
     * Removes the session tokens and ids in one editor batch, writes it, and only then reads
     * saveLogin; the password is wiped only when saved login is off. The username and other
     * settings stay.
     */
    public static void clearSession() {
        PreferencesManager.editor.remove("ACCESS_TOKEN");
        PreferencesManager.editor.remove("TNAccessToken");
        PreferencesManager.editor.remove("TNRefreshToken");
        PreferencesManager.editor.remove("IdToken");
        PreferencesManager.editor.remove("TNAccountID");
        PreferencesManager.editor.remove("ClientID");
        PreferencesManager.editor.apply();
        PreferencesManager.editor.commit();
        if (!PreferencesManager.isSaveLogin()) {
            PreferencesManager.clearPassword();
        }
    }

    /**
     * Calls apply only, so the removal is written asynchronously.
     */
    public static void clearPassword() {
        PreferencesManager.editor.remove("password").apply();
    }

    /**
     * Serializes with Gson and commits synchronously without apply; getLoginResponse reads the
     * value back, and gives null if nothing was saved.
     */
    public static void setLoginResponse(LoginResponse loginResponse) {
        String toJson = new Gson().toJson(loginResponse);
        PreferencesManager.editor.putString("LoginResponse", toJson);
        PreferencesManager.editor.commit();
    }

    /**
     * Throws IllegalArgumentException if init has not set the context; the method is synchronized,
     * so concurrent first calls create only one instance.
     */
    public static synchronized PreferencesManager getInstance() {
        if (PreferencesManager.context == null) {
            throw new IllegalArgumentException("Impossible to get the instance. This class must be initialized before");
        }
        if (PreferencesManager.instance == null) {
            PreferencesManager.instance = new PreferencesManager();
        }
        return instance;
    }

    /** Removes every stored preference (used on exit). */
    public static void clear() {
        // Clears every key, including the password, the tokens, the skipped-biometric set and the
        // order counter, so the next nextOrderNum call returns 99 again.
        PreferencesManager.editor.clear();
        PreferencesManager.editor.commit();
    }

    /** Whether a feed error reply is retried after a short wait instead of only recorded. */
    public static boolean isRetryOnErrorEnabled() {
        return PreferencesManager.preferences.getBoolean("retry_on_error", false);
    }

    /**
     * Written with commit alone, so the call blocks until the value is on disk.
     */
    public static void setAutoLogin(boolean z) {
        PreferencesManager.editor.putBoolean("auto_login", z);
        PreferencesManager.editor.commit();
    }

    /** Whether the next return to the main screen shows the loading dialog. */
    public static boolean shouldShowLoading() {
        return PreferencesManager.preferences.getBoolean("show_loading", false);
    }

    /**
     * Written with commit alone; shouldShowLoading reads it back, with a default of false.
     */
    public static void setShowLoading(boolean z) {
        PreferencesManager.editor.putBoolean("show_loading", z);
        PreferencesManager.editor.commit();
    }
}

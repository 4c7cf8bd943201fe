/*
 * Binds an activity's settings screen to stored preferences. On construction it fills the
 * switches, spinners and labels from PreferencesManager and hides rows that the account or brand
 * does not allow. It then attaches handlers that write each change back. Some handlers also notify
 * one of three optional listeners so the host can react, for example to logout, to theme and
 * currency changes, and to day/night changes. The context must be an AppCompatActivity whose
 * layout already contains every referenced view, and account switching further requires it to be a
 * MainActivity.
 */
package com.pribeza.finsamobile

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.pribeza.finsamobile.util.NetworkUtils
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ui.BeaconActivity
import com.kyleduo.switchbutton.SwitchButton

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import app.logging.AppLog
import app.login.LoginStateManager
import com.pribeza.finsamobile.rest.models.LogoutClientResponse
import androidx.appcompat.app.AppCompatActivity as BaseActivity
import app.listeners.AccountChangeListener
import app.listeners.SettingsChangeListener

/**
 * All work starts in init, so constructing this class reads and wires the views immediately; the
 * activity's content view must already be set, or findViewById returns null and the typed
 * assignments fail.
 */
class SettingsPresenter(private val context: Context)  {

    /**
     * The three listeners are set only after construction, so nothing in setupViews itself can
     * reach them; each call site uses ?. and silently skips a listener that was never set.
     */
    private var accountListener: AccountChangeListener? = null
    /**
     * Notified by toggleTheme and by a changed currency selection.
     */
    private var withdrawListener: SettingsChangeListener? = null
    /**
     * Notified only when the day/night spinner stores a new value.
     */
    private var depositListener: SettingsChangeListener? = null
    private val labelMap = HashMap<Int, String>()
    /**
     * Filled from the account brand in setupViews and later handed to Beacon in openSupport; a
     * brand outside the listed cases leaves it empty, which hides the support row.
     */
    private var beaconAppId = ""

    init {
        setupViews()
    }

    /**
     * Flips the default trading value between 2 and 1, then copies the result into the default
     * mode so the two stay equal.
     */
    private fun toggleTheme() {
        // Example: 2 becomes 1, 1 becomes 2, and any other stored value (say 0) also becomes 2.
        PreferencesManager.setDefaultTrading(if (PreferencesManager.getDefaultTrading() == 2) 1 else 2)
        PreferencesManager.setDefaultMode(PreferencesManager.getDefaultTrading())
        // The host is told after both preferences are written, so it reads the new pair.
        withdrawListener?.onSettingsChanged()
    }

    /**
     * The result comes back to the activity's onActivityResult under request code 1231; this class
     * does not handle it.
     */
    private fun openWithdrawal() {
        App.trackCustomEvent("M Withdraw", null)
        (context as BaseActivity).startActivityForResult(Intent(context, WithdrawalActivity::class.java), 1231)
        (context as BaseActivity).overridePendingTransition(R.anim.slide_right_to_origin_start, R.anim.slide_origin_to_left_start)
    }

    /**
     * The cast fails for any host other than MainActivity, so this path only works there.
     */
    private fun openSwitchAccount() {
        (context as MainActivity).showAccountSwitcher()
        App.trackCustomEvent("M Settings SwitchAccount Tapped", null)
    }

    /**
     * Public so the host can resync the switches after preferences change elsewhere; when it runs
     * after setupViews has attached listeners, any switch whose state actually changes fires its
     * handler and writes the same value back.
     */
    fun refreshSwitchStates() {
        // This only ever hides the theme row; nothing here makes it visible again once gone.
        if (PreferencesManager.getDefaultTrading() == 2) {
            (context as BaseActivity).findViewById<View>(R.id.theme).visibility = View.GONE
        }
        // When the mode is 3 the toggle row is shown, and its label offers the other choice:
        // use_cfd while default trading is 2, otherwise use_spb.
        if (PreferencesManager.getAllTradingMode() == 3) {
            (context as BaseActivity).findViewById<View>(R.id.theme_switch).visibility = View.VISIBLE
            (context as BaseActivity).findViewById<TextView>(R.id.theme_switch).setText(if (PreferencesManager.getDefaultTrading() == 2) context.getString(R.string.use_cfd) else context.getString(R.string.use_spb))
        }
        (context as BaseActivity).findViewById<SwitchButton>(R.id.biometric_password).isChecked = PreferencesManager.getUseBiometric()
        (context as BaseActivity).findViewById<SwitchButton>(R.id.save_login).isChecked = PreferencesManager.isSaveLogin()
        (context as BaseActivity).findViewById<SwitchButton>(R.id.show_percent).isChecked = PreferencesManager.isShowPercent()
        (context as BaseActivity).findViewById<SwitchButton>(R.id.confirm_trade).isChecked = !PreferencesManager.isTradeConfirm()
        (context as BaseActivity).findViewById<SwitchButton>(R.id.profit_as_point).isChecked = PreferencesManager.isShowProfitsAsPoints()
    }

    /**
     * Runs once, from init; afterwards every update flows through the listeners attached here.
     */
    private fun setupViews() {
        // Switch states are set before any listener is attached, so loading the stored values does
        // not trigger the handlers, such as the biometric prompt or the analytics events.
        refreshSwitchStates()

        // Only these three switches get the TradingManager colours; show_percent and confirm_trade
        // keep their layout styling.
        TradingManager.applySwitchColors(context, (context as BaseActivity).findViewById(R.id.save_login))
        TradingManager.applySwitchColors(context, (context as BaseActivity).findViewById(R.id.biometric_password))
        TradingManager.applySwitchColors(context, (context as BaseActivity).findViewById(R.id.profit_as_point))

        (context as BaseActivity).findViewById<SwitchButton>(R.id.biometric_password).setOnCheckedChangeListener { button, isChecked -> handleBiometricChanged(button, isChecked) }
        (context as BaseActivity).findViewById<SwitchButton>(R.id.save_login).setOnCheckedChangeListener { button, isChecked -> onRememberPasswordChanged(button, isChecked) }
        (context as BaseActivity).findViewById<SwitchButton>(R.id.show_percent).setOnCheckedChangeListener { button, isChecked -> onFlagSwitchChanged(button, isChecked) }
        (context as BaseActivity).findViewById<SwitchButton>(R.id.confirm_trade).setOnCheckedChangeListener { button, isChecked -> onSecondFlagSwitchChanged(button, isChecked) }
        (context as BaseActivity).findViewById<SwitchButton>(R.id.profit_as_point).setOnCheckedChangeListener { button, isChecked -> onProfitAsPointChanged(button, isChecked) }
        (context as BaseActivity).findViewById<View>(R.id.logout).setOnClickListener {
            showLogoutDialog()
        }
        (context as BaseActivity).findViewById<View>(R.id.theme_switch).setOnClickListener { this.toggleTheme() }
        // The returned string is not stored or used.
        context.getString(R.string.account_brand)

        // Only exact, case-sensitive brand strings match; the others leave beaconAppId as it was.
        when(PreferencesManager.getAccountBrand()) {
            "sc" -> beaconAppId = "YOUR_SC_BEACON_ID"
            "eu" -> beaconAppId = "YOUR_EU_BEACON_ID"
            "bs" -> beaconAppId = "YOUR_BS_BEACON_ID"
            "au" -> beaconAppId = "YOUR_AU_BEACON_ID"
            "za" -> beaconAppId = "YOUR_ZA_BEACON_ID"
            "TD365" -> beaconAppId = "YOUR_TD365_BEACON_ID"
            "TD365 AU" -> beaconAppId = "YOUR_TD365_AU_BEACON_ID"
            "TD365 UK" -> beaconAppId = "YOUR_TD365_UK_BEACON_ID"
        }

        // Without an id for this brand, the support row is hidden so openSupport cannot run with
        // an empty value.
        if (beaconAppId.length == 0) {
            (context as BaseActivity).findViewById<View>(R.id.support).visibility = View.GONE
        }

        (context as BaseActivity).findViewById<TextView>(R.id.username).text = PreferencesManager.getUsername()

        // Demo accounts lose both money rows regardless of the account flags checked below.
        if (PreferencesManager.isDemoAccount()) {
            (context as BaseActivity).findViewById<View>(R.id.deposit).visibility = View.GONE
            (context as BaseActivity).findViewById<View>(R.id.withdraw).visibility = View.GONE
        }

        // The lookup compares the stored id string with each account id converted to a string; if
        // no account matches, both rows keep their current visibility.
        if (PreferencesManager.getTnAccountId().isNotEmpty()) {
            val account =
                WithdrawalActivity.tradingAccounts.find { it.id.toString() == PreferencesManager.getTnAccountId() }
            if (account != null) {
                // Comparing with != true hides the row when the flag is false or null, so only an
                // explicit true keeps it.
                if(account.isAllowedWithdrawal != true) {
                    (context as BaseActivity).findViewById<View>(R.id.withdraw).visibility = View.GONE
                }
                if(account.isAllowedDeposit != true) {
                    (context as BaseActivity).findViewById<View>(R.id.deposit).visibility = View.GONE
                }
            }
        }

        (context as BaseActivity).findViewById<View>(R.id.deposit).setOnClickListener {
            // The deposit page opens in GraphActivity, with the account id appended directly to
            // the provider's deposit URL.
            App.trackCustomEvent("M Deposit", null)
            val intent = Intent(context, GraphActivity::class.java)
            intent.putExtra("type", "deposit")
            // For example, a base of ".../deposit?acc=" and an id of 42 give ".../deposit?acc=42";
            // no separator is added.
            intent.putExtra("chart_url", TradingManager.provider.getDepositUrl() + PreferencesManager.getTnAccountId())
            (context as BaseActivity).startActivityForResult(intent, 1232)
            (context as BaseActivity).overridePendingTransition(R.anim.slide_up_to_origin, R.anim.slide_origin_to_down_bot)
        }
        (context as BaseActivity).findViewById<View>(R.id.withdraw).setOnClickListener { openWithdrawal() }
        (context as BaseActivity).findViewById<View>(R.id.switch_account_btn).setOnClickListener {
            openSwitchAccount()
        }
        (context as BaseActivity).findViewById<View>(R.id.support).setOnClickListener { openSupport() }
        // The listener is attached before the adapter and selection, so the spinner's initial
        // selection callback is handled by this code.
        with((context as BaseActivity).findViewById<Spinner>(R.id.currency)) {
            setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    // A null stored value always counts as a change, so the first selection is
                    // written even at position 0.
                    val current: Int? = PreferencesManager.getSelectedCurrency()
                    if (current == null || current != pos) {
                        PreferencesManager.setSelectedCurrency(pos)
                        // The in-memory index in TradingManager is updated together with the
                        // preference, so code that reads either one sees the same currency.
                        TradingManager.currencyIndex = pos
                        withdrawListener?.onSettingsChanged()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // Do nothing
                }
            })
            // Create and set the adapter, tying it to your array
            val adapter = ArrayAdapter(this@SettingsPresenter.context, R.layout.spinner_item, TradingManager.currencyCodes)
            // Specify the layout for the dropdown views
            adapter.setDropDownViewResource(R.layout.spinner_item)
            // Set the adapter on the spinner
            this.adapter = adapter
            // Show the stored currency so the initial onItemSelected reports it and skips the write.
            PreferencesManager.getSelectedCurrency()?.takeIf { it < adapter.count }?.let { this.setSelection(it) }
        }
        // Positions map to stored modes by adding one: Light at 0 is stored as 1, Dark at 1 as 2.
        with((context as BaseActivity).findViewById<Spinner>(R.id.day_night)) {
            setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    val current: Int? = PreferencesManager.getDayNightMode()
                    // Equal values skip the write and the notification, so re-selecting the
                    // current mode, or the spinner's initial callback, does nothing.
                    if (current != pos + 1) {
                        PreferencesManager.setDayNightMode(pos+1)
                        depositListener?.onSettingsChanged()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // Do nothing
                }
            })
            // Create and set the adapter, tying it to your array
            val adapter = ArrayAdapter(this@SettingsPresenter.context, R.layout.spinner_item, arrayOf("Light", "Dark"))
            // Specify the layout for the dropdown views
            adapter.setDropDownViewResource(R.layout.spinner_item)
            // Set the adapter on the spinner
            this.setAdapter(adapter)
            // Converts the stored 1-based mode back to a position, so a stored 2 selects Dark.
            this.setSelection(PreferencesManager.getDayNightMode() - 1)
        }
        // If the package lookup fails, the trace is printed and the version label keeps its layout
        // text.
        try {
            val pInfo = (context as BaseActivity).packageManager.getPackageInfo((context as BaseActivity).packageName, 0)
            (context as BaseActivity).findViewById<TextView>(R.id.version_val).text = String.format("v%s", pInfo.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Checking the switch does not save the preference; it opens a strong-biometric prompt, and
     * only a successful authentication stores useBiometric true. Unchecking saves false at once.
     */
    private fun handleBiometricChanged(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            val biometricChecker = BiometricManager.from(context)
            // Only BIOMETRIC_STRONG is accepted here and in the prompt, so a device with only
            // weaker biometrics falls into one of the error branches.
            val status = biometricChecker.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)

            when (status) {
                BiometricManager.BIOMETRIC_SUCCESS -> {// Biometrics are available
                    val promptInfo: BiometricPrompt.PromptInfo = BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Enable Biometric Login")
                        .setSubtitle("Authenticate to enable biometric login")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        .setNegativeButtonText("Cancel")
                        .build()
                    // Callbacks run on the main executor, so they may touch the views directly.
                    val biometricPrompt = BiometricPrompt(context as FragmentActivity, ContextCompat.getMainExecutor(context), object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            super.onAuthenticationError(errorCode, errString)
                            // Whatever the error code, the switch is unchecked at the end, which
                            // re-enters handleBiometricChanged with false and stores useBiometric
                            // false.
                            when (errorCode) {
                                BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                                BiometricPrompt.ERROR_USER_CANCELED -> {
                                    // User dismissed the prompt or tapped the negative button; no message is shown
                                }
                                else -> {
                                    // Any other error
                                    Toast.makeText(context, "Authentication error: $errString", Toast.LENGTH_SHORT).show()
                                }
                            }
                            (context as BaseActivity).findViewById<SwitchButton>(R.id.biometric_password).isChecked = false
                        }

                        // This fires for a rejected attempt while the prompt stays open; the
                        // unchecking re-enters this handler with false, which saves false and
                        // sends a tracking event.
                        override fun onAuthenticationFailed() {
                            super.onAuthenticationFailed()
                            Toast.makeText(context, "Authentication failed. Please try again.", Toast.LENGTH_SHORT).show()
                            (context as BaseActivity).findViewById<SwitchButton>(R.id.biometric_password).isChecked = false
                        }

                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            super.onAuthenticationSucceeded(result)
                            // The user's skipped-biometric entry is removed before the flag is
                            // set.
                            PreferencesManager.removeSkippedBiometric(PreferencesManager.getUsername())
                            PreferencesManager.setUseBiometric(true)
                            // A rejected attempt may have unchecked the switch while the prompt
                            // stayed open; check it again without reopening the prompt.
                            val biometricSwitch: SwitchButton = (context as BaseActivity).findViewById(R.id.biometric_password)
                            if (!biometricSwitch.isChecked) {
                                // The listener is detached first because setting isChecked would
                                // otherwise call this handler again and open a second prompt.
                                biometricSwitch.setOnCheckedChangeListener(null)
                                biometricSwitch.isChecked = true
                                // The listener reattached here is the same handler that setupViews
                                // installed.
                                biometricSwitch.setOnCheckedChangeListener { b, checked -> handleBiometricChanged(b, checked) }
                            }
                            // Turning biometrics on also turns on saved login; checking that
                            // switch runs onRememberPasswordChanged, which saves the flag and the
                            // session tag.
                            val switchButton: SwitchButton = (context as BaseActivity).findViewById(R.id.save_login)
                            if (!switchButton.isChecked) {
                                switchButton.isChecked = true
                            }

                            Toast.makeText(context, "Biometric authentication enabled", Toast.LENGTH_SHORT).show()
                        }
                })
                    // The method returns right after starting the prompt, so the tracking event
                    // below records true before the user has authenticated.
                    biometricPrompt.authenticate(promptInfo)

                }

                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> { // User hasn't enrolled any biometrics
                    // Prompt the user to enroll biometrics
                    Toast.makeText(context, "Please enroll at least one biometric to proceed", Toast.LENGTH_SHORT).show()
                    // Unchecking here runs a nested call with false, which saves false and logs
                    // its own event before the outer call logs true.
                    button.isChecked = false
                    // Only API 30 and later open the enrollment settings, with request code 100;
                    // older versions show just the toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val enrollIntent = Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                        enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                            BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        (context as BaseActivity).startActivityForResult(
                            enrollIntent,
                            100
                        )
                    }
                }
                // This branch, NO_HARDWARE and the else branch share the same toast and
                // unchecking; each unchecking also triggers the nested false call described above.
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    // Biometric hardware is currently unavailable
                    Toast.makeText(context, "Biometric unavailable", Toast.LENGTH_SHORT).show()
                    button.isChecked = false

                }

                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    // Device does not have biometric hardware
                    Toast.makeText(context, "Biometric unavailable", Toast.LENGTH_SHORT).show()
                    button.isChecked = false

                }

                else -> {
                    // Unsupported, needing a security update or unknown: no usable biometric
                    Toast.makeText(context, "Biometric unavailable", Toast.LENGTH_SHORT).show()
                    button.isChecked = false
                }
            }
        } else {
            PreferencesManager.setUseBiometric(false)
        }
        // This logs the value the user tapped, even when a branch above has already reverted the
        // switch.
        App.trackCustomEvent("M Settings Biometric Changed", mapOf(
            "Biometric" to isChecked
        ))
    }

    /**
     * Opens the Beacon support screen for the current user, using beaconAppId, which setupViews
     * has already checked is set.
     */
    private fun openSupport() {
        var email: String = PreferencesManager.getUsername()
        // If no username is stored, the email saved under "social_email" is used instead, with an
        // empty default.
        if (email.length == 0) {
            email = PreferencesManager.getString("social_email", "")
        }
        AppLog.verbose(email)

        // The builder chain runs before the identity and fields are passed, and BeaconActivity.A
        // is called last.
        Beacon.Builder()
            .e(false)
            .d(beaconAppId)
            .c()

        // The email chosen above and the full name from the current login response are passed
        // together.
        Beacon.h(email, TradingManager.loginResponse.fullName)
        var versionName = ""
        try {
            // Unlike setupViews, a failed package lookup here throws a RuntimeException instead of
            // continuing.
            val pInfo = (context as BaseActivity).packageManager.getPackageInfo((context as BaseActivity).packageName, 0)
            versionName = String.format("v%s", pInfo.versionName)

        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException(e)
        }
        // The formatted version and the login's alphaCode are passed to Beacon.e under the keys
        // "appversion" and "accountid".
        Beacon.e("appversion", versionName)
        Beacon.e("accountid", TradingManager.loginResponse.clientLoginInfo.alphaCode)
        BeaconActivity.A(context)
        App.trackCustomEvent("M Settings Support Tapped", null)

    }
    /**
     * Checking stores the flag and the current TradingManager.sessionTag through setPassword;
     * unchecking only stores the flag.
     */
    private fun onRememberPasswordChanged(button: CompoundButton, isChecked: Boolean) {
        PreferencesManager.setSaveLogin(isChecked)
        if(isChecked) {
            PreferencesManager.setPassword(TradingManager.sessionTag)
        }
        App.trackCustomEvent("M Settings RememberPassword Changed", mapOf(
            "Remember Password" to isChecked
        ))
    }

    /**
     * Writes the switch value directly, with no inversion and no tracking event.
     */
    private fun onFlagSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        PreferencesManager.setShowPercent(isChecked)
    }

    // The switch shows the inverse of isTradeConfirm (refreshSwitchStates), so it stores the inverse too.
    private fun onSecondFlagSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        PreferencesManager.setTradeConfirm(!isChecked)
    }

    /**
     * Saves the flag first and then sends the tracking event.
     */
    private fun onProfitAsPointChanged(button: CompoundButton, isChecked: Boolean) {
        PreferencesManager.setShowProfitsAsPoints(isChecked)
        App.trackCustomEvent("M Settings ProfitAsPoint Changed", mapOf(
            "Profit As Point" to isChecked
        ))
    }


    /**
     * The dialog cannot be dismissed by tapping outside it; only Ok or Cancel closes it, and
     * Cancel does nothing else.
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(context, R.style.LogoutAlertDialogStyle)
                .setTitle("Logout")
                .setMessage("Are you sure you want to Logout?")
                .setCancelable(false)
                .setPositiveButton("Ok") { dialog, which ->
                    App.trackCustomEvent("M Logged Out", null)
                    // Local login data and the Beacon state are cleared before the server request,
                    // so the app is logged out locally whether or not the request succeeds.
                    LoginStateManager(context).clearLoginData()
                    Beacon.g()
                    Beacon.j()
                    Beacon.f()

                    // The request is queued asynchronously; its arguments are the stored access
                    // token, the username, the IP from NetworkUtils.getIpAddress(true) and the
                    // literal "1".
                    App.apiClient.service.logout(PreferencesManager.getAccessToken(),
                        PreferencesManager.getUsername(), NetworkUtils.getIpAddress(true),"1")
                        .enqueue(object : Callback<LogoutClientResponse?> {
                            // Both outcomes are only logged; neither changes any state or informs
                            // the user.
                            override fun onResponse(call: Call<LogoutClientResponse?>?, response: Response<LogoutClientResponse?>?) {
                                AppLog.verbose("success")
                            }

                            override fun onFailure(call: Call<LogoutClientResponse?>?, throwable: Throwable) {
                                AppLog.verbose("failed")
                                AppLog.verbose("" + throwable.message)
                            }
                        })
                    // The account listener is notified right after the request is queued, without
                    // waiting for the server's reply.
                    accountListener?.onAccountChanged()
                }
                .setNegativeButton("Cancel", null)
                .create().show()
    }

    /**
     * Replaces any earlier listener; only one receives day/night change events.
     */
    fun setDepositListener(eventListener: SettingsChangeListener) {
        this.depositListener = eventListener
    }

    /**
     * The one listener notified when the user confirms logout.
     */
    fun setAccountListener(eventListener: AccountChangeListener) {
        this.accountListener = eventListener
    }

    /**
     * Receives both theme toggles and currency changes; any earlier listener is replaced.
     */
    fun setWithdrawListener(eventListener: SettingsChangeListener) {
        this.withdrawListener = eventListener
    }

}

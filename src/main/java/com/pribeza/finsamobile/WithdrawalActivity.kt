/*
 * Collects a withdrawal amount, checks it against a fixed minimum of 50 and posts it to the
 * trading provider for one account. onCreate reads the account id and currency from the intent,
 * prepares preferences, a cookie-keeping HTTP client and live validation, then binds the withdraw
 * button to requestWithdrawal. The request runs asynchronously. parseResponseMessage turns its
 * reply, JSON or one of several non-JSON error shapes, into a title and message shown in a dialog;
 * a 401 is instead returned to the caller as a logout. Currency labels come from the intent or
 * from trading accounts cached in preferences.
 */
package com.pribeza.finsamobile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dd.processbutton.iml.ActionProcessButton
import com.pribeza.finsamobile.rest.models.tradenation.TradingAccount
import com.pribeza.finsamobile.util.DecimalInputFilter
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.reflect.TypeToken
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import cc.cloudist.acplibrary.ACProgressFlower
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.math.BigDecimal

class WithdrawalActivity : ConnectionAwareActivity() {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * This is an inclusive lower bound: BigDecimal comparison ignores scale, so 50.00 passes and
     * 49.99 is rejected.
     */
    private val minimumAmount = BigDecimal(50)
    private var withdrawButton: ActionProcessButton? = null
    private var amountInput: EditText? = null
    private var errorView: TextView? = null
    /**
     * Both this and currency come from the launching intent and take priority over the account
     * stored in preferences.
     */
    private var tradingAccountId: String? = null
    private var currency: String? = null
    private var httpClient: OkHttpClient? = null
    private var progressDialog: ACProgressFlower? = null

    /**
     * Maps a raw response body to a dialog title and message. A JSON object is read through its
     * message key, or else its detail key. A body that does not parse as a JSON object falls back
     * to string matching on known error shapes. Success is recognised only by the text Withdraw
     * initiated, which is replaced by a fixed sentence; every other outcome keeps the Unsuccessful
     * title.
     */
    private fun parseResponseMessage(response: String): Pair<String, String> {
        var title = "Withdrawal Successful"
        var message = response

        try {
            val responseObject: JSONObject = JSONObject(response)
            if (responseObject.has("message") && !responseObject.isNull("message")) {
                message = responseObject.getString("message")
            } else if (responseObject.has("detail") && !responseObject.isNull("detail")) {
                message = responseObject.getString("detail")
            }
            // The check is a case-insensitive suffix match. Any other text fails it, including the
            // raw body of a JSON object that has neither key.
            if (!message.endsWith("Withdraw initiated", true)) {
                title = "Withdrawal Unsuccessful"
            } else {
                message = "Withdrawal initiated."
            }
        } catch (e: Exception) {
            // Reached when the body is not a JSON object; an empty body lands here and is treated
            // as success.
            if (response.equals("", true) || response.contains("Withdraw initiated")) {
                return Pair(title, "Withdrawal initiated.")
            }
            title = "Withdrawal Unsuccessful"
            if (response == "{\"message\":\"Withdrawal failed\"}") {
                message = "Withdrawal failed."
            } else if (response.startsWith("{\"detail\":\"")) {
                try {
                    // The lazy group ends at the first quote followed by a closing brace. With no
                    // match, the raw body is kept.
                    val regex = ("\\{\"detail\":\"(.*?)\"\\}").toRegex()
                    val matchResult = regex.find(response)
                    message = matchResult?.groupValues?.get(1) ?: message
                } catch (ex: Exception) {
                    message = "An unexpected error occurred."
                }
            } else if (response.startsWith("{\"message\":\"")) {
                try {
                    val regex = ("\\{\"message\":\"(.*?)\"\\}").toRegex()
                    val matchResult = regex.find(response)
                    message = matchResult?.groupValues?.get(1) ?: message
                } catch (ex: Exception) {
                    message = "An unexpected error occurred."
                }
            } else {
                // Removes the fixed wrapper prefix and the separator after the first error,
                // leaving the error text and any remainder. It returns early with the Unsuccessful
                // title.
                if (response.contains("non_field_errors")) {
                    return Pair(
                        title,
                        response.replace("{\"message\":\"400 - {\\\"non_field_errors\\\":[\\\"", "")
                            .replace("\\\"]}\",\"", "")
                    )
                }
                // Matched case-insensitively. This reply always names 50 without a currency,
                // unlike the input validation messages.
                if (response.lowercase().contains("minimal transaction amount") ||
                    response.lowercase().contains("minimum withdrawal amount")
                ) {
                    message = "Minimum amount to withdraw is 50"
                } else if (response.contains("ExceedWithdrawable")) {
                    message = "Withdrawal amount is more than withdrawable amount."
                } else if (response.contains("\"description\"")) {
                    // Without a quoted value right after the key, the raw body is kept. The text runs up to the
                    // next quote-brace, or to the end when there is none.
                    val split = response.split("\"description\":\"")
                    message = split.getOrNull(1)?.split("\"}")?.get(0) ?: message
                } else if (response.contains("error")) {
                    // Drops a leading status-code wrapper, so only the inner text remains. If the
                    // pattern does not match, the body passes through unchanged.
                    val regex: Regex = "\\{\"message\":\"\\d+ - (.+)\"\\}".toRegex()
                    message = regex.replace(response, "$1")
                    // remove backslash characters
                    message = "\\\\(.)".toRegex().replace(message, "$1")
                    // remove everything before `"error":"` and the remaining `"`
                    message = ".*\"error\":\"(.+?)\".*".toRegex().replace(message, "$1")
                }

            }
        }
        return Pair(title, message)
    }

    /**
     * Sets the amount field's tag by precedence: the intent currency first, then TradingManager's
     * currency symbol when no account id is stored, then the currency of the cached account whose
     * id matches the stored one. With a stored id but no matching account, the tag is left
     * unchanged. Currency codes get a trailing space; the symbol does not.
     */
    private fun updateCurrencyTag() {
        try {
            if (!currency.isNullOrEmpty()) {
                amountInput?.tag = "$currency "
                return
            }
            if (PreferencesManager.getTnAccountId().isEmpty()) {
                amountInput?.tag = TradingManager.getCurrentCurrencySymbol()
                return
            }
            val tnAccountId: String? = PreferencesManager.getTnAccountId()
            val tradingAccount =
                tradingAccounts.firstOrNull { it.id.toString() == tnAccountId } ?: return
            amountInput?.tag = "${tradingAccount.currency} "
        } catch (e: IndexOutOfBoundsException) {
            amountInput?.tag = ""
        }
    }

    /**
     * Uses the same precedence as updateCurrencyTag but yields a plain code for messages. It falls
     * back to USD both when no account id is stored and when the stored id matches no cached
     * account. Each read parses the cached account list again.
     */
    private val activityCurrency: String
        get() {
            currency.let {
                if (!it.isNullOrEmpty()) {
                    return it
                }
                if (PreferencesManager.getTnAccountId().isEmpty()) {
                    return "USD"
                }
                val tradingAccount: TradingAccount? = tradingAccounts.firstOrNull { account ->
                    account.id.toString() == PreferencesManager.getTnAccountId()
                }
                return tradingAccount?.currency ?: "USD"
            }
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this call precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.withdrawal_request_screen)

        tradingAccountId = intent.getStringExtra("trading_account_id")
        currency = intent.getStringExtra("currency")
        // Cookies persist in shared preferences across launches, so the client sends any stored
        // cookies that match a request.
        val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(this))
        httpClient = OkHttpClient.Builder().cookieJar(cookieJar).build()
        // This must run before updateCurrencyTag and the click handler, which read the stored
        // account id, accounts and token.
        if (PreferencesManager.isUninitialized()) {
            PreferencesManager.init(this)
        }
        errorView = findViewById<TextView?>(R.id.withdrawal_error_view)
        amountInput = findViewById<EditText?>(R.id.amount)
        updateCurrencyTag()
        amountInput?.setFilters(arrayOf<InputFilter>(DecimalInputFilter(10, 2)))
        // Validation runs on each edit: onTextChanged hides the previous error and
        // afterTextChanged shows a new one if needed. Clearing the field therefore shows the
        // empty-amount message at once.
        amountInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no-op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                errorView?.visibility = View.INVISIBLE
            }

            override fun afterTextChanged(s: Editable?) {
                val amount = s.toString()
                if (amount.isEmpty()) {
                    showError("Please enter an amount")
                    return
                }
                try {
                    // Text such as a lone dot throws NumberFormatException and is reported as
                    // invalid. For example, 49.99 shows the minimum error, while 50 or 50.00 hides
                    // it.
                    val amt = BigDecimal(amount)
                    if (amt < minimumAmount) {
                        val currency: String = activityCurrency
                        showError("You cannot withdraw less than the minimum ($currency 50) transaction amount.")
                    } else {
                        errorView?.visibility = View.INVISIBLE
                    }
                } catch (nfe: NumberFormatException) {
                    showError("Please enter a valid amount")
                }
            }
        })

        withdrawButton = findViewById<ActionProcessButton?>(R.id.withdraw)
        if (TradingManager.loginResponse?.sid == null) {
            TradingManager.loginResponse = PreferencesManager.getLoginResponse()
        }
        val appName = getString(R.string.app_name)

        // Repeats the watcher's checks because the button can be pressed without any edit, for
        // example on an empty field. Only an amount of at least 50 sends a request.
        withdrawButton?.setOnClickListener { view ->
            val amountText = amountInput?.getText().toString()
            if (TextUtils.isEmpty(amountText)) {
                showError("Please enter an amount")
                return@setOnClickListener
            }

            try {
                val amount = BigDecimal(amountText)
                if (amount < minimumAmount) {
                    val currency: String = activityCurrency
                    showError("You cannot withdraw less than the minimum ($currency 50) transaction amount.")
                } else {
                    errorView?.visibility = View.INVISIBLE
                    requestWithdrawal(amountText, appName)
                }
            } catch (nfe: NumberFormatException) {
                showError("Please enter a valid amount")
            }
        }

        App.firebaseAnalytics
            ?.setCurrentScreen(this, WithdrawalActivity::class.java.simpleName, null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == R.id.action_settings) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showError(error: String) {
        errorView?.setVisibility(View.VISIBLE)
        errorView?.setText(error)
    }

    /**
     * Shows the progress dialog and posts the amount to the provider's withdrawal URL with the
     * stored bearer token. The reply is handled on OkHttp's background thread, with every UI
     * change moved to the main thread. It needs httpClient, so it can only follow onCreate. A 401
     * ends the screen with has_logout set for the caller; any other status, successful or not,
     * goes through parseResponseMessage and ends in an alert.
     */
    private fun requestWithdrawal(amount: String?, llAppName: String?) {
        showProgressDialog()
        // The intent's account id wins; an empty or missing one falls back to the stored account
        // id.
        val accountId: String? = if (tradingAccountId.isNullOrEmpty()) {
            PreferencesManager.getTnAccountId()
        } else {
            tradingAccountId
        }
        // For these two app names the provider URL is a format template that receives the id.
        // Otherwise the id and a trailing slash are appended, e.g. base plus 123 plus a slash.
        val requestUrl = if (llAppName == "Trade Nation" || llAppName == "CT Test") {
            String.format(TradingManager.provider.getWithdrawalUrl(), accountId)
        } else {
            TradingManager.provider.getWithdrawalUrl() + accountId + "/"
        }

        val requestObject = JSONObject()
        try {
            // The amount stays a string, so the body is {"amount":"50.00"} rather than a number.
            requestObject.put("amount", amount)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val body: RequestBody = requestObject.toString().toRequestBody(jsonMediaType)

        val request: Request = Request.Builder()
            .url(requestUrl)
            .addHeader("Authorization", "Bearer " + PreferencesManager.getTnAccessToken())
            .post(body)
            .build()
        val client = httpClient!!

        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissProgressDialog()
                        showError("Sorry. something went wrong while requesting a withdrawal. Please try again later.")
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.code == 401) {
                        runOnUiThread {
                            dismissProgressDialog()
                            val resultIntent = Intent().apply {
                                putExtra("has_logout", true)
                            }
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        }
                        // The body is never read on this path, so the response is closed
                        // explicitly.
                        response.close()
                        return
                    }

                    // string() reads and closes the body. A missing body becomes an empty string,
                    // which parseResponseMessage treats as success.
                    val responseString = response.body?.string() ?: ""
                    val responseMessage = parseResponseMessage(responseString)

                    // The success text "Withdrawal initiated." is not reported, so only other
                    // messages are reported, with the URL and message attached as keys.
                    if (
                        !responseMessage.second.contains("initiated") &&
                        !responseMessage.second.contains("exceed")
                    ) {
                        val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
                        firebaseCrashlytics.setCustomKey("withdrawal_url", requestUrl)
                        firebaseCrashlytics.setCustomKey("error_message", responseMessage.second)
                        firebaseCrashlytics.recordException(Exception("Withdrawal Failed Exception"))
                        App.trackCustomEvent(
                            "Withdrawal failed",
                            mapOf(
                                "withdrawal_url" to requestUrl,
                                "error_message" to responseMessage.second
                            )
                        )
                    }

                    runOnUiThread {
                        dismissProgressDialog()
                        // A screen that was left meanwhile has no window for the dialog.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        AlertDialog.Builder(this@WithdrawalActivity, R.style.MaterialDialog)
                            .setTitle(responseMessage.first)
                            .setMessage(responseMessage.second)
                            .setCancelable(false)
                            .setPositiveButton("Ok") { _, _ ->
                                // do nothing
                            }
                            .create().show()
                    }
                }
            })
    }

    /**
     * Exceptions are swallowed because the dialog's window may already be gone when a late
     * response arrives.
     */
    protected fun dismissProgressDialog() {
        try {
            progressDialog?.dismiss()
        } catch (e: Exception) {
            // do nothing
        }
    }

    protected fun showProgressDialog() {
        // A dialog that is still showing is reused, so a second request while one is pending does
        // not stack another dialog.
        if (progressDialog == null || !progressDialog!!.isShowing()) {
            progressDialog = ACProgressFlower
                .Builder(this)
                .direction(100)
                .themeColor(Color.WHITE)
                .fadeColor(Color.DKGRAY)
                .build()
            progressDialog?.setCancelable(false)
            progressDialog?.show()
        }
    }

    companion object {
        /**
         * Reads the trading account list cached as JSON in preferences on every access. A missing
         * value or malformed JSON yields a new empty list, and malformed JSON is also reported to
         * Crashlytics. Changes to the returned list are not written back.
         */
        val tradingAccounts: MutableList<TradingAccount>
            get() {
                val tradingAccountsJson = PreferencesManager.getString("TradingAccounts", "")
                if (tradingAccountsJson.isEmpty()) {
                    return ArrayList()
                }
                val gson = Gson()
                val type = object : TypeToken<List<TradingAccount>>() {}.type
                return try {
                    // Gson returns null for the literal null, which also maps to an empty list.
                    gson.fromJson<MutableList<TradingAccount>?>(tradingAccountsJson, type) ?: ArrayList()
                } catch (e: JsonSyntaxException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    ArrayList()
                }
            }
    }
}

/*
 * Signs a user in through a Retrofit login call and, on success, copies the response into
 * PreferencesManager and TradingManager. login picks one of two endpoints and enqueues the call.
 * When the reply arrives, it either saves the data and calls onSuccess or calls onError with a
 * message. A non-successful HTTP reply is retried once through the shared retried flag, while a
 * transport failure is recorded in Crashlytics and not retried. loginWithCallback feeds the same
 * flow into the LoginCallback interface.
 */
package app.login

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.pribeza.finsamobile.App
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.LoginResponse
import com.pribeza.finsamobile.util.NetworkUtils
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pribeza.finsamobile.rest.ApiErrorException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginRepository(private val context: Context) {

    init {
        PreferencesManager.init(context)
    }

    /**
     * Shared by all login calls on this instance: the first non-successful HTTP reply sets it and
     * re-runs login, and any later such reply goes to the error branch.
     */
    private var retried: Boolean = false

    interface LoginCallback {
        fun onSuccess(response: Response<LoginResponse>)
        fun onError(errorMessage: String)
    }

    /**
     * Builds AND/shortcode/model/brand/release/versionName with the spaces taken out of the model,
     * so a model of "Pixel 7" becomes "Pixel7". If the package lookup throws
     * NameNotFoundException, the whole value is an empty string.
     */
    private fun buildUserAgent(): String {
        return try {
            ("AND" + "/" + context.getString(R.string.api_shortcode) + "/" + Build.MODEL.replace(
                " ",
                ""
            ) + "/" + Build.BRAND + "/" + Build.VERSION.RELEASE + "/" + context.packageManager.getPackageInfo(
                context.packageName,
                0
            ).versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    private fun saveLoginResponse(
        loginResponse: LoginResponse,
        username: String,
        isDemo: Boolean
    ) {
        PreferencesManager.setDemoAccount(isDemo)
        PreferencesManager.setClientId(loginResponse.clientLoginInfo.id)
        PreferencesManager.setMobileStreaming(loginResponse.GetMobileStreaming())
        PreferencesManager.setSlEnabled(loginResponse.GetSLEnabled())
        PreferencesManager.setLoginResponse(loginResponse)
        PreferencesManager.setHasWatchlistChanges(true)
        PreferencesManager.setAccessToken(loginResponse.sid)
        // The account pages (deposit, withdrawal) address the logged-in account by its id and authorise with its token.
        PreferencesManager.setTnAccountId(loginResponse.clientLoginInfo.id)
        PreferencesManager.setTnAccessToken(loginResponse.token)
        PreferencesManager.setEmailLoginBefore(true)

        // Server colours are stored only when present and non-empty, so an empty value keeps the
        // colour saved before.
        if (loginResponse.backgroundColor != null && loginResponse.backgroundColor.isNotEmpty())
            PreferencesManager.setBackgroundColor(loginResponse.backgroundColor)
        if (loginResponse.foregroundColor != null && loginResponse.foregroundColor.isNotEmpty())
            PreferencesManager.setForegroundColor(loginResponse.foregroundColor)

        // Runs after the server colours, so for this shortcode the fixed pair always replaces
        // them.
        if ((context.getString(R.string.api_shortcode)) == "TN") {
            PreferencesManager.setBackgroundColor("#050F19")
            PreferencesManager.setForegroundColor("#ffffff")
        }

        // Only "1", "2" and "3" change the stored mode. Null or any other value leaves the
        // previous mode in place, and the checks below read that stored mode.
        val platformTypes: String? = loginResponse.platformTypeID
        if (platformTypes != null) {
            when (platformTypes) {
                "1" -> PreferencesManager.setAllTradingMode(1)
                "2" -> PreferencesManager.setAllTradingMode(2)
                "3" -> PreferencesManager.setAllTradingMode(3)
            }
        }

        // Assigned before the blocks below, which read currency codes back through
        // TradingManager.loginResponse and call getDefaultCurrencyCode.
        TradingManager.loginResponse = loginResponse
        if ((PreferencesManager.getAllTradingMode() == 1) || (PreferencesManager.getAllTradingMode() == 3)) {
            PreferencesManager.setCurrencies(TradingManager.loginResponse.currencyCode)
            PreferencesManager.setDefaultTrading(1)
        }
        // Mode 3 passes both checks, so default trading is set to 1 and then overwritten with 2.
        // Mode 1 ends at 1 and mode 2 at 2.
        if ((PreferencesManager.getAllTradingMode() == 2) || (PreferencesManager.getAllTradingMode() == 3)) {
            PreferencesManager.setCfdBaseCurrencyCode(loginResponse.cfdBaseCurrencyCode)
            PreferencesManager.setCfdCurrencies(TradingManager.loginResponse.cfdCurrencyCode)
            PreferencesManager.setDefaultTrading(2)
        }

        // An IndexOutOfBoundsException from the default currency lookup is logged with the
        // currency codes of the active mode and then recorded. Saving still completes and the
        // login still succeeds.
        try {
            TradingManager.getDefaultCurrencyCode()
        } catch (e: IndexOutOfBoundsException) {
            val codeDetails =
                if (PreferencesManager.getAllTradingMode() == 2) "cfdCurrencyCode: " + loginResponse.cfdCurrencyCode + ", cfdBaseCurrencyCode: " + loginResponse.cfdBaseCurrencyCode else "currencyCode: " + loginResponse.currencyCode
            FirebaseCrashlytics.getInstance()
                .log("Error getting default currency - $codeDetails")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun login(
        username: String,
        password: String,
        isDemo: Boolean,
        fcmToken: String,
        isGooglePlayServiceAvailable: Boolean,
        onSuccess: (Response<LoginResponse>) -> Unit,
        onError: (String) -> Unit
    ) {

        val userAgent = buildUserAgent()
        val retrofit: Call<LoginResponse>?

        // Handle demo account switching
        if (context.applicationContext is App) {
            // Reached only when the application context is App. Demo sign-ins switch to the
            // alternate strings, and other sign-ins reset them.
            if (isDemo) {
                (context.applicationContext as App).switchToAltStrings()
            } else {
                (context.applicationContext as App).resetStrings()
            }
        }

        // Choose login API based on Play services availability
        retrofit = if (!isDemo && (isGooglePlayServiceAvailable || fcmToken.isNotEmpty())) {
            // login3 also sends the FCM token. It is used only for non-demo sign-ins where Play
            // services are available or a token is present. For example, isDemo=false with an
            // empty token and no Play services falls through to login2.
            App.apiClient?.jsonService?.login3(
                username,
                password,
                NetworkUtils.getIpAddress(true) + "/" + userAgent,
                "WSM305",
                "1",
                fcmToken
            )
        } else {
            App.apiClient?.jsonService?.login2(
                username,
                password,
                NetworkUtils.getIpAddress(true) + "/" + userAgent,
                "WSM305",
                "1"
            )
        }

        // If apiClient or jsonService is null, retrofit is null, nothing is enqueued, and neither
        // onSuccess nor onError is called.
        retrofit?.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // A successful HTTP reply still counts as a failed login when the body is
                    // missing or its status is "-1". In that case the body's message, or a default
                    // text, goes to onError.
                    if (body != null && body.status != "-1") {
                        // Save login response data
                        saveLoginResponse(body, username, isDemo)
                        onSuccess(response)
                    } else {
                        val errorMessage = body?.message ?: "Login failed"
                        onError(errorMessage)
                    }
                } else if (!retried) {
                    retried = true
                    login(
                        username,
                        password,
                        isDemo,
                        fcmToken,
                        isGooglePlayServiceAvailable,
                        onSuccess,
                        onError
                    )
                } else {
                    FirebaseCrashlytics.getInstance().recordException(ApiErrorException(response.message()))
                    onError("Unable to contact server. Please contact support or try again later.")
                }
            }

            // Transport failures go straight to onError, unlike non-successful HTTP replies, which
            // get one retry.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
                onError("Unable to contact server. Please contact support or try again later. #2")
            }
        })
    }

    // Convenience method that takes a callback object
    fun loginWithCallback(
        username: String,
        password: String,
        isDemo: Boolean,
        fcmToken: String,
        isGooglePlayServiceAvailable: Boolean,
        callback: LoginCallback
    ) {
        // Maps the callback's two methods onto login's lambdas, so both entry points share the
        // same retry and saving behaviour.
        login(
            username = username,
            password = password,
            isDemo = isDemo,
            fcmToken = fcmToken,
            isGooglePlayServiceAvailable = isGooglePlayServiceAvailable,
            onSuccess = { response -> callback.onSuccess(response) },
            onError = { errorMessage -> callback.onError(errorMessage) }
        )
    }
}

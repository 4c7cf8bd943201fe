package app.login

import android.content.Context
import app.logging.AppLog
import com.pribeza.finsamobile.rest.models.tradenation.TradingAccount
import com.pribeza.finsamobile.util.PreferencesManager
import com.google.gson.Gson
import java.util.concurrent.TimeUnit

/**
 * Manages the login state of the application.
 * Coordinates between SharedPreferences, PreferencesManager, and Auth0.
 */
class LoginStateManager(private val context: Context) {
    /**
     * The "accounts" file holds the last login ID, login type, Auth0 token and login date. Account
     * lists and credentials come from PreferencesManager.
     */
    private val prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        // 30 days = 30 × 86,400,000 = 2,592,000,000 ms.
        private val ACCOUNT_TTL_MS = TimeUnit.DAYS.toMillis(30)
    }


    /**
     * Logs the current state of the app's authentication.
     */
    private fun logState(action: String) {
        AppLog.verbose(
            """
            Account State ($action):
            - Last Login ID: ${prefs.getString("last_login_id", null)}
            - Total Accounts: ${PreferencesManager.getTradingAccounts()?.size ?: 0}
            - Login Type: ${prefs.getString("login_type", "traditional")}
            - Auth0 Token: ${if (prefs.getString("auth0_token", null) != null) "present" else "absent"}
        """.trimIndent()
        )
    }

    /**
     * Checks if the Auth0 token is valid (within 30-day window).
     */
    fun isAuth0TokenValid(): Boolean {
        // With no stored date the default 0 makes the difference the whole epoch time, so the
        // token counts as invalid. A date in the future gives a negative difference and counts as
        // valid.
        val tokenDate = prefs.getLong("auth0_login_date", 0L)
        return System.currentTimeMillis() - tokenDate < ACCOUNT_TTL_MS
    }

    /**
     * Checks if the user logged in using SSO.
     */
    fun isSsoLogin(): Boolean {
        // A missing value defaults to "traditional", so only an explicit "sso" counts.
        return prefs.getString("login_type", "traditional") == "sso"
    }

    /**
     * Retrieves the last used account from the stored list.
     */
    fun getLastLoginAccount(): TradingAccount? {
        // A null list returns null. An empty list also ends in null through both firstOrNull
        // calls.
        val accounts = PreferencesManager.getTradingAccounts() ?: return null
        val lastLoginId = prefs.getString("last_login_id", null)

        // IDs are compared as strings because the ID is stored as a string. With no match or no
        // stored ID, the first account is used.
        return accounts.firstOrNull { it.id.toString() == lastLoginId }
            ?: accounts.firstOrNull() // Fallback to first account
    }

    /**
     * Saves the selected account for future login reference.
     */
    fun saveLoginId(accountId: String) {
        // Saving an ID also restarts the 30-day window checked by isAuth0TokenValid.
        prefs.edit()
            .putString("last_login_id", accountId)
            .putLong(
                "auth0_login_date",
                System.currentTimeMillis()
            ) // Persist login date for token validation
            .apply()
    }


    /**
     * Determines whether the login screen should be displayed.
     */
    fun shouldShowLogin(): Boolean {
        val lastAccount = getLastLoginAccount()
        val hasValidAuth0 = isAuth0TokenValid()
        val saveLogin = PreferencesManager.isSaveLogin()
        val isSocialLogin = isSsoLogin()
        // SSO needs a stored social email. Traditional login needs both a username and the
        // save-login flag.
        val hasCredentials = if (isSocialLogin) {
            PreferencesManager.getString("social_email", "").isNotEmpty()
        } else {
            PreferencesManager.getUsername()
                .isNotEmpty() && saveLogin
        }

        // The login screen is skipped only when the token is valid, credentials exist and an
        // account resolves.
        val shouldShowLogin = !(hasValidAuth0 && hasCredentials && lastAccount != null)

        logLoginCheck(hasValidAuth0, hasCredentials, isSocialLogin, lastAccount, shouldShowLogin)
        return shouldShowLogin
    }

    /**
     * Logs details about whether the login screen should be shown.
     */
    private fun logLoginCheck(
        hasValidAuth0: Boolean,
        hasCredentials: Boolean,
        isSocialLogin: Boolean,
        lastAccount: TradingAccount?,
        shouldShowLogin: Boolean
    ) {
        AppLog.verbose(
            """
            Login State Check:
            - Auth0 Token Valid: $hasValidAuth0
            - Has Credentials: $hasCredentials 
            - Login Type: ${if (isSocialLogin) "SSO" else "Traditional"}
            - Last Account: ${lastAccount?.id ?: "None"}
            - Should Show Login: $shouldShowLogin
            
            Details:
            - Social Email: ${PreferencesManager.getString("social_email", "")}
            - Username: ${PreferencesManager.getUsername()}
            - Save Login: ${PreferencesManager.isSaveLogin()}
            - Auth0 Login Date: ${prefs.getLong("auth0_login_date", 0L)}
            - Total Accounts: ${PreferencesManager.getTradingAccounts()?.size ?: 0}
        """.trimIndent()
        )
    }

    /**
     * Clears stored login data from the device.
     */
    fun clearLoginData() {
        val editor = prefs.edit()
        editor.remove("last_login_id")
            .remove("auth0_token")
            .remove("auth0_login_date")
            .remove("login_type")
            .apply()
        // Blanking the email makes hasCredentials false for SSO logins.
        PreferencesManager.putString("social_email", "")
        logState("Cleared login data")
    }


}

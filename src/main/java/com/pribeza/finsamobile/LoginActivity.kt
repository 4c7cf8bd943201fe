package com.pribeza.finsamobile

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.pribeza.finsamobile.onboarding.OnboardingAPI
import androidx.appcompat.app.AppCompatDelegate
import app.login.LoginRepository
import app.login.LoginStateManager
import com.pribeza.finsamobile.rest.models.Provider
import com.pribeza.finsamobile.rest.models.tradenation.TradingAccount
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import com.google.gson.Gson
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Log-in with user name and password through LoginRepository, then the main screen. Opened from the splash
 * (FROM_SPLASH_SCREEN), on an expired session, and by the sign-up flow with its signup_token.
 */
class LoginActivity : ConnectionAwareActivity() {
    private lateinit var usernameField: EditText
    private lateinit var passwordField: EditText
    private lateinit var demoSwitch: CompoundButton
    private lateinit var errorText: TextView
    private lateinit var socialButtons: SocialLoginButtons

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        PreferencesManager.init(this)

        usernameField = findViewById(R.id.et_username)
        passwordField = findViewById(R.id.et_password)
        demoSwitch = findViewById(R.id.cb_demo)
        errorText = findViewById(R.id.tv_login_error)

        usernameField.setText(PreferencesManager.getUsername())
        if (PreferencesManager.isSaveLogin()) {
            passwordField.setText(PreferencesManager.getPassword())
        }
        demoSwitch.isChecked = PreferencesManager.isDemoAccount()
        // The account chosen in the main screen's account switcher is filled in.
        PreferencesManager.getTradingAccounts()?.firstOrNull { it.id.toString() == intent.getStringExtra("selected_trading_account") }?.let {
            usernameField.setText(it.getCTLoginID())
            passwordField.setText(decodePassword(it.getCTLoginPassword(), PASSWORD_KEY))
            demoSwitch.isChecked = it.type == "demo"
        }
        selectProvider()

        socialButtons = SocialLoginButtons(this)
        socialButtons.setChecked(PreferencesManager.isSaveLogin())
        socialButtons.setPrimaryClickListener { login() }
        socialButtons.setSecondaryClickListener { openSignup() }
        socialButtons.setSocialLoginListener { connection -> socialLogin(connection) }
    }

    /** Sign-in through the provider's hosted page; the token it gives is kept for the next start. */
    private fun socialLogin(connection: String) {
        val auth0 = Auth0.getInstance(OnboardingAPI.getAuthClientId(), OnboardingAPI.getAuthDomain())
        WebAuthProvider.login(auth0).withConnection(connection).start(this, object : Callback<Credentials, AuthenticationException> {
            override fun onSuccess(result: Credentials) {
                getSharedPreferences("accounts", MODE_PRIVATE).edit()
                    .putString("auth0_token", result.accessToken).putString("login_type", "sso").apply()
            }

            override fun onFailure(error: AuthenticationException) {
                errorText.text = error.message
                errorText.visibility = View.VISIBLE
            }
        })
    }

    private fun login() {
        val username = usernameField.text.toString()
        val password = passwordField.text.toString()
        val isDemo = demoSwitch.isChecked
        errorText.visibility = View.GONE
        LoginRepository(this).login(username, password, isDemo, "", false,
            onSuccess = { onLoggedIn(username, password, isDemo) },
            onError = { message ->
                errorText.text = message
                errorText.visibility = View.VISIBLE
            })
    }

    private fun onLoggedIn(username: String, password: String, isDemo: Boolean) {
        val remember = socialButtons.isChecked()
        PreferencesManager.setUsername(username)
        PreferencesManager.setSaveLogin(remember)
        TradingManager.tokenSuffix = username
        TradingManager.sessionTag = password
        // A log-in starts a new session: the time a screen was last left belongs to the one before.
        PreferencesManager.setTimeoutStart(0L)
        if (remember) {
            PreferencesManager.setPassword(password)
            saveAccount(username, password, isDemo)
        } else {
            PreferencesManager.clearPassword()
            // The account switcher lists the remembered accounts beside "Open Account": none until one is remembered.
            if (PreferencesManager.getTradingAccounts() == null) PreferencesManager.putString("TradingAccounts", "[]")
        }
        AppCompatDelegate.setDefaultNightMode(PreferencesManager.getDayNightMode())
        startActivity(Intent(this, MainActivity::class.java))
        setResult(RESULT_OK)
        finish()
    }

    /** Keeps the account in the saved list that the splash restores and the account switcher shows. */
    private fun saveAccount(username: String, password: String, isDemo: Boolean) {
        val accounts = ArrayList(PreferencesManager.getTradingAccounts() ?: emptyList())
        accounts.removeAll { it.getCTLoginID() == username }
        val account = TradingAccount()
        val info = TradingManager.loginResponse?.getClientLoginInfo()
        account.setCTLoginID(username)
        account.setCTLoginPassword(encodePassword(password, PASSWORD_KEY))
        // The server's id of the account, which the account pages (deposit, withdrawal) are addressed by.
        account.setId(info?.getID()?.toIntOrNull() ?: ((accounts.maxOfOrNull { it.id ?: 0 } ?: 0) + 1))
        account.setType(if (isDemo) "demo" else "live")
        // A live account may deposit and withdraw; the settings and the account switcher hide both otherwise.
        account.setIsAllowedDeposit(!isDemo)
        account.setIsAllowedWithdrawal(!isDemo)
        // What the account switcher shows of it: this app's platform, the client's name, id and currency.
        account.setPlatform("CLOUDTRADE")
        account.setDisplayName(info?.getFullName() ?: username)
        account.setAlphaCode(info?.getAlphaCode())
        account.setCurrency(info?.getCurrencyCodes()?.firstOrNull())
        accounts.add(account)
        PreferencesManager.putString("TradingAccounts", Gson().toJson(accounts))
        LoginStateManager(this).saveLoginId(account.id.toString())
    }

    /** The broker whose links (deposit, withdrawal, password reset) the app uses: the first of assets/providers.json. */
    private fun selectProvider() {
        val providers = assets.open("providers.json").reader().use { Gson().fromJson(it, Array<Provider>::class.java) }
        PreferencesManager.setSelectedProvider(providers.first())
        TradingManager.provider = providers.first()
    }

    /** Hands the sign-up token back so that the splash continues the sign-up, or opens sign-up. */
    private fun openSignup() {
        val token = intent.getStringExtra("signup_token")
        if (token != null) {
            setResult(RESULT_OK, Intent().putExtra("signup_token", token))
            finish()
        } else {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
    }

    companion object {
        /** The key that the splash passes when it reads a saved account's password. */
        private const val PASSWORD_KEY = "YOUR_16_CHAR_KEY"

        @JvmStatic
        fun encodePassword(password: String, key: String): String {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
            return Base64.encodeToString(cipher.doFinal(password.toByteArray()), Base64.NO_WRAP)
        }

        @JvmStatic
        fun decodePassword(encoded: String, key: String): String {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
            return String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)))
        }
    }
}

/*
 * Chooses the first screen after launch: a stored session is resumed through a biometric prompt,
 * and otherwise the user reaches LoginActivity or OnboardingActivity, either directly or through
 * the Login and Sign-up buttons. onCreate decides the route, and checkSavedSession,
 * showBiometricPrompt and loginWithSavedAccount form the saved-session path. Each fallback on that
 * path goes through navigateToLogin, which first runs initSplashAndJurisdiction. That method plays
 * the splash GIF once while the buttons are hidden, passes its end to SplashAnimationCallback and
 * stores a jurisdiction taken from the network country. Results from login and onboarding return
 * to onActivityResult, which passes a signup token between those two screens.
 */
package com.pribeza.finsamobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.logging.AppLog
import app.login.LoginStateManager
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.Target
import com.pribeza.finsamobile.rest.models.tradenation.TradingAccount
import com.pribeza.finsamobile.util.AuthZeroManager
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import com.google.android.material.button.MaterialButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import androidx.biometric.BiometricPrompt
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import v3.CountryRestrictions
import java.util.Locale
import java.util.concurrent.Executor

class SplashActivity : AppCompatActivity() {
    private val onboardingRequestCode = 2812

    private var appContext: Context? = null

    private var loginButton: MaterialButton? = null

    private var signUpButton: MaterialButton? = null

    /**
     * Created only in initSplashAndJurisdiction, so it stays null unless the login button was
     * fully transparent at that point. onPause depends on this.
     */
    private var delayHandler: Handler? = null

    private var authManager: LoginStateManager? = null

    private var biometricHelper: AuthZeroManager? = null

    private var startupRunnable: Runnable? = null

    private var resumeHandler: Handler? = null

    /**
     * Delay in milliseconds before hidden buttons are revealed after each resume: 2000 means two
     * seconds.
     */
    private val splashDelay: Long = 2000

    /**
     * Public so that SplashAnimationCallback can launch LoginActivity with the same code and have
     * the result come back to onActivityResult.
     */
    val loginRequestCode = 2852

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        appContext = this

        authManager = LoginStateManager(this)
        biometricHelper = AuthZeroManager(this)

        // Preferences must be ready before the username, biometric and colour reads below and in
        // the helper methods.
        PreferencesManager.init(this)

        // Only when app_name equals "TN" does the animation and jurisdiction setup run from
        // onCreate. Other values go straight to LoginActivity.
        val isTN = getString(R.string.app_name) == "TN"

        resumeHandler = Handler()

        loginButton = findViewById(R.id.btn_login)
        signUpButton = findViewById(R.id.btn_signUp)
        val loadingImageView = findViewById<ImageView>(R.id.splash_loading)

        signUpButton?.setOnClickListener {
            Glide.with(this).load(R.drawable.splash).into(loadingImageView)
            // Onboarding forces a fixed night mode, while the other routes apply the saved
            // getDayNightMode value.
            AppCompatDelegate.setDefaultNightMode(1)
            val intent = Intent(this@SplashActivity, OnboardingActivity::class.java)
            startActivityForResult(intent, onboardingRequestCode)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        loginButton?.setOnClickListener {
            Glide.with(this).load(R.drawable.splash).into(loadingImageView)
            // Always go to LoginActivity
            val intent = Intent(this@SplashActivity, LoginActivity::class.java)
            intent.putExtra("FROM_SPLASH_SCREEN", true)
            startActivityForResult(intent, loginRequestCode)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        // When shouldShowLogin is false, the saved-session path runs only if a username or an SSO
        // login is stored. In every case onCreate returns here, so the TN setup below is skipped
        // and the screen waits on its buttons.
        if (isAuthenticationRequired()) {
            if (PreferencesManager.getUsername().isNotEmpty()
                || authManager!!.isSsoLogin()
            ) {
                checkSavedSession()
            }
            return
        }

        if (isTN) {
            val showSignup = resources.getBoolean(R.bool.showSignup)
            if (!showSignup) {
                findViewById<View>(R.id.signup_wrapper).visibility = View.GONE
            }

            initSplashAndJurisdiction()
        } else if (!isFinishing) {
            AppCompatDelegate.setDefaultNightMode(PreferencesManager.getDayNightMode())
            val i = Intent(this@SplashActivity, LoginActivity::class.java)
            i.putExtra("FROM_SPLASH_SCREEN", true)
            startActivity(i)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // When delayHandler was never created, the safe call skips the whole expression, including
        // startupRunnable!!. Both values are set together.
        delayHandler?.removeCallbacks(startupRunnable!!)
        // Removing all pending messages cancels the reveal posted in onResume, so the buttons
        // appear only after two uninterrupted seconds in the foreground.
        resumeHandler?.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        resumeHandler?.postDelayed({ restoreButtonAlpha() }, splashDelay)
    }

    private fun restoreButtonAlpha() {
        // Only fully transparent buttons are changed, so a button already fading in through
        // SplashAnimationCallback is left alone.
        if (loginButton?.alpha == 0f) {
            loginButton?.alpha = 1f
        }
        if (signUpButton?.alpha == 0f) {
            signUpButton?.alpha = 1f
        }
    }

    // -------------------------------------------------------------------------
    // Auth / navigation
    // -------------------------------------------------------------------------

    private fun isAuthenticationRequired(): Boolean {
        return !authManager!!.shouldShowLogin()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with a non-null signup_token moves on. Cancelled results or missing
        // tokens leave the splash on screen.
        if (requestCode == onboardingRequestCode && resultCode == RESULT_OK) {
            val token = data?.getStringExtra("signup_token")
            if (token != null) {
                val i = Intent(this@SplashActivity, LoginActivity::class.java)
                i.putExtra("signup_token", token)
                i.putExtra("FROM_SPLASH_SCREEN", true)
                startActivityForResult(i, loginRequestCode)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        } else if (requestCode == loginRequestCode && resultCode == RESULT_OK) {
            // A signup token returned from login continues the onboarding flow.
            val token = data?.getStringExtra("signup_token")
            if (token != null) {
                val i = Intent(this@SplashActivity, OnboardingActivity::class.java)
                i.putExtra("signup_token", token)
                AppCompatDelegate.setDefaultNightMode(1)
                startActivityForResult(i, onboardingRequestCode)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }
    }

    /**
     * Restores a saved session: with biometrics enabled and a stored token that has not expired,
     * shows the biometric prompt; otherwise navigates to LoginActivity.
     */
    private fun checkSavedSession() {
        // With no stored account there is nothing to resume, so the user goes to password login.
        val lastDetails = authManager!!.getLastLoginAccount()

        if (lastDetails == null) {
            navigateToLogin()
            return
        }

        if (PreferencesManager.getUseBiometric() && !biometricHelper!!.isTokenExpired()) {
            // The token is kept only if it is not empty; otherwise the stored access
            // token is set to empty and the stored token is cleared. showBiometricPrompt is called
            // without waiting for this callback.
            biometricHelper?.fetchStoredToken { token ->
                if (!token.isNullOrEmpty()) {
                    PreferencesManager.setTnAccessToken(token)
                } else {
                    PreferencesManager.setTnAccessToken("")
                    biometricHelper?.clearStoredToken()
                }
            }
            showBiometricPrompt(lastDetails)
        } else {
            AppLog.info("No biometric available - redirecting to login")
            navigateToLogin()
        }
    }

    /**
     * Stores the jurisdiction, and may start the splash animation, before login opens. The splash
     * is not finished, so the login result still reaches onActivityResult.
     */
    private fun navigateToLogin() {
        initSplashAndJurisdiction()
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("FROM_SPLASH_SCREEN", true)
        startActivityForResult(intent, loginRequestCode)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    private fun showBiometricPrompt(account: TradingAccount) {
        val executor: Executor = ContextCompat.getMainExecutor(this)

        val biometricPrompt = BiometricPrompt(
            this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Only for the "TN" app name, one specific stored background colour is
                    // replaced by another before logging in. Any other colour is kept.
                    if ((getString(R.string.app_name) == "TN")
                        && (PreferencesManager.getBackgroundColor() == "#ff5d2e")
                    ) {
                        PreferencesManager.setBackgroundColor("#050F19")
                    }
                    loginWithSavedAccount(account)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Codes 7 and 9 show a toast first. Every code, listed or not, ends in
                    // navigateToLogin, including the error the library raises when "Use Password"
                    // is pressed.
                    when (errorCode) {
                        10,
                        13,
                        -> navigateToLogin()

                        7,
                        9,
                        -> {
                            Toast.makeText(
                                this@SplashActivity,
                                "Too many attempts. Please use password login.",
                                Toast.LENGTH_LONG,
                            ).show()
                            navigateToLogin()
                        }

                        else -> navigateToLogin()
                    }
                }
            },
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Login to ${getString(R.string.app_title)}")
            .setSubtitle("Use biometric to login")
            .setNegativeButtonText("Use Password")
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    private fun loginWithSavedAccount(account: TradingAccount) {
        // An account without a stored password can't be restored without input, so a null or empty
        // value falls back to login.
        val password = account.getCTLoginPassword()
        if (password.isNullOrEmpty()) {
            navigateToLogin()
            return
        }

        try {
            // tokenSuffix is assigned before decoding, so it keeps this account's login ID even
            // when decodePassword throws and the catch sends the user to login.
            TradingManager.tokenSuffix = account.getCTLoginID()
            val encPassword = LoginActivity.decodePassword(
                account.getCTLoginPassword(),
                "YOUR_16_CHAR_KEY",
            )

            TradingManager.sessionTag = encPassword

            AppCompatDelegate.setDefaultNightMode(PreferencesManager.getDayNightMode())
            val i = Intent(this@SplashActivity, MainActivity::class.java)
            // MainActivity is started without finishing the splash.
            startActivity(i)
        } catch (e: Exception) {
            AppLog.error(e, "Error processing saved credentials")
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(this, "Unable to process login credentials. Please login again.", Toast.LENGTH_SHORT)
                .show()
            navigateToLogin()
        }
    }

    private fun initSplashAndJurisdiction() {
        // Animation setup runs only while the login button is fully transparent. Once the buttons
        // are visible, only the jurisdiction lookup below runs.
        if (loginButton?.alpha == 0F) {
            val loadingImageView = findViewById<ImageView>(R.id.splash_loading)
            if (loadingImageView != null) {
                Glide.with(this)
                    .asGif()
                    .load(R.raw.pribeza_animation)
                    .override(830, 830)
                    .listener(object : RequestListener<GifDrawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<GifDrawable>,
                            isFirstResource: Boolean,
                        ): Boolean {
                            return false
                        }

                        override fun onResourceReady(
                            resource: GifDrawable,
                            model: Any,
                            target: Target<GifDrawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean,
                        ): Boolean {
                            // A loop count of one makes the GIF play once, so
                            // SplashAnimationCallback's onAnimationEnd fires after a single run.
                            // Returning false lets Glide still set the drawable on the view.
                            resource.setLoopCount(1)
                            resource.registerAnimationCallback(SplashAnimationCallback(this@SplashActivity, loadingImageView))
                            return false
                        }
                    })
                    .into(loadingImageView)
            }

            delayHandler = Handler()

            startupRunnable = Runnable { goToLoginAfterSplash() }

            val preloadRequest: RequestManager = Glide.with(this)
            // Preloading the static splash at 830 by 830 lets SplashAnimationCallback's later load
            // of the same image and size come from Glide's cache.
            preloadRequest.load(R.drawable.splash).override(830, 830).preload()
        }

        try {
            val tm = (getSystemService(TELEPHONY_SERVICE) as TelephonyManager)
            // The country code is uppercased before matching, so "gb" is compared as "GB".
            val countryCode = tm.networkCountryIso.uppercase(Locale.ROOT)

            // The first matching key stores its jurisdiction and returns. With no match nothing is
            // written, so any jurisdiction stored earlier stays.
            for ((key, value) in CountryRestrictions.getCountryInfos()) {
                if (key == countryCode) {
                    PreferencesManager.putString("jurisdiction", value.jurisdiction)
                    return
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun goToLoginAfterSplash() {
        try {
            // Preferences are initialised again from the saved context. The stored password is
            // copied only when saving the login is enabled.
            PreferencesManager.init(appContext)
            TradingManager.tokenSuffix = PreferencesManager.getUsername()
            if (PreferencesManager.isSaveLogin()) {
                TradingManager.sessionTag = PreferencesManager.getPassword()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val i = Intent(this@SplashActivity, LoginActivity::class.java)
        i.putExtra("FROM_SPLASH_SCREEN", true)
        startActivityForResult(i, loginRequestCode)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // The splash finishes right after starting login and uses fade transitions instead of
        // slides.
        finish()
    }

    companion object {
        /**
         * Accessors that expose the private buttons to SplashAnimationCallback. They return null
         * until onCreate has bound the views.
         */
        @JvmStatic
        fun getLoginButton(activity: SplashActivity): MaterialButton? = activity.loginButton

        @JvmStatic
        fun getSignUpButton(activity: SplashActivity): MaterialButton? = activity.signUpButton
    }
}

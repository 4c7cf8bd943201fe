/*
 * Shows a full-screen WebView for the URL in the chart_url extra and closes itself when the device
 * turns to portrait. When the type extra starts with deposit or account, each page start whose
 * scheme, host and port match that first URL gets the stored access token written into
 * localStorage and sessionStorage, plus the id token when it is not empty. The anonymous
 * WebViewClient shares the urlOverridden and progressVisible fields across its callbacks to decide
 * whether a finished page hides the loader.
 */
package com.pribeza.finsamobile

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pribeza.finsamobile.util.PreferencesManager
import timber.log.Timber

class GraphActivity : ConnectionAwareActivity() {
    /**
     * Set when a link is followed after progressVisible is already false; onPageFinished consumes
     * it once and leaves the loader showing.
     */
    var urlOverridden: Boolean = false
    var progressVisible: Boolean = true

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Returning to portrait closes the screen instead of relaying it out.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            finish()

        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setWindowAnimations(0)
        setContentView(R.layout.activity_graph)

        val path = intent.getStringExtra("type")
        val url = intent.getStringExtra("chart_url")

        // Preferences must be ready before onPageStarted reads the tokens and before any colour or
        // flag lookup.
        if (PreferencesManager.isUninitialized()) {
            PreferencesManager.init(this)
        }

        val webView = findViewById<WebView>(R.id.webview)
        val webSettings = webView.settings
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        // Remote WebView debugging is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        // Captures the starting URL, so pages reached later by redirect or link are compared
        // against where loading began.
        val tokenOrigin = url

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Prefix matching ignores case, so a type of "Deposit" also qualifies; the tokens
                // are written only for same-origin pages.
                if (null != path && (path.startsWith("deposit", ignoreCase = true) || path.startsWith("account", ignoreCase = true))) {
                    if (isSameOrigin(url, tokenOrigin)) {
                        val tnAccessToken = PreferencesManager.getTnAccessToken()
                        val idToken = PreferencesManager.getIdToken()
                        webView.evaluateJavascript("window.localStorage.setItem('access_token','$tnAccessToken');", null)
                        if (idToken.isNotEmpty()) {
                            webView.evaluateJavascript("window.localStorage.setItem('id_token','$idToken');", null)
                        }
                        webView.evaluateJavascript("window.sessionStorage.setItem('access_token','$tnAccessToken');", null)
                    }
                } else if (url.contains("forgot-password")) {
                    webView.evaluateJavascript("window.localStorage.removeItem('access_token');", null)
                }
                // The loader is shown on every page start; onPageFinished decides whether it is
                // hidden again.
                progressVisible = false
                findViewById<View>(R.id.webview_loader).visibility = View.VISIBLE
            }

            // Every link loads in this same WebView, and returning true stops any other app from
            // handling it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!progressVisible) {
                    urlOverridden = true
                }
                progressVisible = false

                Timber.tag("pribeza").d("Processing webview url click...")
                view.loadUrl(url)
                return true
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                Timber.tag("pribeza").e("Error: %s", description)
            }

            // Unless a followed link set urlOverridden, the loader is hidden 3000 ms after the
            // page finishes.
            override fun onPageFinished(view: WebView, url: String) {
                Timber.tag("pribeza").d("Finished loading URL: %s", url)
                if (urlOverridden) {
                    urlOverridden = false
                } else {
                    progressVisible = true
                    findViewById<View>(R.id.webview_loader).postDelayed({
                        findViewById<View>(R.id.webview_loader).visibility = View.GONE
                    }, 3000)
                }
            }
        }
        webView.loadUrl(url)
        App.firebaseAnalytics.setCurrentScreen(this, GraphActivity::class.java.simpleName, null)
    }

    private fun isSameOrigin(first: String?, second: String?): Boolean {
        if (first == null || second == null) return false
        val a = Uri.parse(first)
        val b = Uri.parse(second)
        val schemeA = a.scheme
        val hostA = a.host
        return schemeA != null && hostA != null &&
                schemeA.equals(b.scheme, ignoreCase = true) &&
                hostA.equals(b.host, ignoreCase = true) &&
                a.port == b.port
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_create_watchlist, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The done item is consumed without any action.
            R.id.create_watchlist_done -> true
            else -> super.onOptionsItemSelected(item)
        }
    }


}

/*
 * Shows one trading signal, picked by index from TradingManager's signal list. The screen holds
 * the signal's report levels, the entry and targets for its direction, the stop, the expiry,
 * bullet phrases and a tappable chart, followed by trade buttons. onCreate runs a fixed sequence:
 * bind views, install back handling, load the signal, set up and color the toolbar, open Realm,
 * then fill the report, chart and buttons; a failed load or Realm open finishes the screen and
 * returns early. Buttons come from a Realm query of MarketBrief rows matched to the product name.
 * Each button opens MarketDetailActivity through an activity-result launcher whose OK result is
 * passed back to this screen's caller before it finishes.
 */
package com.pribeza.finsamobile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pribeza.finsamobile.rest.models.MarketBrief
import com.pribeza.finsamobile.signals.models.SignalMarket
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.RealmProvider
import com.pribeza.finsamobile.util.TradingManager
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.stfalcon.imageviewer.StfalconImageViewer
import io.realm.Case
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.exceptions.RealmError
import io.realm.exceptions.RealmMigrationNeededException
import java.util.Locale
import app.glide.TopRightCropTransformation

class SignalDetailActivity : AppCompatActivity() {

    /**
     * Null until loadSignal succeeds; later steps return early on null instead of failing.
     */
    private var signal: SignalMarket? = null
    /**
     * Kept so populateTradeButtons can reopen a closed instance with the same configuration.
     */
    private var realmConfig: RealmConfiguration? = null
    /**
     * Opened in openRealm and closed in onDestroy; MarketBrief queries run against it.
     */
    private var realm: Realm? = null

    /**
     * Index into TradingManager.signalMarkets taken from the "selected_id" extra, defaulting to 0,
     * and passed on as a string to MarketDetailActivity.
     */
    private var signalId: Int = 0

    private lateinit var chartView: ImageView
    private lateinit var nameView: TextView
    private lateinit var confidenceView: TextView
    private lateinit var sup1View: TextView
    private lateinit var sup2View: TextView
    private lateinit var sup3View: TextView
    private lateinit var res1View: TextView
    private lateinit var res2View: TextView
    private lateinit var res3View: TextView
    private lateinit var entryView: TextView
    private lateinit var target1View: TextView
    private lateinit var target2View: TextView
    private lateinit var stopView: TextView
    private lateinit var expiryView: TextView
    private lateinit var phraseView: TextView
    private lateinit var buttonContainer: LinearLayout
    private lateinit var toolbar: Toolbar
    private lateinit var appBarLayout: AppBarLayout

    /**
     * Registered as a property initializer so it exists before the activity starts, as the result
     * API requires. Only RESULT_OK is handled: the caller gets has_trade (false when absent),
     * exit_from_market always true and has_logout only when the child set it, and this screen
     * closes; any other result leaves it open.
     */
    private val marketLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent: Intent? = result.data
            val hasTrade = intent?.getBooleanExtra("has_trade", false) ?: false

            val resultIntent = Intent().apply {
                putExtra("has_trade", hasTrade)
                putExtra("exit_from_market", true)
                if (intent?.getBooleanExtra("has_logout", false) == true) {
                    putExtra("has_logout", true)
                }
            }

            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signal_detail)
        bindViews()

        // The entry animation defaults to R.anim.hold and the exit animation to
        // R.anim.slide_out_right when the launching intent carries no "anim id in" or "anim id
        // out" extras; the transition is set right after finish so it applies to this close.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                    overridePendingTransition(
                        intent.getIntExtra("anim id in", R.anim.hold),
                        intent.getIntExtra("anim id out", R.anim.slide_out_right)
                    )
                }
            }
        )

        signalId = intent.getIntExtra("selected_id", 0)

        // finish() does not end onCreate, so these early returns keep later steps from running
        // without a signal or Realm; the toolbar must be installed before applySystemBarStyle sets
        // its up indicator.
        if (!loadSignal()) return
        setupToolbar()
        applySystemBarStyle()
        if (!openRealm()) return

        populateReport()
        loadChart()
        populateTradeButtons()
    }

    private fun bindViews() {
        chartView = findViewById(R.id.iv_chart)
        nameView = findViewById(R.id.tv_name)
        confidenceView = findViewById(R.id.tv_confidence)
        sup1View = findViewById(R.id.tv_sup1)
        sup2View = findViewById(R.id.tv_sup2)
        sup3View = findViewById(R.id.tv_sup3)
        res1View = findViewById(R.id.tv_res1)
        res2View = findViewById(R.id.tv_res2)
        res3View = findViewById(R.id.tv_res3)
        entryView = findViewById(R.id.tv_entry)
        target1View = findViewById(R.id.tv_target1)
        target2View = findViewById(R.id.tv_target2)
        stopView = findViewById(R.id.tv_stop)
        expiryView = findViewById(R.id.tv_expiry)
        phraseView = findViewById(R.id.tv_phrase)
        buttonContainer = findViewById(R.id.ll_buttons)
        toolbar = findViewById(R.id.toolbar)
        appBarLayout = findViewById(R.id.appbar)
    }

    /**
     * Any of the three caught Realm setup errors closes the screen and reports false. A null
     * configuration is not treated as an error: realm stays null, true is returned, and
     * populateTradeButtons then adds no buttons.
     */
    private fun openRealm(): Boolean {
        return try {
            realmConfig = RealmProvider.createRealmConfig(this@SignalDetailActivity)
            realm = realmConfig?.let { Realm.getInstance(it) }
            true
        } catch (e: IllegalArgumentException) {
            finish()
            false
        } catch (e: RealmMigrationNeededException) {
            finish()
            false
        } catch (e: RealmError) {
            finish()
            false
        }
    }

    /**
     * An index that makes the lookup throw IndexOutOfBoundsException shows a toast and finishes;
     * the false result stops onCreate before the toolbar and views are touched.
     */
    private fun loadSignal(): Boolean {
        return try {
            signal = TradingManager.signalMarkets[signalId]
            true
        } catch (e: IndexOutOfBoundsException) {
            showErrorAndFinish("Something wrong when trying to display Signal. Please try again.")
            false
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayShowHomeEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Preferences are initialized here if needed so the color getters can be read.
     * Color.parseColor throws on a string it cannot parse, so the stored colors must be in a form
     * it accepts, such as "#RRGGBB".
     */
    private fun applySystemBarStyle() {
        if (!PreferencesManager.isInitialized()) {
            PreferencesManager.init(this)
        }
        val bgColor = Color.parseColor(PreferencesManager.getBackgroundColor())
        val textColor = Color.parseColor(PreferencesManager.getForegroundColor())

        // Zero elevation keeps the app bar flat, and the status bar, navigation bar and toolbar
        // all share the background color.
        appBarLayout.elevation = 0f
        window.navigationBarColor = bgColor
        window.statusBarColor = bgColor

        val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_left, null)
            ?.let {
                // Wrapping gives a tintable drawable so the arrow takes the foreground color.
                DrawableCompat.wrap(it).also { d ->
                    DrawableCompat.setTint(d, textColor)
                }
            }

        supportActionBar?.setHomeAsUpIndicator(upArrow)
        toolbar.setBackgroundColor(bgColor)
    }

    private fun populateReport() {
        val signal = signal ?: return
        val report = signal.report

        nameView.text = signal.product.name
        confidenceView.text = getString(R.string.signal_report_confidence, report.confidence)
        sup1View.text = report.sup1
        sup2View.text = report.sup2
        sup3View.text = report.sup3
        res1View.text = report.res1
        res2View.text = report.res2
        res3View.text = report.res3

        // A direction of "1" shows the sell entry and targets; any other value, including an empty
        // one, shows the buy set.
        if (report.direction == "1") {
            entryView.text = report.sellEntryTarget1
            target1View.text = report.sellTarget1
            target2View.text = report.sellTarget2
        } else {
            entryView.text = report.buyEntryTarget1
            target1View.text = report.buyTarget1
            target2View.text = report.buyTarget2
        }

        stopView.text = report.stop
        expiryView.text = getString(R.string.signal_report_expired, report.expiry)

        // Each phrase becomes "• phrase" followed by a blank line, and dropLast(2) removes the
        // final "\n\n", so ["A", "B"] shows "• A\n\n• B". With no phrases the builder stays empty
        // and the view keeps its layout text.
        val phraseBuilder = StringBuilder()
        for (phrase in signal.phrase) {
            phraseBuilder.append("• ").append(phrase).append("\n\n")
        }
        if (phraseBuilder.isNotEmpty()) {
            phraseView.text = phraseBuilder.toString().dropLast(2)
        }
    }

    private fun loadChart() {
        val signal = signal ?: return
        // The chart file name from the report is appended to the base URL in the signal_chart_url
        // string resource; the same URL is reused for the full-screen viewer.
        val chartUrl = getString(R.string.signal_chart_url) + signal.report.piaChart
        Glide.with(this)
            .load(chartUrl)
            .apply(
                RequestOptions.bitmapTransform(
                    TopRightCropTransformation(this, 1.0f, 0f)
                )
            )
            .into(chartView)
        chartView.setOnClickListener { openImageViewer(chartUrl) }
    }

    /**
     * Opens a one-image viewer whose loader reuses Glide to draw the image into each view the
     * viewer supplies.
     */
    private fun openImageViewer(imageUrl: String) {
        val images = listOf(imageUrl)
        StfalconImageViewer.Builder<String>(this, images) { imageView, image ->
            Glide.with(this).load(image).into(imageView)
        }.show()
    }

    /**
     * Skips buttons when Realm or the signal is missing. A closed instance is replaced with a new
     * one from the saved configuration, and the non-null assertion that follows reads the field,
     * not the closed local.
     */
    private fun populateTradeButtons() {
        val currentRealm = realm ?: return
        val currentSignal = signal ?: return

        if (currentRealm.isClosed) {
            realm = realmConfig?.let { Realm.getInstance(it) }
        }

        val marketBriefs = queryMarketBriefs(currentSignal, realm!!)

        // 12dp converted to pixels for the current display, e.g. 24 px at density 2.0, used on all
        // four sides of each button.
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics
        ).toInt()
        val productName = formatProductName(currentSignal.product.name)

        var hasValidMarket = false
        // A button is added for every brief except when the formatted product name is non-empty
        // and the brief's name is blank once spaces and ampersands are removed; if none are added,
        // a disabled Trade Now button takes their place.
        for (marketBrief in marketBriefs) {
            if (!isMatchingMarket(productName, marketBrief.n)) {
                addOrderTicketButton(marketBrief.id, margin)
                hasValidMarket = true
            }
        }

        if (!hasValidMarket) {
            addTradeNowButton(margin)
        }
    }

    /**
     * A market id found in TradingManager.signalMarketInfos narrows the query to that ID field.
     * Otherwise N is searched case-insensitively for the formatted name as an exact, prefix,
     * suffix or shortened-pattern match, so several briefs can come back.
     */
    private fun queryMarketBriefs(signal: SignalMarket, currentRealm: Realm): List<MarketBrief> {
        val productName = signal.product.name
        val searchName = formatProductName(productName)
        val shortenName = shortenKey(searchName)
        val marketId = findMarketId(productName)

        return if (marketId.isNotEmpty()) {
            currentRealm.where(MarketBrief::class.java)
                .equalTo("ID", marketId, Case.INSENSITIVE)
                .findAll()
        } else {
            currentRealm.where(MarketBrief::class.java)
                .equalTo("N", searchName, Case.INSENSITIVE)
                .or().beginsWith("N", searchName, Case.INSENSITIVE)
                .or().endsWith("N", searchName, Case.INSENSITIVE)
                .or().like("N", shortenName, Case.INSENSITIVE)
                .findAll()
        }
    }

    /**
     * True only when productName has text and marketName is empty after removing spaces and "&";
     * e.g. " & " against "gold" is true, while "Gold" against "gold" is false.
     */
    private fun isMatchingMarket(productName: String, marketName: String): Boolean {
        return !TextUtils.isEmpty(productName) &&
                TextUtils.isEmpty(marketName.replace(" ", "").replace("&", ""))
    }

    /**
     * Returns the id of the first info whose marketName equals the raw product name, ignoring
     * case; null entries are skipped, and a null id or no match gives "", which makes
     * queryMarketBriefs fall back to the name search.
     */
    private fun findMarketId(productName: String): String {
        val signalMarketInfos = TradingManager.signalMarketInfos
        for (signalMarketInfo in signalMarketInfos) {
            if (signalMarketInfo?.marketName?.equals(
                    productName, ignoreCase = true) == true) {
                return signalMarketInfo.marketId ?: ""
            }
        }
        return ""
    }

    // Builds a "like" pattern keeping the first and last three characters
    private fun shortenKey(name: String): String {
        // E.g. "crude oil" (9 chars) gives "cru*oil". In a Realm like, "*" matches zero or more
        // characters. Names under six characters get a fixed literal pattern instead.
        return if (name.length >= 6) {
            name.substring(0, 3) + "*" + name.substring(name.length - 3)
        } else {
            "wildcardrandom"
        }
    }

    /**
     * The lookup key is lowercased, stripped of " (spot)" and collapsed to "oil" when it contains
     * "oil", then looked up in instrumentAliases. Without an alias, the original name rather than
     * the lowercased key is returned, with a space inserted between letters and digits: "US500"
     * becomes "US 500", and "Gold (Spot)" stays unchanged.
     */
    private fun formatProductName(productName: String): String {
        var name = productName.lowercase(Locale.getDefault()).replace(" (spot)", "")
        if (name.contains("oil")) {
            name = "oil"
        }

        return TradingManager.instrumentAliases[name] ?: productName.replace(
            Regex("(?<=[A-Za-z])(?=[0-9])|(?<=[0-9])(?=[A-Za-z])"), " ")
    }

    /**
     * Disabled placeholder with the rounded_button_wa background, shown when no market brief
     * produced a button.
     */
    private fun addTradeNowButton(margin: Int) {
        val btn = Button(this).apply {
            text = "Trade Now"
            isEnabled = false
            isAllCaps = false
            layoutParams = buildButtonParams(margin)
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.rounded_button_wa)
        }
        buttonContainer.addView(btn)
    }

    /**
     * The background must inflate as a GradientDrawable for the cast to succeed; its fill is set
     * to the preferences background color at creation, and the click passes this brief's id.
     */
    private fun addOrderTicketButton(marketId: String, margin: Int) {
        val button = Button(this).apply {
            text = "Add Signal to Order Ticket"
            isAllCaps = false
            layoutParams = buildButtonParams(margin)
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.rounded_button)
            val bg = background as GradientDrawable
            bg.setColor(Color.parseColor(PreferencesManager.getBackgroundColor()))
            setOnClickListener { openMarketDetail(marketId) }
        }
        buttonContainer.addView(button)
    }

    /**
     * Full-width, content-height params with the same margin on every side.
     */
    private fun buildButtonParams(margin: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        setMargins(margin, margin, margin, margin)
    }

    /**
     * marketId must parse as a Long, or toLong throws. Launching through marketLauncher routes the
     * child's result to its callback; the slide animation is applied right after the launch, and
     * an analytics select-item event is logged for each open.
     */
    private fun openMarketDetail(marketId: String) {
        val intent = Intent(this@SignalDetailActivity, MarketDetailActivity::class.java).apply {
            putExtra("selected_market", marketId.toLong())
            putExtra("selected_id", signalId.toString())
            putExtra("signal_order", true)
        }
        marketLauncher.launch(intent)
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out)
        logSelectItem()
    }

    private fun logSelectItem() {
        val bundle = Bundle().apply { putString("content_type", "Market Info") }
        App.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
    }

    private fun showErrorAndFinish(message: String) {
        Toast.makeText(this@SignalDetailActivity, message, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Closes the Realm opened in openRealm or reopened in populateTradeButtons before the activity
     * is torn down.
     */
    override fun onDestroy() {
        realm?.close()
        super.onDestroy()
    }

    /**
     * The home arrow goes through the back dispatcher so it finishes with the same animations as
     * the system back action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

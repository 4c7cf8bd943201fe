/*
 * Lets the user edit the markets of the selected watchlist. Realm is queried for Market rows that
 * match the stored username, selected watchlist and default trading type, sorted by Order, and
 * MarketAdapter shows them in a RecyclerView. Menu actions toggle the adapter's edit mode and swap
 * between two menu resources. Rename sends the new name through Retrofit, and RenameCallback then
 * rewrites the local Realm data, TradingManager.currencyLabels and the stored selection before
 * rebuilding the list. The Realm instance is opened in onCreate, shared with that callback and
 * closed in onDestroy, while onPause and onResume together measure time away to end an expired
 * session.
 */
package com.pribeza.finsamobile

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.rest.models.Market
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.RealmProvider
import com.pribeza.finsamobile.util.TradingManager
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmResults
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.MarketAdapter
import java.util.Date

class EditMarketActivity : ConnectionAwareActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MarketAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Live query results that back the adapter; setupMarketList replaces this and the adapter
     * together on every call.
     */
    private lateinit var markets: RealmResults<Market>
    private lateinit var realmConfig: RealmConfiguration
    /**
     * Opened in onCreate and closed in onDestroy; RenameCallback reads and writes through it and
     * checks isClosed, because a network response can arrive after the activity has been
     * destroyed.
     */
    lateinit var realm: Realm
    /**
     * Assigned only in onCreateOptionsMenu; onOptionsItemSelected and tintMenuIcons read it, so
     * calling them before the menu exists throws the lateinit access exception.
     */
    private lateinit var optionsMenu: Menu

    override fun onBackPressed() {
        finish()
        // Replaces the default exit animation with a fade for this finish.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_market)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // Any exception while reading the stored watchlist name or setting the text leaves "-" as
        // the title.
        try {
            findViewById<TextView>(R.id.watchlistTitle_edit).setText(PreferencesManager.getSelectedWatchlist())
        } catch (e: Exception) {
            findViewById<TextView>(R.id.watchlistTitle_edit).setText("-")
        }
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Must follow setSupportActionBar, since applyTheme sets the home indicator through
        // supportActionBar!!.
        applyTheme()

        recyclerView = findViewById(R.id.MarketslistView_edit)
        recyclerView.setHasFixedSize(false)
        layoutManager = LinearLayoutManager(this)

        // The Realm must be open before setupMarketList, which queries it immediately.
        realmConfig = RealmProvider.createRealmConfig(this)
        realm = Realm.getInstance(realmConfig)

        setupMarketList()

        App.firebaseAnalytics.setCurrentScreen(this, EditMarketActivity::class.java.simpleName, null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        menuInflater.inflate(R.menu.menu_edit_market, menu)
        // The first item of the inflated menu is hidden while the selected watchlist equals the
        // favourites title string; onOptionsItemSelected repeats this rule whenever it reinflates
        // the same menu.
        if (PreferencesManager.getSelectedWatchlist() == getString(R.string.favouritesTitle))
            menu.getItem(0).isVisible = false
        tintMenuIcons()
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Save toggles the adapter's edit mode, reinflates menu_edit_market in place of the
            // menu that remove installed, reapplies the favourites rule and tint, and records in
            // PreferencesManager that the watchlist changed.
            R.id.edit_market_save -> {
                runOnUiThread { refreshAdapterOnUi(this) }
                optionsMenu.clear()
                menuInflater.inflate(R.menu.menu_edit_market, optionsMenu)
                if (PreferencesManager.getSelectedWatchlist() == getString(R.string.favouritesTitle))
                    optionsMenu.getItem(0).isVisible = false
                tintMenuIcons()
                PreferencesManager.setHasWatchlistChanges(true)
                true
            }
            R.id.edit_market_rename -> {
                // Reuses the new-watchlist dialog layout with rename text, prefilled with the
                // current watchlist name.
                val mInflater = LayoutInflater.from(this@EditMarketActivity).inflate(R.layout.dialog_panel_new_watchlist, null)
                val mAlertBuilder = AlertDialog.Builder(this@EditMarketActivity)
                mAlertBuilder.setView(mInflater)

                mInflater.findViewById<TextView>(R.id.infoTextDetails).setText(R.string.label_please_rename_watchlist)
                mInflater.findViewById<EditText>(R.id.inputWatchListName).setText(PreferencesManager.getSelectedWatchlist())

                val editText = mInflater.findViewById<EditText>(R.id.inputWatchListName)
                // Every key event on the field moves the cursor to the end of the text first.
                editText.setOnKeyListener { view: View, i: Int, keyEvent: KeyEvent -> moveCursorToEnd(editText,view,i,keyEvent) }

                // Not cancelable, so only the two buttons close the dialog; Rename hands the field
                // to renameWatchlist.
                mAlertBuilder.setCancelable(false)
                        .setPositiveButton("Rename") { _: DialogInterface?, _: Int ->
                            renameWatchlist(editText, this)
                        }
                        .setNegativeButton(R.string.dlg_btn_cancel) { dialogInterface, _ -> dialogInterface.cancel() }
                val mAlertDialog = mAlertBuilder.create()
                mAlertDialog.show()
                // Opens the soft keyboard for the name field once the dialog is showing.
                TradingManager.showKeyboard(editText, this@EditMarketActivity)
                true
            }
            // Toggles edit mode and swaps in menu_edit_cancel_market; the save branch later
            // reinflates menu_edit_market.
            R.id.edit_market_remove -> {
                runOnUiThread { refreshAdapter(this) }
                optionsMenu.clear()
                menuInflater.inflate(R.menu.menu_edit_cancel_market, optionsMenu)
                tintMenuIcons()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returning false leaves the key unconsumed, so the EditText still handles it after the cursor
     * has moved.
     */
    private fun moveCursorToEnd(editText: EditText, view: View, i: Int, keyEvent: KeyEvent): Boolean {
        editText.setSelection(editText.text.length)
        return false
    }

    /**
     * An empty name, or one already in currencyLabels, shows the exists toast and sends nothing;
     * e.g. renaming to a label that is already present never reaches the server. Otherwise the
     * loading dialog opens and RenameCallback dismisses it on both success and failure.
     */
    private fun renameWatchlist(editText: EditText, context: EditMarketActivity) {
        if (!TradingManager.currencyLabels.contains(editText.text.toString()) && editText.text.toString() != "") {
            LoadingDialogs.show(context)
            val renameWlRequest = App.apiClient.service.renameWatchlist(TradingManager.loginResponse.getSID(), PreferencesManager.getSelectedWatchlist(), editText.text.toString())
            renameWlRequest.enqueue(EditMarketActivity.RenameCallback(editText, context))
        } else {
            Toast.makeText(context, R.string.msg_watchlist_exists, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called by RenameCallback after the local rename, because the current query still filters on
     * the old watchlist name.
     */
    fun reloadMarkets(activity: EditMarketActivity) {
        activity.setupMarketList()
    }

    /**
     * Builds a fresh query and a fresh adapter on each call rather than updating the existing
     * ones; results are sorted ascending by Order.
     */
    private fun setupMarketList() {
        val query = realm.where(Market::class.java)
        query.equalTo("users.username", PreferencesManager.getUsername())
                .equalTo("users.watchlist", PreferencesManager.getSelectedWatchlist())
                .equalTo("MarketTradingType", PreferencesManager.getDefaultTrading())
        markets = query.sort("Order").findAll()
        adapter = MarketAdapter(this, markets)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        val animator = DefaultItemAnimator()
        // Change animations are off, so rebound rows update in place without a cross-fade; add,
        // remove and move animations each take 250 ms.
        animator.setSupportsChangeAnimations(false)
        animator.addDuration = 250
        animator.removeDuration = 250
        animator.moveDuration = 250
        recyclerView.itemAnimator = animator
        adapter.attachToRecyclerView(recyclerView)
    }

    /**
     * Handles the rename response against the same activity and EditText that started the request.
     */
    private class RenameCallback(private val text: EditText, private val activity: EditMarketActivity) : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            // A failed response or a closed Realm skips every local change; only the loading
            // dialog is dismissed and no message is shown.
            if (response.isSuccessful && !activity.realm.isClosed) {
                val newName = text.text.toString()
                Toast.makeText(activity, String.format(activity.getString(R.string.msg_watchlist_name_changed), newName), Toast.LENGTH_SHORT).show()
                // Inside one transaction each matching market's user entries are checked again,
                // and only those with both this username and the old watchlist name are renamed,
                // so entries for other users or watchlists stay untouched.
                activity.realm.executeTransaction {
                    val items = it.where(Market::class.java).equalTo("users.username", PreferencesManager.getUsername()).equalTo("users.watchlist", PreferencesManager.getSelectedWatchlist()).findAll()
                    val iterator = items.iterator()
                    while (iterator.hasNext()) {
                        iterator.next().getUsers().forEach { user ->
                            if(user.username == PreferencesManager.getUsername() && user.watchlist == PreferencesManager.getSelectedWatchlist()) {
                                user.setWatchlist(newName)
                            }
                        }
                    }
                }
                // Rebuilds the label list, swapping only the exact match; e.g. labels [A, B] with
                // B renamed to C become [A, C].
                val temp: ArrayList<String> = ArrayList()
                for (i in TradingManager.currencyLabels.indices) {
                    if (TradingManager.currencyLabels[i] == PreferencesManager.getSelectedWatchlist()) {
                        temp.add(TradingManager.currencyLabels[i].replace(PreferencesManager.getSelectedWatchlist(), newName))
                    } else {
                        temp.add(TradingManager.currencyLabels[i])
                    }
                }
                TradingManager.currencyLabels.clear()
                TradingManager.currencyLabels = temp
                // Must come after the Realm update and before reloadMarkets, since setupMarketList
                // filters on the selected watchlist, which now has to be the new name.
                PreferencesManager.setSelectedWatchlist(newName)
                activity.findViewById<TextView>(R.id.watchlistTitle_edit).setText(PreferencesManager.getSelectedWatchlist())
                activity.reloadMarkets(activity)
                PreferencesManager.setHasWatchlistChanges(true)
            }
            LoadingDialogs.dismiss()
        }

        /**
         * Network failure shows a connection error and leaves local data and the selected name
         * unchanged.
         */
        override fun onFailure(call: Call<Void>, t: Throwable) {
            Toast.makeText(activity, R.string.error_unable_to_connect, Toast.LENGTH_SHORT).show()
            LoadingDialogs.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stores when the screen went to the background; onResume compares against it.
        PreferencesManager.setTimeoutStart(Date().time)
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Zero means no start time is stored. Otherwise, when the elapsed milliseconds reach
        // session_time_limit_ms, the session is reset and a non-cancelable dialog forces logout.
        if (PreferencesManager.getTimeoutStart() != 0L) {
            val timeElapsed = Date().time - PreferencesManager.getTimeoutStart()
            if (timeElapsed >= resources.getInteger(R.integer.session_time_limit_ms)) {
                TradingManager.resetSession()
                AlertDialog.Builder(this, R.style.AlertDialogCustom)
                        .setTitle("Session Expired")
                        .setMessage("Please log in again.")
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _, _ -> logoutAndFinish(this) }
                        .create()
                        .show()
            }
        }
    }

    /**
     * Result code -1 is Activity.RESULT_OK; the has_logout extra travels back in the result
     * intent, and the zero transitions close the screen without animation.
     */
    private fun logoutAndFinish(activity: EditMarketActivity) {
        val intent = Intent()
        intent.putExtra("has_logout", true)
        activity.setResult(-1, intent)
        activity.finish()
        activity.overridePendingTransition(0, 0)
    }

    /**
     * If getInstance throws IllegalArgumentException, PreferencesManager is initialized with the
     * base context before any colour is read. Status bar, navigation bar and toolbar take the
     * background colour; the back arrow and title take the foreground colour.
     */
    private fun applyTheme() {
        findViewById<View>(R.id.appbarlayout).elevation = 0f
        try {
            PreferencesManager.getInstance()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            PreferencesManager.init(baseContext)
        }
        window.navigationBarColor = Color.parseColor(PreferencesManager.getBackgroundColor())
        window.statusBarColor = Color.parseColor(PreferencesManager.getBackgroundColor())
        val drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_back, null)!!)
        DrawableCompat.setTint(drawable, Color.parseColor(PreferencesManager.getForegroundColor()))
        supportActionBar!!.setHomeAsUpIndicator(drawable)
        findViewById<View>(R.id.toolbar).setBackgroundColor(Color.parseColor(PreferencesManager.getBackgroundColor()))
        findViewById<TextView>(R.id.watchlistTitle_edit).setTextColor(Color.parseColor(PreferencesManager.getForegroundColor()))
    }

    /**
     * Tints each menu icon with the foreground colour; a Resources.NotFoundException is logged and
     * the loop moves on to the next item.
     */
    private fun tintMenuIcons() {
        for (i in 0 until optionsMenu.size()) {
            try {
                val menuItem = optionsMenu.getItem(i)
                val icon = DrawableCompat.wrap(menuItem.icon!!)
                DrawableCompat.setTint(icon, Color.parseColor(PreferencesManager.getForegroundColor()))
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both helpers flip the adapter's edit mode and call notifyDataSetChanged so that every
     * visible row rebinds in the new mode.
     */
    companion object {
        private fun refreshAdapter(context: EditMarketActivity) {
            context.adapter.toggleEditMode()
            context.adapter.notifyDataSetChanged()
        }
        private fun refreshAdapterOnUi(context: EditMarketActivity) {
            context.adapter.toggleEditMode()
            context.adapter.notifyDataSetChanged()
        }
    }

}

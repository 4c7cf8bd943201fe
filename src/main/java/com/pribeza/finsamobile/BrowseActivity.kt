/*
 * Lets the user browse the locally cached market catalogue on three levels, add markets to the
 * selected watchlist or remove them, and open a market's details. searchDepth picks the level: 0
 * lists one group per type built by loadMarketGroups, 1 lists the groups that share that type's
 * SID, and 2 lists the MarketBrief rows in briefs, either for a chosen group or from a text
 * search. showLevel builds a new adapter and its click listeners on every change, and back
 * navigation lowers searchDepth and calls showLevel again. Favorite toggles write to the shared
 * realm and then call the watchlist API. Adding a market that is not stored locally is handed to
 * MarketDetailAddCallback or CfdMarketAddCallback, which read briefs, realm and marketAdapter from
 * this activity. Refresh replaces the cached tables from the server, and the pause time recorded
 * in onPause is checked in onResume to expire the session.
 */
package com.pribeza.finsamobile

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.MarketBriefAdapter
import app.adapter.MarketGroupAdapter
import com.pribeza.finsamobile.pricing.PriceConnectionHandler
import com.pribeza.finsamobile.rest.models.GetAllMarketResponse
import com.pribeza.finsamobile.rest.models.Market
import com.pribeza.finsamobile.rest.models.MarketBrief
import com.pribeza.finsamobile.rest.models.MarketGroupInfo
import com.pribeza.finsamobile.rest.models.Response
import com.pribeza.finsamobile.rest.models.User
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.RealmProvider
import com.pribeza.finsamobile.util.TradingManager
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.pribeza.finsamobile.events.MarketFeedEvent
import io.realm.Case
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmResults
import retrofit2.Call
import retrofit2.Callback
import timber.log.Timber
import java.util.Date

/**
 * The activity is its own SearchView listener: only submitted queries are handled, and text
 * changes are ignored.
 */
open class BrowseActivity() : ConnectionAwareActivity(), SearchView.OnQueryTextListener {

    private var searchView: SearchView? = null

    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null

    private var layoutManager: LinearLayoutManager? = null

    private var groupAdapter: MarketGroupAdapter? = null
    /**
     * Current browse level: 0 for group types, 1 for the groups of one type, 2 for a market list.
     * Back navigation lowers it by one, and it is passed into each adapter.
     */
    private var searchDepth: Int = 0

    /**
     * Set to this activity in onCreate and used for toasts and the session dialog, so it is null
     * before onCreate runs.
     */
    var context: Context? = null
        private set

    /**
     * The market rows shown at level 2, replaced by a group click or a search. The add callbacks
     * index it by the clicked position after their request returns, so they check its size first.
     */
    var briefs: RealmResults<MarketBrief>? = null
    var marketAdapter: MarketBriefAdapter? = null
        private set

    /**
     * Kept so that loadMarketGroups and fetchAllMarkets can reopen realm if the instance has been
     * closed.
     */
    var realmConfig: RealmConfiguration? = null
        private set
    /**
     * Shared Realm instance for this screen, opened in onCreate and closed in onDestroy. The add
     * callbacks also write through it.
     */
    var realm: Realm? = null

    /**
     * Level-0 list: one MarketGroupInfo per distinct type s, filled by loadMarketGroups.
     */
    var groupInfos: ArrayList<MarketGroupInfo> = ArrayList()
        private set
    /**
     * Types already represented in groupInfos during one loadMarketGroups pass. It is cleared at
     * the start of each pass.
     */
    private var seenTypes = ArrayList<String>()
    /**
     * Level-1 list: the groups that share the SID of the tapped type, minus the groups that have
     * no markets.
     */
    var searchGroups: ArrayList<MarketGroupInfo> = ArrayList()
        private set
    /**
     * Type name saved by setCurrentTitle and used as the title when level 1 is shown.
     */
    private var title: String = ""

    /**
     * Colours the system bars, the toolbar and the title from the colour strings stored in
     * PreferencesManager, so PreferencesManager is initialised first if needed. Color.parseColor
     * throws IllegalArgumentException if a stored value is not a valid colour string. It must run
     * after setSupportActionBar, because supportActionBar is dereferenced.
     */
    private fun applyTheme() {
        if (!PreferencesManager.isInitialized())
            PreferencesManager.init(getBaseContext())
        findViewById<AppBarLayout>(R.id.appbar).elevation = 0f

        window.navigationBarColor = Color.parseColor(PreferencesManager.getBackgroundColor())
        window.statusBarColor = Color.parseColor(PreferencesManager.getBackgroundColor())

        val icon = DrawableCompat.wrap(ResourcesCompat.getDrawable(resources, 2131231074, null)!!)
        DrawableCompat.setTint(icon, Color.parseColor(PreferencesManager.getForegroundColor()))
        supportActionBar!!.setBackgroundDrawable(icon)

        this.findViewById<View>(R.id.my_toolbar).setBackgroundColor(Color.parseColor(PreferencesManager.getBackgroundColor()))

        this.findViewById<TextView>(R.id.title).setTextColor(Color.parseColor(PreferencesManager.getForegroundColor()))
    }

    /**
     * Rebuilds groupInfos from the cached MarketGroupInfo rows and then shows level 0, reopening
     * realm from realmConfig first if it was closed. A group counts only if at least one
     * MarketBrief has MID equal to its gid, and only the first such group of each type s is kept.
     * Example: rows A(s=FX, 0 markets), B(s=FX, 3), C(s=FX, 2) give seenTypes [FX] and groupInfos
     * [B]. A is skipped, and C is dropped as a repeat of its type.
     */
    fun loadMarketGroups() {
        if (realm!!.isClosed)
            realm = if (realmConfig != null) Realm.getInstance(realmConfig!!) else null

        val dbGroupInfos = realm!!.where(MarketGroupInfo::class.java).findAll()
        groupInfos.clear()
        seenTypes.clear()
        for (group in dbGroupInfos) {
            val markets = realm!!.where(MarketBrief::class.java).equalTo("MID", group.gid).count()
            // An empty group never enters the list, and its type is not recorded in seenTypes, so
            // a later non-empty group of the same type can still be added.
            if (markets == 0L) {
                if (seenTypes.contains(group.s)) {
                    groupInfos.remove(group)
                }
                continue
            }
            if (!seenTypes.contains(group.s)) {
                seenTypes.add(group.s)
                groupInfos.add(group)
            }
        }
        showLevel(0)
    }

    /**
     * Builds the adapter and click handling for the given level, points recyclerView at it and
     * toggles the empty view for that level's list. Any value other than 0, 1 or 2 changes
     * nothing. Clicks at levels 0 and 1 set searchDepth and call this method again for the next
     * level, so searchGroups or briefs must be filled before that call.
     */
    fun showLevel(level: Int) {
        when (level) {
            0 -> {
                // Market Group Page
                setTitle("Add Market")
                groupAdapter = MarketGroupAdapter(this@BrowseActivity, groupInfos, searchDepth)
                groupAdapter!!.setListener(object : MarketGroupAdapter.OnItemClickListener {

                    override fun onItemClick(view: View, position: Int) {
                        // Any exception in the title lookup or the transaction ends in the "still
                        // loading" toast, and nothing is retried.
                        try {
                            setCurrentTitle(groupInfos[position].s)
                            // The query, the move to level 1 and the pruning below all run inside
                            // one write transaction on realm.
                            realm!!.executeTransaction {
                                val markets =
                                    it.where(MarketGroupInfo::class.java).equalTo("SID", groupInfos[position].sid).findAll()

                                searchGroups.clear()
                                searchGroups.addAll(markets)
                                searchDepth = 1
                                showLevel(searchDepth)

                                App.trackCustomEvent(
                                    "M Search Type",
                                    mapOf("Type" to groupInfos[position].s)
                                )

                                /**
                                 * Remove group from the list if it doesn't contain any market
                                 */
                                var m = 0
                                // Removes the groups that have no MarketBrief rows. After
                                // removeAt, m is stepped back so the element shifted into slot m
                                // is checked next. Example: [G1 empty, G2 empty, G3 with markets]
                                // gives m=0 removing G1, m=0 removing G2, then G3 kept, and the
                                // loop ends with size 1.
                                while (m < searchGroups.size) {
                                    val marketBrief =
                                        it.where(MarketBrief::class.java).equalTo("MID", searchGroups[m].gid).count()
                                    if (marketBrief == 0L) {
                                        searchGroups.removeAt(m)
                                        m--
                                    }
                                    m++
                                }
                            }
                        } catch (e: Exception) {
                            Toast.makeText(
                                this@BrowseActivity,
                                "Try again later. The markets are still loading..",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
                recyclerView!!.adapter = groupAdapter
                toggleEmptyView(groupInfos.isEmpty())
            }

            // Level 1 uses the type name stored by setCurrentTitle at level 0.
            1 -> {
                // Market Page by type
                setTitle(title)
                groupAdapter = MarketGroupAdapter(this@BrowseActivity, searchGroups, searchDepth)
                groupAdapter!!.setListener(object : MarketGroupAdapter.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // A group tap puts the group name in the action bar title, loads the
                        // group's MarketBrief rows (MID = gid) into briefs and moves to level 2.
                        supportActionBar!!.title = searchGroups[position].g
                        briefs = realm!!.where(MarketBrief::class.java).equalTo("MID", searchGroups[position].gid).findAll()
                        searchDepth = 2
                        App.trackCustomEvent("M Search Group", mapOf("Type" to searchGroups[position].g))

                        showLevel(searchDepth)
                    }
                })
                recyclerView!!.adapter = groupAdapter
                toggleEmptyView(searchGroups.isEmpty())
            }

            // Before the list is shown, each brief's isFavorite is recomputed against the selected
            // watchlist, so flags from another watchlist or from an earlier visit are reset.
            2 -> {
                /**
                 * Mark the market as favorite if the user has it in the default watchlist
                 */
                realm!!.executeTransaction {
                    // Candidate markets are those with a user entry that matches the stored
                    // username and a user entry that matches the selected watchlist name.
                    val watchlist =
                        it.where(Market::class.java).equalTo("users.username", PreferencesManager.getUsername())
                            .equalTo("users.watchlist", PreferencesManager.getSelectedWatchlist()).findAll()
                    // Each brief is set to 0, then to 1 if some candidate has the same market ID,
                    // compared as strings, and lists the current username among its users. Both
                    // loops run backwards, and the order does not change the result.
                    var i = briefs!!.size - 1
                    while (i >= 0) {
                        briefs!![i]?.isFavorite = 0
                        var m = watchlist.size - 1
                        while (m >= 0) {
                            if (briefs!![i]?.id == watchlist[m]?.getMarketID().toString()) {
                                for (user in watchlist[m]?.getUsers()!!) {
                                    if (user?.username == PreferencesManager.getUsername())
                                        briefs!![i]?.isFavorite = 1
                                }
                            }
                            m--
                        }
                        i--
                    }
                }

                marketAdapter = MarketBriefAdapter(this@BrowseActivity, briefs!!, searchDepth)
                marketAdapter!!.setFavoriteClickListener(object : MarketBriefAdapter.OnFavoriteClickListener {
                    // Toggles the tapped market on the selected watchlist: isFavorite 0 means add,
                    // and any other value means remove.
                    override fun onFavoriteClick(view: View, position: Int) {
                        if (briefs!![position]?.isFavorite == 0) {
                            marketAdapter!!.setDefaultIcon(view)
                            // A Market already stored locally is reused. Otherwise its details are
                            // downloaded, and the matching callback stores it, marks the brief and
                            // calls addMarketToWatchlist.
                            val market = realm!!
                                .where(Market::class.java)
                                .equalTo("MarketID", briefs!![position]?.id?.toInt()!!)
                                .findFirst()

                            App.trackCustomEvent(
                                "M Watchlist Market Added",
                                mapOf("Market" to briefs!![position]?.n)
                            )

                            if (market == null) {
                                // Default trading 1 uses the standard details endpoint with
                                // MarketDetailAddCallback, and any other value uses the CFD
                                // endpoint with CfdMarketAddCallback. The position is passed so
                                // the callback can find the brief when the response arrives.
                                if (PreferencesManager.getDefaultTrading() == 1)
                                    App.apiClient.service.
                                        getMarketDetailsWithMarketID(PreferencesManager.getAccessToken(), briefs!![position]?.id, TradingManager.getDefaultPlatformId())
                                        .enqueue(MarketDetailAddCallback(activity = this@BrowseActivity, position = position))
                                else
                                    App.apiClient.service.
                                    getMarketDetailsWithMarketIDCFD(PreferencesManager.getAccessToken(), briefs!![position]?.id, TradingManager.getDefaultPlatformId())
                                        .enqueue(CfdMarketAddCallback(activity = this@BrowseActivity, position = position))
                            } else {
                                // Adds a user entry for the selected watchlist with order 99 and
                                // marks the brief, all in one write transaction. isFavorite must
                                // be set inside it because briefs holds Realm-managed rows.
                                realm!!.executeTransaction {
                                    market.setOrder(99)
                                    market.getUsers()?.add(User(PreferencesManager.getUsername(), 99, PreferencesManager.getSelectedWatchlist()))
                                    market.setMarketTradingType(PreferencesManager.getDefaultTrading())
                                    it.insertOrUpdate(market)
                                    briefs!![position]?.isFavorite = 1
                                }
                                marketAdapter!!.notifyDataSetChanged()

                                // After the local write, the market's price quote is subscribed,
                                // watchlist changes are flagged and the server is told.
                                PriceConnectionHandler.instance?.subscribeQuote(market.getQuoteID().toInt())
                                PreferencesManager.setHasWatchlistChanges(true)

                                addMarketToWatchlist(briefs!![position]!!.id, PreferencesManager.getSelectedWatchlist())
                                Toast.makeText(
                                    context,
                                    briefs!![position]?.n + " has been added to " + PreferencesManager.getSelectedWatchlist() + " Watchlist",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // Any open transaction is cancelled first, because Realm cannot begin
                            // a transaction while one is already in progress.
                            if (realm!!.isInTransaction())
                                realm!!.cancelTransaction()

                            realm!!.executeTransaction {
                                try {
                                    // Finds the market only if one of its users has the current
                                    // username, then deletes every user entry for that username
                                    // and the selected watchlist. Entries for other watchlists
                                    // stay, so the market itself stays stored.
                                    val removeMarket = it.where(Market::class.java)
                                        .equalTo("MarketID", briefs!![position]?.id?.toInt()!!)
                                        .equalTo("users.username", PreferencesManager.getUsername())
                                        .findFirst()

                                    if (removeMarket != null) {
                                        // Walk backwards so deleting an entry does not shift the ones still to check
                                        for (m in removeMarket.getUsers()!!.indices.reversed()) {
                                            if (removeMarket.getUsers()!![m]!!.username == PreferencesManager.getUsername()
                                                && removeMarket.getUsers()!![m]!!.watchlist == PreferencesManager.getSelectedWatchlist()
                                            )
                                                removeMarket.getUsers()!!.deleteFromRealm(m)
                                        }
                                        // isFavorite is cleared only when the market was found
                                        // locally.
                                        briefs!![position]?.isFavorite = 0
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                } finally {
                                    // Runs whether or not the lookup or the deletion threw, so the
                                    // list is refreshed and the toast shown in every case.
                                    marketAdapter!!.notifyDataSetChanged()
                                    Toast.makeText(
                                        this@BrowseActivity,
                                        "Removed from Favorites",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }

                            // The server removal is sent after the local transaction, whether or
                            // not the market was found locally.
                            removeMarketFromWatchlist(briefs!![position]!!.id, PreferencesManager.getSelectedWatchlist())
                        }
                    }
                })

                marketAdapter!!.setClickListener(object : MarketBriefAdapter.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        //Check for current subscription
                        val b = briefs!![position]

                        // Opens SubscriptionActivity instead of the details screen when the brief
                        // has an sid, a login response with super group IDs exists, sub is not
                        // "0", and either sub is not "1" or the super group IDs do not contain the
                        // sid. Example: sub "1" with sid "7" and IDs containing "7" opens details,
                        // and sub "2" opens the subscription screen. A null sid or a missing login
                        // response always opens details.
                        if (b?.sid != null &&
                            TradingManager.loginResponse != null &&
                            TradingManager.loginResponse!!.subscriptionSuperGroupID != null &&
                            b.sub != "0" &&
                            (b.sub != "1" ||
                                    !TradingManager.loginResponse!!.subscriptionSuperGroupID!!.contains(b.sid!!))
                        ) {
                            val subscription = Intent(applicationContext, SubscriptionActivity::class.java)
                            startActivityForResult(subscription, 1230)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        } else {
                            // The click listener is removed so more taps cannot open a second
                            // details screen. onResume calls showLevel(2) again, which builds a
                            // new adapter with a fresh listener.
                            if (marketAdapter != null) marketAdapter!!.setClickListener(null)

                            val detailsIntent =
                                Intent(applicationContext, MarketDetailActivity::class.java)
                            // The market ID is sent as a Long, so a brief ID that is not numeric
                            // throws NumberFormatException here.
                            detailsIntent.putExtra(
                                "selected_market",
                                briefs!![position]?.id!!.toLong()
                            )
                            detailsIntent.putExtra(
                                "selected_market_name",
                                briefs!![position]?.n
                            )

                            // Request code 1228 marks a details result and 1230 a subscription
                            // result, and onActivityResult handles both the same way.
                            startActivityForResult(detailsIntent, 1228)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                            val bundle = Bundle()
                            bundle.putString(
                                FirebaseAnalytics.Param.CONTENT_TYPE,
                                "Amend Position Screen"
                            )
                            App.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
                        }
                    }
                })

                recyclerView!!.adapter = marketAdapter
                // A null briefs counts as empty.
                toggleEmptyView(briefs?.isEmpty() ?: true)
            }
        }
    }

    /**
     * Shows exactly one of the list and the empty view. Both views must already be bound, as
     * onCreate does before the first showLevel.
     */
    private fun toggleEmptyView(show: Boolean) {
        if (show) {
            recyclerView!!.visibility = View.GONE
            emptyView!!.visibility = View.VISIBLE
        } else {
            recyclerView!!.visibility = View.VISIBLE
            emptyView!!.visibility = View.GONE
        }
    }

    /**
     * Asks the server to add the market to the named watchlist, and is public so the add callbacks
     * can call it. Callers have already updated Realm when this runs, and this method changes
     * nothing locally; it only reports errors. A status of -1 in a successful response means the
     * market limit was reached.
     */
    fun addMarketToWatchlist(marketId: String, watchlistName: String?) {
        App.apiClient.service.addWatchlist(PreferencesManager.getAccessToken(), watchlistName, marketId)
            .enqueue(object : Callback<Response> {
                override fun onFailure(call: Call<Response>, t: Throwable) {
                    Toast.makeText(context, "Failed to add. Please try again.", Toast.LENGTH_SHORT).show()

                }

                override fun onResponse(call: Call<Response>, response: retrofit2.Response<Response>) {
                    if (response.isSuccessful) {
                        if (response.body()?.status == -1) {
                            Toast.makeText(
                                this@BrowseActivity,
                                "You have reached the limit for the number of market you can add. Please remove some and try again.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Timber.tag("pribeza").wtf("%s", response.message())
                        Toast.makeText(context, "Failed to add. Please try again.", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Server side of a removal. Failures are only logged, and a status of -1 shows the same limit
     * message used when adding.
     */
    private fun removeMarketFromWatchlist(marketId: String, watchlistGroup: String?) {
        App.apiClient.service.removeWatchlist(PreferencesManager.getAccessToken(), watchlistGroup, marketId)
            .enqueue(object : Callback<Response> {
                override fun onFailure(call: Call<Response>, t: Throwable) {
                    Timber.tag("pribeza").wtf("%s", t.message)
                }

                override fun onResponse(call: Call<Response>, response: retrofit2.Response<Response>) {
                    if (response.isSuccessful) {
                        if (response.body()?.status == -1) {
                            Toast.makeText(
                                this@BrowseActivity,
                                "You have reached the limit for the number of market you can add. Please remove some and try again.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Timber.tag("pribeza").wtf("" + response.message())
                    }
                }
            })
    }

    /**
     * Downloads the full catalogue, replaces both cached tables in one transaction, then hides the
     * loading dialog and rebuilds level 0. The second argument is "0" when default trading is 1
     * and "1" otherwise. On a network failure or an unsuccessful status, the existing cache is
     * shown again instead.
     */
    private fun fetchAllMarkets() {
        App.apiClient.compressService.
            getAllMarketCompress(PreferencesManager.getAccessToken(),
                if (PreferencesManager.getDefaultTrading() == 1) "0" else "1",
                TradingManager.getDefaultPlatformId())
            .enqueue(object : Callback<GetAllMarketResponse> {
                override fun onFailure(call: Call<GetAllMarketResponse>, t: Throwable) {
                    LoadingDialogs.hide()
                    loadMarketGroups()
                }

                override fun onResponse(call: Call<GetAllMarketResponse>, response: retrofit2.Response<GetAllMarketResponse>) {
                    if (response.isSuccessful) {
                        try {
                            // realm is reopened only while the activity is alive. If it stays
                            // closed, the transaction throws IllegalStateException, which is
                            // caught below without hiding the loading dialog.
                            if (realm!!.isClosed && !isDestroyed)
                                realm = if (realmConfig != null) Realm.getInstance(realmConfig!!) else null

                            realm!!.executeTransaction {
                                // Deleting before copying leaves each table holding only the rows
                                // from the response.
                                it.delete(MarketGroupInfo::class.java)
                                it.copyToRealm(response.body()!!.GetAllMarketGroupInfos())
                                it.delete(MarketBrief::class.java)
                                it.copyToRealm(response.body()!!.GetAllMarketInfos())

                                LoadingDialogs.hide()
                                // loadMarketGroups runs inside this transaction, so its queries
                                // already see the new rows.
                                loadMarketGroups()
                            }
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        }

                    } else {
                        LoadingDialogs.hide()
                        loadMarketGroups()
                    }
                }
            })
    }

    /**
     * Only stores the title, which is applied the next time level 1 is shown.
     */
    fun setCurrentTitle(title: String) {
        this.title = title
    }

    /**
     * Lists the briefs whose ID or name N contains the query, ignoring case, at level 2. A
     * one-character query does nothing, and an empty one returns to level 0. searchDepth is set to
     * 0 afterwards, so back from the search results leaves the screen instead of stepping to level
     * 1. Returning false leaves the SearchView's default handling in place.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (query != "") {
            if (query.length == 1) {
                return false
            }
            briefs = realm!!.where(MarketBrief::class.java)
                .contains("ID", query, Case.INSENSITIVE)
                .or()
                .contains("N", query, Case.INSENSITIVE)
                .findAll()

            showLevel(2)
            searchDepth = 0
        } else
            loadMarketGroups()

        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {return false}

    /**
     * Passes the result of the details or subscription screen back to this screen's caller with
     * the same result code. has_trade is copied when present, and has_logout becomes true only
     * when the child returned RESULT_OK. Example: a result carrying has_trade=false still copies
     * false and finishes this screen, because the finish check only tests whether the extra
     * exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1228 || requestCode == 1230) {
            val newIntent = Intent()
            val hasTrade = data?.hasExtra("has_trade") ?: false
            if (hasTrade)
                newIntent.putExtra("has_trade", if(data != null) data.getBooleanExtra("has_trade", false) else false)

            if (data?.getBooleanExtra("has_logout", false) == true)
                newIntent.putExtra("has_logout", resultCode == Activity.RESULT_OK)

            setResult(resultCode, newIntent)

            if(hasTrade) finish()
        }
    }

    /**
     * At level 0 the screen closes with the animations named in the launching intent's extras, or
     * slide left/right by default. At deeper levels the title is cleared and the previous level is
     * rebuilt.
     */
    override fun onBackPressed() {
        if (searchDepth == 0) {
            super.onBackPressed()
            overridePendingTransition(
                intent.getIntExtra("anim id in", R.anim.slide_in_left),
                intent.getIntExtra("anim id out", R.anim.slide_out_right)
            )
        } else {
            supportActionBar!!.title = ""
            searchDepth -= 1
            showLevel(searchDepth)
        }
    }

    /**
     * Order matters: the toolbar must be the support action bar before applyTheme, and realm,
     * recyclerView and emptyView must be set before loadMarketGroups, which calls showLevel(0).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(myToolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.title).text = getTitle().toString()
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        context = this

        realmConfig = RealmProvider.createRealmConfig(this)
        realm = Realm.getInstance(realmConfig!!)

        applyTheme()
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView!!.setHasFixedSize(false)
        emptyView = findViewById(R.id.empty_view)
        layoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = layoutManager

        loadMarketGroups()

        // onResume runs right after this and checks isRegistered first, so the subscriber is
        // registered only once.
        EventBus.getDefault().register(this@BrowseActivity)

        App.firebaseAnalytics.setCurrentScreen(this, javaClass.simpleName, null)
    }

    /**
     * Sets this activity as the query listener and tints the search text, its icons and the second
     * menu item with the foreground colour. A missing drawable resource is printed, and the menu
     * is still shown.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)

        val searchItem = menu.findItem(R.id.action_search)
        searchView = searchItem.actionView as SearchView
        searchView?.setOnQueryTextListener(this)
        try {
            DrawableCompat.setTint(DrawableCompat.wrap(ResourcesCompat.getDrawable(resources, R.drawable.ic_search_black_24dp, null)!!), Color.parseColor(PreferencesManager.getForegroundColor()))
            searchView!!.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text).setTextColor(Color.parseColor(PreferencesManager.getForegroundColor()))
            DrawableCompat.setTint(DrawableCompat.wrap(searchView!!.findViewById<ImageView>(R.id.search_mag_icon).drawable), Color.parseColor(PreferencesManager.getForegroundColor()))
            DrawableCompat.setTint(DrawableCompat.wrap(searchView!!.findViewById<ImageView>(R.id.search_close_btn).drawable), Color.parseColor(PreferencesManager.getForegroundColor()))
            DrawableCompat.setTint(DrawableCompat.wrap(menu.getItem(1).icon!!), Color.parseColor(PreferencesManager.getForegroundColor()))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        return true
    }

    override fun onDestroy() {
        super.onDestroy()

        if (realm != null && !realm!!.isClosed)
            realm!!.close()
        if (EventBus.getDefault().isRegistered(this@BrowseActivity))
            EventBus.getDefault().unregister(this@BrowseActivity)
    }

    /**
     * Copies each price feed into the stored favorite Market of the current trading type whose
     * quote ID matches. At most one market is updated per feed: the first match in Order. Each
     * feed uses its own default Realm instance and transaction, separate from realm, and a feed
     * that matches no favorite changes nothing.
     */
    @Subscribe
    fun onEvent(event: MarketFeedEvent) {
        for (feed in event.feeds) {
            var realm: Realm? = null
            try {
                realm = Realm.getDefaultInstance()
                realm!!.executeTransaction {
                    val markets = it.where(Market::class.java)
                        .equalTo("IsFavorite", 1)
                        .equalTo("MarketTradingType", PreferencesManager.getDefaultTrading())
                        .sort("Order")
                        .findAll()

                    if (markets.size != 0) {
                        for (m in markets) {
                            if (m!!.getQuoteID() == feed.quoteID) {
                                m.setHigh(feed.high.toString())
                                m.setAsk(feed.ask.toString())
                                m.setBid(feed.bid.toString())
                                m.setLow(feed.low.toString())
                                m.setDailyChange(feed.daily.toString())
                                break
                            }
                        }
                    }
                }
            } finally {
                realm?.close()
            }
        }
    }

    /**
     * Home behaves like back, and refresh shows the loading dialog and reloads the catalogue.
     * Returning true marks the item as handled; other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->
                if (searchDepth == 0) {
                    onBackPressed()
                } else {
                    if (supportActionBar != null) {
                        supportActionBar!!.title = ""
                    }
                    searchDepth -= 1
                    showLevel(searchDepth)
                }
            R.id.refresh -> {
                LoadingDialogs.show(this@BrowseActivity)
                try {
                    // The list is detached while fetchAllMarkets replaces the tables its current
                    // rows were read from.
                    recyclerView!!.adapter = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                fetchAllMarkets()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Records when the screen went to the background, and onResume compares against this time to
     * expire the session.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        PreferencesManager.setTimeoutStart(Date().time)
    }

    /**
     * Registers for price events again and rebuilds the market list if it was showing, which
     * restores the isFavorite flags and the click listener removed on tap. A recorded pause time
     * of 0 skips the timeout check.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (searchDepth == 2 || (marketAdapter != null && recyclerView?.adapter === marketAdapter))
            showLevel(2)

        if (PreferencesManager.getTimeoutStart() != 0L) {
            // Example: with a lapse of 300000 ms, returning 301000 ms after onPause resets the
            // session and shows a dialog that cannot be dismissed. Its Ok button returns RESULT_OK
            // with has_logout true and closes the screen without animation.
            if (Date().time - PreferencesManager.getTimeoutStart() >= resources.getInteger(R.integer.session_lapse_in_millis)) {
                TradingManager.resetSession()
                AlertDialog.Builder(context!!, R.style.AppCompatAlertDialogStyle)
                    .setTitle("Session Expired")
                    .setMessage("Please log in again.")
                    .setCancelable(false)
                    .setPositiveButton("Ok") { dialogInterface, i ->
                        val returnIntent = Intent()
                        returnIntent.putExtra("has_logout", true)
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                        overridePendingTransition(0, 0)
                    }.create().show()
            }
        }
    }

    companion object
}

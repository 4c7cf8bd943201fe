/*
 * Shows the client's subscription plans in a list and lets the user subscribe through a dialog.
 * onCreate styles the toolbar from stored colours and then fetches the plans asynchronously. The
 * response fills a SubscriptionPlanAdapter that is created on first use and attaches a
 * PlanClickListener. That listener reads planAdapter and termsAccepted back from this activity and
 * hands the submit result to SubscriptionSubmitCallback. A failed fetch only shows a toast and
 * leaves the list empty.
 */
package com.pribeza.finsamobile

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.rest.models.SubscriptionPlan
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager
import com.google.android.material.appbar.AppBarLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.adapter.SubscriptionPlanAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class SubscriptionActivity : ConnectionAwareActivity() {

    /**
     * Other classes can read it, but only onCreate assigns it.
     */
    var subscriptionList: RecyclerView? = null
        private set
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Stays null until the first plan response arrives. PlanClickListener dereferences it, and
     * that listener is attached only after this field is set.
     */
    var planAdapter: SubscriptionPlanAdapter? = null
    private var hostContext: Context? = null

    /**
     * Shared with PlanClickListener, which resets it for each dialog and flips it on each checkbox
     * change to enable the Confirm button.
     */
    var termsAccepted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        val title = findViewById<TextView>(R.id.title)
        title.text = getTitle().toString()
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hostContext = this

        configureToolbar()
        subscriptionList = findViewById<RecyclerView>(R.id.list)
        subscriptionList!!.setHasFixedSize(false)

        layoutManager = LinearLayoutManager(this)
        subscriptionList!!.layoutManager = layoutManager

        val app = com.pribeza.finsamobile.App.Companion
        val service = App.apiClient.jsonService
        // The plan list is requested with the stored access token and the default platform ID.
        // Retrofit runs the callback later on the main thread, after onCreate has returned.
        val call = service.getClientSubscription(
            PreferencesManager.getAccessToken(),
            TradingManager.getDefaultPlatformId(),
        )
        call.enqueue(object : Callback<ArrayList<SubscriptionPlan>> {
            override fun onFailure(
                call: Call<ArrayList<SubscriptionPlan>>,
                t: Throwable,
            ) {
                Toast.makeText(
                    this@SubscriptionActivity,
                    "Get Subscriptions Failed, Please Try Again",
                    Toast.LENGTH_LONG,
                ).show()
            }

            override fun onResponse(
                call: Call<ArrayList<SubscriptionPlan>>,
                response: Response<ArrayList<SubscriptionPlan>>,
            ) {
                // The adapter is created once and reused, so a repeated response only replaces its
                // plans.
                if (planAdapter == null) {
                    planAdapter = SubscriptionPlanAdapter()
                }
                // body() is null for an unsuccessful HTTP response, and that null is passed to
                // setPlans as it is.
                planAdapter!!.setPlans(response.body())
                subscriptionList!!.adapter = planAdapter
                planAdapter!!.setClickListener(PlanClickListener(this@SubscriptionActivity))
            }
        })
        App.firebaseAnalytics.setCurrentScreen(this, SubscriptionActivity::class.java.simpleName, null)
    }

    private fun configureToolbar() {
        // Preferences must be initialised before the colour reads below. Color.parseColor throws
        // if a stored string is not a valid colour.
        if (!PreferencesManager.isInitialized()) {
            PreferencesManager.init(baseContext)
        }

        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        appBarLayout.elevation = 0f

        // The status bar, navigation bar and toolbar use the background colour, while the back
        // arrow and the title use the foreground colour.
        window.navigationBarColor = Color.parseColor(PreferencesManager.getBackgroundColor())
        window.statusBarColor = Color.parseColor(PreferencesManager.getBackgroundColor())

        // The drawable is wrapped before tinting so that DrawableCompat.setTint works on every API
        // level.
        val upArrow = DrawableCompat.wrap(
            ResourcesCompat
                .getDrawable(resources, R.drawable.abc_ic_ab_back_material, null)!!,
        )
        DrawableCompat.setTint(upArrow, Color.parseColor(PreferencesManager.getForegroundColor()))
        supportActionBar!!.setHomeAsUpIndicator(upArrow)

        val toolBarLayout = findViewById<View>(R.id.toolbar)
        toolBarLayout.setBackgroundColor(Color.parseColor(PreferencesManager.getBackgroundColor()))

        val titleTextView = findViewById<TextView>(R.id.title)
        titleTextView.setTextColor(Color.parseColor(PreferencesManager.getForegroundColor()))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

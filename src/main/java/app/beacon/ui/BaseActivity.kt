/*
 * Gives activities in this package a shared base that lazily resolves a color resolver, localized
 * strings and a close handler from Koin, owns an MVI store, and sets up and themes the toolbar.
 * onCreate runs the transition setup before super.onCreate and then subscribes to the store, so
 * every non-null view state reaches renderState and every effect reaches handleEffect through the
 * activity's lifecycle. Subclasses pick one toolbar setup variant after their layout exists. The
 * end-conversation result code is passed back down the stack of activities so that each one
 * finishes in turn.
 */
package app.beacon.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import beacon.ui.helpers.MenuUtils
import beacon.ui.helpers.tint
import com.melvinia.beacon.ui.R
import event.EventObserver
import mvi.MviEffect
import mvi.MviStore
import mvi.MviStoreImpl
import mvi.MviView
import navigation.CloseHandler
import org.koin.android.ext.android.get

/**
 * Base activity that sets up the toolbar and observes the MVI store.
 */
internal abstract class BaseActivity : BeaconBaseActivity(),
    f0.a_2,
    MviView {

    companion object {
        /**
         * Any activity that receives this code from a child sets the same result on itself and
         * finishes, so the signal travels down through every activity that was started for a
         * result.
         */
        const val RESULT_END_CONVERSATION = 2001
    }

    /**
     * The value is resolved from Koin on first access, for example when the options menu is
     * tinted, and not when the activity is constructed.
     */
    protected override val style: ColorResolver by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<ColorResolver>()
    }
    protected val appConfig: LocalizedStrings by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<LocalizedStrings>()
    }
    protected val closeHandler: CloseHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<CloseHandler>()
    }

    /**
     * Each activity instance creates its own store, so no state is shared across activities.
     */
    override val mviStore: MviStore = MviStoreImpl()

    /**
     * Kotlin lazy caches its first result, including null. If this is read before setContentView,
     * the toolbar stays null for the rest of the activity's life.
     */
    protected val toolbar: Toolbar? by lazy { findViewById<Toolbar>(R.id.toolbar) }

    private fun observeViewModel() {
        // Observation is bound to this activity as lifecycle owner, so updates arrive only while
        // the activity is active. Null view states are skipped.
        mviStore
            .viewStates()
            .observe(this) { viewState ->
                viewState?.let { renderState(it) }
            }
        // Effects are delivered as the effect objects that EventObserver passes through to
        // handleEffect.
        mviStore
            .effects()
            .observe(
                this,
                EventObserver { effect: MviEffect ->
                    handleEffect(effect)
                }
            )
    }

    abstract fun initViews()

    fun finishWithResult() {
        // The parent's onActivityResult sees this code and finishes as well.
        setResult(RESULT_END_CONVERSATION)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        f0.c_2.installTransitions(this)
        super.onCreate(savedInstanceState)
        // Subscribing after super.onCreate means the lifecycle owner is already initialized when
        // observers are attached.
        observeViewModel()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code is ignored here, apart from the super call.
        when (resultCode) {
            RESULT_END_CONVERSATION -> {
                setResult(RESULT_END_CONVERSATION)
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Icons are tinted with the primary text color before the default menu handling runs.
        MenuUtils.tintMenuIcons(menu, style.primaryTextColor())
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home returns navigateUp's result and close returns the close handler's result. Any other
     * item is left to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                navigateUp()
            }

            R.id.menu_close -> {
                closeHandler.close(this)
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    open fun navigateUp(): Boolean {
        // NavUtils reads the parent activity declared in the manifest. If none is declared, an
        // IllegalStateException is thrown instead of returning false.
        val upIntent = NavUtils.getParentActivityIntent(this)
        if (upIntent == null) {
            throw IllegalStateException("No Parent Activity Intent defined for this activity ${this::class.java}")
        } else {
            // CLEAR_TOP with SINGLE_TOP brings an existing parent instance to the front instead of
            // stacking a new one. This activity then finishes.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(upIntent)
            finish()
            return true
        }
    }

    fun finishWithoutAnimation() {
        // Zero resource ids mean no enter or exit animation.
        overridePendingTransition(0, 0)
        finish()
    }

    fun setupActionBar() {
        // Nothing happens if the layout has no toolbar.
        toolbar?.let { toolbar ->
            setSupportActionBar(toolbar)
            applyNavigationIcon()
            supportActionBar?.s(true)
        }
    }

    fun hideActionBar() {
        supportActionBar?.apply {
            s(false)
            w(false)
        }
    }

    private fun applyNavigationIcon() {
        // If the back drawable cannot be loaded, neither the toolbar nor the action bar gets an
        // icon. Otherwise the drawable is tinted and set on both.
        z.a_2.b(this, R.drawable.hs_beacon_ic_back)?.let { icon ->
            icon.tint(style.primaryTextColor())
            toolbar?.navigationIcon = icon
            supportActionBar?.v(icon)
        }
    }

    private fun setupToolbar() {
        // The colors are still applied and initViews still runs when there is no toolbar.
        if (toolbar != null) {
            setSupportActionBar(toolbar)
        }

        applyToolbarColors()
        // initViews runs after the colors, so subclass view setup sees the themed toolbar.
        initViews()
    }

    fun setupToolbarBasic() =
        setupToolbar()

    fun setupToolbarWithHome() {
        // Same as the basic setup, plus the tinted back icon.
        setupToolbar()
        applyNavigationIcon()
        supportActionBar?.s(true)
    }

    /**
     * Applies theme colors to the toolbar. Can be overridden by subclasses for customization.
     */
    open fun applyToolbarColors() {
        // The base colors are applied first, then the toolbar's title color and background
        // override them.
        applyColors()

        toolbar?.apply {
            setTitleTextColor(style.primaryTextColor())
            setBackgroundColor(style.primaryColor())
        }
    }
}

package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.beacon.ui.LocalizedStrings
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.R
import di.BeaconKoinComponent
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import screen.ScreenRouter
import settings.BeaconSettings

/**
 * The SDK's home: docs articles, and the ways to get in touch (chat, a message, previous messages).
 */
class HomeActivity : AppCompatActivity(), BeaconKoinComponent {
    private val settings: BeaconSettings by inject()
    private val strings: LocalizedStrings by inject()
    private val router: ScreenRouter by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_home)
        // A signature from a push notification identifies the customer in secure mode.
        intent.getStringExtra(EXTRA_SIGNATURE)?.takeIf { it.isNotEmpty() }?.let { settings.signature = it }

        findViewById<TextView>(R.id.homeTitle).text = strings.howCanWeHelp()
        findViewById<Button>(R.id.homeChatButton).apply {
            text = strings.chatButtonLabel()
            setOnClickListener { open(BeaconScreens.CHAT) }
        }
        findViewById<Button>(R.id.homeMessageButton).apply {
            text = strings.messageButtonLabel()
            setOnClickListener { open(BeaconScreens.CONTACT_FORM_SCREEN) }
        }
        findViewById<Button>(R.id.homePreviousButton).apply {
            text = strings.previousMessages()
            visibility = if (settings.hasPreviousConversations()) View.VISIBLE else View.GONE
        }
    }

    /** Asks the router where the customer can be helped: a chat, the contact form, or nothing. */
    private fun open(screen: BeaconScreens) {
        lifecycleScope.launch {
            when (val result = router.routeWithCache(BeaconScreenSelector(screen), "")) {
                is ScreenRouter.ScreenResult.ConsumedResult -> startActivity(ChatActivity.createIntent(this@HomeActivity))
                is ScreenRouter.ScreenResult.ContactFormResult -> findViewById<View>(R.id.homeContactForm).visibility = View.VISIBLE
                is ScreenRouter.ScreenResult.HiddenResult -> findViewById<View>(R.id.homeChatButton).visibility = View.GONE
                is ScreenRouter.ScreenResult.Error -> findViewById<TextView>(R.id.homeFormStatus).text = strings.errorMessageFor(result.exception)
                else -> Unit
            }
        }
    }

    companion object {
        private const val EXTRA_SIGNATURE = "com.melvinia.beacon.ui.EXTRA_SIGNATURE"

        fun createIntent(context: Context, signature: String): Intent =
            Intent(context, HomeActivity::class.java).putExtra(EXTRA_SIGNATURE, signature)
    }
}

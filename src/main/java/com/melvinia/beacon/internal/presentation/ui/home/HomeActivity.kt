package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.beacon.ui.LocalizedStrings
import com.melvinia.beacon.ui.R
import di.BeaconKoinComponent
import org.koin.core.component.inject
import settings.BeaconSettings

/**
 * The SDK's home: docs articles, and the ways to get in touch (chat, a message, previous messages).
 */
class HomeActivity : AppCompatActivity(), BeaconKoinComponent {
    private val settings: BeaconSettings by inject()
    private val strings: LocalizedStrings by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_home)
        // A signature from a push notification identifies the customer in secure mode.
        intent.getStringExtra(EXTRA_SIGNATURE)?.takeIf { it.isNotEmpty() }?.let { settings.signature = it }

        findViewById<TextView>(R.id.homeTitle).text = strings.howCanWeHelp()
        findViewById<Button>(R.id.homeChatButton).text = strings.chatButtonLabel()
        findViewById<Button>(R.id.homeMessageButton).text = strings.messageButtonLabel()
        findViewById<Button>(R.id.homePreviousButton).apply {
            text = strings.previousMessages()
            visibility = if (settings.hasPreviousConversations()) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private const val EXTRA_SIGNATURE = "com.melvinia.beacon.ui.EXTRA_SIGNATURE"

        fun createIntent(context: Context, signature: String): Intent =
            Intent(context, HomeActivity::class.java).putExtra(EXTRA_SIGNATURE, signature)
    }
}

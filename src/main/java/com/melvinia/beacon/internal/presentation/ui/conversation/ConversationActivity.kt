package com.melvinia.beacon.internal.presentation.ui.conversation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.beacon.ui.LocalizedStrings
import app.conversation.ConversationThreadsResult
import app.conversation.ThreadsFetcher
import com.melvinia.beacon.ui.R
import di.BeaconKoinComponent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/** A previous contact-form conversation: its threads, newest first, a page at a time. */
class ConversationActivity : AppCompatActivity(), BeaconKoinComponent {
    private val fetcher: ThreadsFetcher by inject()
    private val strings: LocalizedStrings by inject()
    private var page = 1
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        findViewById<Button>(R.id.conversationShowMore).apply {
            text = strings.conversationShowMore()
            setOnClickListener { loadPage() }
        }
        loadPage()
    }

    private fun loadPage() {
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()
        if (loadJob?.isActive == true) return
        loadJob = lifecycleScope.launch {
            when (val result = fetcher.fetchThreads(conversationId, page)) {
                is ConversationThreadsResult.Success -> {
                    val threads = findViewById<LinearLayout>(R.id.conversationThreads)
                    result.threads.items.forEach { thread ->
                        threads.addView(TextView(this@ConversationActivity).apply { text = "${thread.createdBy}: ${thread.body}" })
                    }
                    page++
                    findViewById<View>(R.id.conversationShowMore).visibility = if (result.hasMore) View.VISIBLE else View.GONE
                }
                is ConversationThreadsResult.Error ->
                    findViewById<TextView>(R.id.conversationStatus).text = strings.errorMessageFor(result.throwable)
            }
        }
    }

    companion object {
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"

        @JvmStatic
        fun createIntent(context: Context, conversationId: String): Intent =
            Intent(context, ConversationActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, conversationId)
    }
}

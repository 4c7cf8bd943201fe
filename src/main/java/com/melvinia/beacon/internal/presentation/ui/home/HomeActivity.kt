package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.articles.ArticleListAdapter
import app.beacon.ui.LocalizedStrings
import app.conversation.MessageSubmitter
import article.ArticleHtml
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.data.remote.chat.ChatService
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.internal.presentation.ui.message.MessageResult
import com.melvinia.beacon.internal.presentation.ui.message.MessageState
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.R
import di.BeaconKoinComponent
import kotlinx.coroutines.launch
import model.BeaconContext
import org.koin.core.component.inject
import screen.ScreenRouter
import settings.BeaconSettings
import utils.EmailValidator

/**
 * The SDK's home: docs articles, and the ways to get in touch (chat, a message, previous messages).
 */
class HomeActivity : AppCompatActivity(), BeaconKoinComponent {
    private val settings: BeaconSettings by inject()
    private val strings: LocalizedStrings by inject()
    private val router: ScreenRouter by inject()
    private val service: ChatService by inject()
    private val articleHtml: ArticleHtml by inject()
    private val submitter: MessageSubmitter by inject()
    private lateinit var articles: ArticleListAdapter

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
            setOnClickListener { openLatestConversation() }
        }
        setUpArticles()
        setUpContactForm()
    }

    private fun setUpArticles() {
        articles = ArticleListAdapter(::showArticle) { open(BeaconScreens.CONTACT_FORM_SCREEN) }
        findViewById<RecyclerView>(R.id.homeArticles).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity)
            adapter = articles
        }
        findViewById<EditText>(R.id.homeSearch).apply {
            hint = strings.searchLabel()
            setOnEditorActionListener { view, actionId, _ ->
                (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) search(view.text.toString()) }
            }
        }
        search("")
    }

    private fun search(query: String) {
        lifecycleScope.launch {
            try {
                val found = service.searchArticles(query).items.map { ArticleDocUI(it.id, it.name, it.url, it.preview) }
                articles.clear()
                articles.addItems(found)
                articles.showFooter()
            } catch (e: Exception) {
                findViewById<TextView>(R.id.homeFormStatus).text = strings.docsSearchErrorText()
            }
        }
    }

    /** The article's page, with its related articles, in the home's web view. */
    private fun showArticle(article: ArticleUI) {
        lifecycleScope.launch {
            try {
                val html = articleHtml.buildHtml(service.article(article.id), strings.relatedArticles())
                findViewById<WebView>(R.id.homeArticle).apply {
                    visibility = View.VISIBLE
                    loadDataWithBaseURL(article.url, html, "text/html", "utf-8", null)
                }
            } catch (e: Exception) {
                findViewById<TextView>(R.id.homeFormStatus).text = strings.docsArticleErrorText()
            }
        }
    }

    private fun setUpContactForm() {
        val name = findViewById<EditText>(R.id.homeName).apply { hint = strings.nameLabel(); setText(settings.name.orEmpty()) }
        val email = findViewById<EditText>(R.id.homeEmail).apply { hint = strings.emailLabel(); setText(settings.email) }
        val subject = findViewById<EditText>(R.id.homeSubject).apply { hint = strings.subjectLabel() }
        val message = findViewById<EditText>(R.id.homeMessage).apply { hint = strings.messageLabel() }
        val status = findViewById<TextView>(R.id.homeFormStatus)
        findViewById<Button>(R.id.homeSendButton).apply {
            text = strings.messageButtonLabel()
            setOnClickListener {
                if (!EmailValidator.isValid(email.text.toString())) {
                    status.text = strings.emailNotValid()
                    return@setOnClickListener
                }
                val form = BeaconContext(
                    name.text.toString(), email.text.toString(), email.text.toString(), subject.text.toString(), message.text.toString(),
                )
                lifecycleScope.launch {
                    when (val result = submitter.sendMessage(MessageState.Submission(form))) {
                        is MessageResult.Success -> {
                            status.text = strings.messageConfirmationText()
                            message.setText("")
                            this@HomeActivity.findViewById<View>(R.id.homePreviousButton).visibility = View.VISIBLE
                        }
                        is MessageResult.Error -> status.text = strings.errorMessageFor(result.throwable)
                    }
                }
            }
        }
    }

    private fun openLatestConversation() {
        lifecycleScope.launch {
            try {
                service.conversations(settings.email).items.lastOrNull()?.let {
                    startActivity(ConversationActivity.createIntent(this@HomeActivity, it.id))
                } ?: run { findViewById<TextView>(R.id.homeFormStatus).text = strings.noPreviousMessagesFound() }
            } catch (e: Exception) {
                findViewById<TextView>(R.id.homeFormStatus).text = strings.errorMessageFor(e)
            }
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

        @JvmStatic
        fun createIntent(context: Context, signature: String): Intent =
            Intent(context, HomeActivity::class.java).putExtra(EXTRA_SIGNATURE, signature)
    }
}

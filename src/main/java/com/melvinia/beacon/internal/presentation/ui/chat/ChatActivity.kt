/*
 * Runs the live chat screen. onCreate wires up the header, the rating view, the message list and
 * the composer. It then observes the stored events, the chat status and the assigned agent. For a
 * chat already going on it reconnects the realtime channel and syncs events; otherwise it starts a
 * new chat. Sends, resends, typing signals and uploads run on the IO dispatcher, and failures come
 * back as a notice on the main thread.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.beacon.ui.ChatStateStore
import app.beacon.ui.LocalizedStrings
import app.chat.ChatEventRepository
import app.chat.ChatRepository
import app.chat3.ChatAttachmentSender
import app.chat3.ChatEventSync
import app.chat3.ChatModel
import app.chat3.ChatStarter
import app.chat3.TypingNotifier
import beacon.ui.helpers.ActivityUtils
import beacon.ui.helpers.EditTextUtils
import beacon.ui.helpers.RecyclerViewUtils
import beacon.ui.helpers.gone
import beacon.ui.helpers.show
import chat.viewholder.ChatAdapter
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderView
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingView
import app.chat.ui.AuthorUi
import beacon.ui.helpers.hideSoftKeyboard
import kotlinx.coroutines.withContext
import com.melvinia.beacon.ui.R
import di.BeaconKoinComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.koin.core.component.inject
import settings.BeaconSettings

/**
 * The live chat: starts a chat when none is going on, shows its events as they are stored, sends
 * the customer's messages and attachments, and follows the agent over the realtime channel.
 */
class ChatActivity : AppCompatActivity(), BeaconKoinComponent, MotionSceneDelegate, ChatRatingListener {
    /** The chat screen's motion layout, which the header and rating views work on. */
    internal class Binding(activity: ChatActivity) {
        val chat: MotionLayout = activity.findViewById(R.id.chat)
        val motionLayout: MotionLayout get() = chat
    }

    internal lateinit var binding: Binding
    private lateinit var header: ChatHeaderView
    private lateinit var rating: ChatRatingView

    private val settings: BeaconSettings by inject()
    private val strings: LocalizedStrings by inject()
    private val chatModel: ChatModel by inject()
    private val starter: ChatStarter by inject()
    private val sync: ChatEventSync by inject()
    private val events: ChatEventRepository by inject()
    private val chats: ChatRepository by inject()
    private val attachments: ChatAttachmentSender by inject()
    private val stateStore: ChatStateStore by inject()
    private val typing: TypingNotifier by inject()
    private val pusher: PusherService by inject()

    private lateinit var input: EditText
    private lateinit var notice: TextView
    private lateinit var adapter: ChatAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)
        // The binding must exist before the header and rating views are created, since those views
        // work on its motion layout.
        binding = Binding(this)
        header = ChatHeaderView.create(this, this)
        header.setOnBackClickListener { finish() }
        header.setOnExitClickListener { finish() }
        rating = ChatRatingView.create(this, this)
        // Every value that the rating view's state emits closes the screen, whatever it holds.
        // This includes a value the state already had when this observer was attached, which is
        // delivered once the activity starts.
        rating.stateLiveData.observe(this) { finish() }
        input = findViewById(R.id.chatInput)
        notice = findViewById(R.id.chatNotice)
        val list = findViewById<RecyclerView>(R.id.chatMessages)
        // Tapping a message resends that event by its id, and the download button resends the
        // event that owns the media. The agent callback opens the item's local file when it has
        // one.
        adapter = ChatAdapter(
            onMessageClick = { message -> background { events.resendEventById(message.getEventId()) } },
            onAgentClick = { media -> media.localUri?.let { ActivityUtils.openFile(this, it) } },
            onDownloadClick = { media -> background { events.resendEventById(media.getParentEventId()) } },
            onFileClick = { _, _ -> },
        )
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        findViewById<Button>(R.id.chatSendButton).apply {
            text = strings.replyLabel()
            setOnClickListener { sendMessage() }
        }
        findViewById<ImageButton>(R.id.chatAttachButton).apply {
            contentDescription = strings.attachAFile()
            setOnClickListener { ActivityUtils.openDocumentPicker(this@ChatActivity) }
        }
        input.hint = strings.addYourMessageHere()
        // Typing changes, debounced by TYPING_DEBOUNCE_MS, are sent as typing indicators off the
        // main thread.
        EditTextUtils.addDebouncedListener(input, TYPING_DEBOUNCE_MS) { isTyping: Boolean ->
            background { typing.sendTypingIndicator(isTyping) }
        }

        // Each emission replaces all list rows with a fresh mapping of every stored event, then
        // scrolls to the last row.
        events.observeChatEvents().observe(this) { rows ->
            adapter.submitItems(ChatEventsMapper.map(rows))
            RecyclerViewUtils.scrollToEnd(list)
        }
        chatModel.status.observe(this) { status -> render(status) }
        // The server's digit-string id becomes a Long; a null or non-numeric id becomes null.
        chatModel.agent.observe(this) {
            header.setAssignedAgent(AuthorUi(it.id?.toLongOrNull(), it.type, it.displayName, it.initials, it.photo))
        }

        // A chat already going on reconnects the realtime channel and catches up on its events.
        // Otherwise a new chat is started, passing settings.hasEmail().
        if (chatModel.hasActiveChat()) {
            pusher.connect()
            background { sync.syncEvents() }
        } else {
            background { starter.startConversation(settings.hasEmail()) }
        }
    }

    /**
     * An end with NO_AGENTS_AVAILABLE shows the no-wait notice and asks for no rating. Any other
     * reason shows the chat-ended title and asks for a rating. The composer is hidden in both
     * cases.
     */
    private fun render(status: ChatModel.Status) {
        when (status) {
            is ChatModel.Status.Chatting -> {
                notice.gone()
                header.setAgents(settings.agents)
                // Connecting here also covers a chat that the starter has just opened, which
                // onCreate did not connect.
                pusher.connect()
            }
            is ChatModel.Status.Ended -> {
                showNotice(if (status.reason == ChatModel.FinishReason.NO_AGENTS_AVAILABLE) strings.noTimeToWaitAround() else strings.chatEndedTitle())
                findViewById<android.view.View>(R.id.chatComposer).gone()
                header.setChatEnded()
                if (status.reason != ChatModel.FinishReason.NO_AGENTS_AVAILABLE) requestRating()
            }
            is ChatModel.Status.EmailPrompt -> showNotice(strings.chatBotPromptEmail())
            is ChatModel.Status.Loading -> Unit
        }
    }

    /**
     * These delegate methods toggle view visibility by id; in the header, the assigned-agent view
     * and the team avatars take turns.
     */
    override fun showAgents() = findViewById<android.view.View>(R.id.agentsAvatars).show()

    override fun hideAgents() = findViewById<android.view.View>(R.id.agentsAvatars).gone()

    override fun animateAgentAssigned() {
        hideAgents()
        findViewById<android.view.View>(R.id.assignedAgent).show()
    }

    override fun animateAgentLeft(hasAgents: Boolean) {
        findViewById<android.view.View>(R.id.assignedAgent).gone()
        // The team avatars come back only if there are agents to show.
        if (hasAgents) showAgents()
    }

    override fun animateChatEnded() = findViewById<android.view.View>(R.id.endedContainer).show()

    override fun collapse() = findViewById<android.view.View>(R.id.subtitle).gone()

    /** The ended chat is rated for the agent who had it. */
    private fun requestRating() {
        // Runs on the main thread with only the agent read moved to IO. When no agent is stored,
        // the rating is requested without one.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { chats.getAgent() }?.let {
                rating.setAgent(AuthorUi(it.id, it.type, it.displayName, it.initials, it.photo))
            }
            // The rating view reduces each action from the state it last received; a DB read that
            // ends at once doesn't suspend, so yield lets the agent reach that state before the
            // rating is asked for (or the request would drop the agent).
            yield()
            rating.requestRating()
        }
    }

    /**
     * Closes the composer's keyboard when the rating starts to show.
     */
    override fun onRatingStarted() = input.hideSoftKeyboard()

    private fun showNotice(text: String) {
        notice.text = text
        notice.show()
    }

    private fun sendMessage() {
        // The text is trimmed, so a whitespace-only message sends nothing. The field is cleared
        // before the event is stored with the status TO_UPLOAD.
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        input.setText("")
        background {
            events.handleEvent(ChatEventApi(body = text, author = chats.getCustomerApi()), ChatEventStatus.TO_UPLOAD)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a successful PICK_DOCUMENT result that carries a Uri leads to a send; cancelled
        // picks and other request codes are ignored.
        if (requestCode == PICK_DOCUMENT && resultCode == RESULT_OK && uri != null) sendAttachment(uri)
    }

    /** The picked file is checked and copied first; one that can't be sent is explained instead. */
    private fun sendAttachment(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // readAttachment turns the picked Uri into a copy, whose uriString and file are
                // then uploaded. A copy without a file fails checkNotNull and ends up in the catch
                // below.
                val copy = stateStore.readAttachment(uri)
                attachments.uploadAttachment(Uri.parse(copy.uriString), checkNotNull(copy.file))
            } catch (e: Exception) {
                // The exception's own message is shown when it has one; otherwise the generic
                // attachment error is shown.
                launch(Dispatchers.Main) { showNotice(e.message ?: strings.attachmentErrorText()) }
            }
        }
    }

    /**
     * Runs the block on the IO dispatcher inside the activity's lifecycle scope, so it stops when
     * the activity is destroyed. Any Exception becomes a notice worded by errorMessageFor and
     * shown on the main thread.
     */
    private fun background(block: suspend () -> Unit) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                block()
            } catch (e: Exception) {
                launch(Dispatchers.Main) { showNotice(strings.errorMessageFor(e)) }
            }
        }
    }

    companion object {
        private const val PICK_DOCUMENT = 1009
        private const val TYPING_DEBOUNCE_MS = 1500L
        private const val EXTRA_HAS_BACK_STACK = "com.melvinia.beacon.ui.EXTRA_HAS_BACK_STACK"

        /**
         * JvmOverloads also gives Java callers createIntent(context), with hasBackStack set to
         * true.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, hasBackStack: Boolean = true): Intent =
            Intent(context, ChatActivity::class.java).putExtra(EXTRA_HAS_BACK_STACK, hasBackStack)
    }
}

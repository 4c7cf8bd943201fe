/*
 * Drives the chat screen end to end against the stub servers. The tests cover sending a message
 * and getting the agent's reply, the header showing available agents and then the assigned one,
 * attachment upload with a size limit, and rebinding a recycled image row. Chat state is read back
 * through ChatEventDao's observed rows with authors and through ChatModel, both from Koin. Each
 * step polls with waitFor because server events arrive asynchronously on the main looper.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.Shadows.shadowOf
import android.widget.EditText
import app.chat3.ChatModel
import com.melvinia.beacon.openChat
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.ChatEventWithAuthor
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.koin
import com.melvinia.beacon.ui.R
import com.melvinia.beacon.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    /**
     * Returns the LiveData's current snapshot, or an empty list before any value is posted, so
     * callers can poll it inside waitFor without null checks.
     */
    private fun rows(): List<ChatEventWithAuthor> = koin<ChatEventDao>().observeChatEventsWithAuthor().value.orEmpty()

    @Test
    fun sentMessageIsMarkedSentAndTheAgentRepliesOverTheRealtimeChannelWhileTyping() {
        val activity = openChat()
        // The notice text is read once, when waiting begins, and becomes part of the timeout
        // message so a failed start shows what the screen said at that moment.
        waitFor("the chat to start: " + activity.findViewById<android.widget.TextView>(R.id.chatNotice).text) { koin<ChatModel>().hasActiveChat() }

        val seenTyping = mutableListOf<Boolean>()
        // observeForever records for every emission whether a typing row was present, because the
        // indicator is transient and checking only the final list would miss it.
        koin<ChatEventDao>().observeChatEventsWithAuthor().observeForever { list ->
            seenTyping += list.any { it.event.type == ChatEventType.isTypingMessage }
        }
        activity.findViewById<EditText>(R.id.chatInput).setText("Where is my withdrawal?")
        activity.findViewById<Button>(R.id.chatSendButton).performClick()

        // Polling ends once any agent-authored row of type message exists; rows with a null author
        // never match.
        waitFor("the agent's reply") { rows().any { it.author?.type == AuthorType.agent && it.event.type == ChatEventType.message } }
        val mine = rows().single { it.event.body == "Where is my withdrawal?" }
        assertEquals(ChatEventStatus.SENT, mine.event.status)
        val reply = rows().last { it.author?.type == AuthorType.agent }
        assertEquals(ChatEventStatus.RECEIVED, reply.event.status)
        assertTrue(reply.event.body.contains("Where is my withdrawal?"))
        assertTrue("the agent's typing row showed before the reply", seenTyping.contains(true))
        // With the reply present the typing row must be gone, so together with seenTyping this
        // shows the indicator both appeared and was removed.
        assertTrue(rows().none { it.event.type == ChatEventType.isTypingMessage })
    }

    @Test
    fun startingAChatShowsTheAgentsInTheHeaderThenTheAgentWhoJoins() {
        val activity = openChat()
        val agents = activity.findViewById<com.melvinia.beacon.internal.presentation.common.widget.AgentsView>(R.id.agentsAvatars)
        // Three avatar children and VISIBLE are required together; either one alone is not treated
        // as ready.
        waitFor("the agents in the header") { agents.childCount == 3 && agents.visibility == android.view.View.VISIBLE }
        assertTrue(koin<ChatModel>().hasActiveChat())
        assertEquals(listOf("Avery Ford", "Ben Sutter", "Cora Ingram"), (0 until 3).map { agents.getChildAt(it).contentDescription.toString() })
        assertEquals(koin<app.beacon.ui.LocalizedStrings>().chatHeadingTitle(), activity.findViewById<TextView>(R.id.header).text.toString())

        val assigned = activity.findViewById<android.view.View>(R.id.assignedAgent)
        waitFor("the agent who joins in the header") { assigned.visibility == android.view.View.VISIBLE }
        // runBlocking calls the suspending getAgent from the test thread, and the !! fails the
        // test if no agent is assigned.
        val joined = kotlinx.coroutines.runBlocking { koin<app.chat.ChatRepository>().getAgent() }!!
        assertEquals(joined.displayName, activity.findViewById<TextView>(R.id.assignedAgentTitle).text.toString())
        // Once an agent is assigned the avatar row is GONE, taking no space, rather than merely
        // invisible.
        assertEquals(android.view.View.GONE, agents.visibility)
    }

    /**
     * Clicks attach, checks that the screen asked for ACTION_OPEN_DOCUMENT, and feeds back a
     * RESULT_OK intent carrying a file Uri, as if the user had picked that file; receiveResult
     * delivers it against the request the activity started.
     */
    private fun pick(activity: ChatActivity, file: File) {
        activity.findViewById<ImageButton>(R.id.chatAttachButton).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun attachmentIsUploadedAndOneOverTheSizeLimitRefused() {
        val activity = openChat()
        waitFor("the chat to start") { koin<ChatModel>().hasActiveChat() }
        // A fresh directory per run, named with nanoTime, keeps files from earlier runs apart.
        val dir = File(System.getProperty("java.io.tmpdir"), "chat-test-" + System.nanoTime()).apply { mkdirs() }

        val big = File(dir, "statement.pdf")
        // setLength makes a 10,000,001-byte file without writing its contents; by the test's name
        // this is one byte over the limit.
        RandomAccessFile(big, "rw").use { it.setLength(10_000_001) }
        pick(activity, big)
        // The refusal appears in chatNotice, so non-empty text is enough to stop waiting before
        // the exact message is compared.
        waitFor("the size refusal") { activity.findViewById<TextView>(R.id.chatNotice).text.isNotEmpty() }
        assertEquals(koin<app.beacon.ui.LocalizedStrings>().attachmentTooLarge(), activity.findViewById<TextView>(R.id.chatNotice).text.toString())

        // A small text file with a .pdf name is enough, since only its name and upload are
        // checked.
        val small = File(dir, "receipt.pdf").apply { writeText("%PDF-1.4 receipt") }
        pick(activity, small)
        waitFor("the attachment to be sent") {
            rows().any { row -> row.event.status == ChatEventStatus.SENT && row.attachments.any { it.name == "receipt.pdf" } }
        }
        val sent = rows().single { row -> row.attachments.any { it.name == "receipt.pdf" } }
        assertEquals(1, sent.attachments.size)
        // The attachment url must point at the stub server, showing the upload went through it and
        // did not keep a local path.
        assertTrue(sent.attachments[0].url.startsWith("http://127.0.0.1:18085/"))
        // The oversized file never produced a row, so the refusal happens before anything is
        // stored.
        assertTrue(rows().none { row -> row.attachments.any { it.name == "statement.pdf" } })
    }

    /** A row that showed a failed image and is bound again for a sent one shows the sent bubble. */
    @Test
    fun aRecycledImageRowShowsTheSentBubble() {
        val activity = openChat()
        // The adapter is built directly with no-op callbacks so its binding can be checked outside
        // the activity's list; the activity only supplies a context for inflation.
        val adapter = chat.viewholder.ChatAdapter(onMessageClick = {}, onAgentClick = {}, onDownloadClick = {}, onFileClick = { _, _ -> })
        val me = app.chat.ui.AuthorUi(1, AuthorType.customer, "Jane Doe", "JD", null)
        // Both items share ids and differ only in status, so the second submission stands for the
        // same message after it changed.
        fun image(status: ChatEventStatus) = app.chat.ui.ChatMediaUi("a1", "e1", status, me, "card.png", "http://127.0.0.1:18085/card.png", 10,
            "image/png", "http://127.0.0.1:18085/card.png", localUri = null, isFromUnfurling = false)
        adapter.submitItems(listOf(image(ChatEventStatus.FAILED)))
        // One holder is created and bound twice, which is the recycling case under test.
        val holder = adapter.createViewHolder(android.widget.FrameLayout(activity), adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        // createdFromResId is the drawable resource Robolectric records the background was loaded
        // from, so the bubble's style is compared by resource id.
        fun bubble() = shadowOf(holder.itemView.findViewById<android.view.View>(R.id.bubble).background).createdFromResId
        assertEquals(R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg, bubble())

        adapter.submitItems(listOf(image(ChatEventStatus.SENT)))
        // The submitted list reaches currentList asynchronously, so the test waits for the SENT
        // item before binding again.
        waitFor("the sent image") { adapter.currentList[0].getEventStatus() == ChatEventStatus.SENT }
        adapter.bindViewHolder(holder, 0)
        assertEquals(R.drawable.hs_beacon_customer_chat_initial_bubble_bg, bubble())
    }
}

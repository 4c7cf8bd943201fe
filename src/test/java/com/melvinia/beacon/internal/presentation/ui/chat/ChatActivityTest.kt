package com.melvinia.beacon.internal.presentation.ui.chat

import android.widget.Button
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
    private fun rows(): List<ChatEventWithAuthor> = koin<ChatEventDao>().observeChatEventsWithAuthor().value.orEmpty()

    @Test
    fun sentMessageIsMarkedSentAndTheAgentRepliesOverTheRealtimeChannelWhileTyping() {
        val activity = openChat()
        waitFor("the chat to start: " + activity.findViewById<android.widget.TextView>(R.id.chatNotice).text) { koin<ChatModel>().hasActiveChat() }

        val seenTyping = mutableListOf<Boolean>()
        koin<ChatEventDao>().observeChatEventsWithAuthor().observeForever { list ->
            seenTyping += list.any { it.event.type == ChatEventType.isTypingMessage }
        }
        activity.findViewById<EditText>(R.id.chatInput).setText("Where is my withdrawal?")
        activity.findViewById<Button>(R.id.chatSendButton).performClick()

        waitFor("the agent's reply") { rows().any { it.author?.type == AuthorType.agent && it.event.type == ChatEventType.message } }
        val mine = rows().single { it.event.body == "Where is my withdrawal?" }
        assertEquals(ChatEventStatus.SENT, mine.event.status)
        val reply = rows().last { it.author?.type == AuthorType.agent }
        assertEquals(ChatEventStatus.RECEIVED, reply.event.status)
        assertTrue(reply.event.body.contains("Where is my withdrawal?"))
        assertTrue("the agent's typing row showed before the reply", seenTyping.contains(true))
        assertTrue(rows().none { it.event.type == ChatEventType.isTypingMessage })
    }
}

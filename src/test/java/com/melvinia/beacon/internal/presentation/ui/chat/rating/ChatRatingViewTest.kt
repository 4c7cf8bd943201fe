/*
 * Runs a chat to its end and rates it. The test starts a chat, has the stub server end it through
 * its HTTP API, and checks the ended notice and the rating prompt naming the agent. It then
 * submits a positive rating with feedback, reads the stored rating back from the server, and
 * expects the screen to finish after the callout link is clicked.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.chat.ChatEventCache
import app.chat.ChatRepository
import app.chat3.ChatModel
import kotlinx.coroutines.runBlocking
import com.melvinia.beacon.koin
import com.melvinia.beacon.openChat
import com.melvinia.beacon.ui.R
import com.melvinia.beacon.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ChatRatingViewTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    /**
     * Calls the stub's chat API for the chat id held in ChatEventCache. For POST it sets doOutput
     * and closes the output stream at once, sending an empty body, and the response text is
     * returned for either method.
     */
    private fun chatApi(method: String, path: String): String {
        val connection = URL("http://127.0.0.1:18085/v1/chats/${koin<ChatEventCache>().chatId}/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (method == "POST") {
            connection.doOutput = true
            connection.outputStream.close()
        }
        return connection.inputStream.bufferedReader().readText()
    }

    @Test
    fun chatIsRatedWithFeedbackAfterTheAgentEndsIt() {
        val activity = openChat()
        waitFor("the chat to start") { koin<ChatModel>().hasActiveChat() }
        // The chat is only ended after an agent has joined, because the rating prompt below needs
        // that agent's display name.
        waitFor("the agent to join over the realtime channel") { runBlocking { koin<ChatRepository>().getAgent() } != null }

        chatApi("POST", "end") // the agent ends the chat from the agents' side
        waitFor("the chat to end") { koin<ChatModel>().status.value is ChatModel.Status.Ended }
        assertEquals(koin<app.beacon.ui.LocalizedStrings>().chatEndedTitle(), activity.findViewById<TextView>(R.id.chatNotice).text.toString())

        val agentName = activity.findViewById<TextView>(R.id.ratingAgentName)
        waitFor("the rating to ask about the agent") { agentName.text.isNotEmpty() }
        assertEquals(koin<app.beacon.ui.LocalizedStrings>().chatRatingLabel(runBlocking { koin<ChatRepository>().getAgent() }!!.displayName), agentName.text.toString())

        activity.findViewById<View>(R.id.ratingPositive).performClick()
        activity.findViewById<EditText>(R.id.ratingFeedback).setText("  Quick and helpful  ")
        activity.findViewById<Button>(R.id.ratingSubmit).performClick()
        // Polls the server state until the rating arrives; the positive choice is expected as 1,
        // and the feedback with its surrounding spaces trimmed.
        waitFor("the rating on the server") { chatApi("GET", "state").contains("\"rating\":1") }
        assertEquals(true, chatApi("GET", "state").contains("\"feedback\":\"Quick and helpful\""))

        activity.findViewById<Button>(R.id.calloutLink).performClick() // "return home" once rated
        waitFor("the chat screen to close") { activity.isFinishing }
    }
}

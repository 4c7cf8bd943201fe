package com.melvinia.beacon.internal.presentation.ui.chat.rating

import android.widget.TextView
import app.chat.ChatEventCache
import app.chat3.ChatModel
import com.melvinia.beacon.koin
import com.melvinia.beacon.openChat
import com.melvinia.beacon.ui.R
import com.melvinia.beacon.waitFor
import com.melvinia.common.mvi.MviViewModel
import model.RatingStep
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ChatRatingReducerTest {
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
        waitFor("the realtime channel") { chatApi("GET", "").contains("\"agent\":{") }

        chatApi("POST", "end") // the agent ends the chat from the agents' side
        waitFor("the chat to end") { koin<ChatModel>().status.value is ChatModel.Status.Ended }
        assertEquals(koin<app.beacon.ui.LocalizedStrings>().chatEndedTitle(), activity.findViewById<TextView>(R.id.chatNotice).text.toString())

        @Suppress("UNCHECKED_CAST")
        val rating = KoinJavaComponent.get<MviViewModel<*, *, *>>(MviViewModel::class.java, named("CV_CHAT_RATING"))
            as MviViewModel<ChatRatingAction, ChatRatingState, ChatRatingEffect>
        rating.getViewStateLiveData().observeForever { } // as the rating view observes it
        rating.dispatchAction(ChatRatingAction.SelectPositive)
        waitFor("the sentiment") { rating.getViewStateLiveData().value!!.getViewState().rating == ChatRatingState.Sentiment.POSITIVE }
        rating.dispatchAction(ChatRatingAction.SubmitFeedback("  Quick and helpful  "))
        waitFor("the rating step") { rating.getViewStateLiveData().value!!.getViewState().step == RatingStep.RATING_SENT }
        assertEquals(RatingStep.RATING_SENT, rating.getViewStateLiveData().value!!.getViewState().step)

        waitFor("the rating on the server") { chatApi("GET", "state").contains("\"rating\":1") }
        assertEquals(true, chatApi("GET", "state").contains("\"feedback\":\"Quick and helpful\""))
    }
}

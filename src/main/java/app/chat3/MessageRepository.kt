package app.chat3

import app.beacon.ui.LocalizedStrings
import app.chat.ChatEventRepository
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import settings.BeaconSettings

/** The bot's messages to the customer, and the conversations the customer has sent. */
internal class MessageRepository(
    private val settings: BeaconSettings,
    private val events: ChatEventRepository,
    private val strings: LocalizedStrings,
) {
    /** A customer the chat can't reach by email is asked for one. */
    fun shouldPrompt(): Boolean = !settings.hasEmail()

    suspend fun prompt() = events.processEvent(
        ChatEventApi(body = strings.chatBotPromptEmail(), author = DefaultUsers.SYSTEM_AUTHOR_API),
        ChatEventStatus.LOCAL_ONLY,
    )

    /** A sent conversation shows up among the previous messages from now on. */
    fun confirm(@Suppress("UNUSED_PARAMETER") conversationId: String) = settings.setHasPreviousConversations(true)
}

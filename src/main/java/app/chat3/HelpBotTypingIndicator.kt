package app.chat3

import app.chat.ChatEventRepository
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/**
 * Shows or hides the help bot's "is typing" indicator as a local-only chat event under a fixed id.
 *
 * The indicator is added when typing is reported and none is stored yet; it is removed when typing
 * stops.
 */
internal class HelpBotTypingIndicator(
    private val eventStore: ChatEventRepository
) {

    /**
     * A fixed id keeps at most one indicator event and lets it be removed without tracking it.
     */
    private fun createTypingEvent() = ChatEventApi(
        id = HELP_BOT_IS_TYPING_EVENT_ID,
        type = ChatEventType.isTypingMessage,
        body = "",
        author = DefaultUsers.SYSTEM_AUTHOR_API
    )

    /**
     * Stored as local-only, so it is never treated as a sent message.
     */
    private suspend fun saveTypingEvent() = createTypingEvent().let { event ->
        eventStore.processEvent(event, ChatEventStatus.LOCAL_ONLY)
    }

    private suspend fun deleteTypingEvent() = eventStore.deleteEvent(HELP_BOT_IS_TYPING_EVENT_ID)

    suspend fun updateTypingState(isTyping: Boolean) {
        if (isTyping) {
            if (!eventStore.hasEvent(HELP_BOT_IS_TYPING_EVENT_ID)) saveTypingEvent()
        } else {
            deleteTypingEvent()
        }
    }

    companion object {
        /**
         * The id is the only key used to find, add and delete the indicator.
         */
        private const val HELP_BOT_IS_TYPING_EVENT_ID = "HELP_BOT_IS_TYPING_EVENT_ID"
    }

}

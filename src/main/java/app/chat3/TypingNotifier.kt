package app.chat3

import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService

/**
 * Sends the customer's typing state over the presence channel.
 *
 * Nothing is sent while the presence channels are not ready.
 */
internal class TypingNotifier(
    private val chatRepository: ChatRepository,
    private val pusher: PusherService
) {

    /**
     * While the channels aren't ready, the state is dropped rather than queued.
     */
    suspend fun sendTypingIndicator(isTyping: Boolean) {
        if (pusher.isPresenceChannelsReady()) {
            val customer = chatRepository.getCustomerApi()
            pusher.sendUserTyping(customer, isTyping)
        }
    }

}

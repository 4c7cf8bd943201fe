package app.chat3

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import utils.EmailValidator

/**
 * Saves text the customer entered as a local-only chat event.
 *
 * Text that does not pass validation is ignored; otherwise it is also stored in the session.
 */
internal class LocalMessageSender(
    private val session: BeaconSession,
    private val eventRepository: EventRepository
) {

    /**
     * Ignored means nothing was written to the session or the event store.
     */
    sealed class SendResult {
        object Sent : SendResult()
        object Ignored : SendResult()
    }

    suspend fun sendLocalMessage(input: String): SendResult {
        if (!EmailValidator.isValid(input)) {
            return SendResult.Ignored
        }
        // The session is updated before the event is saved, so if saving throws, the session
        // already holds the input.
        session.setLastMessage(input)
        eventRepository.saveLocalEvent(message = input, status = ChatEventStatus.LOCAL_ONLY)
        return SendResult.Sent
    }

}

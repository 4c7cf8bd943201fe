package app.chat3

import app.chat.ui.ChatMediaUi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

/**
 * Classifies a conversation by how many received or sent messages (not from unfurling) it holds:
 * 20 or more is above the threshold.
 */
internal class ConversationThreshold {

    sealed class Threshold {
        object Below : Threshold()
        object Above : Threshold()
    }

    /**
     * For example, 19 counted messages give Below and 20 give Above. Other items, other statuses
     * and unfurled media are not counted.
     */
    fun classify(timelineEvents: List<Any>): Threshold =
        if (countMessages(timelineEvents) >= 20) Threshold.Above else Threshold.Below

    private fun countMessages(timelineEvents: List<Any>): Int = timelineEvents
        .filterIsInstance<ChatMediaUi>()
        .filter { it.getEventStatus() == ChatEventStatus.RECEIVED || it.getEventStatus() == ChatEventStatus.SENT }
        .filterNot { it.isFromUnfurling }
        .count()

}

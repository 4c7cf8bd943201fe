/*
 * Sends a chat rating with optional feedback for the chat id held by the event cache, and reports
 * the outcome as a RateResult instead of throwing.
 */
package app.chat3

import app.chat.ChatEventCache
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

class RateChat internal constructor(
    private val api: ChatApiClient,
    private val cache: ChatEventCache
) {
    sealed class RateResult {
        object Success : RateResult()
        data class Error(val error: Throwable) : RateResult()
    }

    /**
     * The API receives the numeric value, not the enum name: POSITIVE sends 1.
     */
    enum class Rating(val value: Int) {
        POSITIVE(1),
        NEUTRAL(2),
        NEGATIVE(3)
    }

    suspend operator fun invoke(rating: Rating, feedback: String?): RateResult {
        return try {
            api.rateChat(rating.value, cache.chatId, feedback)
            RateResult.Success
        } catch (t: Throwable) {
            RateResult.Error(t)
        }
    }
}

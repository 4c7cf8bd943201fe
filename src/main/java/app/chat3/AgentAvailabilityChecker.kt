package app.chat3

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

/**
 * Checks whether any agent is currently available to start a chat.
 *
 * Answers false when chat is disabled in the messaging config or when the agents request fails.
 */
internal class AgentAvailabilityChecker(
    private val session: BeaconSession,
    private val chatApiClient: ChatApiClient
) {

    /**
     * The config check avoids a network call when chat is off. Any exception from the request is
     * treated as no agents.
     */
    suspend fun hasAvailableAgents(): Boolean = when {
        !session.config.messaging.chatEnabled -> false
        else -> runCatching { chatApiClient.getAvailableAgents().isNotEmpty() }
            .getOrDefault(false)
    }

}

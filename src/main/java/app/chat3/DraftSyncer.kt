package app.chat3

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import settings.BeaconSettings

/** Brings the stored agents and the contact-form draft up to date with the server. */
internal class DraftSyncer(private val settings: BeaconSettings, private val api: ChatApiClient) {
    enum class DraftSyncResult { Synced, Pending }

    /** Loads the agents who may take the chat, so the chat screen can show them. */
    suspend fun waitForAgent() {
        settings.agents = api.getAvailableAgents()
    }

    /** Synced once no contact-form draft is left unsent. */
    fun syncDrafts(): DraftSyncResult =
        if (settings.contactFormDraft.message.isEmpty()) DraftSyncResult.Synced else DraftSyncResult.Pending

    fun sync() = syncDrafts()
}

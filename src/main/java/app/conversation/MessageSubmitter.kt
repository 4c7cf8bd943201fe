/*
 * Submits the user's message together with the sender name, the custom fields that are not empty,
 * the stored attachments and the metadata, then clears local draft state and syncs drafts. The
 * conversation is confirmed in the message repository only when that sync reports Synced. Any
 * failure along the way is returned as MessageResult.Error instead of being thrown.
 */
package app.conversation

import app.chat2.BeaconApiRepository
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.ui.message.MessageResult
import com.melvinia.beacon.internal.presentation.ui.message.MessageState
import settings.BeaconSettings
import app.chat3.MessageRepository
import app.chat3.DraftSyncer
import app.chat3.DraftStore

internal class MessageSubmitter(
    private val api: BeaconApiRepository,
    private val messageRepository: MessageRepository,
    private val sessionSettings: BeaconSettings,
    private val draftStore: DraftStore,
    private val syncer: DraftSyncer
) {

    /**
     * Removes the draft, pending message and attachments; this runs only after submitMessage
     * returns, so a failed submission keeps them for another try.
     */
    private fun clearState() {
        draftStore.clear()
        sessionSettings.clearPendingMessage()
        sessionSettings.clearAttachments()
    }

    suspend fun sendMessage(submission: MessageState.Submission): MessageResult {
        return try {
            val name = sessionSettings.name.orEmpty()
            // A null or empty stored name falls back to the context's default name; for example,
            // null becomes "" and then defaultName.
            val context = submission.context.copy(
                name = name.ifEmpty { submission.context.defaultName }
            )
            // Drops fields left at the empty marker value; only the remaining values are sent,
            // without their keys.
            val filteredCustomFieldsValues = submission.context
                .customFields
                .filterValues { value -> value != emptyCustomFieldValue }
                .values
                .toList()

            val attachments = draftStore.loadAttachments()
            val metadata = sessionSettings.getMetadata()

            val conversationId = api.submitMessage(
                submission = context,
                customFieldsValues = filteredCustomFieldsValues,
                attachments = attachments,
                metadata = metadata
            )

            sessionSettings.setSending(true)
            clearState()

            val wasSynced = syncer.syncDrafts() == DraftSyncer.DraftSyncResult.Synced

            if (wasSynced) {
                messageRepository.confirm(conversationId)
            }

            MessageResult.Success(sessionSettings.isChatAvailable)
        } catch (throwable: Throwable) {
            MessageResult.Error(throwable)
        }
    }
}

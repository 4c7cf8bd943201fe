/*
 * Implements the contact-form repository on ChatService: sendRequest makes no network call and
 * only reads the request's Uri, while submitMessage packs the whole form into one
 * createConversation call.
 */
package app.chat2

import android.net.Uri
import com.melvinia.beacon.internal.data.remote.chat.ChatService
import com.melvinia.beacon.internal.data.remote.chat.ConversationRequestApi
import model.BeaconContext
import model.ConversationRequest

/** The contact-form calls over the beacon API. */
internal class BeaconApiClient(private val service: ChatService) : BeaconApiRepository {
    /** Attachments travel with the message as the copies' names. */
    override suspend fun sendRequest(request: ConversationRequest): String = Uri.parse(request.uriString).lastPathSegment.orEmpty()

    override suspend fun submitMessage(
        submission: BeaconContext,
        customFieldsValues: List<String>,
        attachments: List<Uri>,
        metadata: Map<String, String>,
    ): String = service.createConversation(
        ConversationRequestApi(
            submission.email, submission.name, submission.subject, submission.message, customFieldsValues,
            attachments.map { it.lastPathSegment.orEmpty() }, metadata,
        ),
    ).id
}

package app.chat2

import android.net.Uri
import model.BeaconContext
import model.ConversationRequest

/** The beacon API's contact-form calls. */
internal interface BeaconApiRepository {
    /** Sends one picked attachment ahead of the message, giving its id on the server. */
    suspend fun sendRequest(request: ConversationRequest): String

    /** Sends the contact form; the answer is the new conversation's id. */
    suspend fun submitMessage(
        submission: BeaconContext,
        customFieldsValues: List<String>,
        attachments: List<Uri>,
        metadata: Map<String, String>,
    ): String
}

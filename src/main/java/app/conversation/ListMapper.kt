package app.conversation

import app.chat2.BeaconApiRepository
import model.ConversationRequest

internal class ListMapper(private val service: BeaconApiRepository) {

    // A failing request is reported together with the request that caused it
    suspend fun mapEach(submitActors: List<ConversationRequest>): List<String> = submitActors.map {
        // Requests are sent in list order. The first failure stops the remaining ones.
        try {
            service.sendRequest(it)
        } catch (throwable: Throwable) {
            throw RequestFailedException(it)
        }
    }
}

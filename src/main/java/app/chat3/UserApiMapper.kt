package app.chat3

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

/** Creates a chat for the identified customer and gives its id. */
internal class UserApiMapper(private val api: ChatApiClient) {
    suspend fun createChat(): String = api.createChat().id
}

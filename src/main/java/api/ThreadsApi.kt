/*
 * A Retrofit interface that suspends on a GET for one page of a conversation's threads, with the
 * conversation id in the path and the page number as the "page" query parameter.
 */
package api

import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The pages of a contact-form conversation's threads. */
interface ThreadsApi {
    @GET("v1/conversations/{id}/threads")
    suspend fun fetchPage(@Path("id") conversationId: String, @Query("page") page: Int): ConversationThreadsApi
}

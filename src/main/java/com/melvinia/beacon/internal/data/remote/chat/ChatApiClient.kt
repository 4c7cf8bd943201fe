/*
 * Declares the beacon API as a Retrofit interface and wraps the chat calls in ChatApiClient. The
 * client fills in the beacon id, identity and session attributes from BeaconSettings and the
 * current chat id from ChatEventCache. Each client call goes through call, which turns a Retrofit
 * HttpException into ChatApiThrowable with its status code; other exceptions pass through
 * unchanged. ChatErrorHandler then decides which failures propagate.
 */
package com.melvinia.beacon.internal.data.remote.chat

import app.chat.ChatEventCache
import com.melvinia.beacon.model.BeaconAgent
import okhttp3.MultipartBody
import retrofit2.HttpException
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import settings.BeaconSettings

/** The chat endpoints of the beacon API. */
interface ChatService {
    /**
     * Paths are relative to the Retrofit base URL. The suspend methods return the parsed body and
     * throw HttpException on a non-2xx response.
     */
    @GET("v1/beacons/{beaconId}/config")
    suspend fun config(@Path("beaconId") beaconId: String): com.melvinia.beacon.internal.core.model.BeaconConfigApi

    @GET("v1/beacons/{beaconId}/agents")
    suspend fun agents(@Path("beaconId") beaconId: String): AgentList

    /**
     * createChat makes the chat; startChat then posts the timeline events and an optional
     * conversation id to it.
     */
    @POST("v1/chats")
    suspend fun createChat(@Body request: CreateChatRequest): ChatEnvelopeApi

    @POST("v1/chats/{chatId}/timeline")
    suspend fun startChat(@Path("chatId") chatId: String, @Body timeline: TimelineRequest): ChatEnvelopeApi

    @GET("v1/chats/{chatId}")
    suspend fun chat(@Path("chatId") chatId: String): ChatEnvelopeApi

    @GET("v1/chats/{chatId}/events")
    suspend fun events(@Path("chatId") chatId: String): List<ChatEventApi>

    @GET("v1/chats/{chatId}/events/{eventId}")
    suspend fun event(@Path("chatId") chatId: String, @Path("eventId") eventId: String): ChatEventApi

    @POST("v1/chats/{chatId}/events")
    suspend fun addMessage(@Path("chatId") chatId: String, @Body message: MessageRequest): ChatEventApi

    @Multipart
    @POST("v1/chats/{chatId}/attachments")
    suspend fun addAttachment(@Path("chatId") chatId: String, @Part file: MultipartBody.Part): ChatEventApi

    /**
     * The default empty map is sent as an empty JSON object body.
     */
    @POST("v1/chats/{chatId}/closed")
    suspend fun closed(@Path("chatId") chatId: String, @Body empty: Map<String, String> = emptyMap())

    @POST("v1/chats/{chatId}/rating")
    suspend fun rate(@Path("chatId") chatId: String, @Body rating: RatingRequest)

    @GET("v1/docs/articles")
    suspend fun searchArticles(@retrofit2.http.Query("query") query: String): com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi

    @GET("v1/docs/articles/{id}")
    suspend fun article(@Path("id") id: String): com.melvinia.beacon.internal.core.model.ArticleDetailsApi

    @POST("v1/conversations")
    suspend fun createConversation(@Body message: ConversationRequestApi): ConversationCreatedApi

    @GET("v1/conversations")
    suspend fun conversations(@retrofit2.http.Query("email") email: String): com.melvinia.beacon.internal.domain.model.BeaconConversationsApi

    @POST("v1/conversations/{id}/threads")
    suspend fun replyToConversation(@Path("id") id: String, @Body reply: ThreadReplyApi)

    /**
     * Not suspend: it returns a Call for the caller to execute or enqueue. The raw body is left
     * unparsed, and HTTP errors arrive in the Response instead of as an HttpException.
     */
    @POST("v1/realtime/auth")
    fun authorize(@Body request: RealtimeAuthRequest): retrofit2.Call<okhttp3.ResponseBody>
}

data class AgentList(val items: List<BeaconAgent> = emptyList())
data class CreateChatRequest(val beaconId: String, val email: String, val name: String?, val attributes: Map<String, String>)
data class TimelineRequest(val events: List<String>, val conversationId: String?)
data class MessageRequest(val id: String, val body: String)
data class ConversationRequestApi(
    val email: String, val name: String, val subject: String, val text: String,
    val customFields: List<String>, val attachments: List<String>, val metadata: Map<String, String>,
)
data class ConversationCreatedApi(val id: String)
data class ThreadReplyApi(val text: String)
data class RatingRequest(val rating: Int, val feedback: String? = null)
/**
 * The snake_case property names become the JSON keys as written.
 */
data class RealtimeAuthRequest(val channel_name: String, val socket_id: String)

/**
 * Calls the chat API for the chat held in [cache]; a refused request comes back as
 * [ChatApiThrowable].
 */
class ChatApiClient internal constructor(
    internal val service: ChatService,
    private val cache: ChatEventCache,
    private val settings: BeaconSettings,
    private val attachmentPart: (ChatAttachmentApi) -> MultipartBody.Part,
) {
    /**
     * Only HttpException is translated; IOException from a dropped connection, and cancellation,
     * propagate as they are.
     */
    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (e: HttpException) {
        throw ChatApiThrowable(e.message(), e.code())
    }

    /**
     * A missing beacon id becomes an empty path segment rather than failing here.
     */
    suspend fun getAvailableAgents(): List<BeaconAgent> = call { service.agents(settings.beaconId.orEmpty()).items }

    /**
     * Sends the email, name and session attributes held in settings at call time, with the beacon
     * id.
     */
    suspend fun createChat(): ChatEnvelopeApi = call {
        service.createChat(CreateChatRequest(settings.beaconId.orEmpty(), settings.email, settings.name, settings.sessionAttributes))
    }

    suspend fun startChat(chatId: String, events: List<String>, conversationId: String?): ChatEnvelopeApi =
        call { service.startChat(chatId, TimelineRequest(events, conversationId)) }

    suspend fun getChat(chatId: String): ChatEnvelopeApi = call { service.chat(chatId) }

    /**
     * Reads cache.chatId when called, so it targets whichever chat is cached at that moment.
     */
    suspend fun getChatEvent(eventId: String): ChatEventApi = call { service.event(cache.chatId, eventId) }

    suspend fun getAllChatEvents(): List<ChatEventApi> = call { service.events(cache.chatId) }

    /**
     * Takes the chat id explicitly instead of reading the cache, and sends eventId as the
     * message's id.
     */
    suspend fun addMessage(conversationId: String, eventId: String, body: String): ChatEventApi =
        call { service.addMessage(conversationId, MessageRequest(eventId, body)) }

    /**
     * The multipart part is built by the injected attachmentPart function.
     */
    suspend fun addAttachment(conversationId: String, attachment: ChatAttachmentApi): ChatEventApi =
        call { service.addAttachment(conversationId, attachmentPart(attachment)) }

    /**
     * Uses the cached chat id and sends an empty body.
     */
    suspend fun sendBeaconClosedEvent() = call { service.closed(cache.chatId) }

    /**
     * feedback is optional and sent as null when omitted.
     */
    suspend fun rateChat(rating: Int, conversationId: String, feedback: String? = null) =
        call { service.rate(conversationId, RatingRequest(rating, feedback)) }
}

/** What happens to a chat call that failed in the background. */
class ChatErrorHandler {
    /** A refused chat request is passed on; other failures, such as no network, leave the event failed. */
    fun handleChatMissingOrIgnore(t: Throwable) {
        // Any other throwable returns normally and is dropped here.
        if (t is ChatApiThrowable) throw t
    }

    /**
     * Rethrows every throwable unchanged.
     */
    fun handleError(t: Throwable): Unit = throw t
}

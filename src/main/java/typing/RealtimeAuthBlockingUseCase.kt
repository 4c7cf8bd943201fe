package typing

import com.melvinia.beacon.internal.data.remote.chat.ChatService
import com.melvinia.beacon.internal.data.remote.chat.RealtimeAuthRequest

/** Asks the chat API, blocking, for the token that lets this socket join a realtime channel. */
class RealtimeAuthBlockingUseCase internal constructor(private val service: ChatService) {
    sealed class AuthResult {
        class Success(private val token: String) : AuthResult() {
            fun token() = token
        }

        class Failure(private val reason: String) : AuthResult() {
            fun reason() = reason
        }
    }

    fun execute(channelName: String?, socketId: String?): AuthResult = try {
        val response = service.authorize(RealtimeAuthRequest(channelName.orEmpty(), socketId.orEmpty())).execute()
        val body = response.body()
        // The Pusher client reads the endpoint's JSON answer itself.
        if (response.isSuccessful && body != null) {
            AuthResult.Success(body.string())
        } else {
            AuthResult.Failure("Channel auth refused: ${response.code()}")
        }
    } catch (e: Exception) {
        AuthResult.Failure(e.message ?: e.toString())
    }
}

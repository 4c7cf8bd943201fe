package app.chat3

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.chat.ChatEventCache
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/** The live chat as the chat screen shows it: its state, and what the screen must show next. */
class ChatModel internal constructor(private val cache: ChatEventCache) {
    enum class ChatState { IDLE, CHATTING, ENDED }

    enum class FinishReason { STALE_USER_ACTIVITY, AGENT_END_CHAT, NO_AGENTS_AVAILABLE }

    sealed class Status {
        object EmailPrompt : Status()
        object Loading : Status()
        object Chatting : Status()
        data class Ended(val reason: FinishReason) : Status()
    }

    private val mutableStatus = MutableLiveData<Status>()
    val status: LiveData<Status> get() = mutableStatus

    private val mutableAgent = MutableLiveData<UserApi>()

    /** The agent who has joined the chat, for the chat header. */
    val agent: LiveData<UserApi> get() = mutableAgent

    fun agentJoined(user: UserApi) = mutableAgent.postValue(user)

    fun showEmailPrompt() = mutableStatus.postValue(Status.EmailPrompt)

    fun showLoading() = mutableStatus.postValue(Status.Loading)

    fun hideLoading() {
        cache.setChatState(ChatState.CHATTING)
        mutableStatus.postValue(Status.Chatting)
    }

    fun end(reason: FinishReason) {
        cache.setChatState(ChatState.ENDED)
        cache.setFinishReason(reason)
        mutableStatus.postValue(Status.Ended(reason))
    }

    fun hasActiveChat(): Boolean = cache.chatState == ChatState.CHATTING
}

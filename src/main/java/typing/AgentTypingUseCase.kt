/*
 * Shows an agent typing indicator as one local-only chat event with a fixed ID, and hides it
 * again. setTyping(true) looks up the agent, maps it to its API form, writes the event through the
 * repository and restarts a timer that deletes the event after 2200 ms. setTyping(false) cancels
 * that timer and deletes the event at once. The job field is the shared state: each call cancels
 * the previous timer first, so repeated typing signals push the deletion later instead of queuing
 * several deletions.
 */
package typing

import app.chat.ChatEventRepository
import app.chat.ChatRepository
import app.chat.UserMapper
import app.logging.AppLog
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class AgentTypingUseCase(
    private val repository: ChatEventRepository,
    private val userStore: ChatRepository,
    private val mapper: UserMapper,
    context: CoroutineContext = Dispatchers.Default,
    private var job: Job = SupervisorJob()
) {

    /**
     * Failures in the delayed deletion coroutine are logged here instead of being rethrown to the
     * caller.
     */
    private val exceptionHandler: CoroutineExceptionHandler = TypingExceptionHandler()
    /**
     * The SupervisorJob keeps one failed timer from cancelling the scope, so later timers can
     * still launch.
     */
    private val scope = CoroutineScope(context + SupervisorJob() + exceptionHandler)

    companion object {
        // The event that is written and every deletion all use this one ID.
        const val AGENT_IS_TYPING_EVENT_ID = "AGENT_IS_TYPING_EVENT_ID"
    }

    suspend fun setTyping(isTyping: Boolean) {
        if (isTyping) {
            sendLocalTypingStatus()
        } else {
            clearTypingIndicator()
        }
    }

    private suspend fun sendLocalTypingStatus() {
        // If no agent is stored, or mapping returns null, nothing is written and no timer starts.
        val agent = userStore.getAgent() ?: return
        val agentApi = mapper.toUserApi(agent, true) ?: return
        val event = buildTypingEvent(agentApi)
        repository.processEvent(event, ChatEventStatus.LOCAL_ONLY)
        scheduleTypingIndicator()
    }

    private fun buildTypingEvent(agent: UserApi) = ChatEventApi(
        AGENT_IS_TYPING_EVENT_ID,
        ChatEventType.isTypingMessage,
        "",
        author = agent
    )

    private suspend fun scheduleTypingIndicator() {
        // Example: typing signals at t=0 and t=1500 ms cancel the first timer, so the event is
        // deleted at t=3700 ms, not at t=2200 ms.
        job.cancel()
        job = scope.launch {
            delay(2200)
            repository.deleteEvent(AGENT_IS_TYPING_EVENT_ID)
        }
    }

    private suspend fun clearTypingIndicator() {
        // Cancelling first stops a pending timer from issuing a second delete later.
        job.cancel()
        repository.deleteEvent(AGENT_IS_TYPING_EVENT_ID)
    }

    private class TypingExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLog.error(exception, " AgentTypingUseCase CoroutineExceptionHandler Caught ${exception.message}")
        }
    }
}

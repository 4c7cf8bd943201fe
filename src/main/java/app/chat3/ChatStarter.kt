package app.chat3

import app.chat.ChatEventCache
import app.chat.ChatRepository
import com.melvinia.beacon.internal.domain.model.TimelineEvent

/**
 * Begins a conversation a customer asked to start.
 *
 * If an email is required and the customer has not given one, the email prompt is shown instead.
 * Otherwise the chat starts only when at least one agent is available: the timeline is sent to
 * create the chat, the result is stored, the local timeline and session are cleared, and the
 * customer id of the created chat is saved.
 */
internal class ChatStarter(
    private val session: BeaconSession,
    private val agentRepository: ChatEventCache,
    private val chatUi: ChatModel,
    private val chatRepository: ChatRepository,
    private val customerRepository: CustomerRepository,
    private val timeline: DraftStore,
    private val emailPrompt: MessageRepository,
    private val agentWaiter: DraftSyncer,
    private val chatCreator: UserApiMapper,
    private val envelopeFetcher: EnvelopeFetcher,
    private val agentChecker: AgentAvailabilityChecker
) {

    suspend fun startConversation(hasEmail: Boolean) {
        if (shouldRequireEmail(hasEmail)) {
            chatUi.showEmailPrompt()
        } else {
            startChat()
        }
    }

    private suspend fun startChat() {
        // Checked first so that no waiting, email prompt or chat creation happens when nobody can
        // answer.
        if (!agentChecker.hasAvailableAgents()) {
            chatUi.end(ChatModel.FinishReason.NO_AGENTS_AVAILABLE)
            return
        }
        agentWaiter.waitForAgent()
        promptForEmail()

        // Added before the timeline is read, so the envelope includes the start event.
        timeline.add(TimelineEvent.ChatStarted())
        // Read here because clearSession below would drop the conversation state.
        val conversationId = currentConversationId()
        val chatId = chatCreator.createChat()
        agentRepository.cacheChatId(chatId)
        val chat = envelopeFetcher.fetch(timeline.events(), conversationId)
        val createdChat = chatRepository.storeChat(chat)

        session.updateIdentity(session.identity)

        // Local state is cleared only after the chat is stored. If any earlier step throws, the
        // timeline and session are kept.
        timeline.clear()
        session.clearSession()
        chatUi.showLoading()
        customerRepository.storeCustomerId(createdChat.customerId)
        chatUi.hideLoading()
    }

    /**
     * Null when the session has no conversation yet.
     */
    private fun currentConversationId(): String? =
        if (session.hasConversation()) session.conversationId else null

    /**
     * Email is required only when chat is enabled, the settings demand it, and none was given.
     */
    private fun shouldRequireEmail(hasEmail: Boolean): Boolean =
        session.isChatEnabled() && session.chatSettings.requireEmail && !hasEmail

    private suspend fun promptForEmail() {
        if (emailPrompt.shouldPrompt()) {
            emailPrompt.prompt()
        }
    }

}

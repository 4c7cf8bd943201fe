package app.chat

import app.chat3.ChatModel

/** The live chat's id, token and state, kept across app starts. */
interface ChatEventCache {
    val chatState: ChatModel.ChatState
    val chatId: String
    val chatToken: String
    fun hasChatId(id: String): Boolean
    fun setChatId(id: String)
    fun setChatToken(token: String)
    fun setChatState(state: ChatModel.ChatState)
    fun setFinishReason(reason: ChatModel.FinishReason)
    fun clear()

    /** The chat is the conversation the API addresses. */
    fun getConversationId(): String = chatId

    fun cacheChatId(id: String) = setChatId(id)
}

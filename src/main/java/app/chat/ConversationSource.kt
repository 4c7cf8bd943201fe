package app.chat

/** The conversation that new chat events belong to: the live chat. */
internal class ConversationSource(private val cache: ChatEventCache) {
    val conversationId: String get() = cache.chatId
}

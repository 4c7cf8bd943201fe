/*
 * Fetches one page of threads for a conversation and wraps it as Success, taking hasMore from the
 * response paging; any Exception becomes Error instead of propagating.
 */
package app.conversation

import api.ThreadsApi

internal class ThreadsFetcher(private val threadsApi: ThreadsApi) {

    suspend fun fetchThreads(conversationId: String, threadPage: Int): ConversationThreadsResult {
        return try {
            val response = threadsApi.fetchPage(conversationId, threadPage)
            ConversationThreadsResult.Success(response, response.paging.hasMore)
        } catch (e: Exception) {
            ConversationThreadsResult.Error(e)
        }
    }
}

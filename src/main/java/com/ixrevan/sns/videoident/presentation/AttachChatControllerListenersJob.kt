/*
 * Suspend job that forwards the video chat controller's messages to the fragment through a
 * ChatMessageCollector.
 */
package com.ixrevan.sns.videoident.presentation

import com.ixrevan.sns.internal.videoident.videoident.chat.SNSVideoChatController
import kotlinx.coroutines.CoroutineScope

internal class AttachChatControllerListenersJob(
    private val videoChatController: SNSVideoChatController,
    private val fragment: SNSVideoIdentFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the messages flow completes or the calling coroutine is cancelled.
        videoChatController.messages().collect(ChatMessageCollector(fragment))
    }
}

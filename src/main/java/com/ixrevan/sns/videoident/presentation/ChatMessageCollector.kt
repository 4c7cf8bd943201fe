/*
 * Flow collector that logs each incoming chat message and then hands it to the fragment's view
 * model.
 */
package com.ixrevan.sns.videoident.presentation

import com.ixrevan.sns.internal.videoident.videoident.Log
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessageCollector(private val fragment: SNSVideoIdentFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Log.log("SNSVideoIdent", "message: $value")
        fragment.viewModel.onChatMessage(value)
    }
}

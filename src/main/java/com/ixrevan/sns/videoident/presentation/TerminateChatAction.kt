/*
 * Callback that asks the fragment's view model to terminate the chat.
 */
package com.ixrevan.sns.videoident.presentation

internal class TerminateChatAction(private val fragment: SNSVideoIdentFragment) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.terminateChat()
    }
}

/*
 * One-shot effects the reducer emits for the header view to play through its motion scene: showing
 * or hiding agents, the assignment, departure and chat-end animations, and collapsing.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

internal sealed class ChatHeaderEvent {
    object AgentsPresent : ChatHeaderEvent()
    object AgentsEmpty : ChatHeaderEvent()
    object AnimateAgentAssigned : ChatHeaderEvent()
    data class AnimateAgentLeft(val hasAgents: Boolean) : ChatHeaderEvent()
    object AnimateChatEnded : ChatHeaderEvent()
    object CollapseHeader : ChatHeaderEvent()

    override fun toString(): String = javaClass.simpleName
}

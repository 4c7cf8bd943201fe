package com.melvinia.beacon.internal.presentation.ui.chat

/** How the chat screen moves its header as the chat goes on. */
interface MotionSceneDelegate {
    fun animateAgentAssigned()
    fun animateAgentLeft(hasAgents: Boolean)
    fun showAgents()
    fun hideAgents()
    fun animateChatEnded()
    fun collapse()
}

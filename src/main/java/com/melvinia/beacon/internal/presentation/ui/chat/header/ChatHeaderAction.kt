/*
 * Inputs the chat header reducer accepts: a loaded agent list, an agent assignment, an agent
 * leaving with the remaining agents, chat end with an animation flag, and a back press.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import app.chat.ui.AuthorUi
import com.melvinia.beacon.model.BeaconAgent

internal sealed class ChatHeaderAction {
    data class AgentsLoaded(val agents: List<BeaconAgent>) : ChatHeaderAction()
    data class AgentAssigned(val agent: AuthorUi) : ChatHeaderAction()
    data class AgentLeft(val agents: List<BeaconAgent>) : ChatHeaderAction()
    data class ChatEnded(val shouldAnimate: Boolean) : ChatHeaderAction()
    object BackPressed : ChatHeaderAction()

    /**
     * Logs show only the subclass name, not the agent lists or flags a data class would print.
     */
    override fun toString(): String = javaClass.simpleName
}

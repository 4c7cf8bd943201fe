/*
 * Turns header actions into a new view state plus one-off events: reduce routes each action to a
 * handler that copies the previous state, calls setState and may call sendEvent. Handlers compare
 * against the previous state, so a repeated agent list, reassigning an equal agent, or an agent
 * leaving when none is assigned change nothing. Titles come from the injected strings, and agent
 * lists are mapped through AgentsMapper before being stored or compared.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import agents.AgentsMapper
import app.chat.ui.AuthorUi
import com.melvinia.beacon.model.BeaconAgent
import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviReducer
import headerstate.ChatHeaderStatus
import headerstate.ChatHeaderViewState
import app.beacon.ui.LocalizedStrings

internal class ChatHeaderReducer(
    coroutineConfig: MviCoroutineConfig,
    private val stringResolver: LocalizedStrings
) : MviReducer<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>(coroutineConfig) {

    /**
     * Starts in INITIAL, which the view's render leaves untouched until an action arrives.
     */
    override fun initialState() = ChatHeaderViewState(ChatHeaderStatus.INITIAL)

    override fun reduce(action: ChatHeaderAction, previousState: ChatHeaderViewState) = when (action) {
        is ChatHeaderAction.AgentsLoaded -> onAgentsLoaded(action.agents, previousState)
        is ChatHeaderAction.AgentAssigned -> onAgentAssigned(action.agent, previousState)
        is ChatHeaderAction.AgentLeft -> onAgentLeft(action.agents, previousState)
        is ChatHeaderAction.ChatEnded -> endChat(previousState, action.shouldAnimate)
        is ChatHeaderAction.BackPressed -> onHeaderReset()
    }

    private fun onAgentsLoaded(
        beaconAgents: List<BeaconAgent>,
        previousState: ChatHeaderViewState
    ) {
        val agentsState = AgentsMapper.map(beaconAgents)

        // The comparison uses the mapped state, so loading the same agents twice produces neither
        // a state update nor an event.
        if (previousState.agents != agentsState) {
            setState(
                previousState.copy(
                    status = ChatHeaderStatus.AGENTS,
                    title = stringResolver.chatHeadingTitle(),
                    subtitle = stringResolver.chatHeadingSublabel(),
                    agents = agentsState
                )
            )

            // While an agent is assigned the list is still stored but no show or hide event is
            // sent; for example, an empty list with nothing assigned sets AGENTS and emits
            // AgentsEmpty.
            if (previousState.assignedAgent == null) {
                if (agentsState.agents.isEmpty()) {
                    sendEvent(ChatHeaderEvent.AgentsEmpty)
                } else {
                    sendEvent(ChatHeaderEvent.AgentsPresent)
                }
            }
        }
    }

    private fun onAgentAssigned(
        agent: AuthorUi,
        previousState: ChatHeaderViewState
    ) {
        // Reassigning an equal agent does nothing, so the assignment animation plays once per
        // distinct agent.
        if (previousState.assignedAgent != agent) {
            setState(
                previousState.copy(
                    status = ChatHeaderStatus.AGENT_ASSIGNED,
                    assignedAgent = agent
                )
            )
            sendEvent(ChatHeaderEvent.AnimateAgentAssigned)
        }
    }

    private fun onAgentLeft(
        beaconAgents: List<BeaconAgent>,
        previousState: ChatHeaderViewState
    ) {
        // Dropped entirely when no agent is assigned.
        if (previousState.assignedAgent != null) {
            val agentsState = AgentsMapper.map(beaconAgents)
            // Taken from the mapped list: one remaining agent gives AnimateAgentLeft(true), none
            // gives AnimateAgentLeft(false).
            val hasAgents = agentsState.agents.isNotEmpty()

            // Restores the default title and subtitle and clears assignedAgent, so a later
            // AgentAssigned, even of the same agent, passes the check in onAgentAssigned.
            setState(
                previousState.copy(
                    status = ChatHeaderStatus.AGENT_LEFT,
                    title = stringResolver.chatHeadingTitle(),
                    subtitle = stringResolver.chatHeadingSublabel(),
                    agents = agentsState,
                    assignedAgent = null
                )
            )
            sendEvent(ChatHeaderEvent.AnimateAgentLeft(hasAgents))
        }
    }

    /**
     * Emits CollapseHeader without changing state.
     */
    private fun onHeaderReset() {
        sendEvent(ChatHeaderEvent.CollapseHeader)
    }

    /**
     * Runs even when already ENDED; only status and title change, while subtitle, agents and the
     * assigned agent carry over. With shouldAnimate false the title updates without the animation
     * event.
     */
    private fun endChat(previousState: ChatHeaderViewState, shouldAnimate: Boolean) {
        setState(
            previousState.copy(
                status = ChatHeaderStatus.ENDED,
                title = stringResolver.chatEndedTitle()
            )
        )

        if (shouldAnimate) {
            sendEvent(ChatHeaderEvent.AnimateChatEnded)
        }
    }

    override fun reducerName() = "ChatHeaderReducer"
}

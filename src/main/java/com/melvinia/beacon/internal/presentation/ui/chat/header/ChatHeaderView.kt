/*
 * Android header widget for the chat screen in MVI style: public setters dispatch actions to an
 * injected view model, which feeds states back to render and events to reactTo. render writes
 * texts and avatars into the binding, while reactTo hands every event to the MotionSceneDelegate
 * to animate the layout. Instances come only from create, and init wires click listeners, theming,
 * keyboard observation and a collapse request in landscape.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.LifecycleObserver
import app.chat.ui.AuthorUi
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.MotionSceneDelegate
import com.melvinia.beacon.model.BeaconAgent
import com.melvinia.beacon.ui.R
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel
import org.koin.core.component.inject
import databinding.ChatHeaderBinding
import beacon.ui.helpers.bindTextColor
import beacon.ui.helpers.isLandscape
import beacon.ui.helpers.setTintedDrawable
import headerstate.ChatHeaderStatus
import headerstate.ChatHeaderViewState
import org.koin.core.component.KoinComponent
import keyboard.observeKeyboardVisibility
import app.logging.AppLog
import org.koin.core.qualifier.named
import app.beacon.ui.ColorResolver
import app.beacon.ui.LocalizedStrings

internal class ChatHeaderView private constructor(
    private val containerView: MotionLayout,
    private val motionSceneDelegate: MotionSceneDelegate
) : MviView<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>, KoinComponent, LifecycleObserver {

    companion object {
        /**
         * Uses the MotionLayout from the activity binding and calls bind with the activity before
         * returning, since the constructor is private.
         */
        fun create(activity: ChatActivity, motionSceneDelegate: MotionSceneDelegate): ChatHeaderView =
            ChatHeaderView(activity.binding.chat, motionSceneDelegate)
                .also {
                    it.bind(activity)
                }
    }

    /**
     * The header binding is built on the MotionLayout's parent; the cast fails if that parent is
     * null or not a View.
     */
    private val binding = ChatHeaderBinding.bind(containerView.parent as View)
    private val context = containerView.context

    /**
     * Resolved lazily by Koin under the CV_CHAT_HEADER qualifier; saveState, restoreState and
     * every setter reach it through getViewModel.
     */
    private val store: MviViewModel<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent> by inject(named("CV_CHAT_HEADER"))
    private val theme: ColorResolver by inject()
    private val strings: LocalizedStrings by inject()

    /**
     * Null until set, so clicks before a listener is registered are ignored.
     */
    private var onBackClick: ((View) -> Unit)? = null
    private var onExitClick: ((View) -> Unit)? = null

    /**
     * Runs after the property initializers above, so binding and the lazily injected strings and
     * theme are usable here; back and exit both get the endChat description.
     */
    init {
        with(binding) {
            backBarImage.contentDescription = strings.endChat()
            backBarImage.setOnClickListener { dispatchBackClick(it) }
            buttonExit.contentDescription = strings.endChat()
            buttonExit.setOnClickListener { dispatchExitClick(it) }

            agentsAvatars.setConfig(AgentsView.Config.AdaptiveMode.HEADER)
        }

        applyTheme()
        observeKeyboard()
        closeIfFinishing()
    }

    override fun getViewModel(): MviViewModel<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent> = store

    override fun render(state: ChatHeaderViewState) {
        // Invalid states are logged and skipped without touching any view.
        if (state.isInvalid) {
            AppLog.debug("ChatHeaderViewState ignored as it was invalid")
            return
        }

        // AGENTS and AGENT_LEFT share the title, subtitle and avatar row, AGENT_ASSIGNED fills the
        // assigned-agent label and avatar, ENDED rewrites only the header text, and INITIAL or any
        // other status leaves views unchanged.
        when (state.status) {
            ChatHeaderStatus.AGENTS,
            ChatHeaderStatus.AGENT_LEFT -> {
                binding.header.text = state.title
                binding.subtitle.text = state.subtitle
                // Null agents leave the avatar row as it was.
                state.agents?.let { binding.agentsAvatars.renderAgents(it) }
            }
            ChatHeaderStatus.AGENT_ASSIGNED -> {
                binding.assignedAgentTitle.text = state.agentLabel
                // renderAvatarOrInitials receives both initialsOrDefault and the photo; a null
                // assignedAgent leaves the avatar untouched.
                state.assignedAgent?.apply {
                    binding.agentAvatar.renderAvatarOrInitials(initialsOrDefault, photo)
                }
            }
            ChatHeaderStatus.ENDED -> binding.header.text = state.title
            else -> Unit
        }
    }

    override fun reactTo(event: ChatHeaderEvent) {
        // Each event maps to one MotionSceneDelegate call; only AnimateAgentLeft carries data,
        // telling the scene whether agents remain.
        when (event) {
            is ChatHeaderEvent.AnimateAgentAssigned -> motionSceneDelegate.animateAgentAssigned()
            is ChatHeaderEvent.AnimateAgentLeft -> motionSceneDelegate.animateAgentLeft(event.hasAgents)
            is ChatHeaderEvent.AgentsPresent -> motionSceneDelegate.showAgents()
            is ChatHeaderEvent.AgentsEmpty -> motionSceneDelegate.hideAgents()
            is ChatHeaderEvent.AnimateChatEnded -> motionSceneDelegate.animateChatEnded()
            is ChatHeaderEvent.CollapseHeader -> motionSceneDelegate.collapse()
        }
    }

    /**
     * Persistence is delegated wholly to the view model; restoreState expects a bundle written by
     * saveState.
     */
    fun saveState(bundle: Bundle) {
        getViewModel().saveState(bundle)
    }

    fun restoreState(bundle: Bundle) {
        getViewModel().restoreState(bundle)
    }

    /**
     * Replaces any earlier listener, since only one back and one exit callback are held.
     */
    fun setOnBackClickListener(listener: (View) -> Unit) {
        onBackClick = listener
    }

    fun setOnExitClickListener(listener: (View) -> Unit) {
        onExitClick = listener
    }

    /**
     * These setters only dispatch actions and the reducer decides what changes; for example,
     * setLeftAgents does nothing unless an agent was assigned.
     */
    fun setAgents(agents: List<BeaconAgent>) {
        getViewModel().dispatchAction(ChatHeaderAction.AgentsLoaded(agents))
    }

    fun setAssignedAgent(agent: AuthorUi) {
        getViewModel().dispatchAction(ChatHeaderAction.AgentAssigned(agent))
    }

    fun setLeftAgents(agents: List<BeaconAgent>) {
        getViewModel().dispatchAction(ChatHeaderAction.AgentLeft(agents))
    }

    /**
     * Defaults to animating; pass false to show the ended title without AnimateChatEnded.
     */
    fun setChatEnded(shouldAnimate: Boolean = true) {
        getViewModel().dispatchAction(ChatHeaderAction.ChatEnded(shouldAnimate))
    }

    private fun dispatchBackClick(view: View) {
        onBackClick?.invoke(view)
    }

    private fun dispatchExitClick(view: View) {
        onExitClick?.invoke(view)
    }

    /**
     * Collapses through the reducer, which emits CollapseHeader, instead of calling the motion
     * scene directly.
     */
    private fun requestClose() {
        getViewModel().dispatchAction(ChatHeaderAction.BackPressed)
    }

    /**
     * Skips when the context is not an Activity; in landscape it requests a collapse once, during
     * construction.
     */
    private fun closeIfFinishing() {
        val activity = context as? Activity ?: return

        if (activity.isLandscape()) {
            requestClose()
        }
    }

    /**
     * Registers only when the context is an Activity; an opening keyboard collapses the header, a
     * closing one does nothing.
     */
    private fun observeKeyboard() {
        val activity = context as? Activity ?: return
        activity.observeKeyboardVisibility { isOpen -> onKeyboardChanged(isOpen) }
    }

    private fun onKeyboardChanged(isOpen: Boolean) {
        if (isOpen) requestClose()
    }

    /**
     * The header color fills both the live and ended containers and tints the pull image with
     * SRC_IN; the back and exit icons use the icon color.
     */
    private fun applyTheme() {
        with(binding) {
            header.bindTextColor(theme)
            subtitle.bindTextColor(theme)
            assignedAgentTitle.bindTextColor(theme)

            rootContainer.setBackgroundColor(theme.headerColor())
            endedContainer.setBackgroundColor(theme.headerColor())
            backBarPullImage.setColorFilter(theme.headerColor(), PorterDuff.Mode.SRC_IN)

            backBarImage.setTintedDrawable(R.drawable.hs_beacon_ic_back, theme.iconColor())
            buttonExit.setTintedDrawable(R.drawable.hs_beacon_ic_exit, theme.iconColor())
        }
    }
}

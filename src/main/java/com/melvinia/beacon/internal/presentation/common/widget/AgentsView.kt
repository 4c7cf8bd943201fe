/*
 * Shows the team's avatars as a row of AvatarViews, one for each agent of an AgentsState, each
 * square at the size setConfig chose.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import agents.AgentsState
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import beacon.ui.helpers.dpToPx

/** The team's avatars side by side, as the chat header shows them. */
class AgentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    class Config {
        enum class AdaptiveMode { HEADER, LIST }
    }

    private var avatarSize = dpToPx(40)

    /**
     * HEADER gives 40dp avatars and LIST gives 32dp. The size applies from the next renderAgents
     * call, not to avatars already added.
     */
    fun setConfig(mode: Config.AdaptiveMode) {
        avatarSize = dpToPx(if (mode == Config.AdaptiveMode.HEADER) 40 else 32)
    }

    /**
     * Each call clears the row and rebuilds it, so a state with no agents leaves the row empty.
     */
    fun renderAgents(state: AgentsState) {
        removeAllViews()
        state.agents.forEach { agent ->
            addView(
                AvatarView(context).apply {
                    contentDescription = agent.name
                    renderAvatarOrInitials(agent.initials, agent.photo)
                },
                LayoutParams(avatarSize, avatarSize),
            )
        }
    }
}

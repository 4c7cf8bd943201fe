package agents

import com.melvinia.beacon.model.BeaconAgent
import java.io.Serializable

/** The agents the chat header shows, by their initials and picture. */
data class AgentsState(val agents: List<AgentUi>) : Serializable

data class AgentUi(val name: String, val initials: String, val photo: String?) : Serializable

object AgentsMapper {
    fun map(agents: List<BeaconAgent>) = AgentsState(agents.map { AgentUi(it.name, it.initials, it.image) })
}

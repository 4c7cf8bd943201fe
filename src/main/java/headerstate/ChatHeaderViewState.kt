package headerstate

import agents.AgentsState
import android.os.Parcel
import android.os.Parcelable
import app.chat.ui.AuthorUi

enum class ChatHeaderStatus { INITIAL, AGENTS, AGENT_ASSIGNED, AGENT_LEFT, ENDED }

/** What the chat header shows. */
data class ChatHeaderViewState(
    val status: ChatHeaderStatus,
    val title: String? = null,
    val subtitle: String? = null,
    val agents: AgentsState? = null,
    val assignedAgent: AuthorUi? = null,
    val agentLabel: String? = null,
    val isInvalid: Boolean = false,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(status.name)
        out.writeString(title)
        out.writeString(subtitle)
        out.writeSerializable(agents)
        out.writeSerializable(assignedAgent)
        out.writeString(agentLabel)
        out.writeInt(if (isInvalid) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<ChatHeaderViewState> {
        @Suppress("DEPRECATION")
        override fun createFromParcel(source: Parcel) = ChatHeaderViewState(
            ChatHeaderStatus.valueOf(source.readString()!!), source.readString(), source.readString(),
            source.readSerializable() as AgentsState?, source.readSerializable() as AuthorUi?, source.readString(), source.readInt() == 1,
        )

        override fun newArray(size: Int) = arrayOfNulls<ChatHeaderViewState>(size)
    }
}

package com.ixrevan.sns.videoident.presentation

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel

/** The video identification screen: a call with an operator through a bound service, with a chat beside it. */
class SNSVideoIdentFragment : Fragment() {
    internal val viewModel: SNSVideoIdentViewModel by viewModels()

    /** Set while the service is being bound; run once it is connected. */
    var startServiceAndConnectToRoom: (() -> Unit)? = null

    var roomName: String? = null
        private set

    fun doStartServiceAndConnectToRoom(accessToken: String, roomName: String) {
        this.roomName = roomName
    }
}

/** The video identification screen's state: the operator's chat messages and whether the chat ended. */
internal class SNSVideoIdentViewModel : ViewModel() {
    val chatMessages = mutableListOf<String>()
    var isChatTerminated = false
        private set

    fun onChatMessage(message: String) {
        chatMessages += message
    }

    fun terminateChat() {
        isChatTerminated = true
    }
}

/*
 * Deferred callback that starts the fragment's service and joins the room with the captured token
 * and room name.
 */
package com.ixrevan.sns.videoident.presentation

internal class ConnectToRoomAfterServiceConnection(
    private val fragment: SNSVideoIdentFragment,
    private val accessToken: String,
    private val roomName: String
) : () -> Unit {
    override fun invoke() {
        // Clears the pending hook before connecting.
        fragment.startServiceAndConnectToRoom = null
        fragment.doStartServiceAndConnectToRoom(accessToken, roomName)
    }
}

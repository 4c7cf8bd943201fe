package com.melvinia.beacon.internal.data.realtime.pusher

import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Authorizer
import app.logging.AppLog
import typing.RealtimeAuthBlockingUseCase
import typing.RealtimeAuthBlockingUseCase.AuthResult.Failure
import typing.RealtimeAuthBlockingUseCase.AuthResult.Success

/**
 * Gets channel auth tokens for Pusher from a blocking use case and records which channels failed,
 * so PusherService can retry authentication later.
 */
class PusherAuthorizer(
    private val realtimeAuthBlockingUseCase: RealtimeAuthBlockingUseCase
) : Authorizer {

    //Auth errors collect a list of the channels we were attempting to subscribe to.
    private val authErrors: MutableList<String> = mutableListOf()

    /**
     * Blocks until the use case returns. On failure, the channel is recorded before the throw,
     * because throwing is how an Authorizer reports the failure to Pusher.
     */
    override fun authorize(channelName: String?, socketId: String?): String {
        return when (
            val result =
                realtimeAuthBlockingUseCase.execute(channelName, socketId)
        ) {
            is Success -> {
                result.token()
            }
            is Failure -> {
                addAuthErrorFlagIfNeeded(channelName)
                throw AuthorizationFailureException(result.reason())
            }
        }
    }

    private fun addAuthErrorFlagIfNeeded(channelName: String?) {
        // A null or empty channel name is never recorded, so it cannot set the error flag.
        if (!channelName.isNullOrEmpty()) {
            //If we failed to get this channels'
            //auth token we will try to attempt it again.
            AppLog.info("failed to get authToken for $channelName")
            authErrors.add(channelName)
        }
    }

    /**
     * Stays true until resetAuthErrorFlags runs; a later successful authorize does not clear it.
     */
    fun hasAuthErrorOccurred() = authErrors.isNotEmpty()

    fun resetAuthErrorFlags() = authErrors.clear()
}

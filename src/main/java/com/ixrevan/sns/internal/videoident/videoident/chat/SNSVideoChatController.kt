package com.ixrevan.sns.internal.videoident.videoident.chat

import kotlinx.coroutines.flow.Flow

/** The chat beside a video identification call. */
interface SNSVideoChatController {
    /** The operator's chat messages as they arrive. */
    fun messages(): Flow<String>
}

package com.melvinia.beacon.internal.domain.model

/** What happened before a chat was created, sent along when it is. */
sealed class TimelineEvent(val name: String) {
    class ChatStarted : TimelineEvent("chat_started")
}

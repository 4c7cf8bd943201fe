/*
 * Handles the reply action of a contact-form conversation notification. The typed text is posted
 * to that conversation as a new thread, and the notification then shows whether it was sent. The
 * network call runs on the IO dispatcher while goAsync keeps the broadcast open.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.beacon.ui.LocalizedStrings
import app.notification.BeaconNotificationHelper
import app.notification2.ConversationNotifier
import beacon.ui.helpers.IntentExtras
import com.melvinia.beacon.internal.data.remote.chat.ChatService
import com.melvinia.beacon.internal.data.remote.chat.ThreadReplyApi
import di.BeaconKoinComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/** Sends the reply typed into a conversation notification as a new thread, then says so on the notification. */
class ConversationNotificationReplyReceiver : BroadcastReceiver(), BeaconKoinComponent {
    private val service: ChatService by inject()
    private val notifier: ConversationNotifier by inject()
    private val strings: LocalizedStrings by inject()

    override fun onReceive(context: Context, intent: Intent) {
        val reply = IntentExtras.getCharSequenceExtra(intent, BeaconNotificationHelper.KEY_REPLY)?.toString()
        val conversationId = IntentExtras.getStringExtraOrEmpty(intent, EXTRA_CONVERSATION_ID)
        // A blank reply or an empty conversation id stops here, without touching the notification.
        if (reply.isNullOrBlank() || conversationId.isEmpty()) return
        val notificationId = intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                service.replyToConversation(conversationId, ThreadReplyApi(reply))
                // The same notification id and conversation id are passed for the sent status and
                // for the failed status.
                notifier.showStatus(notificationId, conversationId, strings.replySent())
            } catch (e: Exception) {
                notifier.showStatus(notificationId, conversationId, strings.chatMessageFailed())
            } finally {
                // Runs whether the post succeeded or threw, which releases the pending broadcast.
                pending.finish()
            }
        }
    }

    private companion object {
        /**
         * The intent extra that carries the id of the conversation to reply to.
         */
        const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"
    }
}

/*
 * Handles the reply action of a chat notification. The typed text is stored as a customer chat
 * event, and the notification then shows whether that worked. The work runs on the IO dispatcher
 * while goAsync keeps the broadcast open.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.beacon.ui.LocalizedStrings
import app.chat.ChatEventRepository
import app.chat.ChatRepository
import app.notification.BeaconNotificationHelper
import app.notification2.ChatNotifier
import beacon.ui.helpers.IntentExtras
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import di.BeaconKoinComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/** Sends the reply typed into a chat notification as a chat message, then says so on the notification. */
class ChatNotificationReplyReceiver : BroadcastReceiver(), BeaconKoinComponent {
    private val events: ChatEventRepository by inject()
    private val chats: ChatRepository by inject()
    private val notifier: ChatNotifier by inject()
    private val strings: LocalizedStrings by inject()

    override fun onReceive(context: Context, intent: Intent) {
        val reply = IntentExtras.getCharSequenceExtra(intent, BeaconNotificationHelper.KEY_REPLY)?.toString()
        // An empty or blank reply does nothing and leaves the notification as it is.
        if (reply.isNullOrBlank()) return
        // Without the id extra, this is 0.
        val notificationId = intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Built like a message sent from the chat screen, with the stored customer as
                // author and the status TO_UPLOAD.
                events.handleEvent(ChatEventApi(body = reply, author = chats.getCustomerApi()), ChatEventStatus.TO_UPLOAD)
                notifier.showStatus(notificationId, strings.replySent())
            } catch (e: Exception) {
                // An exception from storing the event or from showing the sent status ends up
                // here, and the reply is marked as failed.
                notifier.showStatus(notificationId, strings.chatMessageFailed())
            } finally {
                // Runs on every path, so the pending broadcast is always finished.
                pending.finish()
            }
        }
    }
}

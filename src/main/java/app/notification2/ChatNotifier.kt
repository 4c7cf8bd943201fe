/*
 * Shows and maintains chat notifications, one per conversation, keyed by an id derived from the
 * conversation id. handleNotification looks up the active notification for that id and either
 * posts a new one or updates it, posting afresh when the update fails. showStatus and
 * showChatPrompt act only while a notification with the id is still active, but
 * showSimpleNotification posts unconditionally. Reply actions go to ChatNotificationReplyReceiver
 * and carry the notification id.
 */
package app.notification2

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import app.beacon.ui.LocalizedStrings
import app.notification.NotificationHelper
import settings.BeaconSettings
import core.NotificationEvents.ChatNotificationEvent
import core.NotificationEvents.ConversationEventInfo
import core.NotificationEvents.ConversationReplyEvent
import core.NotificationManager2
import com.melvinia.beacon.internal.presentation.push.receiver.ChatNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import kotlin.math.absoluteValue

internal class ChatNotifier(
    private val context: Context,
    private val sessionSettings: BeaconSettings,
    private val notifier: NotificationHelper,
    private val strings: LocalizedStrings,
    private val notificationManager: NotificationManager2,
) {
    /**
     * Intent for the inline reply action, carrying the chat reply action string and the
     * notification id under the standard notification-id extra key.
     */
    private fun createReplyIntent(notificationId: Int): Intent {
        return Intent(context, ChatNotificationReplyReceiver::class.java).apply {
            action = ACTION_CHAT_REPLY
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        }
    }

    /**
     * Every chat notification is built around a ChatActivity intent and the localized chat channel
     * name.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder =
        notifier.createBuilder(
            intent = ChatActivity.createIntent(context),
            channelName = strings.chatNotificationChannel(),
        )

    /**
     * A null or empty agent name falls back to the localized default agent name.
     */
    private fun createPerson(name: String?, photoUrl: String?): Person {
        val personName = name.orEmpty().ifEmpty { strings.chatDefaultAgentName() }
        return notifier.createPerson(context, personName, photoUrl)
    }

    private fun postNotification(
        notificationId: Int,
        event: ConversationReplyEvent,
    ) {
        // Only a null title is replaced by the default; an empty title is posted as is.
        notifier.post(
            notificationId = notificationId,
            notificationBuilder = createNotificationBuilder(),
            title = event.title ?: strings.agentRepliedDefaultTitle(),
            text = event.body,
            person = createPerson(event.agentName, event.agentPhotoUrl),
            inputPendingIntent = createReplyIntent(notificationId),
        )
    }

    private fun updateNotification(
        activeNotification: Notification,
        notificationId: Int,
        event: ConversationReplyEvent,
    ) {
        val isUpdated = notifier.update(
            notificationId = notificationId,
            activeNotification = activeNotification,
            notificationBuilder = createNotificationBuilder(),
            text = event.body,
            person = createPerson(event.agentName, event.agentPhotoUrl),
            inputPendingIntent = createReplyIntent(notificationId),
        )
        // Fall back to a fresh notification when the active one could not be updated
        if (!isUpdated) {
            postNotification(notificationId, event)
        }
    }

    /**
     * Uses the absolute hash of the conversation id, so the same conversation always maps to the
     * same id, and hashes 42 and -42 both give 42.
     */
    private fun notificationId(conversationId: String): Int {
        return conversationId.hashCode().absoluteValue
    }

    fun showStatus(notificationId: Int, status: String) {
        // Does nothing when no notification with this id is active; the status is shown under the
        // default person rather than an agent.
        val activeNotification = notificationManager.find(notificationId) ?: return
        notifier.update(
            notificationId = notificationId,
            activeNotification = activeNotification,
            notificationBuilder = createNotificationBuilder(),
            text = status,
            person = notifier.defaultPerson(),
            inputPendingIntent = createReplyIntent(notificationId),
        )
    }

    fun showChatPrompt(event: ChatNotificationEvent) {
        val notificationId = notificationId(event.conversationId)
        // Acts only on an already active notification for this conversation; otherwise the prompt
        // is dropped.
        val activeNotification = notificationManager.find(notificationId) ?: return
        // The tap target depends on chat availability when this runs: chat with a back stack, or
        // home with the stored signature.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            if (sessionSettings.isChatAvailable) {
                ChatActivity.createIntent(context = context, hasBackStack = true)
            } else {
                HomeActivity.createIntent(context, sessionSettings.signature)
            },
            notificationManager.pendingIntentFlags,
        )

        // Built directly rather than through the helper's post, with the chat-ended title and
        // auto-cancel, and shown under the same id as the active notification.
        val notification = createNotificationBuilder()
            .apply {
                setContentTitle(strings.chatEndedTitle())
                setContentText(event.body)
                setContentIntent(pendingIntent)
                setAutoCancel(true)
            }
            .build()

        notificationManager.show(notificationId, notification)
    }

    /**
     * Posts a plain inactivity notification with no person or reply action, whether or not one is
     * already active.
     */
    fun showSimpleNotification(event: ConversationEventInfo) {
        notifier.post(
            notificationId = notificationId(event.conversationId),
            notificationBuilder = createNotificationBuilder(),
            title = strings.chatInactivityTitle(),
            text = event.body,
        )
    }

    fun handleNotification(event: ConversationReplyEvent) {
        val notificationId = notificationId(event.conversationId)
        val activeNotification = notificationManager.find(notificationId)
        if (activeNotification == null) {
            postNotification(notificationId, event)
        } else {
            updateNotification(activeNotification, notificationId, event)
        }
    }

    fun cancelNotification(conversationId: String) {
        notifier.cancel(notificationId(conversationId))
    }

    companion object {
        private const val ACTION_CHAT_REPLY = "com.melvinia.beacon.ui.ACTION_CHAT_REPLY"
        private const val EXTRA_NOTIFICATION_ID = "android.intent.extra.NOTIFICATION_ID"
    }
}

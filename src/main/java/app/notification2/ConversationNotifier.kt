/*
 * Shows and maintains reply notifications for conversations, one per conversation, keyed by an id
 * derived from the conversation id. handleNotification posts a new notification when none is
 * active for that id and otherwise updates it, posting again if the update fails. Each
 * notification is built around an intent for its conversation's screen. Its reply action carries
 * both the conversation id and the notification id to ConversationNotificationReplyReceiver.
 */
package app.notification2

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import app.beacon.ui.LocalizedStrings
import app.notification.NotificationHelper
import core.NotificationManager2
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.presentation.push.receiver.ConversationNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import kotlin.math.absoluteValue

internal class ConversationNotifier(
    private val context: Context,
    private val notifier: NotificationHelper,
    private val strings: LocalizedStrings,
    private val notificationManager: NotificationManager2,
) {

    /**
     * Unlike the chat reply intent, this one carries the conversation id alongside the
     * notification id, each under its own extra key.
     */
    private fun createReplyIntent(notificationId: Int, conversationId: String): Intent {
        return Intent(context, ConversationNotificationReplyReceiver::class.java).apply {
            action = ACTION_REPLY
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        }
    }

    private fun createPerson(name: String?, photoUrl: String?): Person {
        // A null or empty agent name falls back to the localized default conversation agent name.
        val personName = name.orEmpty().ifEmpty { strings.conversationDefaultAgentName() }
        return notifier.createPerson(context, personName, photoUrl)
    }

    /**
     * Null and empty titles both become the localized default title; for example, "" becomes the
     * default.
     */
    private fun resolveTitle(notification: BeaconConversationReplyNotification): String =
        notification.title.orEmpty().ifEmpty { strings.conversationDefaultTitle() }

    /**
     * The builder is created around a ConversationActivity intent for this conversation and the
     * channel string from notificationChannelId.
     */
    private fun createBuilder(conversationId: String): NotificationCompat.Builder =
        notifier.createBuilder(
            intent = ConversationActivity.createIntent(context, conversationId),
            channelName = strings.notificationChannelId(),
        )

    private fun postNotification(
        notificationId: Int,
        event: BeaconConversationReplyNotification,
    ) {
        notifier.post(
            notificationId = notificationId,
            notificationBuilder = createBuilder(event.conversationId),
            title = resolveTitle(event),
            text = event.body,
            person = createPerson(event.agentName, event.agentPhotoUrl),
            inputPendingIntent = createReplyIntent(notificationId, event.conversationId),
        )
    }

    private fun updateNotification(
        activeNotification: Notification,
        notificationId: Int,
        event: BeaconConversationReplyNotification,
    ) {
        // Unlike the chat variant, the update also passes the resolved title.
        val isUpdated = notifier.update(
            notificationId = notificationId,
            activeNotification = activeNotification,
            notificationBuilder = createBuilder(event.conversationId),
            title = resolveTitle(event),
            text = event.body,
            person = createPerson(event.agentName, event.agentPhotoUrl),
            inputPendingIntent = createReplyIntent(notificationId, event.conversationId),
        )
        // Fall back to a fresh notification when the active one could not be updated
        if (!isUpdated) {
            postNotification(notificationId, event)
        }
    }

    private fun notificationId(conversationId: String): Int {
        // Absolute hash of the conversation id: it is stable per conversation, and hashes 42 and
        // -42 both give 42, so find and cancel reach the notification posted for it.
        return conversationId.hashCode().absoluteValue
    }

    fun handleNotification(event: BeaconConversationReplyNotification) {
        val notificationId = notificationId(event.conversationId)
        val activeNotification = notificationManager.find(notificationId)
        if (activeNotification == null) {
            postNotification(notificationId, event)
        } else {
            updateNotification(activeNotification, notificationId, event)
        }
    }

    /**
     * Only updates an active notification, showing the status under the default person; the
     * conversation id is needed to rebuild the builder and reply intent.
     */
    fun showStatus(notificationId: Int, conversationId: String, status: String) {
        val activeNotification = notificationManager.find(notificationId) ?: return
        notifier.update(
            notificationId = notificationId,
            activeNotification = activeNotification,
            notificationBuilder = createBuilder(conversationId),
            text = status,
            person = notifier.defaultPerson(),
            inputPendingIntent = createReplyIntent(notificationId, conversationId),
        )
    }

    /**
     * Cancels by the same derived id that handleNotification used to post.
     */
    fun cancelNotification(conversationId: String) {
        notifier.cancel(notificationId(conversationId))
    }

    companion object {
        private const val ACTION_REPLY = "com.melvinia.beacon.ui.ACTION_REPLY"
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"
        private const val EXTRA_NOTIFICATION_ID = "android.intent.extra.NOTIFICATION_ID"
    }
}

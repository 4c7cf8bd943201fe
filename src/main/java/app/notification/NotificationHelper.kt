package app.notification

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/** Builds and posts the SDK's message-style notifications. */
internal interface NotificationHelper {
    fun createBuilder(intent: Intent, channelName: String): NotificationCompat.Builder

    fun post(
        notificationId: Int,
        notificationBuilder: NotificationCompat.Builder,
        text: String,
        title: String,
        person: Person? = null,
        inputPendingIntent: Intent? = null,
    )

    /** Adds the text to a notification already shown, under [title] or its own; false when that can't be done. */
    fun update(
        notificationId: Int,
        activeNotification: Notification,
        notificationBuilder: NotificationCompat.Builder,
        text: String,
        person: Person,
        inputPendingIntent: Intent?,
        title: String? = null,
    ): Boolean

    fun createPerson(context: Context, name: String, photoUrl: String?): Person

    fun defaultPerson(): Person

    fun cancel(id: Int)

    fun formatTitle(title: String): String

    fun formatBody(text: String): String

    /** Adds the inline-reply action that sends [intent] with the typed reply. */
    fun attachIntent(intent: Intent, builder: NotificationCompat.Builder)

    fun applyDefaults(id: Int, builder: NotificationCompat.Builder)
}

/*
 * Builds and posts the app's chat notifications through the injected notification manager. A
 * caller gets a builder from createBuilder, which sets the tap target, accent color, small icon,
 * auto-cancel and the default notification sound, and then hands it to post. post formats the
 * title and body, adds a messaging style when a sender is given, attaches any extra intent and
 * applies the defaults before notifying under the given id. defaultPerson supplies a sender when
 * the caller has none of its own.
 */
package app.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.beacon.ui.ColorResolver
import app.beacon.ui.LocalizedStrings
import com.melvinia.beacon.ui.R
import core.NotificationManager2

internal abstract class NotificationHandler(
    protected val context: Context,
    private val colors: ColorResolver,
    protected val settings: LocalizedStrings,
    protected val notificationManager: NotificationManager2
) : NotificationHelper {

    override fun createBuilder(
        intent: Intent,
        channelId: String
    ): NotificationCompat.Builder {

        // Android reuses a PendingIntent whose request code and intent match, extras aside, so the
        // request code comes from the whole intent: each conversation's notification opens its own.
        val pendingIntent = PendingIntent.getActivity(
            context,
            intent.toUri(0).hashCode(),
            intent,
            notificationManager.pendingIntentFlags
        )

        // Auto-cancel removes the notification once the user taps it and the pending intent fires.
        return NotificationCompat.Builder(context, channelId)
            .setColor(colors.getNotificationColor())
            .setSmallIcon(R.drawable.hs_beacon_ic_notification)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
    }

    override fun post(
        id: Int,
        builder: NotificationCompat.Builder,
        text: String,
        title: String,
        sender: Person?,
        intent: Intent?
    ) {
        val formattedTitle = formatTitle(title)
        val formattedText = formatBody(text)

        if (sender != null) {
            // The sender is both the style's user and the author of its single message, which is
            // stamped with the time of posting.
            val messagingStyle = NotificationCompat.MessagingStyle(sender)
                .setConversationTitle(formattedTitle)
                .addMessage(formattedText, System.currentTimeMillis(), sender)

            builder.setStyle(messagingStyle)
        }

        intent?.let { attachIntent(it, builder) }

        // This runs before the title and text are set, so the two setters below replace any title
        // or text applied here.
        applyDefaults(id, builder)

        builder.setContentTitle(formattedTitle)
        builder.setContentText(formattedText)

        notificationManager.notify(id, builder.build())
    }

    override fun cancel(id: Int) {
        notificationManager.cancel(id)
    }

    /**
     * The tint uses the same resolved color as the notification's accent, so the fallback avatar
     * matches it.
     */
    override fun defaultPerson(): Person =
        Person.Builder()
            .setName(settings.notificationDefaultUsersName())
            .setIcon(
                IconCompat.createWithResource(
                    context,
                    R.drawable.hs_beacon_ic_push_nofication_user
                ).setTint(colors.getNotificationColor())
            )
            .build()

}

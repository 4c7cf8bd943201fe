/*
 * Creates its two high-importance channels when it is constructed, then fills in the hooks of
 * NotificationHandler. Titles and bodies are trimmed, and an inline-reply action is added to each
 * notification. Each notification alerts only once. An update posts the notification again under
 * the same id, keeping its title when no new one is given.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import app.beacon.ui.ColorResolver
import app.beacon.ui.LocalizedStrings
import com.melvinia.beacon.ui.R
import core.NotificationManager2

/** The SDK's notifications: on the chat and conversation channels, with an inline reply. */
internal class BeaconNotificationHelper(
    context: Context,
    colors: ColorResolver,
    strings: LocalizedStrings,
    notificationManager: NotificationManager2,
) : NotificationHandler(context, colors, strings, notificationManager) {

    init {
        // Runs on every construction; Android leaves a channel that already exists with the
        // importance the user chose, so only its name can change here.
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                NotificationChannel(strings.chatNotificationChannel(), strings.notificationChannelName(), NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(strings.notificationChannelId(), strings.notificationChannelName(), NotificationManager.IMPORTANCE_HIGH),
            ),
        )
    }

    override fun formatTitle(title: String) = title.trim()

    override fun formatBody(text: String) = text.trim()

    override fun attachIntent(intent: Intent, builder: NotificationCompat.Builder) {
        // The request code is the notification id from the intent's extras (0 when absent), giving
        // each notification its own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of one
        // that already exists, and FLAG_MUTABLE lets the system add the typed reply to the intent.
        val reply = PendingIntent.getBroadcast(
            context, intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        // The typed text reaches the broadcast receiver under KEY_REPLY in the RemoteInput
        // results.
        val input = RemoteInput.Builder(KEY_REPLY).setLabel(settings.replyActionLabel()).build()
        builder.addAction(
            NotificationCompat.Action.Builder(R.drawable.hs_beacon_ic_notification, settings.replyActionLabel(), reply)
                .addRemoteInput(input)
                .build(),
        )
    }

    override fun applyDefaults(id: Int, builder: NotificationCompat.Builder) {
        // setOnlyAlertOnce keeps a repost under the same id from sounding again.
        builder.setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_HIGH)
    }

    /** Shown again with the new text, under the given title or the one it had. */
    override fun update(
        notificationId: Int,
        activeNotification: Notification,
        notificationBuilder: NotificationCompat.Builder,
        text: String,
        person: Person,
        inputPendingIntent: Intent?,
        title: String?,
    ): Boolean {
        // A given title wins; otherwise the shown notification's EXTRA_TITLE is used; with
        // neither, nothing is posted and false is returned.
        val shownTitle = title ?: activeNotification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return false
        post(notificationId, notificationBuilder, text, shownTitle, person, inputPendingIntent)
        return true
    }

    /**
     * The photo URL becomes the Person's uri; a null URL leaves the uri unset.
     */
    override fun createPerson(context: Context, name: String, photoUrl: String?): Person =
        Person.Builder().setName(name).setUri(photoUrl).build()

    companion object {
        /** The RemoteInput key the reply receivers read. */
        const val KEY_REPLY = "com.melvinia.beacon.ui.KEY_REPLY"
    }
}

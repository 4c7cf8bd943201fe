package core

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Posts, finds and removes the SDK's notifications. */
class NotificationManager2(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    /** Notification intents are immutable, except the reply ones that RemoteInput fills in. */
    val pendingIntentFlags: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    @android.annotation.SuppressLint("MissingPermission")
    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)

    fun show(id: Int, notification: Notification) = notify(id, notification)

    fun cancel(id: Int) = manager.cancel(id)

    fun find(id: Int): Notification? =
        context.getSystemService(NotificationManager::class.java).activeNotifications.firstOrNull { it.id == id }?.notification
}

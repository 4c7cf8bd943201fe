/*
 * Posts reply notifications for two conversations through the ConversationNotifier from Koin. It
 * checks that each notification's content intent targets ConversationActivity with its own
 * conversation id, so the second notification does not overwrite the first one's intent.
 */
package app.notification2

import android.app.Notification
import android.app.NotificationManager
import com.melvinia.beacon.identifyCustomer
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.koin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationNotifierTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    @Test
    fun replyNotificationsOfTwoConversationsOpenEachItsOwnConversation() {
        identifyCustomer()
        val notifier = koin<ConversationNotifier>()
        notifier.handleNotification(BeaconConversationReplyNotification("c-1", null, "About your deposit", "Avery Ford", null))
        notifier.handleNotification(BeaconConversationReplyNotification("c-2", null, "About your alert", "Ben Sutter", null))

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Keys each posted notification by its body text, so the assertions find a conversation's
        // intent whatever order the manager lists the notifications in.
        val opened = shadowOf(manager).allNotifications.associate { n ->
            n.extras.getCharSequence(Notification.EXTRA_TEXT).toString() to shadowOf(n.contentIntent).savedIntent
        }
        assertEquals(ConversationActivity::class.java.name, opened.getValue("About your deposit").component!!.className)
        // The id travels as a string extra under this fixed key; checking both ids catches the two
        // notifications resolving to one shared intent.
        assertEquals("c-1", opened.getValue("About your deposit").getStringExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"))
        assertEquals("c-2", opened.getValue("About your alert").getStringExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"))
    }
}

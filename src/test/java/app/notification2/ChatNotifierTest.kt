/*
 * Sends an agent reply event through the ChatNotifier taken from the Koin container, after
 * identifying a customer. It then reads the single posted notification back through Robolectric's
 * NotificationManager shadow. It checks the notification's title and text, and which activity its
 * content intent opens.
 */
package app.notification2

import android.app.Notification
import android.app.NotificationManager
import com.melvinia.beacon.identifyCustomer
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.koin
import core.NotificationEvents.ConversationReplyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatNotifierTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    @Test
    fun agentReplyNotificationOpensTheChat() {
        identifyCustomer()
        koin<ChatNotifier>().handleNotification(
            ConversationReplyEvent("chat-9", "Avery replied", "Your withdrawal is on its way", "Avery Ford", null),
        )

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        // startsWith rather than equals, so the title may carry more text after the event's
        // heading.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Avery replied"))
        assertEquals("Your withdrawal is on its way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, opens.component!!.className)
        // Starting ChatActivity with the saved intent and finding it not finishing shows the
        // intent carries what the activity needs to stay open.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, opens).setup().get()
        assertEquals(false, chat.isFinishing)
    }
}

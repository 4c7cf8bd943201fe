/*
 * Tests the SDK's home screen against the stub servers. The tests cover reading and searching help
 * articles, sending a message through the contact form with email validation, and opening an
 * earlier conversation's threads. Each test starts from openSupport and drives views by id,
 * polling with waitFor for asynchronous loads. Text is found by walking the view tree, and
 * expected messages come from LocalizedStrings in Koin, not literals.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.beacon.ui.LocalizedStrings
import app.conversation.MessageSubmitter
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.internal.presentation.ui.message.MessageResult
import com.melvinia.beacon.internal.presentation.ui.message.MessageState
import com.melvinia.beacon.koin
import com.melvinia.beacon.openSupport
import com.melvinia.beacon.ui.R
import com.melvinia.beacon.waitFor
import kotlinx.coroutines.runBlocking
import model.BeaconContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @get:org.junit.Rule val screens = testsupport.PausesScreens()

    /**
     * Resolved from Koin on each read, after openSupport has set up the SDK.
     */
    private val strings get() = koin<LocalizedStrings>()

    /**
     * Collects every TextView under a view, depth-first in child order. A TextView subclass such
     * as EditText or Button counts too, and a TextView is returned alone without looking further.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun docsArticlesAreListedAndOneIsReadAndAnEmptySearchSaysSo() {
        val home = openSupport()
        val list = home.findViewById<RecyclerView>(R.id.homeArticles)
        // Waits until a bound row shows the title, since the list fills only after the stub
        // responds and RecyclerView binds its items.
        waitFor("the articles") { texts(list).any { it.text.toString() == "Withdrawing funds" } }

        val title = texts(list).first { it.text.toString() == "Withdrawing funds" }
        (title.parent.parent as View).performClick()
        val page = home.findViewById<WebView>(R.id.homeArticle)
        // The article is shown with loadDataWithBaseURL, so the shadow's record of that call
        // signals the page loaded, and its data is the HTML checked below.
        waitFor("the article page") { shadowOf(page).lastLoadDataWithBaseURL != null }

        val html = shadowOf(page).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<p>Request a withdrawal from the account screen"))
        assertTrue(html.contains("c-RelatedArticles__card"))
        // The HTML must reference the article stylesheet from the app's raw resources.
        assertTrue(html.contains("file:///android_res/raw/hs_beacon_article.css"))

        // Setting the text and firing IME_ACTION_SEARCH through onEditorAction runs the same path
        // as pressing search on the keyboard.
        home.findViewById<EditText>(R.id.homeSearch).apply { setText("no such topic"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        val empty = home.findViewById<View>(R.id.homeError)
        waitFor("the empty search state") { empty.visibility == View.VISIBLE }
        assertEquals(strings.docsSearchEmptyText(), home.findViewById<TextView>(R.id.errorDescription).text.toString())
    }

    @Test
    fun contactFormSendsTheMessageAndRefusesAMalformedEmail() {
        val home = openSupport("sam@example.com")
        home.findViewById<Button>(R.id.homeMessageButton).performClick()
        waitFor("the contact form") { home.findViewById<View>(R.id.homeContactForm).visibility == View.VISIBLE }
        val status = home.findViewById<TextView>(R.id.homeFormStatus)

        val emailLayout = home.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.homeEmailLayout)
        // The field is focused before the text is set so it is validated as typed, and the
        // layout's box takes the error background before any send.
        home.findViewById<EditText>(R.id.homeEmail).apply { requestFocus(); setText("sam@example") }
        val errorBackground = androidx.core.content.ContextCompat.getColor(home, R.color.hs_beacon_input_field_error_bg)
        assertEquals("marked while typed", errorBackground, emailLayout.boxBackgroundColor)
        home.findViewById<EditText>(R.id.homeSubject).setText("Deposit")
        home.findViewById<EditText>(R.id.homeMessage).setText("My card deposit has not arrived.")
        home.findViewById<Button>(R.id.homeSendButton).performClick()
        // The refusal is asserted without waiting, so the click must set the status synchronously.
        assertEquals(strings.emailNotValid(), status.text.toString())

        home.findViewById<EditText>(R.id.homeEmail).setText("sam@example.com")
        // Correcting the address clears the error background while typing, before the second send.
        assertTrue(emailLayout.boxBackgroundColor != errorBackground)
        home.findViewById<Button>(R.id.homeSendButton).performClick()
        waitFor("the confirmation") { status.text.toString() == strings.messageConfirmationText() }
        // After a successful send the previous-conversation button is shown.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.homePreviousButton).visibility)
    }

    @Test
    fun previousConversationShowsItsThreads() {
        val home = openSupport("lee@example.com")
        // The message is sent straight through MessageSubmitter from Koin, not the form, so there
        // is a conversation for the previous button to open.
        val sent = runBlocking {
            koin<MessageSubmitter>().sendMessage(
                MessageState.Submission(BeaconContext("Lee", "Lee", "lee@example.com", "Alerts", "My price alert did not fire.")),
            )
        }
        assertTrue(sent is MessageResult.Success)

        home.findViewById<Button>(R.id.homePreviousButton).performClick()
        var started: android.content.Intent? = null
        // The started intent is kept on the first non-null read, because reading
        // nextStartedActivity removes it from the shadow's record.
        waitFor("the conversation screen") { shadowOf(home).nextStartedActivity?.also { started = it } != null }
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java, started).setup().get()
        val threads = conversation.findViewById<LinearLayout>(R.id.conversationThreads)
        // Two threads are expected: the first holds the confirmation, the second the customer's
        // message prefixed by the stored name.
        waitFor("the threads") { threads.childCount == 2 }
        assertTrue(texts(threads)[0].text.contains("We got your message about Alerts"))
        // the name stored by Beacon.h wins over the one typed in the form
        assertEquals("Jane Doe: My price alert did not fire.", texts(threads)[1].text.toString())
    }
}

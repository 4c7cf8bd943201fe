/*
 * Keeps the chat session's state, id, token and finish reason as strings in a private
 * SharedPreferences file. Getters read the file on every access, setters write in the background
 * with apply, and clear wipes it with commit. The state is stored as its enum name and parsed
 * back, with IDLE passed as the fallback.
 */
package app.chat

import android.content.Context
import android.content.SharedPreferences
import app.chat3.ChatModel
import com.melvinia.beacon.internal.data.extensions.getStringOrEmpty

internal class ChatPreferences(context: Context) : ChatEventCache {
    private val prefs: SharedPreferences = context.getSharedPreferences("com.melvinia.beacon.chat_prefs", Context.MODE_PRIVATE)
    override val chatState: ChatModel.ChatState
        get() = run {
            val chatState = prefs.getStringOrEmpty("com.melvinia.beacon.CHAT_STATE", "IDLE")
            // valueOf throws IllegalArgumentException unless the text exactly matches a ChatState
            // constant name, so the stored value and the IDLE fallback must both be such names.
            ChatModel.ChatState.valueOf(chatState)
        }

    override val chatId: String
        get() = prefs.getStringOrEmpty("com.melvinia.beacon.CHAT_ID")

    override val chatToken: String
        get() = prefs.getStringOrEmpty("com.melvinia.beacon.CHAT_TOKEN")

    override fun hasChatId(id: String): Boolean {
        val currentId =  chatId
        return currentId == id
    }

    override fun setChatId(id: String) {
        prefs.edit().putString("com.melvinia.beacon.CHAT_ID", id).apply()
    }

    override fun setChatToken(token: String) {
        prefs.edit().putString("com.melvinia.beacon.CHAT_TOKEN", token).apply()
    }

    override fun setChatState(state: ChatModel.ChatState) {
        val stateStr = state.name
        prefs.edit().putString("com.melvinia.beacon.CHAT_STATE", stateStr).apply()
    }

    override fun setFinishReason(reason: ChatModel.FinishReason) {
        val reasonStr = reason.name
        prefs.edit().putString("com.melvinia.beacon.FINISHED_REASON", reasonStr).apply()
    }

    override fun clear() {
        // commit writes synchronously, unlike the setters' apply, so the wipe is on disk before
        // clear returns.
        prefs.edit().clear().commit()
    }

}

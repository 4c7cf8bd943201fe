/*
 * Wipes local chat state in one call: first the database, then the in-memory event cache, then the
 * state store's cache.
 */
package app.chat3

import app.beacon.ui.ChatStateStore
import app.chat.ChatEventCache
import com.melvinia.beacon.internal.data.local.db.ChatDatabase

internal class ChatCacheReset(
    private val cache: ChatEventCache,
    private val database: ChatDatabase,
    private val stateStore: ChatStateStore
) {

    suspend fun clearAll() {
        database.reset()
        cache.clear()
        stateStore.clearCache()
    }
}

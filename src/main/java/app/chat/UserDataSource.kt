package app.chat

import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/** The chat's users as stored beside the events; a user without a numeric id is not stored. */
internal class UserDataSource(private val database: ChatDatabase) {
    fun saveUser(user: UserApi) {
        val id = user.id?.toLongOrNull() ?: return
        database.saveUser(UserDB(id, user.type, user.displayName, user.initials, user.photo))
    }

    fun getUser(id: Long): UserDB? = database.loadUser(id)
}

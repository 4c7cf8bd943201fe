/*
 * Stores the live chat in SQLite through one SQLiteOpenHelper shared by four DAOs. Each write that
 * touches users, events, attachments or link previews ends with ChatEventDao.refresh(). That call
 * reloads every event with its author, attachments and previews and posts the list to one LiveData
 * that the chat screen observes. Writes to chats do not republish.
 */
package com.melvinia.beacon.internal.data.local.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/** The chat store: the chat, its users, events, attachments and link previews, in SQLite. */
class ChatDatabase(context: Context, name: String? = "hs_beacon_chat.db") :
    SQLiteOpenHelper(context, name, null, 1) {

    /**
     * Readers map SELECT * rows by column position, so a column added anywhere but the end shifts
     * every index. isTyping is text and lastModified holds epoch millis.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, type TEXT NOT NULL, displayName TEXT, initials TEXT, photo TEXT)")
        db.execSQL("CREATE TABLE chats (id TEXT PRIMARY KEY, customerId INTEGER NOT NULL, agentId INTEGER, pusherPresence TEXT NOT NULL, pusherPrivate TEXT NOT NULL)")
        db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, body TEXT NOT NULL, createdAt TEXT NOT NULL, type TEXT NOT NULL, status TEXT NOT NULL, authorId INTEGER, isTyping TEXT NOT NULL, lastModified INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE attachments (id TEXT PRIMARY KEY, eventId TEXT NOT NULL, name TEXT NOT NULL, url TEXT NOT NULL, size INTEGER NOT NULL, mimeType TEXT NOT NULL, thumbnailUrl TEXT, localUri TEXT, status TEXT NOT NULL)")
        db.execSQL("CREATE TABLE unfurled_media (id TEXT PRIMARY KEY, eventId TEXT NOT NULL, url TEXT NOT NULL, title TEXT, description TEXT)")
    }

    /**
     * onCreate runs only for a new file, so with version 1 and no upgrade step, edited CREATE
     * statements never reach databases already installed.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Each DAO keeps this helper and asks it for a database on every call. The other DAOs reach
     * chatEventDao through it to republish.
     */
    val chatEnvelopeDao = ChatEnvelopeDAO(this)
    val chatEventDao = ChatEventDao(this)
    val attachmentDao = AttachmentDao(this)
    val unfurledMediaDao = UnfurledMediaDao(this)

    /**
     * Empties all five tables but keeps the schema, then posts an empty list.
     */
    fun reset() {
        writableDatabase.apply {
            listOf("users", "chats", "events", "attachments", "unfurled_media").forEach { delete(it, null, null) }
        }
        chatEventDao.refresh()
    }

    /**
     * Replaces any user with the same id and republishes, since event authors are read from this
     * table.
     */
    fun saveUser(user: UserDB) {
        val values = ContentValues().apply {
            put("id", user.id)
            put("type", user.type.name)
            put("displayName", user.displayName)
            put("initials", user.initials)
            put("photo", user.photo)
        }
        writableDatabase.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        chatEventDao.refresh()
    }

    /**
     * Null when no row matches; valueOf throws on a type name outside AuthorType.
     */
    fun loadUser(id: Long): UserDB? = query("SELECT * FROM users WHERE id = ?", id.toString()) {
        UserDB(getLong(0), AuthorType.valueOf(getString(1)), getString(2), getString(3), getString(4))
    }.firstOrNull()

    /**
     * Maps each row through [row] with the cursor as receiver. use closes the cursor even if
     * mapping throws, and no rows give an empty list.
     */
    internal fun <T> query(sql: String, vararg args: String, row: Cursor.() -> T): List<T> =
        readableDatabase.rawQuery(sql, args).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.row()) }
        }
}

/**
 * Reads and writes chats rows; these writes never republish events.
 */
class ChatEnvelopeDAO(private val db: ChatDatabase) {
    /**
     * isNull is checked first, so a missing agent stays null instead of becoming a number.
     */
    fun loadChatDB(id: String): ChatEnvelopeDB? = db.query("SELECT * FROM chats WHERE id = ?", id) {
        ChatEnvelopeDB(getString(0), getLong(1), if (isNull(2)) null else getLong(2), getString(3), getString(4))
    }.firstOrNull()

    fun insert(chat: ChatEnvelopeDB) {
        val values = ContentValues().apply {
            put("id", chat.id)
            put("customerId", chat.customerId)
            put("agentId", chat.agentId)
            put("pusherPresence", chat.pusherPresence)
            put("pusherPrivate", chat.pusherPrivate)
        }
        db.writableDatabase.insertWithOnConflict("chats", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * An unknown chat id changes nothing.
     */
    fun updateAgent(agentId: Long, chatId: String) {
        db.writableDatabase.execSQL("UPDATE chats SET agentId = ? WHERE id = ?", arrayOf(agentId, chatId))
    }
}

/**
 * Events are always published as a whole list. Each refresh runs up to three extra queries per
 * event, for its author, attachments and previews.
 */
class ChatEventDao(private val db: ChatDatabase) {
    private val events = MutableLiveData<List<ChatEventWithAuthor>>()

    /**
     * Reads columns 0 to 6 by position; lastModified, in column 7, is not mapped.
     */
    private fun Cursor.toEvent() = ChatEventDB(
        getString(0), getString(1), getString(2), ChatEventType.valueOf(getString(3)),
        ChatEventStatus.valueOf(getString(4)), if (isNull(5)) null else getLong(5), getString(6),
    )

    /** Publishes the events again after a write, in the order they were created. */
    internal fun refresh() {
        // postValue works from any thread. Observers get the list later on the main thread, and
        // quick successive posts may deliver only the newest list.
        events.postValue(loadAll())
    }

    /**
     * author is null when authorId is null or has no users row; attachments and previews are empty
     * lists when none match.
     */
    private fun withAuthor(event: ChatEventDB) = ChatEventWithAuthor(
        event,
        event.authorId?.let { db.loadUser(it) },
        db.query("SELECT * FROM attachments WHERE eventId = ?", event.id) {
            AttachmentDB(
                getString(0), getString(1), getString(2), getString(3), getLong(4), getString(5),
                getString(6), getString(7), ChatAttachmentStatus.valueOf(getString(8)),
            )
        },
        db.query("SELECT * FROM unfurled_media WHERE eventId = ?", event.id) {
            UnfurledMediaDB(getString(0), getString(1), getString(2), getString(3), getString(4))
        },
    )

    /**
     * rowid follows insertion, so updated events keep their place; createdAt plays no part in the
     * order.
     */
    private fun loadAll() = db.query("SELECT * FROM events ORDER BY rowid") { toEvent() }.map { withAuthor(it) }

    fun loadChatEventsByStatus(status: ChatEventStatus): List<ChatEventDB> =
        db.query("SELECT * FROM events WHERE status = ? ORDER BY rowid", status.name) { toEvent() }

    /**
     * Refreshes first, so a new observer gets the current rows even when nothing has been written.
     */
    fun observeChatEventsWithAuthor(): LiveData<List<ChatEventWithAuthor>> {
        refresh()
        return events
    }

    /**
     * Updates first and inserts only when no row matched, so an existing event keeps its rowid and
     * its list position. lastModified is set to now either way.
     */
    fun upsert(event: ChatEventDB) {
        val values = ContentValues().apply {
            put("id", event.id)
            put("body", event.body)
            put("createdAt", event.createdAt)
            put("type", event.type.name)
            put("status", event.status.name)
            put("authorId", event.authorId)
            put("isTyping", event.isTyping)
            put("lastModified", System.currentTimeMillis())
        }
        val updated = db.writableDatabase.update("events", values, "id = ?", arrayOf(event.id))
        if (updated == 0) db.writableDatabase.insert("events", null, values)
        refresh()
    }

    /**
     * Writes only the given columns. An unknown id changes nothing but still republishes.
     */
    private fun update(id: String, values: ContentValues) {
        db.writableDatabase.update("events", values, "id = ?", arrayOf(id))
        refresh()
    }

    fun updateLastModified(id: String) =
        update(id, ContentValues().apply { put("lastModified", System.currentTimeMillis()) })

    fun updateStatus(id: String, status: ChatEventStatus) =
        update(id, ContentValues().apply { put("status", status.name) })

    fun updateAuthor(id: String, authorId: Long) =
        update(id, ContentValues().apply { put("authorId", authorId) })

    /**
     * Rewrites the row's content in place, keeping its rowid. Unlike upsert, it leaves
     * lastModified and authorId as they were.
     */
    fun updateIsTypingEvent(
        id: String, body: String, createdAt: String, type: ChatEventType, status: ChatEventStatus, isTyping: String,
    ) = update(id, ContentValues().apply {
        put("body", body)
        put("createdAt", createdAt)
        put("type", type.name)
        put("status", status.name)
        put("isTyping", isTyping)
    })

    /**
     * Only the event row is removed; its attachments and previews stay in their tables.
     */
    fun deleteEvent(id: String) {
        db.writableDatabase.delete("events", "id = ?", arrayOf(id))
        refresh()
    }

    /**
     * first() throws NoSuchElementException when no event has the id, so the id must already
     * exist.
     */
    fun getEventWithAuthor(id: String): ChatEventWithAuthor =
        withAuthor(db.query("SELECT * FROM events WHERE id = ?", id) { toEvent() }.first())

    fun deleteAllRows() {
        db.writableDatabase.delete("events", null, null)
        refresh()
    }

    /**
     * Counts message events whose status is RECEIVED or SENT; other types and statuses are
     * excluded.
     */
    fun countRemoteMessageEvents(): Int = db.query(
        "SELECT COUNT(*) FROM events WHERE type = ? AND status IN (?, ?)",
        ChatEventType.message.name, ChatEventStatus.RECEIVED.name, ChatEventStatus.SENT.name,
    ) { getInt(0) }.first()

    fun countWithId(id: String): Int = db.query("SELECT COUNT(*) FROM events WHERE id = ?", id) { getInt(0) }.first()
}

/**
 * Every write here republishes, since attachments are listed inside each event.
 */
class AttachmentDao(private val db: ChatDatabase) {
    fun insertAttachment(attachment: AttachmentDB) {
        val values = ContentValues().apply {
            put("id", attachment.id)
            put("eventId", attachment.eventId)
            put("name", attachment.name)
            put("url", attachment.url)
            put("size", attachment.size)
            put("mimeType", attachment.mimeType)
            put("thumbnailUrl", attachment.thumbnailUrl)
            put("localUri", attachment.localUri)
            put("status", attachment.status.name)
        }
        db.writableDatabase.insertWithOnConflict("attachments", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        db.chatEventDao.refresh()
    }

    fun delete(id: String) {
        db.writableDatabase.delete("attachments", "id = ?", arrayOf(id))
        db.chatEventDao.refresh()
    }

    /**
     * A null uri clears the stored value.
     */
    fun updateLocalUri(id: String, uri: Uri?) {
        db.writableDatabase.update("attachments", ContentValues().apply { put("localUri", uri?.toString()) }, "id = ?", arrayOf(id))
        db.chatEventDao.refresh()
    }
}

class UnfurledMediaDao(private val db: ChatDatabase) {
    fun upsert(media: UnfurledMediaDB) {
        val values = ContentValues().apply {
            put("id", media.id)
            put("eventId", media.eventId)
            put("url", media.url)
            put("title", media.title)
            put("description", media.description)
        }
        db.writableDatabase.insertWithOnConflict("unfurled_media", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        db.chatEventDao.refresh()
    }
}

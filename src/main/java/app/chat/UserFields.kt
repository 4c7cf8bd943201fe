package app.chat

import java.util.UUID

/** A fresh id for each install. */
class UserFields {
    val id: String get() = UUID.randomUUID().toString()
}

/*
 * Serializable UI model of a chat author, with a fallback for missing initials and checks on the
 * author type.
 */
package app.chat.ui

import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import java.io.Serializable

data class AuthorUi(
    val id: Long?,
    val type: AuthorType,
    val displayName: String?,
    private val initials: String?,
    val photo: String?
) : Serializable {

    /**
     * Only null falls back to "NA"; empty initials stay empty, as in EMPTY.
     */
    val initialsOrDefault: String get() = initials ?: "NA"

    fun isCustomer(): Boolean = type == AuthorType.customer

    fun isSystem(): Boolean = type == AuthorType.system

    companion object {
        val EMPTY = AuthorUi(0, AuthorType.agent, "", "", "")
    }
}

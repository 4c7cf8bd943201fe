package json

import okio.BufferedSource

/**
 * Reads and writes one type as JSON.
 */
interface JsonCodec<T> {
    @Throws(java.io.IOException::class)
    fun fromJson(source: BufferedSource): T?
    fun fromJson(json: String): T?
    fun toJson(obj: T): String
}

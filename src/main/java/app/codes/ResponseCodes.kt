/*
 * Holds a shared set of two integer response codes in a companion object.
 */
package app.codes

open class ResponseCodes {
    companion object {
        private val version = 1
        val codes = setOf(7, 20)

    }

}

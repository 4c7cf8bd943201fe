/*
 * Email check that Java can call, where null counts as invalid instead of failing.
 */
package utils

import util.isValidEmail

object EmailValidator {
    @JvmStatic
    fun isValid(email: String?): Boolean = email != null && email.isValidEmail()
}

package util

import android.util.Patterns

fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** Makes a `when` used as a statement list every case. */
val <T> T.exhaustive: T get() = this

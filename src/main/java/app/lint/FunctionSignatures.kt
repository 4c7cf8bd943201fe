/*
 * Checks that treat equals whose single j() entry has a type resolving to java.lang.Object, and
 * hashCode or toString with an empty j(), as trivial object overrides, but only when P().K() also
 * holds and the receiver is an r_2.
 */
package app.lint

import C7.g_2
import C7.j_2
import C7.q_2
import C7.r_2

private fun r_2.isEqualsWithObjectParameter(): Boolean {
    return j().singleOrNull()?.type.let { it as? j_2 }
        ?.c()?.let { it as? g_2 }
        ?.e()?.b() == "java.lang.Object"
}

private fun r_2.isEqualsHashCodeOrToString() = when (name.g()) {
    "equals" -> isEqualsWithObjectParameter()
    "hashCode", "toString" -> j().isEmpty()
    else -> false
}

internal fun q_2.isTrivialObjectOverride() =
    P().K() && this is r_2 && isEqualsHashCodeOrToString()

/*
 * Holds a typeface and a size in sp, both settable only inside the module, with equality based on
 * both fields.
 */
package com.ixrevan.sns.core.theme

import android.graphics.Typeface

class SNSThemeFont {

    /**
     * Reading typeface, or calling equals, hashCode or toString, before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var typeface: Typeface
        internal set

    var sizeSp: Int = 0
        internal set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SNSThemeFont) return false

        if (typeface != other.typeface) return false
        if (sizeSp != other.sizeSp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = typeface.hashCode()
        result = 31 * result + sizeSp.hashCode()
        return result
    }

    override fun toString(): String {
        return "SNSThemeFont(typeface=$typeface, sizeSp=$sizeSp)"
    }
}

package com.ixrevan.sns.internal.videoident.videoident

/** The video identification log. */
object Log {
    fun log(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }
}

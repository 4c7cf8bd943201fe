package com.ixrevan.sns.core.data.model

/** A failure of the identity SDK. */
open class SNSException(message: String? = null) : Exception(message) {
    /** A failure of no known kind. */
    class Unknown(message: String? = null) : SNSException(message)
}

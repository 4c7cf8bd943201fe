package com.ixrevan.sns.internal.core.data.model

/** The applicant's own model (individual or company) as the server sends it. */
class ApplicantModel

/** A side of an identity document. */
class IdentitySide

/** A document type by its server name. */
data class DocumentType(val value: String) {
    companion object {
        fun fromValue(value: String?): DocumentType = DocumentType(value.orEmpty())
    }
}

/** The answer of a review. */
enum class ReviewAnswerType { Unknown }

/** The kind of rejection of a review. */
enum class ReviewRejectType { Unknown }

/** The state of a review. */
enum class ReviewStatusType { Unknown }

/** A message of the SDK's realtime channel. */
class SNSMessage {
    /** A message that the server sent. */
    class ServerMessage
}

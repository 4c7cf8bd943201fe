/*
 * Models the applicant in the form the rest of the SDK reads, with nested types for document sets,
 * review, personal info and metadata. Unlike ApplicantResponse.Data.Applicant, it has no
 * fixedInfo. Several members that the response leaves nullable are non-null here: docSets,
 * enabled, a doc set's subTypes and sides, review status, a result's answer, rejectLabels and
 * rejectType. Whatever builds one must therefore supply values for these when the response omits
 * them.
 */
package com.ixrevan.sns.internal.core.data.model

import com.ixrevan.sns.internal.core.data.source.applicant.remote.Form

/** An applicant as the SDK uses it, mapped from the applicant response. */
data class UserApiMapper(
    val id: String?,
    val secondaryId: String?,
    val createdAt: String?,
    val clientId: String?,
    val inspectionId: String?,
    val externalUserId: String?,
    val requiredDocs: RequiredDocs?,
    val sourceKey: String?,
    val applicantModel: ApplicantModel?,
    val review: Review?,
    val lang: String?,
    val info: Info?,
    val email: String?,
    val metadata: List<MetadataItem>?,
    val phone: String?,
    val type: String?,
    val forms: List<Form>?
) {
    /**
     * The allow and deny lists stay nullable, so a null list and an empty list remain distinct
     * after mapping.
     */
    data class RequiredDocs(
        val docSets: List<DocSet>,
        val enabled: Boolean,
        val included: List<String>?,
        val excluded: List<String>?,
        val allowed: List<String>?,
        val restricted: List<String>?
    ) {
        /**
         * type is a DocumentType rather than the raw string. DocumentType.fromValue accepts a null
         * name, so a doc set always gets a type object.
         */
        data class DocSet(
            val type: DocumentType,
            val subTypes: List<String>,
            val sides: List<IdentitySide>,
            val mode: String?,
            val source: String?,
            val fields: List<Any?>?,
            val extraFields: List<Any?>?,
            val options: Map<String, Any?>?,
            val settings: Map<String, Any?>?
        )
    }

    /**
     * createdAt and reviewedAt are Long values here, while the applicant's own createdAt is a
     * String.
     */
    data class Review(
        val attemptCount: Int?,
        val status: ReviewStatusType,
        val priority: Int?,
        val comment: String?,
        val result: ReviewResult?,
        val createdAt: Long?,
        val reviewedAt: Long?,
        val levelName: String?
    ) {
        data class ReviewResult(
            val moderationComment: String?,
            val clientComment: String?,
            val answer: ReviewAnswerType,
            val rejectLabels: List<String>,
            val rejectType: ReviewRejectType
        )
    }

    /**
     * addresses holds String values only, whereas ApplicantInfo allows any value, so each value
     * must become a String when mapped.
     */
    data class Info(
        val country: String?,
        val firstName: String?,
        val lastName: String?,
        val middleName: String?,
        val dob: String?,
        val placeOfBirth: String?,
        val nationality: String?,
        val phone: String?,
        val gender: String?,
        val tin: String?,
        val countryOfBirth: String?,
        val addresses: List<Map<String, String>>?,
        val legalName: String?
    )

    /**
     * key may be null but value may not, unlike RemoteMetadataItem, where both are nullable.
     */
    data class MetadataItem(val key: String?, val value: String)
}

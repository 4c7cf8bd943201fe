/*
 * Describes the applicant as decoded from the server's JSON. Every property of Applicant and its
 * nested data classes is nullable and defaults to null, so each can be built from only the keys
 * that are present. The nested types mirror UserApiMapper's structure, except that a doc set's
 * type stays a raw string and review values stay optional. The outer ApplicantResponse class holds
 * nothing itself and only groups these types.
 */
package com.ixrevan.sns.internal.core.data.model.remote.response

import com.ixrevan.sns.internal.core.data.model.ApplicantModel
import com.ixrevan.sns.internal.core.data.model.IdentitySide
import com.ixrevan.sns.internal.core.data.model.ReviewAnswerType
import com.ixrevan.sns.internal.core.data.model.ReviewRejectType
import com.ixrevan.sns.internal.core.data.model.ReviewStatusType
import com.ixrevan.sns.internal.core.data.model.remote.RemoteMetadataItem
import com.ixrevan.sns.internal.core.data.source.applicant.remote.Form

/** The applicant response of the SDK's server; ApplicantResponseMapper maps its data. */
class ApplicantResponse {
    /**
     * Data is only a namespace and has no members of its own.
     */
    class Data {
        /**
         * Carries both info and fixedInfo with the same type, while UserApiMapper has only info,
         * so fixedInfo has no counterpart there.
         */
        data class Applicant(
            val id: String? = null,
            val secondaryId: String? = null,
            val createdAt: String? = null,
            val clientId: String? = null,
            val inspectionId: String? = null,
            val externalUserId: String? = null,
            val requiredDocs: RequiredDocsData? = null,
            val sourceKey: String? = null,
            val applicantModel: ApplicantModel? = null,
            val review: ReviewData? = null,
            val lang: String? = null,
            val info: ApplicantInfo? = null,
            val fixedInfo: ApplicantInfo? = null,
            val email: String? = null,
            val metadata: List<RemoteMetadataItem>? = null,
            val phone: String? = null,
            val type: String? = null,
            val forms: List<Form>? = null
        )

        /** The personal data of an applicant; ApplicantInfo is the one that the server's JSON decodes to. */
        interface ApplicantInfo {
            /**
             * All members are read-only and nullable. addresses maps String to Any?, so a value
             * can be a number, a nested map or null, just as the JSON gives it.
             */
            val country: String?
            val firstName: String?
            val lastName: String?
            val middleName: String?
            val dob: String?
            val placeOfBirth: String?
            val nationality: String?
            val phone: String?
            val gender: String?
            val tin: String?
            val countryOfBirth: String?
            val addresses: List<Map<String, Any?>>?
            val legalName: String?
        }

        /**
         * type stays the server's raw string here. The mapped DocSet holds a DocumentType instead.
         */
        data class DocSetData(
            val type: String? = null,
            val subTypes: List<String>? = null,
            val sides: List<IdentitySide>? = null,
            val mode: String? = null,
            val source: String? = null,
            val fields: List<Any?>? = null,
            val extraFields: List<Any?>? = null,
            val options: Map<String, Any?>? = null,
            val settings: Map<String, Any?>? = null
        )

        /**
         * enabled is a nullable Boolean, so absent and false stay distinct here. The mapped
         * RequiredDocs requires a plain Boolean.
         */
        data class RequiredDocsData(
            val docSets: List<DocSetData>? = null,
            val enabled: Boolean? = null,
            val included: List<String>? = null,
            val excluded: List<String>? = null,
            val allowed: List<String>? = null,
            val restricted: List<String>? = null
        )

        /**
         * reviewedAt is declared before createdAt, the reverse of UserApiMapper.Review. Positional
         * construction or componentN destructuring between the two would therefore swap them, and
         * named arguments avoid this.
         */
        data class ReviewData(
            val attemptCount: Int? = null,
            val status: ReviewStatusType? = null,
            val priority: Int? = null,
            val comment: String? = null,
            val result: ReviewResultData? = null,
            val reviewedAt: Long? = null,
            val createdAt: Long? = null,
            val levelName: String? = null
        )

        /**
         * answer and rejectType are nullable enums, and rejectLabels may be null.
         * UserApiMapper.Review.ReviewResult needs all three.
         */
        data class ReviewResultData(
            val moderationComment: String? = null,
            val clientComment: String? = null,
            val answer: ReviewAnswerType? = null,
            val rejectLabels: List<String>? = null,
            val rejectType: ReviewRejectType? = null
        )
    }
}

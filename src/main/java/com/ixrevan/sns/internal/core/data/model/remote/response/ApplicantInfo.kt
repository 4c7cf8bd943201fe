package com.ixrevan.sns.internal.core.data.model.remote.response

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the serialized type name the same if this class is renamed or moved.
 * Decoding addresses needs a contextual serializer for Any registered in the Json module.
 */
@Serializable
@SerialName("com.ixrevan.sns.internal.core.data.model.remote.response.ListApplicantsResponse.Data.Info")
internal data class ApplicantInfo(
    val country: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val middleName: String? = null,
    val legalName: String? = null,
    val gender: String? = null,
    val dob: String? = null,
    val placeOfBirth: String? = null,
    val countryOfBirth: String? = null,
    val stateOfBirth: String? = null,

    val nationality: String? = null,
    val addresses: List<Map<String, @Contextual Any?>>? = null,
    val tin: String? = null

) {

    /**
     * Prints as "Info(...)" rather than "ApplicantInfo(...)", matching the last segment of the
     * serial name.
     */
    override fun toString(): String {
        return "Info(country=$country, firstName=$firstName, lastName=$lastName, middleName=$middleName, legalName=$legalName, gender=$gender, dob=$dob, placeOfBirth=$placeOfBirth, countryOfBirth=$countryOfBirth, stateOfBirth=$stateOfBirth, nationality=$nationality, addresses=$addresses, tin=$tin)"
    }
}

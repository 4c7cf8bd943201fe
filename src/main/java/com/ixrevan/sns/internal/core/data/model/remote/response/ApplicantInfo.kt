/*
 * Holds an applicant's personal details decoded from a remote response, exposing them through the
 * ApplicantResponse.Data.ApplicantInfo interface, with stateOfBirth as an extra property of its
 * own; every field defaults to null, so keys missing from the payload decode without error.
 */
package com.ixrevan.sns.internal.core.data.model.remote.response

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.ixrevan.sns.internal.core.data.model.remote.response.ListApplicantsResponse.Data.Info")
internal data class ApplicantInfo(
    override val country: String? = null,
    override val firstName: String? = null,
    override val lastName: String? = null,
    override val middleName: String? = null,
    override val legalName: String? = null,
    override val gender: String? = null,
    override val dob: String? = null,
    override val placeOfBirth: String? = null,
    override val countryOfBirth: String? = null,
    val stateOfBirth: String? = null,

    override val nationality: String? = null,
    override val addresses: List<Map<String, @Contextual Any?>>? = null,
    override val tin: String? = null,
    override val phone: String? = null

) : ApplicantResponse.Data.ApplicantInfo {

    /**
     * Labels the output Info and prints every property except phone, which is left out of the
     * string.
     */
    override fun toString(): String {
        return "Info(country=$country, firstName=$firstName, lastName=$lastName, middleName=$middleName, legalName=$legalName, gender=$gender, dob=$dob, placeOfBirth=$placeOfBirth, countryOfBirth=$countryOfBirth, stateOfBirth=$stateOfBirth, nationality=$nationality, addresses=$addresses, tin=$tin)"
    }
}

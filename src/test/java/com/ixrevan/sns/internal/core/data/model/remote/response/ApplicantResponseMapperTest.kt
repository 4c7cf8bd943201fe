/*
 * Maps one remote applicant record through ApplicantResponseMapper's full and plain conversions
 * and compares the results with UserApiMapper's domain types. The full mapping keeps the secondary
 * id while the plain one drops it. Both fill the info from info together with fixedInfo.
 */
package com.ixrevan.sns.internal.core.data.model.remote.response

import com.ixrevan.sns.internal.core.data.model.DocumentType
import com.ixrevan.sns.internal.core.data.model.ReviewAnswerType
import com.ixrevan.sns.internal.core.data.model.ReviewRejectType
import com.ixrevan.sns.internal.core.data.model.ReviewStatusType
import com.ixrevan.sns.internal.core.data.model.UserApiMapper
import com.ixrevan.sns.internal.core.data.model.remote.RemoteMetadataItem
import com.ixrevan.sns.internal.core.data.model.remote.response.ApplicantResponse.Data
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApplicantResponseMapperTest {

    /**
     * Holds values in both info and fixedInfo, a metadata item with a null value and an address
     * with a non-string field, so each mapping rule checked below has input to act on.
     */
    private val applicant = Data.Applicant(
        id = "app-1",
        secondaryId = "sec-1",
        createdAt = "2024-05-01 10:00:00",
        requiredDocs = Data.RequiredDocsData(docSets = listOf(Data.DocSetData(type = "IDENTITY", subTypes = listOf("FRONT_SIDE")))),
        review = Data.ReviewData(attemptCount = 2, result = Data.ReviewResultData(clientComment = "blurred"), createdAt = 10L, reviewedAt = 20L),
        info = ApplicantInfo(firstName = "Ada", phone = "+441234", addresses = listOf(mapOf("town" to "Leeds", "flat" to 5))),
        fixedInfo = ApplicantInfo(country = "GBR"),
        metadata = listOf(RemoteMetadataItem("source", null))
    )

    @Test
    fun mapsAnApplicantResponse() {
        val mapped = ApplicantResponseMapper.toFullApplicant(applicant)
        assertEquals("sec-1", mapped.secondaryId)
        assertEquals(
            UserApiMapper.RequiredDocs.DocSet(DocumentType("IDENTITY"), listOf("FRONT_SIDE"), emptyList(), null, null, null, null, null, null),
            mapped.requiredDocs!!.docSets.single()
        )
        assertEquals(false, mapped.requiredDocs!!.enabled)
        assertEquals(
            UserApiMapper.Review(2, ReviewStatusType.Unknown, null, null,
                UserApiMapper.Review.ReviewResult(null, "blurred", ReviewAnswerType.Unknown, emptyList(), ReviewRejectType.Unknown), 10L, 20L, null),
            mapped.review
        )
        val info = mapped.info!!
        // Country comes from fixedInfo while name and phone come from info, so the two are merged
        // rather than one replacing the other.
        assertEquals("GBR", info.country)
        assertEquals("Ada", info.firstName)
        assertEquals("+441234", info.phone)
        // The flat entry, an Int, is dropped, leaving only the string value of the address.
        assertEquals(listOf(mapOf("town" to "Leeds")), info.addresses)
        // A null metadata value becomes an empty string.
        assertEquals(listOf(UserApiMapper.MetadataItem("source", "")), mapped.metadata)

        assertNull(ApplicantResponseMapper.toApplicant(applicant).secondaryId)
        // With info and metadata removed, fixedInfo alone still supplies the info, and metadata
        // stays null.
        val fixedOnly = ApplicantResponseMapper.toApplicant(applicant.copy(info = null, metadata = null))
        assertEquals("GBR", fixedOnly.info!!.country)
        assertNull(fixedOnly.metadata)
    }
}

/*
 * Round-trips values through DateSerializer and FlowActionTypeSerializer with
 * kotlinx.serialization's Json, checking both the encoded string and the decoded value.
 */
package com.ixrevan.sns.internal.core.data.serializer

import com.ixrevan.sns.core.data.model.FlowActionType
import java.util.Date
import java.util.TimeZone
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class SerializersTest {

    @Test
    fun dateSerializerRoundTripsInUtc() {
        val defaultZone = TimeZone.getDefault()
        // A non-UTC default zone shows the string is written in UTC rather than the device zone;
        // the finally block restores the default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val json = Json.encodeToString(DateSerializer.instance, Date(1_000L))
            // 1000 ms after the epoch is one second past midnight UTC, written with milliseconds
            // and a trailing Z.
            assertEquals("\"1970-01-01T00:00:01.000Z\"", json)
            assertEquals(Date(1_000L), Json.decodeFromString(DateSerializer.instance, json))
            val before = System.currentTimeMillis()
            val unparsable = Json.decodeFromString(DateSerializer.instance, "\"yesterday\"")
            // An unparsable string does not throw but decodes to a time no earlier than the moment
            // before decoding, that is, the current time.
            assertEquals(true, unparsable.time >= before)
        } finally {
            TimeZone.setDefault(defaultZone)
        }
    }

    @Test
    fun flowActionTypeSerializerRoundTrips() {
        val json = Json.encodeToString(FlowActionTypeSerializer.instance, FlowActionType("paymentMethod"))
        assertEquals("\"paymentMethod\"", json)
        assertEquals(FlowActionType("paymentMethod"), Json.decodeFromString(FlowActionTypeSerializer.instance, json))
    }
}

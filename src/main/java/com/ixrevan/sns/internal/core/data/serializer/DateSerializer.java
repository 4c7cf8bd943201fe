/*
 * Converts Date values to and from UTC strings with millisecond precision for
 * kotlinx.serialization, through one shared serializer instance and one shared SimpleDateFormat.
 * Serialization formats under a lock on the formatter. Deserialization parses under the same lock
 * and yields the current time when the text cannot be parsed.
 */
package com.ixrevan.sns.internal.core.data.serializer;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateSerializer implements KSerializer<Date> {

    public static final DateSerializer instance;

    public static final SerialDescriptor descriptor;

    public static final SimpleDateFormat dateFormat;

    static {
        DateSerializer dateSerializer = new DateSerializer();
        instance = dateSerializer;
        // Declared as a primitive STRING kind, so formats see a plain string field.
        descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("DateSerializer", PrimitiveKind.STRING.INSTANCE);
        // The 'Z' is a quoted literal, so the formatter is set to UTC: formatting and parsing
        // both use the zone that the 'Z' names.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void serialize(Encoder encoder, Date value) {
        String formatted;
        // SimpleDateFormat keeps mutable state while formatting and parsing, so every use locks
        // the shared formatter. For example, epoch 0 is written as 1970-01-01T00:00:00.000Z.
        synchronized (dateFormat) {
            formatted = dateFormat.format(value);
        }
        encoder.encodeString(formatted);
    }

    @Override
    public Date deserialize(Decoder decoder) {
        String text = decoder.decodeString();
        // Unparsable values fall back to the current date
        try {
            Date parse;
            synchronized (dateFormat) {
                parse = dateFormat.parse(text);
            }
            // A null parse result gets the same current-time fallback as the exception path below,
            // so callers cannot tell a fallback date from a parsed one.
            return parse == null ? new Date() : parse;
        } catch (Throwable unused) {
            return new Date();
        }
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }
}

package com.ixrevan.sns.internal.core.data.serializer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateSerializer implements i8.d_2<Date> {

    public static final DateSerializer instance;

    public static final k8.f_2 descriptor;

    public static final SimpleDateFormat dateFormat;

    static {
        DateSerializer dateSerializer = new DateSerializer();
        instance = dateSerializer;
        descriptor = k8.l_2.b("DateSerializer", k8.e_2.i_2.a);
        // The 'Z' is a quoted literal and no time zone is set, so formatting and parsing both use
        // the formatter's default zone.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    }

    @Override
    public void serialize(l8.f_2 encoder, Date value) {
        encoder.G(dateFormat.format(value));
    }

    @Override
    public Date deserialize(l8.e_2 decoder) {
        String text = decoder.B();
        // Unparsable values fall back to the current date
        try {
            Date parse = dateFormat.parse(text);
            return parse == null ? new Date() : parse;
        } catch (Throwable unused) {
            return new Date();
        }
    }

    @Override
    public k8.f_2 getDescriptor() {
        return descriptor;
    }
}

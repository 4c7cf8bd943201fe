/*
 * Checks a decimal InputFilter built with 5 and 3 by typing at the end of existing text. The
 * filter returns null to accept the typed text and an empty string to reject it, and it judges the
 * edit by the whole text that would result.
 */
package com.pribeza.finsamobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecimalInputFilterTest {

    private final DecimalInputFilter filter = new DecimalInputFilter(5, 3);

    /**
     * The typed text is the source, and dest's start and end are both the length of before, as
     * when the caret sits at the end.
     */
    private CharSequence type(String before, String typed) {
        return filter.filter(typed, 0, typed.length(), new SpannableString(before), before.length(), before.length());
    }

    @Test
    public void theEditIsJudgedByTheTextItWouldProduce() {
        assertNull(type("12", "3"));
        assertNull(type("12.", "5"));
        assertNull(type("12.55", "5"));
        // Rejected because the result would be 12.5555, while 12.555 above was accepted.
        assertEquals("", type("12.555", "5"));
        assertNull(type("1234", "5"));
        // Rejected because the result would be 123456, while 12345 was accepted.
        assertEquals("", type("12345", "6"));
        assertNull(type("", "."));
    }
}

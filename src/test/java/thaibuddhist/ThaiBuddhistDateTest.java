/*
 * Checks ThaiBuddhistDate against threetenbp's ISO LocalDate. The year is the ISO year plus 543,
 * and field changes and arithmetic come out as the same ISO dates. A date written and read back
 * through Java serialization is equal to the original.
 */
package thaibuddhist;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.threeten.bp.LocalDate;
import org.threeten.bp.chrono.ThaiBuddhistEra;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.ChronoUnit;

public class ThaiBuddhistDateTest {

    @Test
    public void convertsToAndFromIsoAndDoesItsArithmetic() throws Exception {
        ThaiBuddhistDate date = new ThaiBuddhistDate(LocalDate.of(2024, 1, 31));
        // 2024 + 543 = 2567, in the BE era.
        assertEquals(2567, date.get(ChronoField.YEAR));
        assertEquals(ThaiBuddhistEra.BE, date.getEra());
        assertEquals(LocalDate.of(2024, 1, 31), LocalDate.from(date));

        assertEquals(LocalDate.of(2024, 2, 1), LocalDate.from(date.plus(1, ChronoUnit.DAYS)));
        assertEquals(LocalDate.of(2024, 2, 7), LocalDate.from(date.plus(1, ChronoUnit.WEEKS)));
        // January 31 plus one month is clamped to February 29, because 2024 is a leap year.
        ThaiBuddhistDate leapFebruary = date.plus(1, ChronoUnit.MONTHS);
        assertEquals(LocalDate.of(2024, 2, 29), LocalDate.from(leapFebruary));
        assertEquals(29, leapFebruary.lengthOfMonth());
        assertEquals(LocalDate.of(2023, 1, 31), LocalDate.from(date.minus(1, ChronoUnit.YEARS)));
        // Buddhist year 2484 − 543 = 1941, with the same month and day.
        assertEquals(LocalDate.of(1941, 1, 31), LocalDate.from(date.with(ChronoField.YEAR, 2484)));
        // From January 31 to February 29 is 29 days.
        assertEquals(29, date.until(leapFebruary, ChronoUnit.DAYS));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(date);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(date, in.readObject());
        }
    }

    @Test
    public void yearOfEraCountsBackwardsBeforeTheBuddhistEra() {
        // ISO year −544 is Buddhist year −1. Before the era, the year of era is 1 − year = 2, and
        // ERA is 0.
        ThaiBuddhistDate beforeEra = new ThaiBuddhistDate(LocalDate.of(-544, 6, 1));
        assertEquals(-1, beforeEra.get(ChronoField.YEAR));
        assertEquals(2, beforeEra.get(ChronoField.YEAR_OF_ERA));
        assertEquals(0, beforeEra.get(ChronoField.ERA));
        // Setting ERA to 0 keeps the year of era at 2567 and turns the year into 1 − 2567 = −2566.
        ThaiBuddhistDate flipped = new ThaiBuddhistDate(LocalDate.of(2024, 6, 1)).with(ChronoField.ERA, 0);
        assertEquals(2567, flipped.get(ChronoField.YEAR_OF_ERA));
        assertEquals(-2566, flipped.get(ChronoField.YEAR));
    }
}

package thaibuddhist;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.chrono.ChronoLocalDate;
import org.threeten.bp.chrono.ChronoLocalDateTime;
import org.threeten.bp.chrono.ThaiBuddhistChronology;
import org.threeten.bp.chrono.ThaiBuddhistEra;
import org.threeten.bp.jdk8.Jdk8Methods;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.TemporalAdjuster;
import org.threeten.bp.temporal.TemporalField;
import org.threeten.bp.temporal.TemporalQuery;
import org.threeten.bp.temporal.TemporalUnit;
import org.threeten.bp.temporal.UnsupportedTemporalTypeException;
import org.threeten.bp.temporal.ValueRange;

/**
 * A date in the Thai Buddhist calendar system.
 * <p>
 * This date operates using the {@linkplain ThaiBuddhistChronology Thai Buddhist calendar}.
 * Dates are aligned such that {@code 2484-01-01 (Buddhist)} is {@code 1941-01-01 (ISO)}.
 *
 * <p>Specification for implementors:
 * This class is immutable and thread-safe.
 */
public final class ThaiBuddhistDate
        extends ChronoLocalDateImpl<ThaiBuddhistDate>
        implements Serializable {

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = -8722293800195731463L;

    /**
     * The underlying date.
     */
    private final LocalDate isoDate;

    //-----------------------------------------------------------------------

    ThaiBuddhistDate(LocalDate isoDate) {
        // A null ISO date is rejected here, so every other method can read isoDate without a
        // check.
        Jdk8Methods.requireNonNull(isoDate, "date");
        this.isoDate = isoDate;
    }

    /**
     * Returns a {@code long} representing the proleptic month.
     *
     * @return the proleptic month, counted as Buddhist year * 12 + month - 1
     */
    private long proleptic() {
        // Uses the Buddhist year, not the ISO year. For example, ISO 2024-03 is Buddhist year
        // 2567, so the value is 2567 * 12 + 3 - 1 = 30806.
        return (buddhistYear() * 12L + isoDate.getMonthValue() - 1);
    }

    /**
     * Gets the Buddhist year for the date, which runs 543 years ahead of the ISO year.
     *
     * @return the Buddhist year
     */
    private int buddhistYear() {
        // Only the year is shifted; month and day match ISO exactly. For example, ISO 1941 gives
        // 2484.
        return isoDate.getYear() + 543;
    }

    /**
     * The read order (int year, then month byte, then day byte) must match writeExternal. The year
     * read here is the Buddhist year, not the ISO year.
     */
    static ChronoLocalDate read(DataInput in) throws IOException {
        int year = in.readInt();
        int month = in.readByte();
        int dayOfMonth = in.readByte();
        return ThaiBuddhistChronology.INSTANCE.date(year, month, dayOfMonth);
    }

    /**
     * Returns a copy of this date with the specified ISO date.
     *
     * @param newDate the new date, not null
     * @return the date, not null
     */
    private ThaiBuddhistDate withDate(LocalDate newDate) {
        // Returns this when the result is unchanged, so no-op adjustments allocate nothing.
        return (newDate.equals(this.isoDate) ? this : new ThaiBuddhistDate(newDate));
    }

    /**
     * Writes the object using a dedicated serialized form.
     *
     * @return the dedicated form of the object
     */
    private Object writeReplace() {
        // The byte tag identifies this type within SerialForm, so changing it changes the
        // serialized form.
        return new SerialForm((byte) 7, this);
    }

    /**
     * {@inheritDoc}
     *
     * @return the Thai Buddhist chronology
     */
    @Override
    public ThaiBuddhistChronology getChronology() {
        return ThaiBuddhistChronology.INSTANCE;
    }

    /**
     * {@inheritDoc}
     *
     * @return the ERA applicable at this date
     */
    @Override
    public ThaiBuddhistEra getEra() {
        return (ThaiBuddhistEra) super.getEra();
    }

    //-----------------------------------------------------------------------
    /**
     * Returns a copy of this {@code ThaiBuddhistDate} with the amount subtracted in a unit.
     *
     * @param amount  the amount of the unit to subtract from the result, may be negative
     * @param unit  the unit of the amount, not null
     * @return a {@code ThaiBuddhistDate} based on this date with the amount subtracted in the unit, not null
     */
    @Override
    public ThaiBuddhistDate minus(long amount, TemporalUnit unit) {
        return (ThaiBuddhistDate) super.minus(amount, unit);
    }

    @Override
    public ThaiBuddhistDate plus(long amount, TemporalUnit unit) {
        return (ThaiBuddhistDate) super.plus(amount, unit);
    }

    /**
     * Returns an adjusted copy of this {@code ThaiBuddhistDate}.
     *
     * @param adjuster  the adjuster to use, not null
     * @return a {@code ThaiBuddhistDate} based on {@code this} with the adjustment made, not null
     */
    @Override
    public ThaiBuddhistDate with(TemporalAdjuster adjuster) {
        return (ThaiBuddhistDate) super.with(adjuster);
    }

    @Override
    ThaiBuddhistDate plusYears(long yearsToAdd) {
        return withDate(isoDate.plusYears(yearsToAdd));
    }

    @Override
    ThaiBuddhistDate plusMonths(long monthsToAdd) {
        return withDate(isoDate.plusMonths(monthsToAdd));
    }

    @Override
    ThaiBuddhistDate plusWeeks(long weeksToAdd) {
        return withDate(isoDate.plusWeeks(weeksToAdd));
    }


    @Override
    public <R> R query(TemporalQuery<R> query) {
        return super.query(query);
    }

    @Override
    public ThaiBuddhistDate with(TemporalField field, long newValue) {
        if (field instanceof ChronoField) {
            ChronoField f = (ChronoField) field;
            // Returns early when the value is unchanged. Because of that, a different ERA value
            // below always means the era flips.
            if (getLong(f) == newValue) {  // getLong() validates for supported fields
                return this;
            }
            switch (f) {
                case YEAR_OF_ERA:
                case YEAR:
                case ERA: {
                    int nvalue = getChronology().range(f).checkValidIntValue(newValue, f);
                    switch (f) {
                        case YEAR_OF_ERA:
                            LocalDate resDate = isoDate;
                            // The current era is kept. In the Buddhist era the value is the year
                            // itself. Before it, year-of-era counts backwards, so the Buddhist
                            // year is 1 - nvalue. For example, 2567 in the Buddhist era gives ISO
                            // 2024.
                            int year = (buddhistYear() >= 1 ? nvalue : 1 - nvalue) - 543;
                            return withDate(resDate.withYear(year));
                        case YEAR:
                            // The int cast is safe because checkValidIntValue above has already
                            // accepted newValue.
                            return withDate(isoDate.withYear((int) newValue - 543));
                        case ERA:
                            // Maps Buddhist year y to 1 - y, which keeps the year-of-era. For
                            // example, 2567 becomes -2566, whose year-of-era is again 2567.
                            return withDate(isoDate.withYear((int) (1 - (buddhistYear())) - 543));
                    }
                    return withDate(isoDate.with(field, newValue));
                }
                case PROLEPTIC_MONTH:
                    getChronology().range(f).checkValidValue(newValue, f);
                    // Moves by the difference in proleptic months, so the day-of-month follows the
                    // ISO plusMonths rules.
                    return plusMonths(newValue - proleptic());
            }
            // Month and day fields are the same as ISO, so they can be handed to the ISO date.
            return withDate(isoDate.with(field, newValue));
        }
        return field.adjustInto(this, newValue);
    }

    //-----------------------------------------------------------------------
    /**
     * Writes the year, month and day of this date to the stream.
     *
     * @param out  the data stream to write to, not null
     */
    void writeExternal(DataOutput out) throws IOException {
        // Writes the Buddhist year, as read expects. Month (1-12) and day (1-31) each fit in a
        // byte.
        out.writeInt(get(ChronoField.YEAR));
        out.writeByte(get(ChronoField.MONTH_OF_YEAR));
        out.writeByte(get(ChronoField.DAY_OF_MONTH));
    }

    /**
     * Compares this date to another date.
     * <p>
     * Only objects of type {@code ThaiBuddhistDate} are compared, other types return false.
     *
     * @param obj  the object to check, null returns false
     * @return true if this is equal to the other date
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ThaiBuddhistDate) {
            ThaiBuddhistDate otherDate = (ThaiBuddhistDate) obj;
            return this.isoDate.equals(otherDate.isoDate);
        }
        return false;
    }

    /**
     * A hash code for this date.
     *
     * @return a suitable hash code based only on the Chronology and the date
     */
    @Override
    public int hashCode() {
        return getChronology().getId().hashCode() ^ isoDate.hashCode();
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the range of valid values for the specified field.
     * <p>
     * Unsupported {@code ChronoField} instances throw an {@code UnsupportedTemporalTypeException}.
     * For a field that is not a {@code ChronoField}, the range is obtained from
     * {@code TemporalField.rangeRefinedBy(TemporalAccessor)} with {@code this} as the argument.
     *
     * @param field  the field to query the range for, not null
     * @return the range of valid values for the field, not null
     * @throws UnsupportedTemporalTypeException if the range for the field cannot be obtained
     */
    @Override
    public ValueRange range(TemporalField field) {
        if (field instanceof ChronoField) {
            if (isSupported(field)) {
                ChronoField f = (ChronoField) field;
                switch (f) {
                    case DAY_OF_MONTH:
                    case DAY_OF_YEAR:
                    case ALIGNED_WEEK_OF_MONTH:
                        return isoDate.range(f);
                    case YEAR_OF_ERA: {
                        ValueRange range = ChronoField.YEAR.range();
                        // Derived from the ISO YEAR range shifted by 543. The before-era range
                        // counts backwards from Buddhist year 0.
                        long max = (buddhistYear() <= 0 ? -(range.getMinimum() + 543) + 1 : 543 + range.getMaximum());
                        return ValueRange.of(1, max);
                    }
                }
                return getChronology().range(f);
            }
            throw new UnsupportedTemporalTypeException("Unsupported field: " + field);
        }
        return field.rangeRefinedBy(this);
    }

    @Override
    public long getLong(TemporalField field) {
        if (field instanceof ChronoField) {
            switch ((ChronoField) field) {
                case YEAR_OF_ERA: {
                    int year = buddhistYear();
                    // Before the era, year 0 is year-of-era 1 and -1 is 2.
                    return (year >= 1 ? year : 1 - year);
                }
                case PROLEPTIC_MONTH:
                    return proleptic();
                case YEAR:
                    return buddhistYear();
                case ERA:
                    return (buddhistYear() >= 1 ? 1 : 0);
            }
            // Fields not listed above are the same as ISO, because only the year is shifted.
            return isoDate.getLong(field);
        }
        return field.getFrom(this);
    }

    //-----------------------------------------------------------------------
    @Override
    public long toEpochDay() {
        return isoDate.toEpochDay();
    }

    //-----------------------------------------------------------------------
    @Override
    public final ChronoLocalDateTime<ThaiBuddhistDate> atTime(LocalTime localTime) {
        return (ChronoLocalDateTime<ThaiBuddhistDate>) super.atTime(localTime);
    }

}

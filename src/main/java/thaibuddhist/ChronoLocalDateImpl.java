/*
 * Gives a chronology date the unit arithmetic that ChronoLocalDate leaves to subclasses. plus maps
 * each supported ChronoUnit onto plusDays, plusWeeks, plusMonths, plusYears or the ERA field, so a
 * subclass only has to supply the year, month and week steps. plusDays works through the epoch
 * day. Unit types that are not ChronoUnit do their own adding through addTo. Both until methods
 * compute on the ISO LocalDate of the same day.
 */
package thaibuddhist;

import java.io.Serializable;

import org.threeten.bp.LocalDate;
import org.threeten.bp.chrono.ChronoLocalDate;
import org.threeten.bp.chrono.ChronoPeriod;
import org.threeten.bp.jdk8.Jdk8Methods;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.ChronoUnit;
import org.threeten.bp.temporal.Temporal;
import org.threeten.bp.temporal.TemporalUnit;
import org.threeten.bp.temporal.UnsupportedTemporalTypeException;

/**
 * The base of ThaiBuddhistDate in place of threetenbp's ChronoDateImpl, which that library keeps
 * package-private: unit arithmetic runs through plusDays, plusWeeks, plusMonths and plusYears.
 */
abstract class ChronoLocalDateImpl<D extends ChronoLocalDate> extends ChronoLocalDate implements Serializable {

    private static final long serialVersionUID = 6282433883239719096L;

    @Override
    @SuppressWarnings("unchecked")
    public D plus(long amountToAdd, TemporalUnit unit) {
        if (unit instanceof ChronoUnit) {
            switch ((ChronoUnit) unit) {
                case DAYS: return plusDays(amountToAdd);
                case WEEKS: return plusWeeks(amountToAdd);
                case MONTHS: return plusMonths(amountToAdd);
                case YEARS: return plusYears(amountToAdd);
                // Larger units become years with overflow checks: 3 decades becomes plusYears(30),
                // and a product beyond the long range throws ArithmeticException.
                case DECADES: return plusYears(Jdk8Methods.safeMultiply(amountToAdd, 10));
                case CENTURIES: return plusYears(Jdk8Methods.safeMultiply(amountToAdd, 100));
                case MILLENNIA: return plusYears(Jdk8Methods.safeMultiply(amountToAdd, 1000));
                // Eras change the ERA field itself: the current era value plus the amount is
                // passed to with.
                case ERAS: return (D) with(ChronoField.ERA, Jdk8Methods.safeAdd(getLong(ChronoField.ERA), amountToAdd));
                // Time units such as HOURS, and FOREVER, end here and throw.
                default: throw new UnsupportedTemporalTypeException(unit + " not valid for chronology " + getChronology().getId());
            }
        }
        // A unit from outside ChronoUnit receives this date and does its own adding.
        return (D) unit.addTo(this, amountToAdd);
    }

    abstract D plusYears(long yearsToAdd);

    abstract D plusMonths(long monthsToAdd);

    abstract D plusWeeks(long weeksToAdd);

    @SuppressWarnings("unchecked")
    D plusDays(long daysToAdd) {
        // Going through the epoch day avoids any month or year lengths. One day past epoch day 0
        // is the day after 1970-01-01 in whatever chronology this date uses.
        return (D) with(ChronoField.EPOCH_DAY, Jdk8Methods.safeAdd(toEpochDay(), daysToAdd));
    }

    @Override
    public int lengthOfMonth() {
        // Read from the DAY_OF_MONTH range of this date's month, so a month of 29 days gives 29.
        return (int) range(ChronoField.DAY_OF_MONTH).getMaximum();
    }

    @Override
    public ChronoPeriod until(ChronoLocalDate endDate) {
        // Both until methods convert this date to ISO, so the result is counted in ISO years,
        // months and days, not in this chronology's.
        return LocalDate.from(this).until(endDate);
    }

    @Override
    public long until(Temporal endExclusive, TemporalUnit unit) {
        return LocalDate.from(this).until(endExclusive, unit);
    }
}

/*
 * MonthTE variants that anchor at DateUtils.GetMinDate with a first argument of 1, and compare by
 * their day and interval fields.
 */
package mivoro.events.schedulewidget;

public class DayInMonthTE extends MonthTE {


    public DayInMonthTE(DayOfWeekEnum dayOfWeek) {
        super(1, DateUtils.GetMinDate(), dayOfWeek);
    }

    public DayInMonthTE(int dayOfWeek) {
        super(1, DateUtils.GetMinDate(), dayOfWeek);
    }

    public DayInMonthTE(DayOfWeekEnum dayOfWeek, MonthlyIntervalEnum monthlyInterval) {
        super(1, DateUtils.GetMinDate(), dayOfWeek, monthlyInterval);
    }


    /**
     * Two instances are equal when both the monthly interval and the day of week match; the anchor
     * date plays no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DayInMonthTE))
            return false;

        DayInMonthTE rhs = (DayInMonthTE) obj;
        if (rhs == null)
            return false;

        return (_monthlyInterval == rhs._monthlyInterval && _dayOfWeek == rhs._dayOfWeek);

    }

    /**
     * XORs the same two fields equals compares, so equal instances always share a hash.
     */
    @Override
    public int hashCode() {
        return _monthlyInterval ^ _dayOfWeek;
    }
}

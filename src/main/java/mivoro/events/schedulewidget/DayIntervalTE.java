/*
 * Matches every Nth calendar day counted from a first date, ignoring the time of day after the
 * start check.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class DayIntervalTE extends TemporalExpression {

    private int _dayIntervals;
    private DateTime _firstDateTime;

    public DayIntervalTE(int dayIntervals, DateTime firstDateTime) {
        _dayIntervals = dayIntervals;
        _firstDateTime = firstDateTime;
    }

    @Override
    public boolean includes(DateTime dt) {
        // Instant comparison, so a time earlier on the first day is rejected even though it is day
        // 0.
        if (dt.isBefore(_firstDateTime))
        {
            return false;
        }
        int diffDays = DateUtils.getUnsignedDiffInDays(dt, _firstDateTime);
        // Example: interval 3 from Jan 1 matches Jan 1, 4 and 7; an interval of 0 throws
        // ArithmeticException here.
        diffDays = diffDays % _dayIntervals;
        boolean isInterval = (diffDays == 0);
        return isInterval;
    }
}

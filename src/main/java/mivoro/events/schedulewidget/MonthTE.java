/*
 * A month-based temporal expression that Schedule builds for monthly and quarterly events.
 * includes rejects dates before the anchor, then checks the month distance, then tests either the
 * fixed day of month or the weekday and week-of-month pair through TEHelpers. Every constructor
 * chains to the int one, which resets _monthlyInterval and _dayOfMonth, so the others can set
 * those fields only after the chained call.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

/**
 * Matches dates in every monthIntervals-th month counted from the first date's month, on or after
 * the first date, either on a weekday (in one week of the month, or in any week) or on a day of
 * the month.
 */
public class MonthTE extends TemporalExpression {

    int _monthIntervals;
    DateTime _firstDateTime;
    int _dayOfWeek;       // TEHelpers.getDayOfWeekValue numbering, Sunday 0; -1 matches no day
    int _monthlyInterval; // TEHelpers.getMonthlyIntervalValue numbering; 0 is any week
    int _dayOfMonth;      // above 0, the day of month to match instead of a weekday

    /**
     * Matches the first date's day of month; in shorter months, their last day instead.
     */
    public MonthTE(int monthIntervals, DateTime firstDateTime) {
        this(monthIntervals, firstDateTime, -1);
        // Set after the chained call because that constructor zeroes _dayOfMonth; a positive value
        // makes includes ignore _dayOfWeek, which stays -1 here.
        _dayOfMonth = DateUtils.getDay(firstDateTime);
    }

    /**
     * Matches the weekday in every week of the month.
     */
    public MonthTE(int monthIntervals, DateTime firstDateTime, DayOfWeekEnum dayOfWeek) {
        this(monthIntervals, firstDateTime, TEHelpers.getDayOfWeekValue(dayOfWeek));
    }

    /**
     * dayOfWeek uses TEHelpers.getDayOfWeekValue's numbering (Sunday 0 to Saturday 6).
     */
    public MonthTE(int monthIntervals, DateTime firstDateTime, int dayOfWeek) {
        // An interval below 1 would make the month check a modulo by zero, so it becomes 1.
        _monthIntervals = (monthIntervals < 1) ? 1 : monthIntervals;
        _firstDateTime = firstDateTime;
        _dayOfWeek = dayOfWeek;
        _monthlyInterval = 0;
        _dayOfMonth = 0;
    }

    /**
     * Matches the weekday in one week of the month, e.g. the second Tuesday or the last Friday.
     */
    public MonthTE(int monthIntervals, DateTime firstDateTime, DayOfWeekEnum dayOfWeek, MonthlyIntervalEnum monthlyInterval) {
        this(monthIntervals, firstDateTime, TEHelpers.getDayOfWeekValue(dayOfWeek));
        _monthlyInterval = TEHelpers.getMonthlyIntervalValue(monthlyInterval);
    }

    @Override
    public boolean includes(DateTime dt) {
        if (dt.isBefore(_firstDateTime))
            return false;

        // Months are counted as year*12+month on both sides, so the day of month plays no part:
        // anchor 31 Jan 2024 and dt 1 Mar 2024 give 2, which passes an interval of 2.
        int months = (DateUtils.getYear(dt) * 12 + DateUtils.getMonth(dt))
                - (DateUtils.getYear(_firstDateTime) * 12 + DateUtils.getMonth(_firstDateTime));
        if (months % _monthIntervals != 0)
            return false;

        if (_dayOfMonth > 0) {
            int lastDay = DateUtils.daysInMonth(DateUtils.getYear(dt), DateUtils.getMonth(dt));
            // Clamps to the month's length, so a day-31 anchor matches 30 April and 29 February in
            // a leap year.
            return DateUtils.getDay(dt) == Math.min(_dayOfMonth, lastDay);
        }

        return TEHelpers.dayOfWeekMatches(dt, _dayOfWeek) && TEHelpers.weekMatches(dt, _monthlyInterval);
    }
}

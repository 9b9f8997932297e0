/*
 * Yearly rule that Schedule builds from the start date's year, month and day. includes tests the
 * year distance first, then the month, then the clamped day.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

/**
 * Matches the month and day in every yearIntervals-th year from eventStartYear on; a day past the
 * month's end (29 February) falls on the month's last day in shorter years.
 */
public class YearTE extends TemporalExpression {

    private int _yearIntervals;
    private int _eventStartYear;
    private int _month;
    private int _day;

    public YearTE(int yearIntervals, int eventStartYear, int month, int day) {
        // An interval below 1 would make the year check a modulo by zero, so it becomes 1.
        _yearIntervals = (yearIntervals < 1) ? 1 : yearIntervals;
        _eventStartYear = eventStartYear;
        _month = month;
        _day = day;
    }

    @Override
    public boolean includes(DateTime dt) {
        int year = DateUtils.getYear(dt);
        // Years before the start never match, which also keeps the modulo away from negative
        // differences.
        if (year < _eventStartYear || (year - _eventStartYear) % _yearIntervals != 0)
            return false;

        if (DateUtils.getMonth(dt) != _month)
            return false;

        // E.g. a start of 29 Feb 2024 with interval 1 matches 28 February in 2025 and 29 February
        // in 2028.
        return DateUtils.getDay(dt) == Math.min(_day, DateUtils.daysInMonth(year, _month));
    }
}

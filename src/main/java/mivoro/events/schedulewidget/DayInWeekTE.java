/*
 * Matches one weekday in every Nth week, counting weeks from the Sunday-started week that holds
 * the first date. includes rejects dates before the first date, then needs both the week test and
 * the day test to pass. Weeks begin on Sunday via startOfWeek, which keeps the time of day.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class DayInWeekTE extends TemporalExpression {

    private DayOfWeekEnum _dayOfWeek; // indicates which day of the week is to match
    /**
     * Sunday on or before the first date, at the same time of day, fixed at construction.
     */
    private DateTime _firstDayOfWeek; // a date which specifies when the week occurrences start
    /**
     * Every Nth week matches; 0 makes weekCount % 0.0 NaN, so no week matches and nothing throws.
     */
    private int _weeklyIntervals;
    private DateTime _firstDateTime;

    public DayInWeekTE(DayOfWeekEnum dayOfWeek, DateTime firstDateTime, int weeklyIntervals) {
        _dayOfWeek = dayOfWeek;
        _firstDayOfWeek = startOfWeek(firstDateTime, DayOfWeek.Sunday);
        _weeklyIntervals = weeklyIntervals;
        _firstDateTime = firstDateTime;
    }

    @Override
    public boolean includes(DateTime dt) {
        // Compared as instants, so an earlier time on the first day is rejected.
        if (dt.isBefore(_firstDateTime))
            return false;


        boolean weekMatches = weekMatches(dt);
        boolean dayMatches = dayMatches(dt);

        return weekMatches && dayMatches;
    }

    protected boolean dayMatches(DateTime dt) {

        // True only when the stored value is the flag for the date's own weekday; None never
        // matches.
        switch (DateUtils.getDayOfWeekEnum(dt)) {
            case Sunday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Sun.getNumericType());
            case Monday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Mon.getNumericType());
            case Tuesday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Tue.getNumericType());
            case Wednesday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Wed.getNumericType());
            case Thursday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Thu.getNumericType());
            case Friday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Fri.getNumericType());
            case Saturday:
                return !(_dayOfWeek.getNumericType() != DayOfWeekEnum.Sat.getNumericType());
            default:
                return false;
        }

    }

    protected boolean weekMatches(DateTime dt) {
        // Ensure the date falls on the week
        DateTime thisWeekStart = this.startOfWeek(dt, DayOfWeek.Sunday);


        // Whole weeks between the two Sundays, by integer division; since both share a time of
        // day, the gap is a multiple of 7.
        int dateInteger = DateUtils.getUnsignedDiffInDays(thisWeekStart, _firstDayOfWeek) / 7;
        double weekCount = Math.round(dateInteger);

        double weekInterval = _weeklyIntervals;
        // Example: first date Wed 3 Jan 2024 gives Sunday 31 Dec 2023; with interval 2, Sun 14 Jan
        // is 14 days on, so 2 weeks, 2 % 2 = 0, a match.
        boolean isWeek = ((weekCount % weekInterval) == 0.0);

        if (!isWeek)
            return false;

        DateTime thisWeekEnd = DateUtils.addDay(thisWeekStart, 7);

        // Inclusive at both ends, with the end seven days after thisWeekStart.
        return (dt.isAfter(thisWeekStart) || dt.equals(thisWeekStart))
                && (dt.isBefore(thisWeekEnd) || dt.equals(thisWeekEnd));
    }


    /**
     * Moves startDate back 0 to 6 days, to the latest dayOfWeek on or before it; the time of day
     * is kept.
     */
    protected DateTime startOfWeek(DateTime startDate, DayOfWeek dayOfWeek) {
        int startDOW = DateUtils.getDayOfWeek(startDate) % 7 + 1; // Joda Monday=1 to DayOfWeek's Sunday=1
        int startDOWEnum = (int)dayOfWeek.getNumericType();
        // startDOW and the target share the Sunday = 1 numbering, so their difference is how many
        // days to step back.
        int diff = (startDOW - startDOWEnum);

        // Wraps a negative gap into 0 to 6: Monday (2) with target Saturday (7) gives -5 + 7 = 2,
        // stepping back to Saturday.
        if (diff < 0) {
            diff += 7;
        }

        return DateUtils.addDay(startDate, diff * -1);
    }
}

/*
 * Turns an Event into one TemporalExpression at construction, then scans a requested range day by
 * day and asks that expression about each day. buildExpression picks the expressions by frequency:
 * a single date, the daily builders, weekday expressions with an optional week interval, month
 * expressions for monthly and quarterly events, or a YearTE. The Event is read only while
 * building, so changes made to it after construction reach neither the expression nor the stored
 * start and end days.
 */
package mivoro.events.schedulewidget;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Expands an Event into the dates it falls on. Dates are compared as calendar days: each event
 * date counts as the day it names in its own zone, and the expressions are evaluated at UTC
 * midnight so day and week counts never meet a daylight-saving shift.
 */
public class Schedule {

    private Event _event;
    private LocalDate _firstDate; // null when the event has no start limit
    private LocalDate _lastDate;  // null when the event has no end limit
    private TemporalExpression _expression;

    public Schedule(Event evt) {
        _event = evt;
        _firstDate = (evt.startDateTime == null) ? null : evt.startDateTime.toLocalDate();
        _lastDate = (evt.endDateTime == null) ? null : evt.endDateTime.toLocalDate();
        _expression = buildExpression();
    }

    /**
     * The days from the range's start day to its end day, both included, ascending, that lie
     * within the event's start and end days and that its frequency includes. Each is returned at
     * the start of the day in the zone of the range's start.
     */
    public List<DateTime> occurrences(DateRange during) {
        List<DateTime> result = new ArrayList<DateTime>();
        if (during == null || during.startDateTime == null || during.endDateTime == null)
            return result;

        // Returned dates take the zone of the range's start, even when the range's end is in
        // another zone.
        DateTimeZone zone = during.startDateTime.getZone();
        LocalDate lastDay = during.endDateTime.toLocalDate();
        // The scan is clipped to the event's own bounds; when they leave no overlap, day starts
        // after lastDay and the loop gives an empty list.
        if (_lastDate != null && _lastDate.isBefore(lastDay))
            lastDay = _lastDate;

        LocalDate day = during.startDateTime.toLocalDate();
        if (_firstDate != null && _firstDate.isAfter(day))
            day = _firstDate;

        // One includes call per day, so a year-long range makes 365 or 366 calls however sparse
        // the event is.
        for (; !day.isAfter(lastDay); day = day.plusDays(1)) {
            // The anchors were built with utcMidnight, so the tested date must be UTC midnight too
            // for day and month counts to line up; only the added value uses the caller's zone.
            if (_expression.includes(day.toDateTimeAtStartOfDay(DateTimeZone.UTC)))
                result.add(day.toDateTimeAtStartOfDay(zone));
        }
        return result;
    }

    private TemporalExpression buildExpression() {
        UnionTE result = new UnionTE();
        FrequencyTypeEnum frequency = _event.getFrequencyTypeOptions();
        // An empty union includes no date, so an unmatched frequency yields an empty list instead
        // of throwing.
        if (frequency == null)
            return result;

        DateTime first = utcMidnight(_event.startDateTime);
        // Only the monthly, quarterly and yearly cases use interval; the weekly cases read
        // repeatInterval directly in addWeekly.
        int interval = (_event.repeatInterval > 0) ? _event.repeatInterval : 1;

        switch (frequency) {
            case None:
                if (_event.oneTimeOnlyEventDate != null)
                    result.add(new DateTE(utcMidnight(_event.oneTimeOnlyEventDate)));
                break;
            case Daily:
                // With no start date the plain daily builder is used, and repeatInterval is not
                // passed on.
                if (first == null)
                    return new DailyEventBuilder().create();
                // A copy, so the builder's defaulting of repeatInterval leaves the caller's Event alone.
                Event daily = new Event();
                daily.repeatInterval = _event.repeatInterval;
                daily.startDateTime = first;
                return new DailyEventWithFirstDateTimeBuilder(daily).create();
            case Weekly:
                EnumSet<DayOfWeekEnum> days = weekdays(_event.daysOfWeek);
                // With no day flagged the event repeats on its start day's weekday.
                if (days.isEmpty() && first != null)
                    days.add(DayOfWeekEnum.values()[DateUtils.getDayOfWeek(first) % 7 + 1]);
                addWeekly(result, days, first);
                break;
            case EveryWeekDay:
                addWeekly(result, EnumSet.range(DayOfWeekEnum.Mon, DayOfWeekEnum.Fri), first);
                break;
            case EveryMonWedFri:
                addWeekly(result, EnumSet.of(DayOfWeekEnum.Mon, DayOfWeekEnum.Wed, DayOfWeekEnum.Fri), first);
                break;
            case EveryTuTh:
                addWeekly(result, EnumSet.of(DayOfWeekEnum.Tue, DayOfWeekEnum.Thu), first);
                break;
            case Monthly:
                addMonthly(result, interval, first);
                break;
            case Quarterly:
                // A quarter is three months, so an interval of 2 gives every sixth month from the
                // start.
                addMonthly(result, 3 * interval, first);
                break;
            case Yearly:
                // Without a start date a yearly event has no anchor, so the union stays empty and
                // matches nothing.
                if (first != null)
                    result.add(new YearTE(interval, DateUtils.getYear(first), DateUtils.getMonth(first), DateUtils.getDay(first)));
                break;
        }
        return result;
    }

    /**
     * Each day every week, or every repeatInterval-th week from the start day's week when both
     * are set.
     */
    private void addWeekly(UnionTE result, EnumSet<DayOfWeekEnum> days, DateTime first) {
        for (DayOfWeekEnum day : days) {
            // repeatInterval is read raw here, so 0 or less, like a missing start, gives a plain
            // DayOfWeekTE that matches that day in every week.
            if (_event.repeatInterval > 0 && first != null)
                result.add(new DayInWeekTE(day, first, _event.repeatInterval));
            else
                result.add(new DayOfWeekTE(day));
        }
    }

    /**
     * Every monthStep-th month from the start day's month: each flagged day in each flagged week
     * of the month (any week when none is flagged), or the start day's day of month when no day
     * is flagged.
     */
    private void addMonthly(UnionTE result, int monthStep, DateTime first) {
        EnumSet<DayOfWeekEnum> days = weekdays(_event.daysOfWeek);
        if (days.isEmpty()) {
            // With no flagged day and no start there is no day of month to repeat, so nothing is
            // added.
            if (first != null)
                result.add(new MonthTE(monthStep, first));
            return;
        }

        // Weekday rules still need a first month to count from; without a start they count from
        // DateUtils.GetMinDate's day.
        DateTime anchor = (first != null) ? first : utcMidnight(DateUtils.GetMinDate());
        EnumSet<MonthlyIntervalEnum> weeks = MonthlyIntervalEnum.getStatusFlags(_event.monthlyInterval);
        for (DayOfWeekEnum day : days) {
            // An empty week set means any week, so one MonthTE per day; otherwise one per day and
            // week pair, e.g. Mon and Fri with First and Last give four.
            if (weeks.isEmpty())
                result.add(new MonthTE(monthStep, anchor, day));
            for (MonthlyIntervalEnum week : weeks)
                result.add(new MonthTE(monthStep, anchor, day, week));
        }
    }

    /**
     * The flagged days without None.
     */
    private static EnumSet<DayOfWeekEnum> weekdays(int daysOfWeek) {
        EnumSet<DayOfWeekEnum> days = DayOfWeekEnum.getStatusFlags(daysOfWeek);
        // None is dropped so a stray None bit never becomes an expression for the -1 weekday,
        // which matches no date.
        days.remove(DayOfWeekEnum.None);
        return days;
    }

    /**
     * Midnight UTC of the calendar day dt names in its own zone.
     */
    private static DateTime utcMidnight(DateTime dt) {
        // toLocalDate reads the date in dt's own zone, so 23:30 on the 5th at UTC-5 stays the 5th
        // even though that instant is the 6th in UTC.
        return (dt == null) ? null : dt.toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC);
    }
}

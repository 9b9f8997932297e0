/*
 * Builds Joda DateTime values at midnight and Events through small helpers. Each temporal
 * expression's includes answer is checked directly, and Schedule.occurrences is checked for the
 * days an event yields within a DateRange. Occurrences are compared as ISO date strings, so the
 * time of day of each result is not checked. AnniversaryTE is checked against the year read from
 * the clock; every other case uses fixed dates.
 */
package mivoro.events.schedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * The schedule engine's rules: which days each temporal expression includes, the weekday flags,
 * the bounds of a range, and the days an event of each frequency falls on.
 */
public class ScheduleTest {

    private static DateTime day(int year, int month, int dayOfMonth) {
        // Midnight in the JVM's default zone, so comparisons don't hinge on a time of day.
        return new DateTime(year, month, dayOfMonth, 0, 0);
    }

    private static Event event(FrequencyTypeEnum frequency, int daysOfWeek, int repeatInterval, DateTime start) {
        Event event = new Event();
        event.frequency = frequency.getNumericType();
        event.daysOfWeek = daysOfWeek;
        event.repeatInterval = repeatInterval;
        event.startDateTime = start;
        return event;
    }

    /** The days of the event from the first to the last day, both included. */
    private static List<String> occurrences(Event event, DateTime first, DateTime last) {
        List<String> days = new ArrayList<>();
        // The range is passed as given; the event's own start and end limit it further, as the
        // range test shows.
        for (DateTime occurrence : new Schedule(event).occurrences(new DateRange(first, last))) {
            days.add(occurrence.toLocalDate().toString());
        }
        return days;
    }

    @Test
    public void eachTemporalExpressionIncludesItsDays() {
        assertTrue(new DateTE(day(2026, 3, 3)).includes(day(2026, 3, 3)));
        assertFalse(new DateTE(day(2026, 3, 3)).includes(day(2026, 3, 4)));

        // 14 December 2026 is a Monday
        assertTrue(new DayOfWeekTE(DayOfWeekEnum.Mon).includes(day(2026, 12, 14)));
        assertFalse(new DayOfWeekTE(DayOfWeekEnum.Mon).includes(day(2026, 12, 15)));
        assertTrue(new DayOfWeekTE(DayOfWeekEnum.Sun).includes(day(2026, 12, 20)));

        // Every second week from Monday 5 January 2026; weeks begin on Sunday
        DayInWeekTE everySecondSunday = new DayInWeekTE(DayOfWeekEnum.Sun, day(2026, 1, 5), 2);
        // 4 January is the Sunday that opens the start week but falls before the start, 11 January
        // is one week on and 18 January two weeks on, so only the 18th counts.
        assertFalse(everySecondSunday.includes(day(2026, 1, 4)));
        assertFalse(everySecondSunday.includes(day(2026, 1, 11)));
        assertTrue(everySecondSunday.includes(day(2026, 1, 18)));
        DayInWeekTE everySecondMonday = new DayInWeekTE(DayOfWeekEnum.Mon, day(2026, 1, 5), 2);
        // For Monday the start day itself counts: the 5th is week 0, the 12th week 1 and the 19th
        // week 2.
        assertTrue(everySecondMonday.includes(day(2026, 1, 5)));
        assertFalse(everySecondMonday.includes(day(2026, 1, 12)));
        assertTrue(everySecondMonday.includes(day(2026, 1, 19)));

        DayIntervalTE everyThirdDay = new DayIntervalTE(3, day(2026, 1, 1));
        assertTrue(everyThirdDay.includes(day(2026, 1, 4)));
        assertFalse(everyThirdDay.includes(day(2026, 1, 5)));
        // 29 December lies three days before the start and is excluded, so the interval counts
        // only forward from the start.
        assertFalse(everyThirdDay.includes(day(2025, 12, 29)));
        // London's clocks go forward on 29 March 2026, so the two days from the 28th last 47 hours
        DateTimeZone london = DateTimeZone.forID("Europe/London");
        // 47 hours divided into whole days gives 1, yet the 30th counts as two days on, so days
        // are counted by calendar date and not by elapsed time.
        assertTrue(new DayIntervalTE(2, new DateTime(2026, 3, 28, 0, 0, london)).includes(new DateTime(2026, 3, 30, 0, 0, london)));

        DayInMonthTE secondTuesday = new DayInMonthTE(DayOfWeekEnum.Tue, MonthlyIntervalEnum.Second);
        assertTrue(secondTuesday.includes(day(2026, 12, 8)));
        assertFalse(secondTuesday.includes(day(2026, 12, 1)));
        assertFalse(secondTuesday.includes(day(2026, 12, 15)));
        // 25 December 2026 is the last Friday because the next one falls in January; the 18th is
        // not the last Friday.
        assertTrue(new DayInMonthTE(DayOfWeekEnum.Fri, MonthlyIntervalEnum.Last).includes(day(2026, 12, 25)));
        assertFalse(new DayInMonthTE(DayOfWeekEnum.Fri, MonthlyIntervalEnum.Last).includes(day(2026, 12, 18)));
        // With no interval given, the 18th is included even though it is not the last Friday.
        assertTrue(new DayInMonthTE(DayOfWeekEnum.Fri).includes(day(2026, 12, 18)));

        // The 31st of every second month, on the last day of shorter months
        MonthTE everySecondMonth = new MonthTE(2, day(2026, 1, 31));
        assertTrue(everySecondMonth.includes(day(2026, 3, 31)));
        // February is one month on, an odd step, so its clamped 28th counts for the every-month
        // MonthTE below but not for every second month.
        assertFalse(everySecondMonth.includes(day(2026, 2, 28)));
        assertTrue(new MonthTE(1, day(2026, 1, 31)).includes(day(2026, 2, 28)));
        // 30 November 2025 is two months before the start and excluded, so only later months
        // count.
        assertFalse(everySecondMonth.includes(day(2025, 11, 30)));

        // The first Monday of the third month of the second quarter: 1 June 2026
        DayInQuarterTE quarter = new DayInQuarterTE(QuarterEnum.Second, QuarterlyIntervalEnum.Third, MonthlyIntervalEnum.First, DayOfWeekEnum.Mon);
        assertTrue(quarter.includes(day(2026, 6, 1)));
        // 4 May is the first Monday of the quarter's second month, not its third.
        assertFalse(quarter.includes(day(2026, 5, 4)));

        YearTE leapDay = new YearTE(2, 2024, 2, 29);
        assertTrue(leapDay.includes(day(2024, 2, 29)));
        // 2026 is two years on and has no 29 February, so the 28th is used; 2025 is an odd step
        // and 2022 precedes the 2024 start.
        assertTrue(leapDay.includes(day(2026, 2, 28)));
        assertFalse(leapDay.includes(day(2025, 2, 28)));
        assertFalse(leapDay.includes(day(2022, 2, 28)));
        int thisYear = new DateTime().getYear();
        // thisYear comes from the clock, so these two lines check the current year's 25 December
        // against last year's.
        assertTrue(new AnniversaryTE(12, 25).includes(day(thisYear, 12, 25)));
        assertFalse(new AnniversaryTE(12, 25).includes(day(thisYear - 1, 12, 25)));

        UnionTE mondayOrWednesday = new UnionTE();
        // An empty union includes nothing.
        assertFalse(mondayOrWednesday.includes(day(2026, 12, 14)));
        mondayOrWednesday.add(new DayOfWeekTE(DayOfWeekEnum.Mon));
        mondayOrWednesday.add(new DayOfWeekTE(DayOfWeekEnum.Wed));
        assertTrue(mondayOrWednesday.includes(day(2026, 12, 16)));
        assertFalse(mondayOrWednesday.includes(day(2026, 12, 15)));
        DifferenceTE butNotThe14th = new DifferenceTE(mondayOrWednesday, new DateTE(day(2026, 12, 14)));
        assertFalse(butNotThe14th.includes(day(2026, 12, 14)));
        assertTrue(butNotThe14th.includes(day(2026, 12, 21)));
    }

    @Test
    public void dayFlagsCombineAndEachDateHasItsOwnWeekday() {
        // 10 combines the Monday and Wednesday flags, and getStatusValue turns that set back into
        // 10; 0 maps to None rather than to an empty set.
        assertEquals(EnumSet.of(DayOfWeekEnum.Mon, DayOfWeekEnum.Wed), DayOfWeekEnum.getStatusFlags(10));
        assertEquals(EnumSet.of(DayOfWeekEnum.None), DayOfWeekEnum.getStatusFlags(0));
        assertEquals(10, DayOfWeekEnum.getStatusValue(EnumSet.of(DayOfWeekEnum.Mon, DayOfWeekEnum.Wed)));
        assertEquals(EnumSet.of(MonthlyIntervalEnum.First, MonthlyIntervalEnum.Last), MonthlyIntervalEnum.getStatusFlags(17));
        assertEquals(DayOfWeek.Monday, DateUtils.getDayOfWeekEnum(day(2026, 12, 14)));
        assertEquals(DayOfWeek.Saturday, DateUtils.getDayOfWeekEnum(day(2026, 12, 19)));
        assertEquals(DayOfWeek.Sunday, DateUtils.getDayOfWeekEnum(day(2026, 12, 20)));
    }

    @Test
    public void aRangeIncludesBothItsEndsAndStopsAtTheEventsOwnEnds() {
        Event mondayAndWednesday = event(FrequencyTypeEnum.Weekly, 10, 1, day(2026, 1, 5));
        mondayAndWednesday.endDateTime = day(2026, 1, 14);
        // The range from the 7th to 09:00 on the 12th keeps both end days, Wednesday the 7th and
        // Monday the 12th.
        assertEquals(Arrays.asList("2026-01-07", "2026-01-12"), occurrences(mondayAndWednesday, day(2026, 1, 7), day(2026, 1, 12).plusHours(9)));
        // A range from 29 December to 25 January is cut to the event's own 5 to 14 January, which
        // gives four days.
        assertEquals(Arrays.asList("2026-01-05", "2026-01-07", "2026-01-12", "2026-01-14"), occurrences(mondayAndWednesday, day(2025, 12, 29), day(2026, 1, 25)));
        // With repeatInterval 2 the week of 12 January is skipped, so the 19th and 21st follow the
        // 5th and 7th.
        assertEquals(Arrays.asList("2026-01-05", "2026-01-07", "2026-01-19", "2026-01-21"),
                occurrences(event(FrequencyTypeEnum.Weekly, 10, 2, day(2026, 1, 5)), day(2026, 1, 1), day(2026, 1, 25)));

        DateRange january = new DateRange(day(2026, 1, 1), day(2026, 1, 31));
        // Ranges that share only 31 January still overlap, while a range ending on 31 January and
        // one starting on 1 February do not.
        assertTrue(DateRange.doDateRangesOverlap(january, new DateRange(day(2026, 1, 31), day(2026, 2, 28))));
        assertFalse(DateRange.doDateRangesOverlap(january, new DateRange(day(2026, 2, 1), day(2026, 2, 28))));
        // The compressed range is the intersection: the later start, 20 January, and the earlier
        // end, 31 January.
        DateRange overlap = DateRange.getCompressedDateRange(january, new DateRange(day(2026, 1, 20), day(2026, 2, 10)));
        assertEquals(day(2026, 1, 20), overlap.startDateTime);
        assertEquals(day(2026, 1, 31), overlap.endDateTime);
    }

    @Test
    public void eventsFallOnTheDaysOfTheirFrequency() {
        // A one-time event needs no start; its single date comes from oneTimeOnlyEventDate.
        Event once = event(FrequencyTypeEnum.None, 0, 0, null);
        once.oneTimeOnlyEventDate = day(2026, 3, 3);
        assertEquals(Arrays.asList("2026-03-03"), occurrences(once, day(2026, 3, 1), day(2026, 3, 31)));
        // Every third day from 1 January gives the 1st, 4th and 7th; 30 and 31 December precede
        // the start, and 10 January lies past the range.
        assertEquals(Arrays.asList("2026-01-01", "2026-01-04", "2026-01-07"),
                occurrences(event(FrequencyTypeEnum.Daily, 0, 3, day(2026, 1, 1)), day(2025, 12, 30), day(2026, 1, 8)));

        // daysOfWeek 4 with interval Second gives the second Tuesday of each month: 13 January, 10
        // February and 10 March.
        Event secondTuesday = event(FrequencyTypeEnum.Monthly, 4, 0, day(2026, 1, 1));
        secondTuesday.monthlyInterval = MonthlyIntervalEnum.Second.getNumericType();
        assertEquals(Arrays.asList("2026-01-13", "2026-02-10", "2026-03-10"), occurrences(secondTuesday, day(2026, 1, 1), day(2026, 3, 31)));
        // Every second month from 31 January gives March and May, which both have a 31st, while
        // February and April are skipped by the interval.
        assertEquals(Arrays.asList("2026-01-31", "2026-03-31", "2026-05-31"),
                occurrences(event(FrequencyTypeEnum.Monthly, 0, 2, day(2026, 1, 31)), day(2026, 1, 1), day(2026, 6, 30)));
        // Quarterly with repeatInterval 0 still repeats every three months on the start's day.
        assertEquals(Arrays.asList("2026-01-15", "2026-04-15", "2026-07-15", "2026-10-15"),
                occurrences(event(FrequencyTypeEnum.Quarterly, 0, 0, day(2026, 1, 15)), day(2026, 1, 1), day(2026, 12, 31)));
        // Yearly from 29 February 2024 lands on 28 February in 2025.
        assertEquals(Arrays.asList("2024-02-29", "2025-02-28"),
                occurrences(event(FrequencyTypeEnum.Yearly, 0, 1, day(2024, 2, 29)), day(2024, 1, 1), day(2025, 12, 31)));
    }
}

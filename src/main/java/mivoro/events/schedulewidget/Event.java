/*
 * Holds the plain public fields that Schedule reads to build its expressions, and nothing here
 * checks them, so frequency, daysOfWeek and monthlyInterval may carry any int. Schedule turns a
 * null from getFrequencyTypeOptions into an empty union, so an unknown frequency gives no dates
 * rather than an error.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

/**
 * What Schedule expands: a one-time date, or a frequency with its days, intervals and limits.
 */
public class Event {

    /**
     * A FrequencyTypeEnum numeric value.
     */
    public int frequency;

    /**
     * The only date of an event whose frequency is None.
     */
    public DateTime oneTimeOnlyEventDate;

    /**
     * Every how many days, weeks, months, quarters or years the event repeats; 0 counts as 1.
     */
    public int repeatInterval;

    /**
     * DayOfWeekEnum flags ORed together, e.g. Mon | Wed = 10.
     */
    public int daysOfWeek;

    /**
     * MonthlyIntervalEnum flags ORed together, e.g. First | Last = 17; 0 is every week.
     */
    public int monthlyInterval;

    /**
     * First and last days of a recurring event, both included; null leaves that side open.
     */
    public DateTime startDateTime;
    /**
     * Nothing orders endDateTime against startDateTime; when the end day falls before the start
     * day, Schedule's day scan runs zero times and returns an empty list.
     */
    public DateTime endDateTime;

    /**
     * The constant for frequency, or null when the value matches none.
     */
    public FrequencyTypeEnum getFrequencyTypeOptions() {
        return FrequencyTypeEnum.fromNumericType(frequency);
    }
}

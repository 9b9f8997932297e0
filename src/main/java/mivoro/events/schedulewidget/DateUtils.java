package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class DateUtils {

    /**
     * 86,400,000 fits in an int, so the constant product cannot overflow.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000; // Milliseconds in a day

    private static DateTime MaxDate;
    private static DateTime MinDate;

    private static void init() {
        MinDate = new DateTime(0L);

        int year = 9999;
        int month = 12;
        int day = 31;
        int hour = 23;
        int minute = 59;
        int sec = 59;


        // Built in the default time zone.
        MaxDate = new DateTime(year, month, day, hour, minute, sec);
    }

    public static DateTime GetMaxDate() {
        if (MaxDate == null || MinDate == null) {
            init();
        }

        return new DateTime(MaxDate);
    }

    public static DateTime GetMinDate() {
        if (MaxDate == null || MinDate == null) {
            init();
        }

        return new DateTime(MinDate);
    }

    /**
     * Adds the number of days to the @dt
     */
    public static DateTime addDay(DateTime dt, int days) {
        return dt.plusDays(days);
    }

    /**
     * Adds the number of months to the @dt
     */
    public static DateTime addMonth(DateTime dt, int months) {
        return dt.plusMonths(months);
    }

    /**
     * Adds the number of years to the @dt
     */
    public static DateTime addYear(DateTime dt, int years) {
        return dt.plusYears(years);
    }

    private static long getDateToLong(DateTime date) {

        DateTime dt = date;
        // Truncating to midnight drops the time of day, so 23:59 and 00:01 the next day are one
        // day apart.
        dt = dt.withTimeAtStartOfDay();
        return dt.toInstant().getMillis();

    }

    /**
     * Calculate the difference in days between two dates. If date2 comes before date1 then the result may be negative.
     * The date1,date2 may contain time information which will be discarded.
     */
    public static int getSignedDiffInDays(DateTime date1, DateTime date2) {
        long d1 = getDateToLong(date1);
        long d2 = getDateToLong(date2);
        // Rounding absorbs daylight saving shifts, where a span of whole days is not a multiple
        // of 24 hours.
        return (int) Math.round((double) (d2 - d1) / (MILLISECS_PER_DAY));
    }

    public static int getUnsignedDiffInDays(DateTime date1, DateTime date2) {
        return Math.abs(getSignedDiffInDays(date1, date2));
    }

    /**
     * Get number of days in month for given year
     */
    public static int daysInMonth(int year, int month) {


        // Noon on the 14th exists in every month. The maximum day gives 28 to 31; for example,
        // (2024, 2) gives 29.
        return (new DateTime(year, month, 14, 12, 0,0,0)).dayOfMonth().getMaximumValue();

    }

    public static int getDayOfWeek(DateTime dt) {
        // Joda ISO numbering: Monday is 1, Sunday is 7.
        return dt.getDayOfWeek();
    }

    public static DayOfWeek getDayOfWeekEnum(DateTime date)
    {
        return DayOfWeek.values()[date.getDayOfWeek() % 7]; // Joda's Sunday (7) gives index 0, Sunday
    }

    public static int getDay(DateTime dt) {
        return dt.getDayOfMonth();
    }

    public static int getMonth(DateTime dt) {
        return dt.getMonthOfYear();
    }

    public static int getYear(DateTime dt) {
        return dt.getYear();
    }
}

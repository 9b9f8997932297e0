/*
 * Shared conversions and tests behind MonthTE: enum constants become the ints MonthTE stores, and
 * those ints are matched against a date's weekday and its week within the month.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class TEHelpers {

    /**
     * Sunday is 0 through Saturday 6; None, which is no day, is -1 and matches no date.
     */
    public static int getDayOfWeekValue(DayOfWeekEnum dayOfWeek) {
        // A null dayOfWeek throws NullPointerException at the switch instead of reaching the
        // default.
        switch (dayOfWeek) {
            case Sun:
                return 0;
            case Mon:
                return 1;
            case Tue:
                return 2;
            case Wed:
                return 3;
            case Thu:
                return 4;
            case Fri:
                return 5;
            case Sat:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * First to Fourth give 1 to 4; Last gives -1, the week counted from the end of the month.
     */
    public static int getMonthlyIntervalValue(MonthlyIntervalEnum monthlyInterval) {
        switch (monthlyInterval) {
            case First:
                return 1;
            case Second:
                return 2;
            case Third:
                return 3;
            case Fourth:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * dayOfWeek uses getDayOfWeekValue's numbering; Joda's Sunday (7) becomes 0.
     */
    public static boolean dayOfWeekMatches(DateTime dt, int dayOfWeek) {
        return (DateUtils.getDayOfWeek(dt) % 7) == dayOfWeek;
    }

    /**
     * Week n > 0 holds days 7(n-1)+1 to 7n of the month, so the second Monday is always the 8th to
     * the 14th. Week n < 0 counts the same way back from the month's last day, so -1 is its last
     * seven days. n = 0 matches every week.
     */
    public static boolean weekMatches(DateTime dt, int monthlyInterval) {
        int day = DateUtils.getDay(dt);
        if (monthlyInterval > 0) {
            // Integer division puts days 1-7 in week 1 and 8-14 in week 2; days 29-31 land in week
            // 5, which no constant maps to, so Fourth ends on day 28.
            return ((day - 1) / 7) + 1 == monthlyInterval;
        } else if (monthlyInterval < 0) {
            int daysInMonth = DateUtils.daysInMonth(DateUtils.getYear(dt), DateUtils.getMonth(dt));
            // E.g. in a 30-day month, day 24 gives (30-24)/7+1 = 1 and so is in the last week,
            // while day 23 gives 2.
            return ((daysInMonth - day) / 7) + 1 == -monthlyInterval;
        }
        return true;
    }
}

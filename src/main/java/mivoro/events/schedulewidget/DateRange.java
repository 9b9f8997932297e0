/*
 * Start/end pair of Joda dates with day counting through DateUtils, plus static overlap and
 * intersection checks.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class DateRange {
    public DateTime startDateTime;
    public DateTime endDateTime;

    public DateRange() {

    }

    public DateRange(DateTime startDate, DateTime endDate) {
        startDateTime = startDate;
        endDateTime = endDate;
    }

    /**
     * True when start and end fall on the same calendar day, since getSignedDiffInDays drops the
     * time of day; a null end or start throws.
     */
    public boolean isOneTimeEvent() {
        return DateUtils.getSignedDiffInDays(startDateTime, endDateTime) == 0;
    }

    public int getNumberOfDaysInRange() {
        // Counts calendar days from start to end, e.g. Mar 1 23:00 to Mar 4 01:00 gives 3;
        // negative if end precedes start.
        return (int) Math.ceil(DateUtils.getSignedDiffInDays(startDateTime, endDateTime));
    }

    /**
     * Inclusive test: ranges that only touch at an endpoint, e.g. one ending at 10:00 and the next
     * starting at 10:00, still overlap.
     */
    public static boolean doDateRangesOverlap(DateRange dr1, DateRange dr2) {
        if (dr2.startDateTime.isAfter(dr1.endDateTime))
            return false;
        if (dr1.startDateTime.isAfter(dr2.endDateTime))
            return false;

        return true;
    }


    /**
     * Returns the intersection of two overlapping ranges and throws IllegalArgumentException when
     * they are disjoint, e.g. [1, 10] and [5, 20] give [5, 10].
     */
    public static DateRange getCompressedDateRange(DateRange range1, DateRange range2) {
        if (!doDateRangesOverlap(range1, range2)) {
            throw new IllegalArgumentException();
        } else {
            DateRange result = new DateRange();
            // Takes the later of the two starts, then clamps it to range2's end.
            result.startDateTime = (range1.startDateTime.isBefore(range2.startDateTime)) ? range2.startDateTime : range1.startDateTime;
            if (result.startDateTime.isAfter(range2.endDateTime))
                result.startDateTime = range2.endDateTime;

            // Takes the earlier of the two ends, then clamps it to no earlier than range2's start.
            result.endDateTime = (range1.endDateTime.isAfter(range2.endDateTime)) ? range2.endDateTime : range1.endDateTime;
            if (result.endDateTime.isBefore(range2.startDateTime))
                result.endDateTime = range2.startDateTime;
            return result;
        }
    }

}

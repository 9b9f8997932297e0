/*
 * Static helpers for lists of Joda dates: two linear searches that return the first element past a
 * given date, and an in-place descending sort.
 */
package mivoro.events.schedulewidget;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

public class CollectionUtils
{

    /**
     * Returns the first element, in list order, that is strictly earlier than specificDate, or
     * null if there is none; an equal date is passed over. It returns the latest such date only
     * when the list is sorted descending.
     */
    public static DateTime skipWhileGreaterThanSpecificDate(List<DateTime> collection, DateTime specificDate)
    {
        for (DateTime checkDate : collection)
        {
            if (checkDate.isBefore(specificDate))
                return checkDate;
        }
        return null;
    }

    /**
     * Returns the first element, in list order, strictly later than specificDate, or null if none
     * or the list is empty.
     */
    public static DateTime skipWhileLessThanSpecificDate(List<DateTime> collection, DateTime specificDate)
    {
        for (DateTime checkDate : collection)
        {
            if (checkDate.isAfter(specificDate))
                return checkDate;
        }
        return null;
    }


    static public void sortDateListDescending(List<DateTime> list)
    {
        Collections.sort(list, new Comparator<DateTime>()
        {
            @Override
            public int compare(DateTime t1, DateTime t2)
            {
                long t1Ms= t1.toInstant().getMillis();
                long t2Ms = t2.toInstant().getMillis();
                // Compares instants in milliseconds so the later date sorts first, e.g. 2000 vs
                // 1000 gives -1 for (2000, 1000).
                if (t2Ms > t1Ms)
                    return 1;
                else if (t1Ms > t2Ms)
                    return -1;
                else
                    return 0;
            }
        });
    }


}

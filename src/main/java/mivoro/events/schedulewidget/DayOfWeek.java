/*
 * Days numbered Sunday 1 to Saturday 7, with conversion between sets of days and a bitmask where
 * day n uses bit n - 1.
 */
package mivoro.events.schedulewidget;

import java.util.EnumSet;
import java.util.Set;

public enum DayOfWeek {
    Sunday(1),
    Monday(2),
    Tuesday(3),
    Wednesday(4),
    Thursday(5),
    Friday(6),
    Saturday(7);

    private int type;

    private DayOfWeek(int type) {
        this.type = type;
    }

    public int getNumericType() {
        return this.type;
    }


    /**
     * Collects each day whose bit is set, e.g. 5 (binary 101) gives Sunday and Tuesday; bits above
     * bit 6 are ignored.
     */
    public static EnumSet<DayOfWeek> getStatusFlags(long sources) {
        EnumSet<DayOfWeek> result = EnumSet.noneOf(DayOfWeek.class);
        for (DayOfWeek value : DayOfWeek.values()) {
            long flag = 1L << (value.getNumericType() - 1);
            if ((flag & sources) == flag) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * ORs a bit flag for the day number of every member together.
     */
    public static long getStatusValue(Set<DayOfWeek> set) {
        // Example: Monday (bit 1 = 2) and Friday (bit 5 = 32) give 34, which getStatusFlags turns
        // back into the same set.
        long result = 0;
        for (DayOfWeek value : set) {
            result |= 1L << (value.getNumericType() - 1);
        }
        return result;
    }
}

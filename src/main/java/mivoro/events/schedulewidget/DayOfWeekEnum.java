/*
 * Weekday flags as powers of two from Sun = 1 to Sat = 64, with None as 0, plus conversion between
 * sets and combined masks.
 */
package mivoro.events.schedulewidget;

import java.util.EnumSet;
import java.util.Set;

public enum DayOfWeekEnum {
    None(0),
    Sun(1),
    Mon(2),
    Tue(4),
    Wed(8),
    Thu(16),
    Fri(32),
    Sat(64);

    private int type;

    private DayOfWeekEnum(int type) {
        this.type = type;
    }

    public int getNumericType() {
        return this.type;
    }


    /**
     * Collects each value whose bits all appear in sources, e.g. 65 gives Sun and Sat.
     */
    public static EnumSet<DayOfWeekEnum> getStatusFlags(long sources) {
        EnumSet<DayOfWeekEnum> result = EnumSet.noneOf(DayOfWeekEnum.class);
        for (DayOfWeekEnum value : DayOfWeekEnum.values()) {
            long flag = value.getNumericType();
            if ((flag & sources) == flag) {
                result.add(value);
            }
        }

        // None's flag 0 passes the test for every mask, so it is dropped once a real day is found;
        // a mask of 0 yields just {None}.
        if (result.size() > 1) {
            result.remove(DayOfWeekEnum.None);

        }
        return result;
    }

    /**
     * ORs the flags; None adds nothing, so {None} and an empty set both give 0.
     */
    public static long getStatusValue(Set<DayOfWeekEnum> set) {
        long result = 0;
        for (DayOfWeekEnum value : set) {
            result |= value.getNumericType();
        }
        return result;
    }
}

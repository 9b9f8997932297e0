/*
 * Lists the weeks of a month as single bits; Schedule reads Event.monthlyInterval through
 * getStatusFlags, and TEHelpers turns each constant into the week number that weekMatches tests.
 */
package mivoro.events.schedulewidget;

import java.util.EnumSet;

/**
 * Week of the month, as bit values so several combine into one int (Event.monthlyInterval).
 */
public enum MonthlyIntervalEnum {
    First(1),
    Second(2),
    Third(4),
    Fourth(8),
    Last(16);

    private int type;

    private MonthlyIntervalEnum(int type) {
        this.type = type;
    }

    public int getNumericType() {
        return this.type;
    }

    /**
     * For example, 17 gives {First, Last}; 0 gives an empty set.
     */
    public static EnumSet<MonthlyIntervalEnum> getStatusFlags(long sources) {
        EnumSet<MonthlyIntervalEnum> result = EnumSet.noneOf(MonthlyIntervalEnum.class);
        for (MonthlyIntervalEnum value : MonthlyIntervalEnum.values()) {
            long flag = value.getNumericType();
            // A flag counts only when all of its bits are set in sources, and bits above 16 are
            // ignored, so 33 gives {First}.
            if ((flag & sources) == flag) {
                result.add(value);
            }
        }
        return result;
    }
}

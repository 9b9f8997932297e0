/*
 * Gives each repeat kind a distinct power-of-two value, and Event stores only that number;
 * fromNumericType turns it back with a linear scan of values(). The values are matched exactly,
 * never as flags, so a combined value such as 3 finds no constant and yields null.
 */
package mivoro.events.schedulewidget;

/**
 * How often an event repeats, by the numeric value stored in Event.frequency; None is a one-time
 * event.
 */
public enum FrequencyTypeEnum {
    None(0),
    Daily(1),
    Weekly(2),
    Monthly(4),
    Quarterly(8),
    Yearly(16),
    EveryWeekDay(32),
    EveryMonWedFri(64),
    EveryTuTh(128);

    private int type;

    private FrequencyTypeEnum(int type) {
        this.type = type;
    }

    public int getNumericType() {
        return this.type;
    }

    /**
     * Returns the constant with this numeric value, or null when none has it.
     */
    public static FrequencyTypeEnum fromNumericType(int type) {
        for (FrequencyTypeEnum value : FrequencyTypeEnum.values()) {
            if (value.getNumericType() == type)
                return value;
        }
        return null;
    }
}

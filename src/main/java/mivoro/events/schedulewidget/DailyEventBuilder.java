/*
 * Builds a union holding one DayOfWeekTE per DayOfWeekEnum value, so every weekday is matched.
 */
package mivoro.events.schedulewidget;

public class DailyEventBuilder implements IEventFrequencyBuilder {
    @Override
    public UnionTE create() {

        UnionTE result = new UnionTE();

        for (DayOfWeekEnum dow : DayOfWeekEnum.values()) {
            result.add(new DayOfWeekTE(dow));
        }

        return result;
    }
}

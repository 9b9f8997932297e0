/*
 * Builds an every-N-days union anchored at the event's start date, defaulting the interval and
 * start when they are unset.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class DailyEventWithFirstDateTimeBuilder implements IEventFrequencyBuilder {

    private Event _event;

    /**
     * Writes the default back into the caller's event; a zero interval would make DayIntervalTE's
     * modulo throw ArithmeticException.
     */
    public DailyEventWithFirstDateTimeBuilder(Event evt) {
        // Default values

        if (evt.repeatInterval == 0) {
            evt.repeatInterval = 1;
        }


        _event = evt;
    }

    @Override
    public UnionTE create() {
        UnionTE result = new UnionTE();

        // A null start is replaced by the current time at the moment create runs, not at
        // construction.
        DateTime firstStartTime = (_event.startDateTime == null) ? new DateTime() : _event.startDateTime;

        // Each of the eight enum values adds the same interval expression, so the union matches
        // exactly what one of them matches.
        for (DayOfWeekEnum dow : DayOfWeekEnum.values()) {
            result.add(new DayIntervalTE(_event.repeatInterval, firstStartTime));
        }

        return result;
    }
}

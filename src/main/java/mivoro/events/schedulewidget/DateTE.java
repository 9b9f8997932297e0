/*
 * Matches exactly one stored date; Joda's equals compares milliseconds and chronology, so the same
 * instant in another zone does not match.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class DateTE extends TemporalExpression {
    private DateTime _specificDate;

    public DateTE(DateTime dt)
    {
        _specificDate = dt;
    }

    @Override
    public boolean includes(DateTime dt) {
        if (_specificDate.equals(dt))
            return true;
        else
            return false;

    }
}

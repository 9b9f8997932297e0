/*
 * Implemented by MonthTE, YearTE and UnionTE; Schedule tests one date at a time.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

/**
 * A rule that says whether a date belongs to a recurring pattern.
 */
public abstract class TemporalExpression {

    public abstract boolean includes(DateTime dt);
}

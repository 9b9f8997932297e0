/*
 * Set difference of two expressions: a date matches when the first includes it and the second does
 * not.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class DifferenceTE extends TemporalExpression {


    private TemporalExpression _inclusiveExpression;
    private TemporalExpression _exclusiveExpression;

    public DifferenceTE(TemporalExpression inclusiveExpression,
                        TemporalExpression exclusiveExpression) {
        _inclusiveExpression = inclusiveExpression;
        _exclusiveExpression = exclusiveExpression;
    }

    @Override
    public boolean includes(DateTime dt) {


        // The && skips the exclusive expression when the inclusive one fails; a null expression
        // fails here, not at construction.
        return _inclusiveExpression.includes(dt) && !_exclusiveExpression.includes(dt);
    }


}

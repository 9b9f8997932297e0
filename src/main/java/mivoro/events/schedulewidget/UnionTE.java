/*
 * ORs the expressions list inherited from CollectionTE and stops at the first match, so member
 * order changes only how many members are asked.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class UnionTE extends CollectionTE {

    /**
     * True when any member expression includes the date; an empty union includes nothing.
     */
    @Override
    public boolean includes(DateTime dt) {
        for (TemporalExpression te : expressions) {
            if (te.includes(dt))
                return true;
        }
        return false;
    }
}

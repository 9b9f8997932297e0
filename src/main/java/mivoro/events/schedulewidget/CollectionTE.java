/*
 * Base for expressions that combine other expressions; subclasses read the public list, which
 * starts empty and grows only through add.
 */
package mivoro.events.schedulewidget;

import java.util.ArrayList;
import java.util.List;

public abstract class CollectionTE extends TemporalExpression
{
    public List<TemporalExpression> expressions;

    protected CollectionTE()
    {
        expressions = new ArrayList<TemporalExpression>();
    }


    /**
     * Appends in call order without checking for null or duplicates.
     */
    public void add(TemporalExpression te)
    {
        expressions.add(te);
    }

}

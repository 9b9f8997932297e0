/*
 * Yearly expression for a month and day, built by passing 1 and the current year to YearTE.
 */
package mivoro.events.schedulewidget;

import org.joda.time.DateTime;

public class AnniversaryTE extends YearTE {

    public AnniversaryTE(int month, int day)
    {
        super(1, (new DateTime()).getYear(), month, day);

    }
}

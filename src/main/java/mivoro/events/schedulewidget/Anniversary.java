/*
 * Plain holder for a day-of-month and month pair, with no behavior.
 */
package mivoro.events.schedulewidget;

public class Anniversary {

    public int day;
    public int month;
}

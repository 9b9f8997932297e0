/*
 * The four quarters of the year in calendar order, so ordinal() runs 0 to 3.
 */
package mivoro.events.schedulewidget;

/**
 * Quarter of the year: First is January to March.
 */
public enum QuarterEnum {
    First,
    Second,
    Third,
    Fourth
}

/*
 * The three months of a quarter in order, so ordinal() runs 0 to 2.
 */
package mivoro.events.schedulewidget;

/**
 * Month within a quarter: First is the quarter's first month.
 */
public enum QuarterlyIntervalEnum {
    First,
    Second,
    Third
}

/*
 * Pairs a date-range label with a section count and has no behavior.
 */
package mivoro.onsight.models;

public class GridDateRangeHeader {
    public String dateRange;
    public Integer sectionCount;
}

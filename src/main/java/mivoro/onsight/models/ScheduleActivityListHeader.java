/*
 * Pairs a header label with a section count; both fields may be null.
 */
package mivoro.onsight.models;

public class ScheduleActivityListHeader {

	public String headerLabel;
	public Integer sectionCount;
}

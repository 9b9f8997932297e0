/*
 * Pairs a header character with a section count and has no behavior.
 */
package mivoro.onsight.models;

public class GridCustomHead {
    public Character headerChar;
    public Integer sectionCount;
}

/*
 * Holds a header character string and a section count, with no behaviour.
 */
package mivoro.onsight.models;

public class TestHeader {
    public String headerChar;
    public Integer sectionCount;
}

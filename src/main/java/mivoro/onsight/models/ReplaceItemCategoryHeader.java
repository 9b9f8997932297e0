/*
 * Pairs a category label with a section count; both fields may be null.
 */
package mivoro.onsight.models;

public class ReplaceItemCategoryHeader {

	public String productCategory;
	public Integer sectionCount;
}

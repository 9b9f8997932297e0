/*
 * Orders custom fields by name ignoring case, unlike NAME_SORT in ProductCustomFieldComparator,
 * which compares names case-sensitively.
 */
package mivoro.onsight.models;

import java.util.Comparator;

public class ProductCustomFieldNameComparator implements Comparator<ProductCustomField> {
    @Override
    public int compare(ProductCustomField productCustomFieldLeftSide, ProductCustomField productCustomFieldRightSide) {
        int compareInt = productCustomFieldLeftSide.name.compareToIgnoreCase(productCustomFieldRightSide.name);
        return compareInt;
    }
}

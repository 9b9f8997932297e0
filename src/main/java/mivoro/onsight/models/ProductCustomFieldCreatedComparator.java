/*
 * Orders custom fields by their createdAt strings, so the order is chronological only when the
 * stored format sorts that way.
 */
package mivoro.onsight.models;

import java.util.Comparator;

public class ProductCustomFieldCreatedComparator  implements Comparator<ProductCustomField> {
    @Override
    public int compare(ProductCustomField productCustomFieldLeftSide, ProductCustomField productCustomFieldRightSide) {
        int compareInt = productCustomFieldLeftSide.createdAt.compareTo(productCustomFieldRightSide.createdAt);
        return compareInt;
    }
}

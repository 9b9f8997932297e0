/*
 * Provides two ready comparators for custom fields: one compares createdAt strings and one
 * compares names, both case-sensitive and lexicographic. It also has helpers that reverse any
 * comparator or chain these constants so that later ones break ties left by earlier ones.
 */
package mivoro.onsight.models;

import java.util.Comparator;

enum ProductCustomFieldComparator implements Comparator<ProductCustomField> {
    CREATED_SORT {
        public int compare(ProductCustomField productCustomFieldOne, ProductCustomField productCustomFieldTwo) {
            return productCustomFieldOne.createdAt.compareTo(productCustomFieldTwo.createdAt);
        }
    },
    NAME_SORT {
        public int compare(ProductCustomField productCustomFieldOne, ProductCustomField productCustomFieldTwo) {
            return productCustomFieldOne.name.compareTo(productCustomFieldTwo.name);
        }
    };


    /**
     * Negates the wrapped result, so an ascending result of 3 becomes -3.
     */
    public static Comparator<ProductCustomField> descending(final Comparator<ProductCustomField> other) {
        return new Comparator<ProductCustomField>() {
            public int compare(ProductCustomField o1, ProductCustomField o2) {
                return -1 * other.compare(o1, o2);
            }
        };
    }

    /**
     * Tries each option in the given order and returns the first non-zero result. With NAME_SORT
     * then CREATED_SORT, equal names fall back to creation order. With no options, every pair
     * compares equal.
     */
    public static Comparator<ProductCustomField> getComparator(final ProductCustomFieldComparator... multipleOptions) {
        return new Comparator<ProductCustomField>() {
            public int compare(ProductCustomField productCustomFieldOne, ProductCustomField productCustomFieldTwo) {
                for (ProductCustomFieldComparator option : multipleOptions) {
                    int result = option.compare(productCustomFieldOne, productCustomFieldTwo);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }
}

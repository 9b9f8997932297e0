/*
 * Sort orders for account custom fields, where each constant compares one String field with
 * String.compareTo, so ordering is case-sensitive and a null field throws. descending reverses any
 * comparator by negating its result. getComparator chains constants so that later ones only break
 * ties left by earlier ones.
 */
package mivoro.onsight.models;

import java.util.Comparator;

enum SubscriberAccountCustomFieldComparator implements Comparator<SubscriberAccountCustomField> {
    CREATED_SORT {
        public int compare(SubscriberAccountCustomField subscriberAccountCustomField_1, SubscriberAccountCustomField subscriberAccountCustomField_2) {
            return subscriberAccountCustomField_1.createdAt.compareTo(subscriberAccountCustomField_2.createdAt);
        }
    },
    NAME_SORT {
        public int compare(SubscriberAccountCustomField subscriberAccountCustomField_1, SubscriberAccountCustomField subscriberAccountCustomField_2) {
            return subscriberAccountCustomField_1.name.compareTo(subscriberAccountCustomField_2.name);
        }
    };

    /**
     * Negating flips the sign, so a result of 3 becomes -3 while 0 stays 0 and equal items stay
     * equal.
     */
    public static Comparator<SubscriberAccountCustomField> descending(final Comparator<SubscriberAccountCustomField> other) {
        return new Comparator<SubscriberAccountCustomField>() {
            public int compare(SubscriberAccountCustomField subscriberAccountCustomField_1, SubscriberAccountCustomField subscriberAccountCustomField_2) {
                return -1 * other.compare(subscriberAccountCustomField_1, subscriberAccountCustomField_2);
            }
        };
    }

    /**
     * Options are tried in the order given and the first nonzero result wins; NAME_SORT then
     * CREATED_SORT orders by name and compares createdAt only for equal names. With no options
     * every pair compares as 0.
     */
    public static Comparator<SubscriberAccountCustomField> getComparator(final SubscriberAccountCustomFieldComparator... multipleOptions) {

        return new Comparator<SubscriberAccountCustomField>() {
            public int compare(SubscriberAccountCustomField subscriberAccountCustomField_1, SubscriberAccountCustomField subscriberAccountCustomField_2) {
                for (SubscriberAccountCustomFieldComparator option : multipleOptions) {
                    int result = option.compare(subscriberAccountCustomField_1, subscriberAccountCustomField_2);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }
}

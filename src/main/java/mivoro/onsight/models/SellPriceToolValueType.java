/*
 * Lists the value kinds a sell price tool works with, each tied to a fixed integer code from 1 to
 * 9 returned by getType.
 */
package mivoro.onsight.models;

public enum SellPriceToolValueType {

    Cost(1),
    Price(2),
    AdjustedSellingPrice(3),
    MarginAmount(4),
    MarginPercentage(5),
    MarkupAmount(6),
    MarkupPercentage(7),
    DiscountAmount(8),
    DiscountPercentage(9);

    private int type;

    private SellPriceToolValueType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

}

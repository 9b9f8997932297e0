/*
 * Two tax computation modes with explicit codes: Product is 1 and Value is 2.
 */
package mivoro.onsight.models;

public enum  TaxComputeType {
    Product(1), Value(2);

    private TaxComputeType(int type) {
        this.type = type;
    }

    private int type;

    public int getType() {
        return type;
    }
}

/*
 * Holds the price, tax, discount and fee figures for one computation, together with their negated
 * credit counterparts; every figure starts at 0.0.
 */
package mivoro.onsight.models;

public class TaxComputeValues {
    public TaxComputeValues() {}

    /**
     * Sets only the price; every other figure stays at 0.0.
     */
    public TaxComputeValues(Double optionPrice) {
        this.price = optionPrice;
    }

    public Double price = 0.0;
    public Double totalTaxes = 0.0;
    public Double discountPercentage = 0.0;
    public Double discountedUnitCost = 0.0;
    public Double taxableTotal = 0.0;
    public Double feeTaxableTotal = 0.0;
    public Double productNotTaxableTotal = 0.0;
    public Double fee = 0.0;
    public Double creditPrice = 0.0;
    public Double creditTotalTaxes = 0.0;
    public Double creditDiscountPercentage = 0.0;
    public Double creditDiscountedUnitCost = 0.0;
    public Double creditFee  = 0.0;
    public Boolean isCredit = false;
    public Boolean isFee = false;
    public Boolean canAdjustUnitPrice = false;

    /**
     * Mirrors each debit figure as its negative, so price 10.0 gives creditPrice -10.0; call it
     * once the debit figures are final.
     */
    public void UpdateCreditValues() {
        creditPrice = 0 - price;
        creditTotalTaxes = 0 - totalTaxes;
        creditDiscountPercentage = 0 - discountPercentage;
        creditDiscountedUnitCost = 0 - discountedUnitCost;
        creditFee = 0 - fee;
    }

    /**
     * Sets isFee when fee is positive. When any of creditPrice, creditDiscountedUnitCost or
     * creditFee is negative, it sets isCredit and returns the value negated; for example, after
     * UpdateCreditValues with price 10.0, an input of 5.0 returns -5.0. Neither flag is reset to
     * false here.
     */
    public Double GetDebitOrCreditValue(Double value) {
        if (fee > 0) {
            isFee = true;
        }

        if (creditPrice < 0 || creditDiscountedUnitCost < 0 || creditFee < 0) {
            isCredit = true;
            return 0 - value;
        }

        return value;
    }
}

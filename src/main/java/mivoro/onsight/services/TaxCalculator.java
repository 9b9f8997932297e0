/*
 * Computes the tax for one priced item from a list of tax types and writes the rounded results
 * back into the TaxComputeValues it was given. Calculate adds up each tax type's amount by its
 * charge type. The base is the price for Product computations or the discounted unit cost for
 * Value computations, and the total is zeroed when that base is zero. It then rounds price, tax
 * and cost to two decimals, may copy the cost into the fee, and finally asks the values object to
 * update its credit values before returning that same object.
 */
package mivoro.onsight.services;

import java.util.List;

import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.models.TaxType;

public class TaxCalculator {

    protected TaxCalculator(){
    }

    private static TaxCalculator instance;
    /**
     * Creates the one instance on the first call and returns that same instance on every later
     * call.
     */
    public static TaxCalculator getInstance() {
        if (instance == null) {
            instance = new TaxCalculator();
        }
        return instance;
    }

    /**
     * Changes taxComputeValues in place and returns it. Tax is added up only when the Subscriber
     * check, upsertTaxLine and applyTax are all true. Otherwise totalTax stays 0 and only the
     * rounding and copying below run. updateCreditValue and additionalForceChange affect only the
     * final steps.
     */
    public TaxComputeValues Calculate(
            List<TaxType> taxTypes,
            TaxComputeValues taxComputeValues,
            TaxComputeType taxComputeType,
            Boolean upsertTaxLine,
            Boolean applyTax,
            Boolean updateCreditValue,
            Boolean additionalForceChange) {

        Double totalTax = 0.00;
        Double productLevel = taxComputeValues.price; // used for line item tax
        // valueLevel keeps the original price so that a Product computation can reset
        // discountedUnitCost to it below.
        Double valueLevel = taxComputeValues.price;
        Double discountPercentage = taxComputeValues.discountPercentage;
        Double discountedUnitCost = taxComputeValues.discountedUnitCost;

        Boolean charges_taxes = new Subscriber().chargesTaxes();
        if (charges_taxes && upsertTaxLine) {
            if (applyTax) {
                for (TaxType tt : taxTypes) {
                    Double taxValue = 0.00;
                    // FixedValue adds the parsed amount as it is, whatever the compute type. A
                    // value that fails to parse adds 0.
                    if (tt.chargeType.equals("FixedValue")){
                        try {
                            taxValue = Double.parseDouble(tt.value);
                        } catch (NumberFormatException e){
                        }
                        totalTax += taxValue;
                    }
                    else if (tt.chargeType.equals("FixedPercentage")) {
                        Double percentage = 0.00;
                        try {
                            percentage = Double.parseDouble(tt.value);
                        } catch (NumberFormatException e){
                        }
                        // Percentage types take their base from the compute type: the price for
                        // Product, discountedUnitCost for Value. For any other compute type
                        // nothing is added. Example: value "10" on a price of 25.00 adds 2.5.
                        if (TaxComputeType.Product == taxComputeType) {
                            taxValue = (percentage) * productLevel / 100;
                            totalTax += taxValue;
                        }
                        if (TaxComputeType.Value == taxComputeType) {
                            taxValue = (percentage) * discountedUnitCost / 100;
                            totalTax += taxValue;
                        }

                    }
                    else if (tt.chargeType.equals("FixedPercentageWithCapValue")){
                        Double percentage = 0.00;
                        Double capValue = 0.00;
                        try {
                            percentage = Double.parseDouble(tt.value);
                            capValue = Double.parseDouble(tt.capValue);
                        } catch (NumberFormatException e){
                            // If either number fails to parse, both fall back to 0, so with a
                            // non-negative base this tax adds 0.
                            percentage = 0.00;
                            capValue = 0.00;
                        }
                        Double calculatedValue = 0.00;
                        if (TaxComputeType.Product == taxComputeType) {
                            calculatedValue = percentage * productLevel / 100;
                        }
                        if (TaxComputeType.Value == taxComputeType) {
                            calculatedValue = percentage * discountedUnitCost / 100;
                        }
                        // Here the cap limits the tax amount. At 10% of 300.00 with cap 20, the
                        // calculated 30 is over the cap, so 20 is added. At 10% of 150.00, the 15
                        // is added.
                        if (calculatedValue > capValue) {
                            taxValue = capValue;
                            totalTax += taxValue;
                        }
                        if (calculatedValue <= capValue) {
                            taxValue = calculatedValue;
                            totalTax += taxValue;
                        }
                    }
                    else if (tt.chargeType.equals("FixedPercentageOfFirstValue")){
                        Double percentage = 0.00;
                        Double capValue = 0.00;
                        try {
                            percentage = Double.parseDouble(tt.value);
                            capValue = Double.parseDouble(tt.capValue);
                        } catch (NumberFormatException e){
                            percentage = 0.00;
                            capValue = 0.00;
                        }
                        Double currentValue = 0.00;
                        if (TaxComputeType.Product == taxComputeType) {
                            currentValue = productLevel;
                        }
                        if (TaxComputeType.Value == taxComputeType) {
                            currentValue = discountedUnitCost;
                        }
                        // Here the cap limits the base, not the tax. With 10% and cap 100, a base
                        // of 250 adds 10 and a base of 80 adds 8.
                        if (currentValue > capValue) {
                            taxValue = percentage * capValue / 100;
                            totalTax += taxValue;
                        }
                        if (currentValue <= capValue) {
                            taxValue = percentage * currentValue / 100;
                            totalTax += taxValue;
                        }
                    }
                }
            }
        }

        // A zero base throws away every tax, fixed amounts included, so an item with a zero base
        // carries no tax.
        if (TaxComputeType.Product == taxComputeType && productLevel == 0.00)
            totalTax = 0.00;

        if (TaxComputeType.Value == taxComputeType && discountedUnitCost == 0.00)
            totalTax = 0.00;

        // Rounds to two decimals by scaling. 12.3456 becomes 1234.56, rounds to 1235, and comes
        // back as 12.35.
        productLevel = (double)Math.round(productLevel *100 ) / 100;
        taxComputeValues.totalTaxes = (double)Math.round(totalTax * 100) / 100;
        taxComputeValues.price = productLevel;
        // For Product, discountedUnitCost is overwritten with the rounded original price. The
        // discount percentage is kept only when applyTax is true.
        if (TaxComputeType.Product == taxComputeType) {
            valueLevel = (double)Math.round(valueLevel * 100) / 100;
            if (applyTax)
                taxComputeValues.discountPercentage = discountPercentage;
            else
                taxComputeValues.discountPercentage = 0.00;
            taxComputeValues.discountedUnitCost = valueLevel;
        }
        if (TaxComputeType.Value == taxComputeType) {
            discountedUnitCost = (double)Math.round(discountedUnitCost * 100) / 100;
            // For Value, the incoming discount percentage is kept whatever applyTax is.
            taxComputeValues.discountPercentage = discountPercentage;
            taxComputeValues.discountedUnitCost = discountedUnitCost;
        }
        // This runs after the branches above, so fee gets the already rounded discountedUnitCost.
        if (additionalForceChange)
            taxComputeValues.fee = taxComputeValues.discountedUnitCost;
        // Credit values are updated last, after every other field has been written.
        if (updateCreditValue) {
            taxComputeValues.UpdateCreditValues();
        }
        return taxComputeValues;
    }
}

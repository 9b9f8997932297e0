/*
 * Validates a selling price, discount or margin against an original cost given as text; the three
 * public checks differ only in the mode tag they pass to isValueValid.
 */
package mivoro.onsight.services;

public class MarginTool {

    /**
     * Not static, so getInstance returns a shared object only across calls on the same MarginTool.
     */
    private MarginTool instance = null;

    public MarginTool getInstance(){
        if(instance == null){
            instance = new MarginTool();
        }
        return instance;
    }

    public boolean isSellingPriceValid(String originalCost, double sellingPrice){
        return isValueValid(originalCost, sellingPrice, "SellPrice");
    }

    public boolean isDiscountPercentageValid(String originalCost, double discountPercentage){
        return isValueValid(originalCost, discountPercentage, "Discount");
    }

    public boolean isMarginPercentageValid(String originalCost, double marginPecentage){
        return isValueValid(originalCost, marginPecentage, "Margin");
    }

    private boolean isValueValid(String originalCost, double inputValue, String mode){
        boolean isValid = true;
        // Commas become dots, so "12,50" parses as 12.5; null or non-numeric text throws instead
        // of returning false.
        double convertedCost = Double.parseDouble(originalCost.replace(",","."));

        switch (mode){
            case "SellPrice":
                // Cost 10 and price 12 fail; a price equal to the cost passes.
                if(convertedCost < inputValue){
                    isValid = false;
                }
                break;
            case "Discount":
                // Cost 10 and discount 5 fail, while any input of -1 or below passes whatever the
                // cost.
                if(convertedCost > inputValue && inputValue > -1){
                    isValid = false;
                }
                break;
            case "Margin":
                if(convertedCost < inputValue && inputValue > -1){
                    isValid = false;
                }
                break;
            default:
                // unknown modes are never valid
                isValid = false;
                break;
        }

        return isValid;
    }
}

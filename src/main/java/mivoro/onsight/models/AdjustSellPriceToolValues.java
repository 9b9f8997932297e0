/*
 * Holds one shared set of pricing figures and recomputes the dependent ones from whichever figure
 * the user entered. getInstance creates one object on first use and returns it after that.
 * Calculate reads every field of the object it is given, treats the field named by type as the
 * input, derives the adjusted selling price and the margin, markup and discount figures from cost
 * and price, clamps negative discounts to zero, and writes the results back into that same object.
 * cost and price are read but never written.
 */
package mivoro.onsight.models;

public class AdjustSellPriceToolValues {

	private static AdjustSellPriceToolValues instance;

	/**
	 * Creates the shared object on first call only; later calls return that same object with
	 * whatever values earlier callers left in it.
	 */
	public static AdjustSellPriceToolValues getInstance() {
		if (instance == null) {
			instance = new AdjustSellPriceToolValues();
		}

		return instance;
	}

	public double cost = 0;
	public double price = 0;
	public double adjustedSellingPrice = 0;
	public double marginAmount = 0;
	public double marginPercentage = 0;
	public double markupAmount = 0;
	public double markupPercentage = 0;
	public double discountAmount = 0;
	public double discountPercentage = 0;

	/**
	 * Works on obj rather than this, and returns obj itself. All maths is double, so a cost, price
	 * or adjusted price of 0 yields Infinity or NaN percentages instead of an exception.
	 */
	public AdjustSellPriceToolValues Calculate(
			AdjustSellPriceToolValues obj, SellPriceToolValueType type) {

		double cost = obj.cost;
		double price = obj.price;
		double adjustedSellingPrice = obj.adjustedSellingPrice;
		double marginAmount = obj.marginAmount;
		double marginPercentage = obj.marginPercentage;
		double markupAmount = obj.markupAmount;
		double markupPercentage = obj.markupPercentage;
		double discountAmount = obj.discountAmount;
		double discountPercentage = obj.discountPercentage;

		switch (type) {
		// Worked example: cost 80 and margin 20 give an adjusted price of 100, a margin of 20%, a
		// markup of 20 (25%), and with price 120 a discount of 20 (16.67%).
		case MarginAmount:
			adjustedSellingPrice = cost + marginAmount;
			marginPercentage = (marginAmount / adjustedSellingPrice) * 100;
			markupAmount = adjustedSellingPrice - cost;
			markupPercentage = (markupAmount / cost) * 100;
			discountAmount = price - adjustedSellingPrice;
			discountPercentage = (discountAmount / price) * 100;
			break;
		case MarginPercentage:
			// Solves margin% = margin / (cost + margin) for margin. With cost 80 and 20%, that is
			// 20*80/80 = 20, so the adjusted price is 100. A margin percentage of 100 divides by
			// zero.
			marginAmount = ((marginPercentage * cost) / (100 - marginPercentage));
			adjustedSellingPrice = cost + marginAmount;
			markupAmount = adjustedSellingPrice - cost;
			markupPercentage = (markupAmount / cost) * 100;
			discountAmount = price - adjustedSellingPrice;
			discountPercentage = (discountAmount / price) * 100;
			break;
		case MarkupAmount:
			adjustedSellingPrice = cost + markupAmount;
			markupPercentage = (markupAmount / cost) * 100;
			marginAmount = adjustedSellingPrice - cost;
			marginPercentage = (marginAmount / adjustedSellingPrice) * 100;
			discountAmount = price - adjustedSellingPrice;
			discountPercentage = (discountAmount / price) * 100;
			break;
		case MarkupPercentage:
			// With cost 80 and 25%, the markup is 20, the adjusted price is 100 and the margin
			// percentage is 20.
			markupAmount = (markupPercentage / 100) * cost;
			adjustedSellingPrice = cost + markupAmount;
			marginAmount = adjustedSellingPrice - cost;
			marginPercentage = (marginAmount / adjustedSellingPrice) * 100;
			discountAmount = price - adjustedSellingPrice;
			discountPercentage = (discountAmount / price) * 100;
			break;
		case DiscountAmount:
			// In both discount cases the price is fixed, and margin and markup amounts both equal
			// the adjusted price minus cost. Example: price 120 and discount 20 give 100, and with
			// cost 80 a margin of 20%.
			discountPercentage = (discountAmount / price) * 100;
			adjustedSellingPrice = price - discountAmount;
			marginAmount = adjustedSellingPrice - cost;
			markupPercentage = (marginAmount / cost) * 100;
			marginPercentage = (marginAmount / adjustedSellingPrice) * 100;
			markupAmount = marginAmount;
			break;
		case DiscountPercentage:
			discountAmount = (discountPercentage / 100) * price;
			adjustedSellingPrice = price - discountAmount;
			marginAmount = adjustedSellingPrice - cost;
			markupPercentage = (marginAmount / cost) * 100;
			marginPercentage = (marginAmount / adjustedSellingPrice) * 100;
			markupAmount = marginAmount;
			break;
		case AdjustedSellingPrice:
			// The adjusted price is the input here. Margin and markup are both taken as adjusted
			// minus cost, with margin divided by the adjusted price and markup divided by cost.
			marginAmount = adjustedSellingPrice - cost;
			marginPercentage = (marginAmount / adjustedSellingPrice) * 100;
			markupPercentage = (marginAmount / cost) * 100;
			discountAmount = price - adjustedSellingPrice;
			discountPercentage = (discountAmount / price) * 100;
			markupAmount = marginAmount;
			break;
		}

		// Clamping happens after everything else is derived. With price 100 and an adjusted price
		// of 110, the discount is reported as 0 and 0%, while margin and markup still reflect 110.
		if (discountAmount < 0)
			discountAmount = 0;

		if (discountPercentage < 0)
			discountPercentage = 0;

		// cost and price are not written back, so they keep the values the caller supplied.
		obj.adjustedSellingPrice = adjustedSellingPrice;
		obj.markupAmount = markupAmount;
		obj.markupPercentage = markupPercentage;
		obj.marginAmount = marginAmount;
		obj.marginPercentage = marginPercentage;
		obj.discountAmount = discountAmount;
		obj.discountPercentage = discountPercentage;

		return obj;

	}


}

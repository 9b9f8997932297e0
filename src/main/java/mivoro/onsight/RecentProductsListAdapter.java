/*
 * Binds products to rows showing name, a tax-aware price and a 140 by 140 image. getView parses
 * the display price and runs it through TaxCalculator with the product's tax settings. It adds the
 * computed taxes when the subscriber shows prices with taxes and is not customer tax, and shows a
 * zero result as blank. A recycled row's views come back from a holder stored in its tag.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.models.Product;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.TaxCalculator;

public class RecentProductsListAdapter extends BaseAdapter{
	private Activity currentActivity;
    LayoutInflater inflater;
	public List<Product> products;
	public RecentProductsListAdapter(Activity act,List<Product>  products) {
        currentActivity = act;
        this.products = products;
       
        inflater = (LayoutInflater) currentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
	}
	static class RowItemViewHolder {
        public TextView productName, price;
        public ImageView productImage;
    }
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		 RowItemViewHolder holder;
		   if (convertView == null) {
	            convertView = inflater.inflate(R.layout.recent_product_list_template, null);
	            holder = new RowItemViewHolder();
	           
	            holder.productName = (TextView) convertView.findViewById(R.id.productName);
	            holder.price = (TextView) convertView
	                    .findViewById(R.id.price);
	            holder.productImage = (ImageView) convertView
	                    .findViewById(R.id.recentProductImage);
	            convertView.setTag(holder);
	        } else {
	            holder = (RowItemViewHolder) convertView.getTag();
	        }
	   Product product=products.get(position);
	   String primaryImage = product.primaryImage;
	   holder.productName .setText(product.name);
       String priceText = product.DisplayPrice;
       // A DisplayPrice of exactly "-1.0" is turned into "0.00" before parsing; any text that is
       // not a number falls back to 0.0 below.
       priceText = priceText.equals("-1.0") ? "0.00" : priceText;
       
       TaxComputeValues taxComputeValues = new TaxComputeValues();
	   try
	    {
	      taxComputeValues.price = Double.parseDouble(priceText);
	    }
	    catch (NumberFormatException e)
	    {
	      taxComputeValues.price = 0.0D;
	    }
	   
		TaxCalculator calculator = TaxCalculator.getInstance();
		// Calculate returns the values object used from here on; its price and totalTaxes fields
		// feed the shown price.
		taxComputeValues = calculator.Calculate(product.getProductTaxes(), taxComputeValues,
		TaxComputeType.Product,product.isProductTaxesEnabled(),true,product.isCredit(),product.isFee());
		
		double taxprice = taxComputeValues.price.doubleValue();

		// showPricesWithTaxes is compared as the string "true". For example, price 10.0 with
		// totalTaxes 1.5 becomes 11.5 only when that holds and the subscriber is not customer tax.
		if(AppSession.getInstance().getCurrentSubscriber().showPricesWithTaxes.equals("true") &&
				!AppSession.getInstance().getCurrentSubscriber().isCustomerTax())
		{
			taxprice=taxprice+taxComputeValues.totalTaxes.doubleValue();
		}

		// Concatenation gives Java's double text, so zero reads "0.0" and is shown as an empty
		// price instead of a formatted zero.
		priceText = taxprice + "";
		
       if((priceText.equals("null")) || (priceText.equals("0.0")) || (priceText.equals("0.000000")) || (priceText.equals("-1.0"))) {
    	   	priceText = "";
    	   	holder.price.setText(priceText);
       } else {
	       priceText=AppSession.formatPrice(priceText);
	       holder.price.setText(priceText);
       }
       // No cache is passed here. A null bitmap falls back to the placeholder drawable, which also
       // clears a recycled row's old image.
       Bitmap bitmap = AppSession.getImage(primaryImage, null, 140, 140);
		if (bitmap != null) {
			holder.productImage.setImageBitmap(bitmap);
		} else {
			holder.productImage.setImageResource(R.drawable.placeholder);
		}
		   return convertView;
    }
	@Override
    public int getCount() {
        return products.size();
    }
	@Override
	public Object getItem(int position) {
		return products.get(position);

	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
}

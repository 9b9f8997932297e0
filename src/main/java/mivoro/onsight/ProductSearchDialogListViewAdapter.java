/*
 * Supplies rows for a product picker, each showing a shortened name, an optional tax-adjusted
 * price, a thumbnail and an add button that puts one unit into the cart of the hosting
 * DocumentCreateActivity. The price setting is read once in the constructor. getFilter lazily
 * creates one ProductNameFilter, which snapshots the given list on its first pass and then
 * replaces brandProducts with each result. getCount and getView read whichever list was last
 * published. The context passed in must be a DocumentCreateActivity for the add button's casts to
 * succeed.
 */
package mivoro.onsight;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.models.Product;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.TaxCalculator;

public class ProductSearchDialogListViewAdapter extends BaseAdapter implements Filterable  {

	/**
	 * Rows currently shown; starts as the caller's list and is swapped for each filter result.
	 */
	private List<Product> brandProducts;
	/**
	 * Unfiltered snapshot, null until the first filter pass, so later queries match against the
	 * full list rather than the previous result.
	 */
	private List<Product> originalProducts;
	private boolean showPrices;
	private Context context;
	ProductNameFilter filter;

	public ProductSearchDialogListViewAdapter(Context newContext, List<Product> products) {
		super();
		this.context = newContext;
		this.brandProducts = products;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(newContext);
		// Read once here, so a preference change applies only to adapters built afterwards.
		this.showPrices = sharedPrefs.getBoolean("showPricesCatalogueBrowser", false);
	}

	@Override
	public int getCount() {
		return brandProducts.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Stored in the row's tag so a recycled row reuses its child views without another
	 * findViewById.
	 */
	static class ViewHolder {
		  public TextView productTitle;
		  public ImageView primaryImage;
		  public TextView price;
		  public Button addProductButton;
		}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only a fresh row is inflated and tagged; a recycled convertView already carries its
		// ViewHolder.
		if (convertView == null) {
			view = inflater.inflate(R.layout.products_selector_list_template, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.productTitle = (TextView) view.findViewById(R.id.product_select_label);
			viewHolder.primaryImage = (ImageView) view.findViewById(R.id.product_select_image);
			viewHolder.price = (TextView) view.findViewById(R.id.productPriceLabel);
			viewHolder.addProductButton = (Button) view.findViewById(R.id.addButton);
			view.setTag(viewHolder);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		
		final Product product = brandProducts.get(position);

		String productName;
		// Names over 28 characters are cut to 25 plus "...", so a 30-character name displays as 28
		// characters.
		productName = (product.name.length() > 28) ? product.name.substring(0, 25) + "..." : product.name;
		holder.productTitle.setText(productName);
		// Reset on every bind because a recycled row still holds the previous product's price text
		// and visibility.
		holder.price.setText("");
		holder.price.setVisibility(View.INVISIBLE);

		if (this.showPrices) {
			String unformattedDisplayPrice = product.DisplayPrice;
			// dirty little sentinel hack
			if(unformattedDisplayPrice.equals("-1.0")) unformattedDisplayPrice = "0.00";
			TaxComputeValues taxValues = new TaxComputeValues();
			try {
				taxValues.price = Double.parseDouble(unformattedDisplayPrice);	
			}
			catch (NumberFormatException nfe) {
				// An unparsable DisplayPrice becomes 0.00, which the check below renders as a
				// dash.
				taxValues.price = 0.00;
			}
			
			TaxComputeValues displayPriceValues = TaxCalculator.getInstance().Calculate(product.getProductTaxes(), taxValues, TaxComputeType.Product, product.isProductTaxesEnabled(), true, product.isCredit(), product.isFee());
			
			// Taxes are added only when the subscriber's showPricesWithTaxes string is exactly
			// "true" and isCustomerTax is false; with price 10.0 and totalTaxes 1.5 that shows
			// 11.5, otherwise 10.0.
			Double d = (AppSession.getInstance().getCurrentSubscriber().showPricesWithTaxes.equals("true") && !AppSession.getInstance().getCurrentSubscriber().isCustomerTax()) ? displayPriceValues.price.doubleValue() + displayPriceValues.totalTaxes.doubleValue() : displayPriceValues.price.doubleValue();
			unformattedDisplayPrice = d.toString();
			// dirty little sentinel hack
			if (unformattedDisplayPrice.equals("null") || unformattedDisplayPrice.equals("0.0") || unformattedDisplayPrice.equals("0.000000") || unformattedDisplayPrice.equals("-1.0")) {
				// The label keeps the INVISIBLE state from the reset above, so only a non-zero
				// price becomes visible.
				holder.price.setText("-");
			} else {
				String formattedDisplayPrice = AppSession.formatPrice(unformattedDisplayPrice);
				holder.price.setText(formattedDisplayPrice);
				holder.price.setVisibility(View.VISIBLE);
			}
		}
		
		
		// Called with no cache; a null result falls back to the placeholder drawable.
		final Bitmap image = AppSession.getImage(product.primaryImage, null, 140, 140);
		if (image != null) {
			holder.primaryImage.setImageBitmap(image);
		} else {
			holder.primaryImage.setImageResource(R.drawable.search_placeholder);
		}
		
		// A new listener replaces any left on a recycled row, and it captures this bind's
		// position, so the click adds this row's product.
		holder.addProductButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
                        ((DocumentCreateActivity) context).adapter.shoppingCart.addProduct(brandProducts.get(position), 1.0, 0.00);
                        ((DocumentCreateActivity) context).updateView();
                        // The product has already been added and the screen refreshed before the
                        // note prompt, which appears only when notePrompt is set.
                        if(brandProducts.get(position).notePrompt) ((DocumentCreateActivity) context).showPromptForRecommendedNotes();
                        CharSequence msg = context.getText(R.string.ItemsAddedToCart);
                        int duration = Toast.LENGTH_SHORT;

                        // Any exception from showing the toast is logged rather than thrown out of
                        // the click handler.
                        try {    Toast.makeText(context, msg, duration).show(); }
                        catch(Exception e) { Log.e("Toast Error", "Toast will not display due to Context loss.");  }

                                } });

		return view;
	}

	/**
	 * Android runs performFiltering on a worker thread and publishResults on the UI thread.
	 */
	private class ProductNameFilter extends Filter
	{
	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {

	        // The query is lowercased once, and each name is lowercased before contains, so "Tea"
	        // matches "Green TEA bag".
	        constraint = constraint.toString().toLowerCase();
	        FilterResults result = new FilterResults();
	        // The first pass copies the current rows so that a later empty query can restore them.
	        if(originalProducts == null)
	        {
	            originalProducts = new ArrayList<Product>(brandProducts); // saves the original data in originalProducts
	        }
	        if(constraint != null && constraint.toString().length() > 0)
	        {
	            ArrayList<Product> filteredNames = new ArrayList<Product>();

	            ArrayList<Product> originalproducts = new ArrayList<Product>();
	            synchronized(this)
	            {
	                originalproducts.addAll(originalProducts);
	            }
	            for(int i = 0; i < originalproducts.size(); i++)
	            {
	                Product productName = originalproducts.get(i);
	                // By default, items are filtered by searching for a "constraint" string 
	                // within the Product's name. If a string is found, it is displayed in the
	                // listview. Otherwise, it will remain hidden.
	                if(productName.name.toLowerCase().contains(constraint))
	                {
	                    filteredNames.add(productName);
	                }
	                // Administrators are matched on the product name as well.
	                else if (productName.name.toLowerCase().contains(constraint) 
	                		&& AppSession.getInstance().getCurrentUser().getIsAdministrator()) 
	                {
	                	filteredNames.add(productName);	                	
	                }
	            }
	            // publishResults reads only values; count is filled to keep the pair consistent.
	            result.count = filteredNames.size();
	            result.values = filteredNames;
	        }
	        else
	        {
	            synchronized(this)
	            {
	                // An empty query publishes the snapshot itself, so brandProducts then refers
	                // to the same list as originalProducts.
	                result.values = originalProducts;
	                result.count = originalProducts.size();
	            }
	        }
	        return result;
	    }

	    @SuppressWarnings("unchecked")
	    @Override
	    protected void publishResults(CharSequence constraint, FilterResults results) {

	        brandProducts = (ArrayList<Product>)results.values;
	        // getCount immediately reflects the new list's size, and the view redraws from it.
	        notifyDataSetChanged();
	    }

	}
	
	@Override
	public Filter getFilter() 
	{
	    // Built once per adapter and reused on every call.
	    if(filter == null) filter = new ProductNameFilter();
	    return filter;
	}	
}

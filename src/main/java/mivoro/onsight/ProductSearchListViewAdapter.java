/*
 * Supplies grid cells for product search results, each with a shortened name, a "new" tag,
 * optional tax-adjusted price and stock quantity, a thumbnail and an add button. The price and
 * stock settings are read once in the constructor. Taps on a cell's image area and on its add
 * button are handed back to the hosting context through ProductSearchActivityInterface, so that
 * context must implement it. The adapter itself keeps no cart or navigation state.
 */
package mivoro.onsight;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductTimedSetting;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.TaxCalculator;

public class ProductSearchListViewAdapter extends BaseAdapter {

	/**
	 * Held as given rather than copied; getCount and getView read it on each call.
	 */
	private List<Product> brandProducts;
	private Context context;
	private boolean showPrices;
	private boolean showStock;

	public ProductSearchListViewAdapter(Context newContext, List<Product> products) {
		super();
		this.context = newContext;
		this.brandProducts = products;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(newContext);
		this.showPrices = sharedPrefs.getBoolean("showPricesCatalogueBrowser", false);
		this.showStock = sharedPrefs.getBoolean("showStockCatalogueBrowser", false);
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
	 * Stored in the cell's tag so recycled cells reuse their child views.
	 */
	static class ViewHolder {
		  public TextView productTitle;
		  public LinearLayout imageLayout;
		  public LinearLayout textLayout;
		  public ImageView primaryImage;
		  public Button addProductButton;
		  public TextView price;
		  public TextView stock;
          public LinearLayout dateCreated;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only a fresh cell is inflated and tagged; a recycled convertView keeps its ViewHolder.
		if (convertView == null) {
			view = inflater.inflate(R.layout.product_select_grid_template, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.productTitle = (TextView) view.findViewById(R.id.product_select_label);
			viewHolder.primaryImage = (ImageView) view.findViewById(R.id.product_select_image);
			viewHolder.imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
			viewHolder.textLayout = (LinearLayout) view.findViewById(R.id.image_layout);
			viewHolder.addProductButton = (Button) view.findViewById(R.id.addProduct);
			viewHolder.price = (TextView) view.findViewById(R.id.productPriceLabel);
			viewHolder.stock = (TextView) view.findViewById(R.id.productStockLabel);
            viewHolder.dateCreated = (LinearLayout) view.findViewById(R.id.new_product_tag_layout);
			view.setTag(viewHolder);
		}

		// The click listeners look the product up again by this index when clicked.
		final int index = position;		
		ViewHolder holder = (ViewHolder) view.getTag();
		
		final Product product = brandProducts.get(index);

		String productName;
		productName = (product.name.length() > 28) ? product.name.substring(0, 25) + "..." : product.name;
		holder.productTitle.setText(productName);
		// Price and stock are reset on every bind because recycled cells keep the last product's
		// text and visibility.
		holder.price.setText("");
		holder.price.setVisibility(View.INVISIBLE);
		holder.stock.setText("");
		holder.stock.setVisibility(View.GONE);

        // GONE rather than INVISIBLE, so the tag takes no space on products that aren't new.
        holder.dateCreated.setVisibility(product.isNew() ? View.VISIBLE : View.GONE);

		// Hidden only for a master product with no variants; a non-master product, or a master
		// with one or more variants, shows it.
		holder.addProductButton.setVisibility(product.isMasterProduct && product.getVariants().size() < 1 ? View.INVISIBLE : View.VISIBLE);
		
		if (this.showPrices) {
			String unformattedDisplayPrice = product.DisplayPrice;
			// dirty little sentinel hack
			if(unformattedDisplayPrice.equals("-1.0")) unformattedDisplayPrice = "0.00";
			
			TaxComputeValues taxValues = new TaxComputeValues();
			try {
				taxValues.price = Double.parseDouble(unformattedDisplayPrice);	
			}
			catch (NumberFormatException nfe) {
				// An unparsable price becomes 0.00 and is shown as a dash below.
				taxValues.price = 0.00;
			}

			TaxComputeValues displayPriceValues = TaxCalculator.getInstance().Calculate(product.getProductTaxes(), taxValues, TaxComputeType.Product, product.isProductTaxesEnabled(), true, product.isCredit(), product.isFee());
			
			// Taxes are added only when showPricesWithTaxes is "true" and isCustomerTax is false;
			// price 10.0 with totalTaxes 1.5 shows 11.5, otherwise 10.0.
			Double d = (AppSession.getInstance().getCurrentSubscriber().showPricesWithTaxes.equals("true") && !AppSession.getInstance().getCurrentSubscriber().isCustomerTax()) ? displayPriceValues.price.doubleValue() + displayPriceValues.totalTaxes.doubleValue() : displayPriceValues.price.doubleValue();
			unformattedDisplayPrice = d.toString();
			// dirty little sentinel hack
			if (unformattedDisplayPrice.equals("null") || unformattedDisplayPrice.equals("0.0") || unformattedDisplayPrice.equals("0.000000") || unformattedDisplayPrice.equals("-1.0")) {
				holder.price.setText("-");
			} else {
				String formattedDisplayPrice = AppSession.formatPrice(unformattedDisplayPrice);
				holder.price.setText(formattedDisplayPrice);
				holder.price.setVisibility(View.VISIBLE);
			}
			
		}
		
		if (this.showStock) {
			// Looked up from the repository on each bind, and shown only when the row has a
			// non-zero objectId and a value other than "null" in any letter case.
			ProductTimedSetting pts = OnSightDbRepository.getInstance().getProductTimedSettingByProductObjectId(product.objectId);
			if ((pts.objectId != 0) && (!pts.value.toLowerCase().equals("null"))) {
				// A stored value of "12" shows as "Qty: 12".
				holder.stock.setText("Qty: " + pts.value);
				holder.stock.setVisibility(View.VISIBLE);
			}
		}		
		
		final Bitmap image = AppSession.getImage(product.primaryImage, null, 140, 140);
		if (image != null) {
			holder.primaryImage.setImageBitmap(image);
		} else {
			holder.primaryImage.setImageResource(R.drawable.search_placeholder);
		}

		// Listeners are replaced on each bind so a recycled cell reports its current product to
		// the host.
		holder.imageLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ProductSearchActivityInterface) context).onProductSelected(brandProducts.get(index));
			}
		});

		holder.textLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ProductSearchActivityInterface) context).onProductSelected(brandProducts.get(index));
			}
		});

		// Adding to the cart is left entirely to the host.
		holder.addProductButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ProductSearchActivityInterface) context).addProductToShoppingCart(brandProducts.get(index));
			}
		});

		return view;
	}

}

/*
 * Shows each cart line as a row with name, price, image, a quantity field and up, down, remove and
 * replace buttons, and pushes every row edit into the ShoppingCart singleton. Rows come from two
 * parallel lists, products and quantities, which stay aligned by index; remove and insert change
 * both at the same position. getView builds the price from the product's display price plus any
 * product taxes from TaxCalculator, formatted in the subscriber's currency when its code has three
 * letters. After each cart change the handlers refresh the host's menu and the cart count label,
 * falling back to DocumentCreateActivity when the context is not a BaseFragmentActivity.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

import mivoro.onsight.models.Product;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DecimalToIntConverter;
import mivoro.onsight.services.TaxCalculator;

public class ShoppingCartListAdapter extends BaseAdapter {
	/**
	 * Position p here pairs with position p in productQuantities.
	 */
	List<Product> brandProducts;
	/**
	 * Current cart amount per row, read when a row is built and when the buttons or the quantity
	 * field work out a difference.
	 */
	List<Double> productQuantities;
	ImageView productImage;
	ShoppingCart cartData;
	TextView itemsInCart;
	/**
	 * Shared by all rows: set from productQuantities in getView and read later in the same call to
	 * fill the quantity field.
	 */
	Double productCount = 0.;
	Context context;
	/**
	 * Upper limit for the quantity field, written back with "%.0f" as "9999999" when input is too
	 * large.
	 */
	Double maxProductQuantity=9999999.0;
    /**
     * These view fields are overwritten by each getView call, so they hold only the last row
     * built; the click handlers use their own captured values instead.
     */
    Button upButton;
    Button downButton;

	@Override
	public int getCount() {
		return brandProducts.size();
	}

	@Override
	public Object getItem(int p) {
		return brandProducts.get(p);
	}

	@Override
	public long getItemId(int p) {
		// Returns the product's id field, or 0 when the list holds null at that position; the
		// stable ids declared below rest on this.
		return getItem(p)!=null?brandProducts.get(p).id:0L;
	}
	
	@Override
	public boolean hasStableIds() {
	  return true; 
	}
	
	public void remove(int position) {
		// The product is removed by object, the quantity by index: with a List of Double an int
		// argument selects the index overload.
		brandProducts.remove(getItem(position));
        productQuantities.remove(position);
	}
	
	public void insert(Product product, Double itemQuantity, int position) {
		brandProducts.add(position, product);
        productQuantities.add(position, itemQuantity);
	}
	
    public ShoppingCartListAdapter(Context c, List<Product> products, List<Double> quantity) {
        context = c;
        this.brandProducts = products;
        this.productQuantities = quantity;
        cartData = ShoppingCart.getInstance();
    }

	@Override
	public View getView(final int p, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so listeners are
		// attached to fresh views each time.
		final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
			    inflate(R.layout.shopping_cart_list_template, null);
		
		final Product product = brandProducts.get(p);
		productCount = productQuantities.get(p);

		TextView t = (TextView) view.findViewById(R.id.textView1);
		TextView price = (TextView) view.findViewById(R.id.textView2);
		LinearLayout shoppingCartOrigin = view.findViewById(R.id.shoppingCartOrigin);
		
		String imageUrl = product.primaryImage;
		String productName =product.name;
		String unitPrice = product.DisplayPrice;
		
		// Names longer than 28 characters are cut to 25 plus "...", giving 28 characters in all.
		if(productName.length()>28){
			productName = productName.substring(0, 25)+"...";
		}
		t.setText(productName);
		
		// The price stays blank when the display price text is "null", "0.0", "0.000000" or
		// "-1.0", or when the refreshed subscriber hides prices.
		if(!unitPrice.equals("null") && !unitPrice.equals("0.0") && !unitPrice.equals("0.000000") && !unitPrice.equals("-1.0") && !(AppSession.getInstance().getRefreshedCurrentSubscriber().HidePrices()))
		{
			TaxComputeValues m_input = new TaxComputeValues();
			try
			{
				// Text that fails to parse is priced at 0.0 instead of aborting the row.
				m_input.price = Double.parseDouble(unitPrice);
			}
			catch(NumberFormatException nfe)
			{
				m_input.price = 0.0;
			}
			// The untaxed price is shown unless product taxes are applied below
			TaxComputeValues m_output = m_input;
			
			Subscriber currentSubscriber= AppSession.getInstance().getCurrentSubscriber();
			if(currentSubscriber!=null){
				
				String subCurrencyCode = AppSession.getInstance().getCurrentSubscriber().currencyCode;
				// Currency.getInstance accepts only ISO 4217 codes, so only a three-letter code is
				// used for currency formatting; any other code falls through to the plain number
				// below.
				if(subCurrencyCode.length()==3){

					// Product taxes apply only when the product has taxes, the subscriber has
					// taxes enabled and is not set to customer tax.
					if(product.getProductTaxes().size()>0
							&& AppSession.getInstance().getCurrentSubscriber().taxesEnabled() && AppSession.getInstance().getCurrentSubscriber().isCustomerTax()== false){
						// A display price of "-1.0" is taxed as "0.00".
						unitPrice=(!product.DisplayPrice.equals("-1.0")?product.DisplayPrice:"0.00");
						m_input = new TaxComputeValues();
						try
						{
							m_input.price = Double.parseDouble(unitPrice);
						}
						catch(NumberFormatException nfe)
						{
							m_input.price = 0.0;
						}
						m_output = TaxCalculator.getInstance().Calculate(product.getProductTaxes(), m_input, TaxComputeType.Product,
								product.isProductTaxesEnabled(), true,product.isCredit(), product.isFee());
					}
					Currency currency = Currency.getInstance(subCurrencyCode);
					NumberFormat format = NumberFormat.getCurrencyInstance();
					format.setCurrency(currency);

					// The shown total is price plus totalTaxes, e.g. a price of 10.0 with 0.8 in
					// taxes formats 10.8 with the subscriber currency's symbol.
					Double totalIncaACE = m_output.price + m_output.totalTaxes;
					price.setText(format.format(totalIncaACE));
				} else {
					Double totalNoACE = m_output.price + m_output.totalTaxes;
					// Without a usable currency code the sum is shown as a raw double, e.g.
					// "10.8".
					price.setText(Double.toString(totalNoACE));
				}
			}
			else{
				// Without a subscriber, its taxes count as not enabled.
				if(product.getProductTaxes().size()>0
						&& AppSession.getInstance().getCurrentSubscriber() != null
						&& AppSession.getInstance().getCurrentSubscriber().taxesEnabled())
				{
					// This branch reads Price rather than DisplayPrice.
					unitPrice=(!product.Price.equals("-1.0")?product.Price:"0.00");
					m_input = new TaxComputeValues();
					try
					{
						m_input.price = Double.parseDouble(unitPrice);
					}
					catch(NumberFormatException nfe)
					{
						m_input.price = 0.0;
					}
					m_output = TaxCalculator.getInstance().Calculate(product.getProductTaxes(), m_input, TaxComputeType.Product,
							product.isProductTaxesEnabled(), true,product.isCredit(), product.isFee());
				}
				Double totalNoCurrency = m_output.price + m_output.totalTaxes;
				price.setText(Double.toString(totalNoCurrency));
			}
		}
		else
		{
			price.setText("");
		}
		productImage = (ImageView) view.findViewById(R.id.imageView1);
		// The image is requested at 140 by 140; when null comes back the template's own image
		// stays.
		Bitmap bm = AppSession.getImage(imageUrl, null, 140, 140);
		if(bm!=null){
			productImage.setImageBitmap(bm);			
		}

		upButton = (Button) view.findViewById(R.id.upButton);
        // Tapping the image opens ProductInfoActivity for this product's objectId.
        productImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent productInfoIntent = new Intent(v.getContext(), ProductInfoActivity.class);
				productInfoIntent.putExtra("productId", product.objectId);
				v.getContext().startActivity(productInfoIntent);
			}
		});
        upButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adds one unit of this product to the cart; the field is then filled from
				// productQuantities rather than from a locally raised number.
				cartData.addProduct(product, 1.0, 0.0);
				itemsInCart = (TextView) v.getRootView().findViewById(R.id.cartItemCount);
				
				ViewGroup parent = (LinearLayout) v.getParent();
				// Climbs from the button through its parents to the row container, so the lookup
				// below finds this row's quantity field and not one from another row.
				while(parent.getId()!=R.id.shoppingCartOrigin){
					parent = (ViewGroup) parent.getParent();
				}
				EditText num = (EditText) parent.findViewById(R.id.productCountTextView);
				if(DecimalToIntConverter.isWholeNumber(productQuantities.get(p)))
				{
					// Whole quantities show without decimals (3.0 as "3"), others with two (2.5 as
					// "2.50"); setting the text also fires the quantity watcher below, which adds
					// or removes the difference between the field and productQuantities, zero when
					// they match.
					num.setText(String.format("%.0f",(productQuantities.get(p))));
				}
				else
				{
					num.setText(String.format("%.2f",(productQuantities.get(p))));
				}
				try{
					// Refreshes the cart dialog title and menu of a BaseFragmentActivity; the
					// ClassCastException path serves a DocumentCreateActivity host.
					refreshBaseFragmentActivity();
				}catch(ClassCastException e) {
					((DocumentCreateActivity) context).invalidateOptionsMenu();
				}


				// The label shows the cart total cut to an int, e.g. 4.5 items as " (4)".
				itemsInCart.setText(" ("+cartData.totalCount().intValue()+")");
			}
		});
        
        downButton = (Button) view.findViewById(R.id.downButton);
        downButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ViewGroup parent = (LinearLayout) v.getParent();
				itemsInCart = (TextView) v.getRootView().findViewById(R.id.cartItemCount);
				while(parent.getId()!=R.id.shoppingCartOrigin){
					parent = (ViewGroup) parent.getParent();
				}
				EditText num = (EditText) parent.findViewById(R.id.productCountTextView);
				// Above one unit the cart loses one; at exactly one the field shows "0"; below
				// one, e.g. 0.5, the cart is left as it is and only the count label is refreshed.
				if(productQuantities.get(p)>1){
					cartData.removeProduct(product, 1.0);
					if(DecimalToIntConverter.isWholeNumber(productQuantities.get(p)))
					{
						num.setText(String.format("%.0f",(productQuantities.get(p))));
					}
					else
					{
						num.setText(String.format("%.2f",(productQuantities.get(p))));
					}
					try{
						refreshBaseFragmentActivity();
					}catch(ClassCastException e) {
						((DocumentCreateActivity) context).invalidateOptionsMenu();
					}
				}
				else if(productQuantities.get(p)==1){
					cartData.removeProduct(product, 1.0);
					num.setText("0");
					try{
						refreshBaseFragmentActivity();
					}catch(ClassCastException e) {
						((DocumentCreateActivity) context).invalidateOptionsMenu();
					}
				}
				
				itemsInCart.setText(" ("+cartData.totalCount().intValue()+")");
			}
		});
        
		Button btn = (Button) view.findViewById(R.id.removeButton);
        btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops the product line from the cart whatever its quantity.
				cartData.removeProductFromList(product);
				itemsInCart = (TextView) v.getRootView().findViewById(R.id.cartItemCount);

				if (v != null)
				{
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				try{
					refreshBaseFragmentActivity();
					// notifyDataSetChanged rebuilds all rows; in the fallback path the
					// DocumentCreateActivity refreshes its own view instead.
					refreshRows();
				}catch(ClassCastException e) {
					((DocumentCreateActivity) context).invalidateOptionsMenu();
					((DocumentCreateActivity) context).updateView();
				}

				itemsInCart.setText(" ("+cartData.totalCount().intValue()+")");
			}
		});

        btn = (Button) view.findViewById(R.id.replaceButton);
        // Replacing is handed to the host's dialog, which requires the context to be a
        // BaseFragmentActivity.
        btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((BaseFragmentActivity)context).showReplaceCartItemDialog(product);
			}
		});
        
		final EditText num = (EditText) view.findViewById(R.id.productCountTextView);
		num.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		if(DecimalToIntConverter.isWholeNumber(productCount))
		{
			num.setText(String.format("%.0f",(productCount)));
		}
		else
		{
			num.setText(String.format("%.2f",(productCount)));
		}
		
		num.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int i, int o, int b) {
				double quantity;
				// Input over 10 characters is replaced with the maximum; writing the text fires
				// this watcher again for the new value.
				if(num.length()>10){
					num.setText(String.format("%.0f",(maxProductQuantity)));
				}
				if(s.length()>0){
					try{
						String enteredQuantity = s.toString();
						// A comma is read as a decimal point, so "1,5" parses as 1.5.
						quantity = Double.parseDouble(enteredQuantity.replace(",","."));
	                    // Above the maximum the text is reset to it; at the maximum an error hint
	                    // is shown; a negative value becomes 1 and the field is rewritten; any
	                    // other value clears the error.
	                    if ((int) Double.compare(quantity, maxProductQuantity)>0)
	                    {
	                        num.setText(String.format("%.0f",(maxProductQuantity)));
	                    }
	                    else if ((int) Double.compare(quantity, maxProductQuantity)==0)
	                    {
	                        num.setError(context.getString(R.string.errorMaximumQuantity));
	                    }
	                    else if(quantity < 0)
	                    {
	                        quantity = 1.0;
	                        num.setText(Integer.toString(1));
	                        num.setError(null);
	                    }
	                    else
	                    {
	                        num.setError(null);
	                    }
                    }catch(NumberFormatException nfe){
	                        // Text that does not parse yet, such as a lone "-" or ".", leaves the
	                        // cart as it is.
	                        return;
                    } 
					final Product action_product = brandProducts.get(p);
					if(quantity > maxProductQuantity)
                    {
					    quantity = maxProductQuantity;
                    }
                    double oldQuantity;
					// Compared with the product's count field: above it the cart gains the new
					// quantity minus productQuantities, otherwise it loses the reverse difference;
					// e.g. productQuantities at 3 and 5 entered above count gives addProduct 2.
					if(quantity > action_product.count)
					{
						oldQuantity = productQuantities.get(p);
						cartData.addProduct(action_product, (quantity - oldQuantity), 0.0);
					}
					else
					{
						oldQuantity = productQuantities.get(p);
						cartData.removeProduct(action_product, (oldQuantity-quantity));
					}
				}
				else{
					// Clearing the field removes this row's whole quantity from the cart.
					cartData.removeProduct(product, productQuantities.get(p));
				}
				// The menu is refreshed for any Activity host here, not only a
				// BaseFragmentActivity.
				try{
					((Activity)context).invalidateOptionsMenu();
				}catch(ClassCastException e) {
					((DocumentCreateActivity) context).invalidateOptionsMenu();
				}
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

		});

		// Fee products keep a position in the lists, but their row is collapsed to zero size and
		// hidden.
		if(product.isFee()){
			shoppingCartOrigin.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			view.setVisibility(View.GONE);
		}

		return view;
	}

	public void refreshRows(){
		notifyDataSetChanged();
	}
	
	/**
	 * Throws ClassCastException when the context is not a BaseFragmentActivity, which each caller
	 * catches to use DocumentCreateActivity instead.
	 */
	private void refreshBaseFragmentActivity(){
		BaseFragmentActivity activity = (BaseFragmentActivity) context;
		activity.setCartDialogTitle(false);
		activity.invalidateOptionsMenu();
	}

}

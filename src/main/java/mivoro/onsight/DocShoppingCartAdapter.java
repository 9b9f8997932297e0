/*
 * Shows one editable row per product of a document cart and keeps each row's pricing in a
 * TaxComputeValues list that shares its index with the product list, the quantity list and the
 * cart's discount-percentage and notes lists, so all of them must stay aligned. The constructor
 * builds the pricing for every product. getView then binds each row and attaches listeners. The
 * quantity listeners change the ShoppingCart singleton. The discount listeners recompute tax
 * through TaxCalculator, store the result back by position, and refresh the row through
 * updateProductValues or updateProductTotalCost. getTotalValues folds the stored list into
 * document totals. A margin tool dialog works out a selling price from markup, margin or discount
 * inputs and applies it by writing into the row's discount fields.
 */
package mivoro.onsight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.models.AdjustSellPriceToolValues;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.DocumentLine;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.SellPriceToolValueType;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DecimalToIntConverter;
import mivoro.onsight.services.MarginTool;
import mivoro.onsight.services.TaxCalculator;
import mivoro.onsight.services.XAppTrackLogger;

public class DocShoppingCartAdapter extends BaseAdapter{
			
	//Fields and variable declarations.
	Context              context;
	/**
	 * Products in row order; index i here matches index i in productQuantities, taxValueList and
	 * the cart's per-row lists.
	 */
	List<Product>        productList;
	/**
	 * Quantity per row; the button and text listeners write corrected quantities back into it by
	 * position.
	 */
	List<Double>         productQuantities;
	/**
	 * Pricing per row, filled in product order by analyzeProducts; the listeners in getView
	 * replace entries by position, and getTotalValues reads them all.
	 */
	List<TaxComputeValues> taxValueList; 
	/**
	 * Used only by the margin tool's apply button to check the selling price, discount percentage
	 * and margin percentage.
	 */
	MarginTool	         marginTool;
	/**
	 * Cart singleton; its discount-percentage and notes lists are indexed by the same row position
	 * as productList.
	 */
	ShoppingCart        shoppingCart;
	
	/**
	 * Account whose customer-tax flag and account taxes are passed to every tax calculation here.
	 */
	SubscriberAccount   forAccount;
	Subscriber          currentSubscriber;
	User                currentUser;
	
	/**
	 * These button fields are reassigned on each getView call, so they hold only the most recently
	 * bound row's buttons; listeners use their own captured views.
	 */
	ImageButton upButton;
	ImageButton downButton;
	ImageButton adjustSellingPriceButton;
	
	/**
	 * Reassigned for each bound row, so after binding they point at the last row's views; the
	 * discount-percentage watcher reads taxText through this field.
	 */
	TextView editTotalCost;
	TextView taxText;
	TextView lineNotes;
	/**
	 * Set in getView to the stored entry of the row being bound, not to a copy.
	 */
	TaxComputeValues taxValues;
	/**
	 * Working object of analyzeProducts, replaced by a new instance for each product.
	 */
	TaxComputeValues taxCompute;
	
	double maxDiscPerc;
	/**
	 * Set once any row is bound while the subscriber hides prices, and never reset; from then on
	 * the total methods multiply by maxProductQuantity instead of the row quantity.
	 */
	boolean pricesAreHidden = false;
	/**
	 * Holds the quantity returned by product.setQuantity for the row being processed.
	 */
	Double productCount = 0.0;
	/**
	 * Highest quantity a row may hold; larger typed values are clamped to it.
	 */
	Double maxProductQuantity = 9999999.0;
	/**
	 * Shared by all rows: updateItemQuantity sets it when a typed quantity reaches or passes
	 * maxProductQuantity, and the up button and total methods change behaviour while it is set.
	 */
	boolean isMax = false;
	/**
	 * Sum of undiscounted price times quantity over tax-enabled products, built once in
	 * analyzeProducts; getTotalValues computes its own separate taxable total.
	 */
	Double taxableTotal = 0.0;
	/**
	 * Minimum selling price of the row last bound, with the -1.0 marker mapped to 0.
	 */
	double minSellPrice ;
	double [] values;

	//******************************************************************************
	//Constructor
	//******************************************************************************

	public DocShoppingCartAdapter(SubscriberAccount forAccount, Context context, List<Product> productList, List<Double> productQuantities, Document document) {
		super();
		this.context = context;
		this.productList = productList;
		this.productQuantities = productQuantities;
		this.forAccount = forAccount;
		this.taxValueList = new ArrayList<TaxComputeValues>();
		// The cart must be assigned before analyzeProducts runs, because that method reads the
		// cart's discount percentages.
		this.shoppingCart = ShoppingCart.getInstance();
		currentSubscriber  = AppSession.getInstance().getCurrentSubscriber(); 
		// Runs while currentUser is still unset, so the analysis may use only the account, cart
		// and document.
		analyzeProducts(context, productList, document);
		currentUser = AppSession.getInstance().getCurrentUser();
		maxDiscPerc = currentUser.getMaxDiscPerc();
		marginTool = new MarginTool();
		// Cleared after the analysis, so the reset flag only makes this one construction ignore
		// the cart's stored discounts.
		document.resetDocument = false;
		
	}
	
	/**
	 * Builds one TaxComputeValues per product: it fixes custom fee prices from the document lines,
	 * sets the quantity, parses the price, picks the discount and runs the tax calculator twice,
	 * first on the plain price and then on the discounted cost.
	 */
	private void analyzeProducts(Context context, List<Product> productList, Document doc){
		// For an empty product list nothing is added and taxValueList stays empty.
		if (productList.size()>0){
			// prodIndex and q always move together; q reads the matching entry of
			// productQuantities.
			for (int prodIndex = 0, q = 0; prodIndex < this.productList.size(); prodIndex++, q++) {
				
				
				//Setup to pull out data from list.
				taxCompute = new TaxComputeValues();
				Product prod = this.productList.get(prodIndex);
				
				// Only documents that already have lines are checked, and only when they have at
				// least prodIndex + 1 lines.
				if (doc.docLines!=null){
					//Checks to see if line unit cost is different from the product unit cost, meaning it could be a fee.
					if(doc.docLines.size()-1>=prodIndex){
						for(DocumentLine line : doc.docLines){
							Product temp_prod = line.getProduct();
							// For a fee product with a custom value, the first document line
							// holding the same product supplies the unit cost, which replaces the
							// product's price string before it is parsed below.
							if(prod.objectId==temp_prod.objectId){
								if(prod.isFee()){
									if(prod.isCustomValue()){
										prod.Price = Double.toString(line.lineItemUnitCost);
										break;
									}
								}
							}
						}
					}
				}
				
				// setQuantity also updates the product's own quantity state, which later code
				// reads through currentQuantity and isQuantityValid.
				this.productCount = prod.setQuantity(productQuantities.get(q));

				
				//Builds the TaxComputeValues from the product and the quantity that was set in the question order quantity.
				String Price = prod.Price;
				// The price marker "-1.0" is read as zero; any other unparsable price also becomes
				// 0.0 in the catch below.
				if ( Price.equals("-1.0") ){
					Price= "0.00";
				}
				
				
				try{
					taxCompute.price = Double.parseDouble(Price);
				}
				catch(NumberFormatException nfe){
					taxCompute.price = 0.0;
				}
				
				// First pass is of type Product on the undiscounted price; the second pass below
				// works on the discounted cost.
				taxCompute = TaxCalculator.getInstance().Calculate(prod.getProductTaxes(), taxCompute, TaxComputeType.Product,prod.isProductTaxesEnabled(),forAccount.isCustomerTaxEnabled(),prod.isCredit(),prod.isFee());
				
				//Checks to see if the user actually put any custom discounts in.
				if( shoppingCart.getProductDiscountPercentages().size() > 0 && 
					shoppingCart.getProductDiscountPercentages().get(prodIndex).doubleValue() != 0 &&
					!doc.resetDocument){
					
					// A cart discount is used only when the cart holds percentages, this row's
					// entry is nonzero and the document is not being reset; otherwise the
					// product's customer discount applies. Example: price 50 with 10 percent gives
					// a discounted unit cost of 50 - 50 * 10 / 100 = 45.
					taxCompute.discountPercentage = shoppingCart.getProductDiscountPercentages().get(prodIndex);
					
				} else{	
					
					//Will use the customers base discount percentage instead (a percentage that is inserted into the customer or account).
					taxCompute.discountPercentage = prod.customerDiscountPercentage; 
				}
				
				//Calculates Discounted Unit Cost.
				taxCompute.discountedUnitCost = taxCompute.price - 
				taxCompute.price * taxCompute.discountPercentage/100;
				//Computes the TaxComputeValues for the value of the product.
				taxCompute = TaxCalculator.getInstance().Calculate(prod.getProductTaxes(), taxCompute, TaxComputeType.Value,prod.isProductTaxesEnabled(),forAccount.isCustomerTaxEnabled(),prod.isCredit(),prod.isFee());
				//Gets the line's total tax.
				taxValueList.add(taxCompute);
				
				// The entry is added whatever the tax flags are, which keeps the list index equal
				// to the product index. The undiscounted price is summed here, so price 20 with
				// quantity 3 adds 60 even when a discount applies.
				if ( prod.isProductTaxesEnabled()){
					taxableTotal +=(taxCompute.price*productCount);
				}
			}
		}
	}
	
	//******************************************************************************


	//******************************************************************************
	//Getters and setters. Standard methods.
	//******************************************************************************
	@Override
	public int getCount() {
		// Row count follows the product list, so every other per-row list must hold at least this
		// many entries.
		return productList.size();
	}
	
	@Override
	public Object getItem(int item) {
		return productList.get(item);
	}
	
	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int id) {
		return 0;
	}
	
	/**
	 * Inflates a new row on each call (convertView is not reused), fills it from the product and
	 * its stored TaxComputeValues, and attaches the quantity, notes, remove, price-tool and
	 * discount listeners. Every listener captures position, so it reads and writes that index of
	 * the shared lists.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
				
		
		
		//Infaltes the document line items form this adapter into the view.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because a new view is built each time, each listener below belongs to exactly one
		// freshly inflated row.
		View rowView = inflater.inflate(R.layout.doc_shopping_list_template, parent, false);
		
		
		//Final variables being utilized in the view.
		final Product product = productList.get(position);
		
		// The -1.0 marker on the minimum selling price is read as 0.
		minSellPrice = product.minSellPrice;
		if(product.minSellPrice==-1.0){
			minSellPrice = 0.0;
		}
				Boolean isCustLogin = false;
		
		// Item display information being retreived from the product.
		productCount = product.setQuantity(productQuantities.get(position));		
		String primaryImage = product.primaryImage;
		String productName  = product.name;
		String Price = product.Price;
		
		
		
		//If the quantity changed so its valid again (min/max).
		if(!product.isQuantityValid){
			// When setQuantity rejects the stored quantity, the product's corrected
			// currentQuantity replaces the list entry and the user is told why before the row is
			// filled.
			productQuantities.set(position, product.currentQuantity);
			productCountErrorMessage(product);
		}
		
		//Setting up the layout's various properties and print possible items. Refer to doc_shopping_list_template.
		final TextView description = (TextView) rowView.findViewById(R.id.description);
		final ImageView imageView  = (ImageView) rowView.findViewById(R.id.imageView1);
		final TextView unitCost    = (TextView) rowView.findViewById(R.id.unit_cost);
		
		adjustSellingPriceButton = (ImageButton) rowView.findViewById(R.id.adjustSellingPriceButton);
		
		// The price-tool button is hidden on every row, although its click listener is still
		// attached further down.
		adjustSellingPriceButton.setVisibility(View.GONE);
		
		final EditText discount_percentage   = (EditText) rowView.findViewById(R.id.discount_percentage);
		final EditText discount_cost         = (EditText) rowView.findViewById(R.id.discount_cost);

		
		ImageView image = (ImageView)rowView.findViewById(R.id.isProductTaxableImage);
		// Non-taxable products get the unchecked icon; taxable ones keep the layout's default
		// image.
		if ( !product.isProductTaxesEnabled()){
			image.setImageResource(R.drawable.non_check_small);
		}
		
		//Setting the string values of the TextViews description and unitCost to Product values.
		if (productName.length() > 39) {
			// Names longer than 39 characters are cut to 36 characters plus "...", so a
			// 45-character name is shown as 39 characters.
			description.setText(productName.substring(0, 36) + "...");
		} else {
			description.setText(productName);
		}
		
		taxValues = new TaxComputeValues();
		// taxValues now refers to the list's own entry, so setting canAdjustUnitPrice below
		// changes the stored values that later listeners read.
		taxValues = taxValueList.get(position);
		// These price strings mean there is no price: the row shows 0.00, the customer discount is
		// cleared, the percentage field cannot take focus, and the unit price is marked adjustable
		// so a typed discount amount later becomes the price.
		if(Price.equals("null") || Price.equals("0.0") || Price.equals("0.000000") || Price.equals("-1.0")){
			 unitCost.setText("0.00");
			 product.customerDiscountPercentage = 0.0;
			 discount_percentage.setFocusable(false);
			 taxValues.canAdjustUnitPrice = true;
		}else{
			unitCost.setText(String.format("%.2f",taxValues.price));
		}
		// Fees show N/A as their unit cost and take no percentage; fixed-value fees also lock the
		// amount field and grey it out.
		if (product.isFee()){
			unitCost.setText("N/A");
			discount_percentage.setFocusable(false);
			if ( product.isFixedValue()){
				discount_cost.setEnabled(false);
				discount_cost.setBackgroundColor(context.getResources().getColor(R.color.LightGrey));
			}
		}
		taxText = (TextView) rowView.findViewById(R.id.total_taxes);
		// Row tax is the per-unit totalTaxes, passed through GetDebitOrCreditValue, times the
		// quantity; for example 1.30 per unit at quantity 3 shows 3.90.
		taxText.setText(String.format("%.2f", (taxValues.GetDebitOrCreditValue(taxValues.totalTaxes) * productQuantities.get(position))));
		
		TextView code = (TextView) rowView.findViewById(R.id.item_code);
		code.setText(product.productCode);
		//Sets the item code (product.productCode) as the value of the TextView code.
		
		//Getting the product image.
		Bitmap img = AppSession.getImage(primaryImage, null, 140, 140);

		// The image is requested at 140 by 140; when none comes back the layout's own image stays.
		if (img != null) {
			//Set the image resource of the ImageView to the bitmap (img).
			imageView.setImageBitmap(img);
		}
		
		lineNotes = (TextView) rowView.findViewById(R.id.lineNotes);
		// The notes view may be missing from the layout, and notes are shown only when the cart's
		// notes list has entries, read at this row's position.
		if ( lineNotes!=null){
			if ( shoppingCart.getProductNotes().size() > 0 ){
				lineNotes.setText(shoppingCart.getProductNotes().get(position));
			}
		}
		// The notes dialog opens only when the context is a DocumentCreateActivity; any other
		// context makes the cast fail, and the failure is only logged.
		if ( rowView.findViewById(R.id.line_notes_button)!=null){
			rowView.findViewById(R.id.line_notes_button).setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View view) {
					//And a new OrderItemNotesFragment is declared.
					OrderItemNotesFragment notesDialog = new OrderItemNotesFragment();
					String notes = "";
					if ( shoppingCart.getProductNotes().size() > 0 ){
						notes = shoppingCart.getProductNotes().get(position);
					}
					try{
						notesDialog.show
						(((DocumentCreateActivity)context).getFragmentManager(),
												   "line_notes_dialog",
												   product,
												   notes,
												   0);
					}catch(ClassCastException e){
						Log.e(getClass().getSimpleName(), "Failed to get fragment manager from DocumentCreateActivity");
					}
					
				
				}
				
			});	
		} 
		
		//******************************************************************************
		//Sets up a listeners for the up, down and remove.
		//******************************************************************************
		//Method for the up button listener. Refer doc_shopping_list_template for the up button.
		

		upButton = (ImageButton) rowView.findViewById(R.id.upButton);
		// Adds one unit. The path differs depending on whether a typed quantity has already hit
		// the shared maximum flag.
		upButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				
				//Gets the orther enclosing layout for the up button.
				LinearLayout buttonLayout = (LinearLayout) view.getParent();
				// Whole-number format is decided before the increment; adding 1.0 keeps the
				// fractional part, so 2.5 becomes 3.5 and is still shown with two decimals.
				boolean isWholeNumber = DecimalToIntConverter.isWholeNumber(productQuantities.get(position));
								//Increase the quantity of the selected product.
				if(!isMax){
					// A rejected increment writes the product's corrected quantity back and warns;
					// only an accepted one is added to the cart.
					product.setQuantity(product.currentQuantity + 1.0);
					if(!product.isQuantityValid){
						productQuantities.set(position, product.currentQuantity); 
						productCountErrorMessage(product);
					}
					else {
						shoppingCart.addProduct(product, 1.0, 0.0);
					}	
					// Walks up from the button to the row root so the quantity field can be found;
					// every ancestor up to that root must be a LinearLayout or the cast fails.
					while(!(buttonLayout.getId() == R.id.doc_shopping_template_origin)){
						buttonLayout = (LinearLayout) buttonLayout.getParent();
					}
					EditText productCount = (EditText) buttonLayout.findViewById(R.id.productCountTextView);
					if(isWholeNumber){
						productCount.setText(String.format("%.0f", productQuantities.get(position)));
					}
					else{
						productCount.setText(String.format("%.2f", productQuantities.get(position)));
					}
					
					// The adapter serves both the cart screen and the document screen, so the menu
					// refresh tries one activity and falls back to the other when the cast fails.
					try{
						((ShoppingCartActivity)context).invalidateOptionsMenu();
					}
					catch(ClassCastException e){
						((DocumentCreateActivity)context).invalidateOptionsMenu();
					}
					updateProductTotalCost(view, position);
				} else if(productQuantities.get(position) < maxProductQuantity){
					shoppingCart.addProduct(product, 1.0, 0.0);
					EditText productCount = (EditText) buttonLayout.findViewById(R.id.productCountTextView);
					if(isWholeNumber){
						productCount.setText(String.format("%.0f", productQuantities.get(position)));
					}
					else{
						productCount.setText(String.format("%.2f", productQuantities.get(position)));
					}
					updateProductTotalCost(view, position);
				}
				
				
			}				
		});
		//Method for the down button listener. Refer doc_shopping_list_template for the down button.

		downButton = (ImageButton) rowView.findViewById(R.id.downButton);
		downButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View downButton) {
				//Getting the linear layout that both buttons and texts are located.
				LinearLayout buttonLayout =  (LinearLayout) downButton.getParent();
				// The down listener first reaches the row root, because the quantity field is
				// looked up from there.
				while(!(buttonLayout.getId() == R.id.doc_shopping_template_origin)){
					buttonLayout = (LinearLayout) buttonLayout.getParent();
				}
				EditText productCount =  (EditText) buttonLayout.findViewById(R.id.productCountTextView);
				
				// A quantity at or above the maximum is first pinned to exactly 9999999.
				if(productQuantities.get(position) >= maxProductQuantity){
					productQuantities.set(position, maxProductQuantity);
					productCount.setText(String.format("%.0f", maxProductQuantity));
				}

				// Only quantities above 1 are lowered; at quantity 1 the button changes nothing
				// and only refreshes the totals.
				if(productQuantities.get(position) > 1.0){
					product.setQuantity(product.currentQuantity - 1.0);
					if(!product.isQuantityValid){
						productQuantities.set(position, product.currentQuantity); 
						productCountErrorMessage(product);
					}
					else{
						shoppingCart.removeProduct(product, 1.0);
					}	
					if(DecimalToIntConverter.isWholeNumber(productQuantities.get(position))){
						productCount.setText(String.format("%.0f", productQuantities.get(position)));
					}
					else{
						productCount.setText(String.format("%.2f", productQuantities.get(position)));
					}
					
					try{
						((ShoppingCartActivity)context).invalidateOptionsMenu();
					}
					catch(ClassCastException e){
						((DocumentCreateActivity)context).invalidateOptionsMenu();
					}
				}
				// Totals are refreshed on every press, even when the quantity did not change.
				updateProductTotalCost(downButton, position);
			}
		});

		//Method for the remove button listener. Refer doc_shopping_list_template for the remove button.
		ImageButton removeButton = (ImageButton) rowView.findViewById(R.id.removeButton);
		// Removes the whole product from the cart and lets the hosting activity rebuild the list,
		// so this row's position is no longer valid afterwards.
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Making the amount field unfocusable takes focus away from it before the product
				// is removed.
				if(discount_cost!=null){
					discount_cost.setFocusable(false);
				}
				
				shoppingCart.removeProductFromList(product);
				//Removes 'product' from the ShoppingCart list.
				
				try{
					//Reloads Shopping Cart Activity view.
					((ShoppingCartActivity)context).invalidateOptionsMenu();
					((ShoppingCartActivity)context).updateView();
				}
				catch(ClassCastException e){
					//Reloads Document Create Activity view.
					((DocumentCreateActivity)context).invalidateOptionsMenu();
					((DocumentCreateActivity)context).updateView();
				}
			}
		});
		
		// Opens the margin tool only when the refreshed subscriber has adjust-price rights and the
		// product's cost is above zero; when both checks fail, both toasts are shown.
		adjustSellingPriceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View button) {
								
				// this is used to make sure the user is a part of the adjust price package and that the cost price is greater than 0.
				Boolean rights = AppSession.getInstance().getRefreshedCurrentSubscriber().HasAdjustPricePackageRights();
				String check = product.costPrice;
				// The cost markers "-1.0" and "null" count as zero, which fails the cost check
				// below.
				if (product.costPrice.equals("-1.0") || check.equals("null")) {
					check = "0.00";
				}
				double costVal = Double.parseDouble(check);
				
				Boolean correctCost = costVal > 0;
				
				if(correctCost && rights)
				{
					// The row's stored tax values are passed in, so the tool starts from the
					// current discounted price.
					showMarginToolDialog(button, product, taxValueList.get(position));
				}
				else
				{
					// in the case that the user did not have the adjust price package.
					if(!rights)
					{
						LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
						View layoutCustomToast = inflater.inflate(R.layout.custom_toast, (ViewGroup)button.findViewById(R.id.custom_toast_layout_id));
						
						TextView textToast = (TextView)layoutCustomToast.findViewById(R.id.toastText);
						textToast.setText(context.getString(R.string.FeatureNotAvailableForSubscription));
						
						Toast custToast = new Toast(context.getApplicationContext());	
						
						custToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						custToast.setDuration(Toast.LENGTH_SHORT);
						custToast.setView(layoutCustomToast);
						custToast.show();	
															
					}
					
					if(!correctCost) {
						LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
						View layoutCustomToast = inflater.inflate(R.layout.custom_toast, (ViewGroup)button.findViewById(R.id.custom_toast_layout_id));
						
						TextView textToast = (TextView)layoutCustomToast.findViewById(R.id.toastText);
						textToast.setText(String.format(context.getString(R.string.ValidCostPriceText), product.name));
						
						Toast custToast = new Toast(context.getApplicationContext());	
						
						custToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						custToast.setDuration(Toast.LENGTH_SHORT);
						custToast.setView(layoutCustomToast);
						custToast.show();	
					}
				}
			}
		});
		
		// Whole quantities show no decimals and others show two, so 3.0 appears as "3" and 2.5 as
		// "2.50".
		final EditText productCountText = (EditText) rowView.findViewById(R.id.productCountTextView);
		if (DecimalToIntConverter.isWholeNumber(productCount)){
			productCountText.setText(String.format("%.0f", productCount));
		}
		else{
			productCountText.setText(String.format("%.2f", productCount));
		}
		// Debounces typed quantities: each edit cancels the pending update, and a new update is
		// scheduled only when the numeric value changed, running two seconds after the last such
		// edit. Typing "1" and then "2" quickly therefore applies 12 once.
		productCountText.addTextChangedListener(new TextWatcher() {
	            
				// Each row's watcher has its own Handler and task, so pending updates of different
				// rows do not cancel each other.
				private Handler mHandler = new Handler();
	            double preValue;

	            Runnable mFilterTask = new Runnable() {

	                public void run() {
	                    updateItemQuantity(productCountText, product, position);
	                }

	            };

	            @Override
	            public void afterTextChanged(Editable arg0) {
	                mHandler.removeCallbacks(mFilterTask);
	                double curValue;
	            	try{
	            		// Commas are accepted as decimal points. Text that cannot be parsed, such
	            		// as an empty field, counts as unchanged, so no update is scheduled for
	            		// it.
	            		curValue = Double.parseDouble(arg0.toString().replace(",","."));
	                	
	            	}catch(NumberFormatException nfe){
	    
	            		curValue = preValue;
	            	}
					 
	                if(curValue !=preValue) {
                        mHandler.postDelayed(mFilterTask, 2000);
	                    
	                }
	            }

	            @Override
	            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	            	try{
	            		// A field that cannot be parsed before the edit counts as 0, so typing 5
	            		// into an empty field is seen as a change from 0 to 5.
	            		preValue = Double.parseDouble(arg0.toString().replace(",","."));
	            	}catch(NumberFormatException nfe){
	            		preValue = 0;
	            	}
	            }

	            @Override
	            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	                //nothing
	            	
	            }

	        });
		productCountText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
			}
		});	
			
		//Sets the discount percentage and recalculates the line values.
		TaxComputeValues tcv = taxValueList.get(position);
		discount_percentage.setText(String.format("%.2f", tcv.discountPercentage));
		// Keeps the cart's stored percentage equal to the row's value; the cart list must already
		// have an entry at this position, or set throws.
		shoppingCart.getProductDiscountPercentages().set(position, tcv.discountPercentage);
		// Discounted unit cost is worked out from price and percentage, for example 80 at 25
		// percent gives 80 - 20 = 60.
		tcv.discountedUnitCost  = tcv.price - (tcv.price * (tcv.discountPercentage / 100));
		
		// With customer tax on a taxable product, the account's taxes are used with the credit and
		// fee flags forced off; otherwise the product's own taxes and flags are used.
		if ( currentSubscriber.isCustomerTax() && product.isProductTaxesEnabled()){
			TaxComputeValues taxCompute = TaxCalculator.getInstance().Calculate(forAccount.getAccountTaxes(), tcv, TaxComputeType.Value,true, forAccount.isCustomerTaxEnabled(), false, false);
			tcv = taxCompute;
		}else {
			tcv = TaxCalculator.getInstance().Calculate(product.getProductTaxes(), tcv, TaxComputeType.Value,product.isProductTaxesEnabled(), forAccount.isCustomerTaxEnabled(), product.isCredit(), product.isFee());
			
		}
		// Customer logins cannot edit the percentage; the amount field is locked as well after the
		// row values are filled.
		if( AppSession.getInstance().getCurrentUser().IsCustomerLogin()) {
			
			isCustLogin = true;
			
			discount_percentage.setFocusable(false);
			
		}
		
		taxValueList.set(position, tcv);
				
		
		// In the customer-tax case the account-tax calculation runs a second time on the stored
		// entry, and its result replaces that entry.
		if ( currentSubscriber.isCustomerTax() && product.isProductTaxesEnabled()){
			TaxComputeValues tc = taxValueList.get(position);
			TaxComputeValues taxCompute = TaxCalculator.getInstance().Calculate(forAccount.getAccountTaxes(), tc, TaxComputeType.Value,true, forAccount.isCustomerTaxEnabled(), false, false);
			tcv = taxCompute;
			taxValueList.set(position, tcv);
		}	
		// This is outside the if statement so that the value is set for customer logins
		updateProductValues(discount_percentage, position);
		
		// The watchers added further down do not exist yet, so the setText calls made while
		// filling the row do not schedule the debounce task.
		if( isCustLogin) {
			
			discount_cost.setFocusable(false);
			
		}

		// Commits a typed discount amount when the field loses focus. The amount replaces the
		// discounted unit cost, the percentage is worked back from it, the tax is recalculated and
		// the row is refreshed. An empty field instead resets the row's values.
		discount_cost.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus){
					
					double fixedValue = 0;
					
					TaxComputeValues tc;

					double finalPrice = 0;
					
					double discPercent = 0.0;
					
					// Commas are read as decimal points, and text that cannot be parsed gives a
					// price of 0.0.
					String discountCost = discount_cost.getText().toString().replace(",",".");
					
					if (discountCost.length() > 0){
						
						tc = taxValueList.get(position);
						
						try{
							
							double parsedDoublePrice = 0;
							
							parsedDoublePrice = Double.parseDouble(discountCost.toString().replace(",","."));
							
							finalPrice = Utility.roundDown2(parsedDoublePrice, 2);
							 
							
						}catch(NumberFormatException nfe){
							
							finalPrice = 0.0;
							
						}
						
						// Any positive amount marks the product as notified about a zero-value
						// fee.
						if ( finalPrice > 0.00 ){
							
							product.zeroFeeNotified = true;
							
						}
						
						// Nothing is recalculated for discount or price when the entered amount
						// equals the current discounted cost; tax and display are still refreshed
						// below.
						if (tc.discountedUnitCost != finalPrice){
							
							// For trade-ins, an amount below the trade-in value is refused with a
							// toast; otherwise the amount also replaces the product's price
							// string. Example: trade-in value 100 and entered 80 gives the toast,
							// and the price stays at the product price.
							if (product.isTradein()) {
								
								double tradeInAmount = Double.parseDouble(product.tmpTradeInInvoiceQuantity.replace(",","."));
								
								double tradeInMaximum = Double.parseDouble(product.Price.replace(",","."));
								
								//Keeps the product price when the entered value is below the trade-in cash value.
								fixedValue = tradeInMaximum;
								
								if ( finalPrice < tradeInAmount) {
									
									String message = context.getText(R.string.TradeInValueLessThanTradeCashValueFeeMessage).toString();
									
									Toast.makeText(context, String.format(message, tradeInAmount), Toast.LENGTH_SHORT).show();
								} else {
									
									product.Price = String.format("%.2f", finalPrice);
									
									fixedValue = finalPrice;
									
								}
								
							}
							else {
								
								fixedValue = finalPrice;
								
							}
							
							// Where the price is fixed, the percentage is worked back from the
							// amount: price 50 and amount 40 give (50 - 40) / 50 * 100 = 20. Rows
							// with an adjustable (missing) price keep 0 percent.
							if (tc.canAdjustUnitPrice == false)
							{
								
								discPercent = ((tc.price - fixedValue) / tc.price) * 100;
								
							}
							else
							{
								
								discPercent = 0;
								
							}
							
							// The amount is stored even when it is above the price, which gives a
							// negative percentage that is shown as 0.00 below.
							tc.discountedUnitCost = fixedValue;
							tc.discountPercentage = discPercent;
							shoppingCart.getProductDiscountPercentages().set(position, tc.discountPercentage);
						}
						
						//Calculates the taxCompute.
						//Modifies discounted values. 
						if ( currentSubscriber.isCustomerTax() && product.isProductTaxesEnabled()){
							tc = TaxCalculator.getInstance().Calculate(forAccount.getAccountTaxes(), tc, TaxComputeType.Value,true, forAccount.isCustomerTaxEnabled(), product.isCredit(), product.isFee());
						}else {
							tc = TaxCalculator.getInstance().Calculate(product.getProductTaxes(), tc, TaxComputeType.Value,product.isProductTaxesEnabled(), forAccount.isCustomerTaxEnabled(), product.isCredit(), product.isFee());
						}
						// The recalculated values replace the stored entry, so getTotalValues sees
						// the new amount.
						taxValueList.set(position, tc);
						
						updateProductValues(discount_cost, position);
						
						// An amount above the price, such as 60 against a price of 50, gives -20
						// percent, which is shown as 0.00.
						if (( tc.discountPercentage < 0.00) ){
							discount_percentage.setText("0.00");
						}else {
							discount_percentage.setText(String.format("%.2f", tc.discountPercentage));
						}
						
						if ( tc.isFee ){
							discount_percentage.setText("N/A");
						} 
						discount_cost.setText(String.format("%.2f", tc.discountedUnitCost));
						// On a row without a price, the amount entered becomes the unit price as
						// well, both in the stored values and on screen.
						if(tc.canAdjustUnitPrice){
							tc.price = tc.discountedUnitCost;
							unitCost.setText(String.format("%.2f", tc.price));
						}
					}else{
						// An empty amount field replaces the row's entry with a newly constructed
						// TaxComputeValues run through the calculator, so the previous price and
						// discount of this row are no longer used.
						tc = new TaxComputeValues();
						tc = TaxCalculator.getInstance().Calculate(product.getProductTaxes(), tc, TaxComputeType.Value,product.isProductTaxesEnabled(), forAccount.isCustomerTaxEnabled(), product.isCredit(), product.isFee());
						taxValueList.set(position, tc);
						updateProductValues(discount_cost, position);
					}
					
					
					try{
						((ShoppingCartActivity)context).invalidateOptionsMenu();
					}
					catch(ClassCastException e){
						((DocumentCreateActivity)context).invalidateOptionsMenu();
					}			
				}
				
								
			}
		});			
		editTotalCost = (TextView) rowView.findViewById(R.id.total_cost);
		
		// The first total uses the undiscounted price, and updateProductValues just below rewrites
		// it with the discounted cost. Quantity 2, price 10, discounted 9 and tax 1.30 per unit
		// shows 22.60 and then 20.60.
		double theInt = productQuantities.get(position);
		String value = String.format("%.2f", (theInt * (taxValues.GetDebitOrCreditValue(taxValues.price) + taxValues.GetDebitOrCreditValue(taxValues.totalTaxes))));
		editTotalCost.setText(value);
		
		updateProductValues(editTotalCost, position);
		
		//******************************************************************************
		// Hides the prices of the list
		//******************************************************************************
		if ( AppSession.getInstance().getRefreshedCurrentSubscriber().HidePrices() ){
			// When the subscriber hides prices, every price-related view of this row is hidden
			// where the layout has it, and the adapter-wide pricesAreHidden flag is set for all
			// later rows and total updates.
			TextView unit_cost = (TextView) rowView.findViewById(R.id.unit_cost);
			TextView discount_percentages = (TextView) rowView.findViewById(R.id.discount_percentage);
			TextView discount_costs = (TextView) rowView.findViewById(R.id.discount_cost);
			ImageView isProductTaxableImage = (ImageView) rowView.findViewById(R.id.isProductTaxableImage);
			TextView total_taxes = (TextView) rowView.findViewById(R.id.total_taxes);
			TextView total_cost = (TextView) rowView.findViewById(R.id.total_cost);
			if ( unit_cost != null ) {
				unit_cost.setVisibility(View.GONE);
			}
			
			if ( discount_percentages !=null ){
				discount_percentages.setVisibility(View.GONE);
			}
			
			if ( discount_costs != null ) {
				discount_costs.setVisibility(View.GONE);
			}
			
			if ( isProductTaxableImage != null){
				isProductTaxableImage.setVisibility(View.GONE);
				
			}
			if ( total_taxes != null ) {
				total_taxes.setVisibility(View.GONE);
			}
			
			if ( total_cost!=null ){
				total_cost.setVisibility(View.GONE);
			}
			
			
			
			pricesAreHidden = true;
			
		}
		
		// One handler and one task are shared by the two discount fields of this row, so an edit
		// in either field restarts the same two-second wait.
		final Handler mHandler = new Handler();
		 
         // Create runnable for posting
        final Runnable mFilterTask = new Runnable() {
 
        	
            public void run() {
            	
            	// After two seconds without a change, an empty focused field is filled with 0.0,
            	// and both fields lose focus so their focus listeners commit the value.
            	if( discount_cost.hasFocus() && discount_cost.getText().toString().trim().isEmpty()) {
            		
            		discount_cost.setText("0.0");
            		
            	}
            	
            	discount_cost.clearFocus();
            	
            	if( discount_percentage.hasFocus() && discount_percentage.getText().toString().trim().isEmpty()) {
            		
            		discount_percentage.setText("0.0");
            		
            	}
            	
            	discount_percentage.clearFocus();
            	
            }
 
        };
 
        // Adding On text edit listener change for filtering after user typed the characters
        discount_percentage.addTextChangedListener(new TextWatcher() {
 
            double preValue;
 
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            	try {
            		 preValue = Double.parseDouble(s.toString().replace(",","."));
            	}
            	catch(Exception ex) {
            		preValue = 0;
            	}
            }
 
            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // get event when edit text changes
            	try {
            		
            		// Shows a live amount while the percentage is typed: price 40 at 25 percent
            		// shows 30.0. Values above 100 are cut to 100. If the price, the percentage or
            		// the current tax text cannot be parsed, the amount shows the raw price
            		// string.
            		double Price = Double.parseDouble(product.Price);
            		
            		double disc_percent = Double.parseDouble(discount_percentage.getText().toString().replace(',', '.'));
            		
            		double tax = Double.parseDouble(taxText.getText().toString().replace(',', '.'));
            		
            		if ( disc_percent > 100.0 ) {
            			discount_percentage.setText("100.00");
            			disc_percent = 100.0;
            		}
            			
            		// The product's customer discount follows the typed percentage at once, before
            		// the value is committed on focus loss.
            		product.customerDiscountPercentage = disc_percent;
            		
            		// Setting the amount here also fires the amount watcher, which restarts the
            		// shared debounce.
            		discount_cost.setText(""+(Price - ((disc_percent/100.0) * Price)));
            		
            		
            	}catch(Exception ex) {
            		discount_cost.setText(product.Price);
            	}
            }
 
            @Override
            public void afterTextChanged(Editable s1) {
                // Every edit cancels the pending task, and the task is scheduled again only when
                // the numeric value changed; unparsable text counts as 0.
                mHandler.removeCallbacks(mFilterTask);
                double value = 0.0;
                try {
                	value = Double.parseDouble(s1.toString().replace(",","."));
                }
                catch(Exception ex) {}                
                if (  value != preValue) {
                       mHandler.postDelayed(mFilterTask, 2000);
                }
            }
        });
        
              	  
       
		 
        // Adding On text edit listener change for filtering after user typed the characters
        discount_cost.addTextChangedListener(new TextWatcher() {
 
            double preValue;
 
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            	try{
            		preValue = Double.parseDouble(s.toString().replace(",","."));            		
            	}
            	catch(Exception ex){
            		preValue = 0.0;
            	}
            }
 
            @Override
            public void afterTextChanged(Editable s1) {
            	// Unparsable amounts count as 0, so clearing a field that held 0 schedules
            	// nothing.
            	double value = 0.0;
                try {
                	value = Double.parseDouble(s1.toString().replace(",","."));
                }
                catch(Exception ex) {}
                mHandler.removeCallbacks(mFilterTask);
                if (  value != preValue) {
                       mHandler.postDelayed(mFilterTask, 2000);
                }

                

            }

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				
			}
        });
        
              
        
        // change listener for discount percentage
        discount_percentage.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				Log.v("Discount Problem", "on focus");
				// Commits a typed percentage on focus loss. The value is parsed, passed through
				// Utility.roundDown2, capped at 100 and applied only when it differs from the
				// stored one; text that cannot be parsed counts as 0 percent.
				if (!hasFocus){					
					String discountPercentage = discount_percentage.getText().toString().replace(",", ".");
					if (discountPercentage.length() > 0){
						TaxComputeValues tc = taxValueList.get(position);
						
						double parsedPercentage = 0;
						
						double finalPercentage = 0;
						
						try{
							parsedPercentage = Double.parseDouble(discountPercentage.replace(",", "."));
							
							finalPercentage = Utility.roundDown2(parsedPercentage, 2);
						}
						catch(NumberFormatException nfe){
						}
						
						// The field is rewritten in either case, so the display always matches the
						// value used below, such as 100.00 for an entry of 150.
						if ( finalPercentage > 100.00 ){
							discount_percentage.setText("100.00");
							finalPercentage = 100.0;
						}else{
							discount_percentage.setText(String.format("%.2f", finalPercentage));
						}
						
						// For example price 80 at 15 percent gives a discounted cost of 80 - 12 =
						// 68.
						if (tc.discountPercentage != finalPercentage){
							
							double discountedUnitCost = tc.price - tc.price * finalPercentage / 100;
							tc.discountPercentage = finalPercentage;
							// if the discounted unit cost is negative we set it to zero so that the 
							// subtotal will be zero. however we still calculate the discount percentage
							// for the value entered.
							if ( discountedUnitCost < 0.00 ){
								discountedUnitCost = 0.00;
							}
							
							tc.discountedUnitCost = discountedUnitCost;
							// The cart's stored percentage is updated together with the row so
							// that the two agree.
							shoppingCart.getProductDiscountPercentages().set(position, finalPercentage);
							// The same tax source rule as in the amount listener applies: account
							// taxes for customer-tax subscribers on taxable products, and the
							// product's own taxes otherwise.
							if ( currentSubscriber.isCustomerTax() && product.isProductTaxesEnabled()){
								tc = TaxCalculator.getInstance().Calculate(forAccount.getAccountTaxes(), tc, TaxComputeType.Value,true, forAccount.isCustomerTaxEnabled(), product.isCredit(), product.isFee());
							}else {
								tc = TaxCalculator.getInstance().Calculate(product.getProductTaxes(), tc, TaxComputeType.Value,product.isProductTaxesEnabled(), forAccount.isCustomerTaxEnabled(), product.isCredit(), product.isFee());
							}
							taxValueList.set(position, tc);
							updateProductValues(view, position);
							discount_percentage.setText(String.format("%.2f", tc.discountPercentage));
							discount_cost.setText(String.format("%.2f", tc.discountedUnitCost));
							
						}
					}
					// The menu is refreshed whenever the field loses focus, even when the text was
					// empty or unchanged.
					try{
						((ShoppingCartActivity)context).invalidateOptionsMenu();
					}
					catch(ClassCastException e){
						((DocumentCreateActivity)context).invalidateOptionsMenu();
					}			
				}
				
								
			}
		});
		
		return rowView;
	}

	//******************************************************************************
	
	
	//******************************************************************************
	// Private helper methods:
	//******************************************************************************
	
	/**
	 * Called when the productCountTextView is modified. Updates the product quantity in the shopping cart.
	 * @param productCount
	 * @param product
	 */
	private void updateItemQuantity(EditText productCount, Product product, int position){
		
		// The padded form "09999999" is rewritten as "9999999" before parsing.
		if ( productCount.getText().toString().equals("09999999")){
			productCount.setText("9999999");
		} 
		
		String count = productCount.getText().toString();
		
		Double quantity = 1.0;
		
		if(count.length() > 0){
			
			// Partial or zero entries (text ending in ".", or exactly 0, 0.0 or 0.00) return at
			// once, with no cart change and no menu refresh, so the user can keep typing.
			if (count.toString().endsWith(".") || count.toString().contentEquals("0") || count.toString().contentEquals("0.0") || count.toString().contentEquals("0.00"))
			{
				return;
			}
			
			String tempQuantity = count.toString().replace(",", ".");

			// The typed text, with commas read as points, is passed through Utility.roundDown2 and
			// then setQuantity, and whatever setQuantity returns becomes the quantity.
			quantity = product.setQuantity(Double.valueOf(Utility.roundDown2(Double.parseDouble(tempQuantity),2)));
			// Sorts the value against the maximum: above it the value is clamped and the text
			// rewritten, equal to it shows an error, at or below zero it resets to 1, and anything
			// else clears the error. isMax is set in the first two cases only, so typing 12000000
			// leaves 9999999 and isMax true.
			int result = Double.compare(quantity, maxProductQuantity);
						
			try{
				if(result > 0){
					quantity = maxProductQuantity;
					isMax = true;
					productCount.setText(String.format("%.0f", maxProductQuantity));
				}else if(result == 0){
					quantity = maxProductQuantity;
					isMax = true;
					productCount.setError(context.getString(R.string.errorMaximumQuantity));
				}else if(quantity <= 0){
					productCount.setText(Integer.toString(1));
					quantity = 1.0;
					isMax = false;
					productCount.setError(null);
				}else{
					isMax = false;
					productCount.setError(null);
				}
			}
			catch(NumberFormatException nfe){
				quantity = maxProductQuantity;
				productCount.setText(String.format("%.0f", quantity));
			}
			
			//If the productQuantity is being increased.
			try{
				// The cart is moved by the difference from the stored row quantity. Stored 3 and
				// new 5 adds 2, while stored 3 and new 2 removes 1.
				if(quantity > product.count){
					Double difference = quantity - productQuantities.get(position);
					shoppingCart.addProduct(product, difference, 0.0);
				}
				//Otherwise is being decreased.
				else{
					Double difference = productQuantities.get(position) - quantity;
					shoppingCart.removeProduct(product, difference);					
				}
				
			}
			catch(IndexOutOfBoundsException e){
				// The row may have been removed while the delayed update was waiting; in that case
				// the update is dropped.
				Log.d("Cart Error", "List was changed causing missmatch, attempted to update an outdated list.");
				return;
			}
			
			//When setting product quanity updates the product to be the min/max quantity if the value entered is invalid.
			if(!product.isQuantityValid){
				if ( DecimalToIntConverter.isWholeNumber(quantity)){
					productCount.setText(String.format("%.0f",quantity));
				}else{
					productCount.setText(String.format("%.2f",quantity));
				}
				
				productCountErrorMessage(product);
			}
			
			
			
		}
		try{
			((ShoppingCartActivity)context).invalidateOptionsMenu();
		}
		catch(ClassCastException e){
			((DocumentCreateActivity)context).invalidateOptionsMenu();
		}
	}
	 /**
	  * Rewrites the row's total and tax from its stored values. Normally it uses quantity times
	  * the discounted cost plus the tax: quantity 3, cost 9 and tax 1.17 give 30.51 and 3.51. When
	  * prices are hidden or isMax is set, it multiplies by maxProductQuantity instead.
	  */
	 public void updateProductTotalCost(View view, final int position){
		 
			// Both branches start from the view passed in and walk up to the row root, so the view
			// must sit inside that row's LinearLayouts.
			if ( !pricesAreHidden && !isMax ) {
				LinearLayout buttonLayout =  (LinearLayout) view.getParent();
				while(!(buttonLayout.getId() == R.id.doc_shopping_template_origin)){
					buttonLayout = (LinearLayout) buttonLayout.getParent();
				}
				//Getting the two text views that need to change in real time.
				final TextView totalCost = (TextView) buttonLayout.findViewById(R.id.total_cost);
				final TextView total_taxes = (TextView) buttonLayout.findViewById(R.id.total_taxes);
				TaxComputeValues taxes;
				
				taxes = taxValueList.get(position);
				double cost = taxes.GetDebitOrCreditValue(taxes.discountedUnitCost);
				
				double taxTotal = taxes.GetDebitOrCreditValue(taxes.totalTaxes);
				totalCost.setText(String.format("%.2f", productQuantities.get(position) * (cost + taxTotal)));
				total_taxes.setText(String.format("%.2f", productQuantities.get(position) * taxTotal));
			} else {
				LinearLayout buttonLayout =  (LinearLayout) view.getParent();
				while(!(buttonLayout.getId() == R.id.doc_shopping_template_origin)){
					buttonLayout = (LinearLayout) buttonLayout.getParent();
				}
				//Getting the two text views that need to change in real time.
				final TextView totalCost = (TextView) buttonLayout.findViewById(R.id.total_cost);
				final TextView total_taxes = (TextView) buttonLayout.findViewById(R.id.total_taxes);
				TaxComputeValues taxes;
				
				taxes = taxValueList.get(position);
				double cost = taxes.GetDebitOrCreditValue(taxes.discountedUnitCost);
				
				double taxTotal = taxes.GetDebitOrCreditValue(taxes.totalTaxes);
				totalCost.setText(String.format("%.2f",  maxProductQuantity * (cost + taxTotal)));
				total_taxes.setText(String.format("%.2f",  maxProductQuantity * taxTotal));
			}
	 }
	 
	 /**
	  * Refreshes a row after its stored values change: discount amount, discount percentage, tax
	  * and total. When prices are hidden or isMax is set, only the total and tax are written,
	  * multiplied by maxProductQuantity.
	  */
	 public void updateProductValues(View view, final int position){
		 
		 if ( pricesAreHidden || isMax ) {
			 
			 	TaxComputeValues tc;
			 
				LinearLayout buttonLayout =  (LinearLayout) view.getParent();
				while(!(buttonLayout.getId() == R.id.doc_shopping_template_origin)){
					buttonLayout = (LinearLayout) buttonLayout.getParent();
				}
				final TextView totalCost = (TextView) buttonLayout.findViewById(R.id.total_cost);
				final TextView total_taxes = (TextView) buttonLayout.findViewById(R.id.total_taxes);
				tc = taxValueList.get(position);
				double cost = tc.GetDebitOrCreditValue(tc.discountedUnitCost);
				
				double taxes = tc.GetDebitOrCreditValue(tc.totalTaxes);
				totalCost.setText(String.format("%.2f", maxProductQuantity * (cost + taxes)));
				total_taxes.setText(String.format("%.2f", maxProductQuantity * taxes));
				
		 } else {
			 //Gets the enclosing row layout.
			TaxComputeValues tc = taxValueList.get(position);
					
			LinearLayout buttonLayout =  (LinearLayout) view.getParent();
			while(!(buttonLayout.getId() == R.id.doc_shopping_template_origin)){
				buttonLayout = (LinearLayout) buttonLayout.getParent();
			}
			
			//Getting the two text views that need to change in real time.
			EditText discount_perentage = (EditText) buttonLayout.findViewById(R.id.discount_percentage);
			EditText discount_cost  = (EditText) buttonLayout.findViewById(R.id.discount_cost);
			final TextView totalCost = (TextView) buttonLayout.findViewById(R.id.total_cost);
			final TextView total_taxes = (TextView) buttonLayout.findViewById(R.id.total_taxes);

				
			// A negative discounted cost leaves the amount field blank.
			if ( (tc.discountedUnitCost >= 0.00) ){
				discount_cost.setText( String.format("%.2f", tc.discountedUnitCost));
			}else {
				discount_cost.setText("");
			}
			
			
			String strDiscPerc = "0.00";
			
			// Only positive percentages are shown; zero or negative ones show 0.00.
			if ( tc.discountPercentage > 0.00 ){
				
				strDiscPerc = String.format("%.2f", tc.discountPercentage);
				
			}
			
			discount_perentage.setText(strDiscPerc);
				
			// Fee rows show N/A in place of a percentage.
			if ( tc.isFee ){
				discount_perentage.setText("N/A");
			}
			
			// Uses the discounted cost, unlike the first total in getView, which uses the plain
			// price.
			total_taxes.setText(String.format("%.2f", productQuantities.get(position) * tc.GetDebitOrCreditValue(tc.totalTaxes)));
		
			totalCost.setText(String.format("%.2f", productQuantities.get(position) * (tc.GetDebitOrCreditValue(tc.discountedUnitCost) + tc.GetDebitOrCreditValue(tc.totalTaxes))));

		 }
	 }
	
	/**
	 * Folds every row into document totals: goods value, tax, discount given, fees, and taxable
	 * and non-taxable bases. getTotalValuesCompute then packs these into one TaxComputeValues and
	 * may recompute the tax at account level.
	 */
	public TaxComputeValues getTotalValues(Subscriber subscriber, SubscriberAccount forAccount) {
				
		// This local hides the field of the same name, so the total built in analyzeProducts is
		// not used here.
		double taxableTotal           	  = 0.0;
		double feeTaxableTotal        	  = 0.0;
		double productNotTaxableTotal 	  = 0.0;
		double totalTaxes             	  = 0.0;
		double discountedUnitCost     	  = 0.0;
		double calculatedDiscountedPrice  = 0.0;
		double fee                    	  = 0.0;
		double calculatedPrice        	  = 0.0;
		double calculatedTaxes        	  = 0.0;
		
		for(int i = 0; i < productList.size(); i++)
		{
			// Quantities and products are read by the same index as the stored values, so the
			// three lists must be the same length or longer.
			Double quantity = productQuantities.get(i);
			Product product = productList.get(i);
			
			TaxComputeValues computeValue;
			try{
				computeValue = taxValueList.get(i);
			}
			catch(IndexOutOfBoundsException e){
				// A value list shorter than the product list ends the loop early, and the partial
				// sums are returned.
				break;
			}
			// Line value uses the discounted cost when it is nonzero. With a cost of zero it is 0
			// at a discount of 100 percent or more, and otherwise the undiscounted price times
			// quantity, so price 10 at quantity 2 gives 20.
			if(computeValue.discountedUnitCost != 0.0){
				calculatedDiscountedPrice = computeValue.discountedUnitCost * quantity;
			}
			else
			{
				if(computeValue.discountPercentage >= 100)
				{
					calculatedDiscountedPrice = 0;
				}
				else
				{
					calculatedDiscountedPrice = computeValue.price * quantity;	
				}
			}
			
			// Tax is counted for every row, fees included.
			calculatedTaxes = computeValue.GetDebitOrCreditValue(computeValue.totalTaxes) * quantity;
			
			// Non-fee lines add to the goods total. They are split into taxable or non-taxable
			// bases only when they carry tax, so an untaxed line appears in neither base.
			if(!computeValue.isFee)
			{
				calculatedPrice += calculatedDiscountedPrice;
				if(computeValue.totalTaxes > 0.0){
					if ( product.isProductTaxesEnabled()){
						taxableTotal += calculatedDiscountedPrice;
					} else {
						productNotTaxableTotal += calculatedDiscountedPrice;
					}
				}
			}
			
			
			
			totalTaxes += calculatedTaxes;
			
			// Discount given is (price - discounted cost) times quantity for non-fee lines: price
			// 10, cost 8 and quantity 3 add 6.
			if(computeValue.discountPercentage >= 0){
				if(computeValue.isFee)
					discountedUnitCost += 0;
				else
					discountedUnitCost += (computeValue.price - computeValue.discountedUnitCost) * quantity;
			}
			
			// Fees add their value times quantity, and taxed fees on tax-enabled products also add
			// to the taxable and fee-taxable bases.
			if(computeValue.isFee)
			{
				fee += computeValue.GetDebitOrCreditValue(computeValue.fee) * quantity;
				if(computeValue.totalTaxes  > 0.0 && product.isProductTaxesEnabled()){
					taxableTotal += computeValue.GetDebitOrCreditValue(computeValue.fee) * quantity;
					feeTaxableTotal += computeValue.GetDebitOrCreditValue(computeValue.fee) * quantity;
				}
			}
		}
		return getTotalValuesCompute(calculatedPrice, totalTaxes, discountedUnitCost, fee, taxableTotal, feeTaxableTotal, productNotTaxableTotal, subscriber, forAccount);
	}
	
	/**
	 * Returns the adapter's own list, so callers see, and can change, the values the row listeners
	 * use.
	 */
	public List<TaxComputeValues> getValueList(){
		return taxValueList;
	}

	//******************************************************************************
	// Methods and functionality for the 'Margin Tool'.
	//******************************************************************************

	/**
	 * Opens a dialog for the margin tool. 
	 */
	protected void showMarginToolDialog(final View view, final Product product, final TaxComputeValues taxValues)
	{
		// Builds the price tool for one row. Every field recomputes all the others when it loses
		// focus, and Apply checks the result against the user's limits and pushes it into the
		// row's discount fields.
		Dialog marginToolDialog;
		// A one-element array lets the anonymous listeners replace the current result, because
		// captured locals must stay effectively final.
		final AdjustSellPriceToolValues[] sellValues = new AdjustSellPriceToolValues[1]; // java anonymous issue
		
	    // The row's discount fields are found from the row root, because Apply writes its result
	    // into them.
	    LinearLayout buttonLayout =  (LinearLayout) view.getParent();
	    
	    while(!(buttonLayout.getId() == R.id.doc_shopping_template_origin))
	    {
	    	buttonLayout = (LinearLayout)buttonLayout.getParent();
	    }
	    
	    final EditText discUnitCostText = (EditText)buttonLayout.findViewById(R.id.discount_cost);
	    final EditText discPercentageText = (EditText)buttonLayout.findViewById(R.id.discount_percentage);
		
		marginToolDialog = new Dialog(context, R.style.CustomDialog);
		
		LayoutInflater contentInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = contentInflater.inflate(R.layout.adjust_selling_price_dialog, null, false);		
		marginToolDialog.setContentView(v);
		marginToolDialog.setCancelable(true);
		marginToolDialog.setCanceledOnTouchOutside(true);
		
		// The dialog opens with every derived field already filled from the row's current price.
		sellValues[0] = setInitialValues(v, product, taxValues);
		
		final EditText MarkupAmount = (EditText) v.findViewById(R.id.markup_amount);
		// Only a non-empty field is recalculated, and the field that lost focus decides which
		// value drives the calculation. The Done key clears focus, which runs this listener, then
		// hides the keyboard; every editor action is reported as handled.
		MarkupAmount.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if(!hasFocus)
				{
					//Recalculates only when the field is not empty.
					if(MarkupAmount.getText().toString().replace(",", ".").length() > 0)
					{
						sellValues[0] = adjustSellingPrice(v, product, SellPriceToolValueType.MarkupAmount);
					
					}
				}
			}
		});
		
		//Added to handle keyboards with a done button.
		MarkupAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int action, KeyEvent event) {
	            if (action == EditorInfo.IME_ACTION_DONE) {
	            	v.clearFocus();
	            	hideKeyboard(v);
	            }
	            return true;
	        }
	    });
		
		final EditText MarkupPercentage = (EditText) v.findViewById(R.id.markup_percentage);
		MarkupPercentage.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if(!hasFocus)
				{
					//Recalculates only when the field is not empty.
					if(MarkupPercentage.getText().toString().replace(",", ".").length() > 0)
					{
						sellValues[0] = adjustSellingPrice(v, product, SellPriceToolValueType.MarkupPercentage);
					
					}
				}
			}
		});
		
		//Added to handle keyboards with a done button.
		MarkupPercentage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int action, KeyEvent event) {
	            if (action == EditorInfo.IME_ACTION_DONE) {
	            	v.clearFocus();
	            	hideKeyboard(v);
	            }
	            return true;
	        }
	    });
		
		final EditText MarginAmount = (EditText) v.findViewById(R.id.margin_amount);
		MarginAmount.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if(!hasFocus)
				{
					//Recalculates only when the field is not empty.
					if(MarginAmount.getText().toString().replace(",", ".").length() > 0)
					{
						sellValues[0] = adjustSellingPrice(v, product, SellPriceToolValueType.MarginAmount);
					
					}
				}
			}
		});
		
		//Added to handle keyboards with a done button.
		MarginAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int action, KeyEvent event) {
	            if (action == EditorInfo.IME_ACTION_DONE) {
	            	v.clearFocus();
	            	hideKeyboard(v);
	            }
	            return true;
	        }
	    });
		
		final EditText MarginPercentage = (EditText) v.findViewById(R.id.margin_percentage);
		MarginPercentage.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if(!hasFocus)
				{
					//Recalculates only when the field is not empty.
					if(MarginPercentage.getText().toString().replace(",", ".").length() > 0)
					{
						sellValues[0] = adjustSellingPrice(v, product, SellPriceToolValueType.MarginPercentage);
					
					}
				}
			}
		});
		
		//Added to handle keyboards with a done button.
		MarginPercentage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int action, KeyEvent event) {
	            if (action == EditorInfo.IME_ACTION_DONE) {
	            	v.clearFocus();
	            	hideKeyboard(v);
	            }
	            return true;
	        }
	    });
		
		final EditText SellDiscountAmount = (EditText) v.findViewById(R.id.discount_amount); 
		SellDiscountAmount.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if(!hasFocus)
				{
					//Recalculates only when the field is not empty.
					if(SellDiscountAmount.getText().toString().replace(",", ".").length() > 0)
					{
						sellValues[0] = adjustSellingPrice(v, product, SellPriceToolValueType.DiscountAmount);
					
					}
				}
			}
		});
		
		//Added to handle keyboards with a done button.
		SellDiscountAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int action, KeyEvent event) {
	            if (action == EditorInfo.IME_ACTION_DONE) {
	            	v.clearFocus();
	            	hideKeyboard(v);
	            }
	            return true;
	        }
	    });
		
		final EditText SellDiscountPercentage = (EditText) v.findViewById(R.id.discount_percentage);
		SellDiscountPercentage.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if(!hasFocus)
				{
					//Recalculates only when the field is not empty.
					if(SellDiscountPercentage.getText().toString().replace(",", ".").length() > 0)
					{
						sellValues[0] = adjustSellingPrice(v, product, SellPriceToolValueType.DiscountPercentage);
					
					}
				}
			}
		});
		
		//Added to handle keyboards with a done button.
		SellDiscountPercentage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int action, KeyEvent event) {
	            if (action == EditorInfo.IME_ACTION_DONE) {
	            	v.clearFocus();
	            	hideKeyboard(v);
	            }
	            return true;
	        }
	    });
		
		final EditText adjustSellingPrice = (EditText) v.findViewById(R.id.adjustSellPriceTotal); 
		adjustSellingPrice.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if(!hasFocus)
				{
					//Recalculates only when the field is not empty.
					if(adjustSellingPrice.getText().toString().replace(",", ".").length() > 0)
					{
						sellValues[0] = adjustSellingPrice(v, product, SellPriceToolValueType.AdjustedSellingPrice);
					
					}
				}
			}
		});
		
		//Added to handle keyboards with a done button.
		adjustSellingPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int action, KeyEvent event) {
	            if (action == EditorInfo.IME_ACTION_DONE) {
	            	v.clearFocus();
	            	hideKeyboard(v);
	            }
	            return true;
	        }
	    });
		
		// Cancel closes the dialog and leaves the row unchanged.
		final Button cancelPriceAdjustment = (Button)marginToolDialog.findViewById(R.id.cancel_price_adjust);
		cancelPriceAdjustment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Closes the dialog based on user's decision.
				marginToolDialog.cancel();
			}
		});
		
		final Button applyPriceAdjustment = (Button)marginToolDialog.findViewById(R.id.apply_price_adjust);
		applyPriceAdjustment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {		
				// A field still being edited loses focus first, so its listener recomputes the values.
				View focusedField = v.findFocus();
				if(focusedField != null){
					focusedField.clearFocus();
				}
				//Gets minSellPrice.
				double minSell;
				
				// The -1.0 marker on the minimum selling price means no minimum.
				if(product.minSellPrice == -1.0){
					minSell = 0.0;
				}
				else{
					minSell = product.minSellPrice;
				}
				
				//Gets the maximum user discount percentage.
				double maxDiscPerc = currentUser.getMaxDiscPerc();
				
				//Gets the minimum user margin percentage.
				double minMarginPerc = currentUser.getMinMarginPerc();
				
				//Validates the entered selling price.
				boolean sellPriceValid = marginTool.isSellingPriceValid(adjustSellingPrice.getText().toString(), minSell);
				
				//Validates the entered discount percentage.
				boolean discountPercValid = marginTool.isDiscountPercentageValid(SellDiscountPercentage.getText().toString(), maxDiscPerc);
				
				//Validates the entered margin percentage.
				boolean marginPercValid = marginTool.isMarginPercentageValid(MarginPercentage.getText().toString(), minMarginPerc);
				
				// All three checks read the dialog's text fields and must pass. Each failed check
				// shows its own toast, so more than one message can appear.
				if(sellPriceValid && discountPercValid && marginPercValid)
				{
					//Gets the 'discountPercVal' from the 'discountValue' fields.
					double discountPercVal = sellValues[0].discountPercentage;
					
					// The percentage is written first, then the amount field is given focus,
					// filled and cleared, so its focus-loss listener commits the new price to the
					// row's stored values and works the percentage out again from it.
					discPercentageText.setText(String.format("%.2f", discountPercVal));
					
					discUnitCostText.requestFocus();
					discUnitCostText.setText(String.format("%.2f", sellValues[0].adjustedSellingPrice));	
					discUnitCostText.clearFocus();
					
					marginToolDialog.dismiss();
				}
				else
				{
					if(!sellPriceValid)
					{
						LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
						View layoutCustomToast = inflater.inflate(R.layout.custom_toast, (ViewGroup)view.findViewById(R.id.custom_toast_layout_id));
						
						TextView textToast = (TextView)layoutCustomToast.findViewById(R.id.toastText);
						textToast.setText(String.format(context.getString(R.string.ValidSellingPriceText), String.format("%.2f", minSell)));
						
						Toast custToast = new Toast(context.getApplicationContext());	
						
						custToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						custToast.setDuration(Toast.LENGTH_SHORT);
						custToast.setView(layoutCustomToast);
						custToast.show();											
					}
					
					if(!discountPercValid)
					{
						LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
						View layoutCustomToast = inflater.inflate(R.layout.custom_toast, (ViewGroup)view.findViewById(R.id.custom_toast_layout_id));
						
						TextView textToast = (TextView)layoutCustomToast.findViewById(R.id.toastText);
						textToast.setText(context.getString(R.string.ValidDiscountPercentageText) + " " + String.format("%.2f", maxDiscPerc) + "%");
						
						Toast custToast = new Toast(context.getApplicationContext());	
						
						custToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						custToast.setDuration(Toast.LENGTH_SHORT);
						custToast.setView(layoutCustomToast);
						custToast.show();	
						
					}
					
					if(!marginPercValid)
					{
						LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
						View layoutCustomToast = inflater.inflate(R.layout.custom_toast, (ViewGroup)view.findViewById(R.id.custom_toast_layout_id));
						
						TextView textToast = (TextView)layoutCustomToast.findViewById(R.id.toastText);
						textToast.setText(context.getString(R.string.ValidMarginPercentageText) + String.format("%.2f", minMarginPerc) + "%");
						
						Toast custToast = new Toast(context.getApplicationContext());	
						
						custToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						custToast.setDuration(Toast.LENGTH_SHORT);
						custToast.setView(layoutCustomToast);
						custToast.show();				
					}
				}
				
			}
			
		});
		
		//******************************************************************************
		//Resizes the Dialog for Tablets (Phones will remain full screen)
		//******************************************************************************
		if(v.findViewById(R.id.resizeMarker)!=null)
		{
		    // Which marker the inflated layout contains decides the window size: full screen, wrap
		    // content with a height of 500 pixels, or wrap content with a height of 700 pixels.
		    // Without any marker the default size is kept.
		    LayoutParams lp = new LayoutParams();
		    lp.copyFrom(marginToolDialog.getWindow().getAttributes());
		    lp.width  = LayoutParams.MATCH_PARENT;
		    lp.height = LayoutParams.MATCH_PARENT;
		    
		    marginToolDialog.show();
		    marginToolDialog.getWindow().setAttributes(lp);
		    
		}
		
		else if(v.findViewById(R.id.resizeMarker600)!=null)
		{
		    LayoutParams lp = new LayoutParams();
		    lp.copyFrom(marginToolDialog.getWindow().getAttributes());
		    lp.width  = LayoutParams.WRAP_CONTENT;
		    lp.height = 500;
		    
		    marginToolDialog.show();
		    marginToolDialog.getWindow().setAttributes(lp);
		    
		}
		
		else if(v.findViewById(R.id.resizeMarker720)!=null)
		{
		    LayoutParams lp = new LayoutParams();
		    lp.copyFrom(marginToolDialog.getWindow().getAttributes());
		    lp.width  = LayoutParams.WRAP_CONTENT;
		    lp.height = 700;
		    
		    marginToolDialog.show();
		    marginToolDialog.getWindow().setAttributes(lp);
		    
		}
		
		else
		{
			// No size marker: the dialog keeps its default window size.
			marginToolDialog.show();
		}
		//******************************************************************************
		
		XAppTrackLogger.getInstance().logEvent("margin.tool.view", "");
	}
	
	
	/**
	 * Sets the initial cost price, sell price and adjusted selling price of the
	 * sell price adjustment tool and computes the remaining fields from them.
	 */
	protected AdjustSellPriceToolValues setInitialValues(View v, Product product, TaxComputeValues taxVal)
	{
		// Fills the fixed cost and sell-price labels and the starting adjusted price, then runs
		// the AdjustedSellingPrice calculation so the margin, markup and discount fields start out
		// consistent with it.
		TextView costPriceText = (TextView) v.findViewById(R.id.costPriceTextData);
		TextView sellPriceText = (TextView) v.findViewById(R.id.sellPriceTextData);
		EditText adjustSellingPrice = (EditText) v.findViewById(R.id.adjustSellPriceTotal);
		
		// The cost markers "-1.0" and "null" are shown as 0.00.
		String costPriceStr = product.costPrice;
		if(product.costPrice.equals("-1.0") || costPriceStr.equals("null")){
			costPriceStr = "0.00";
		}
		
		String sellPriceStr;
		
		// The product's original price is shown when it is set; otherwise its current price is
		// used, with the same markers read as 0.00.
		if(product.originalPrice != null){
			if(product.originalPrice.equals("-1.0") || product.originalPrice.equals("null")){
				sellPriceStr = "0.00";
			}
			else{
				sellPriceStr = product.originalPrice;
			}
		}
		else{
			if(product.Price.equals("-1.0") || product.Price.equals("null")){
				sellPriceStr = "0.00";
			}
			else{
				sellPriceStr = product.Price;
			}
		}
		double discountUnitCost;
		
		// The tool starts from the discounted cost when a discount exists or the cost is above the
		// price, and otherwise from the price: 50 at 10 percent starts at 45, and 50 with no
		// discount starts at 50.
		if((taxVal.discountPercentage > 0.0) || taxVal.discountedUnitCost > taxVal.price){
			discountUnitCost = taxVal.discountedUnitCost;
		}
		else{
			discountUnitCost = taxVal.price;
		}
		
		costPriceText.setText(String.format("%.2f", new Double(costPriceStr)));
		sellPriceText.setText(String.format("%.2f", new Double(sellPriceStr)));
		adjustSellingPrice.setText(String.format("%.2f", discountUnitCost));
		
		//Sets the values for the margin, markup, and discount fields.
		
		
		return adjustSellingPrice(v, product, SellPriceToolValueType.AdjustedSellingPrice);
	}
	
	
	/**
	 * Used only in the case the Margin Tool text fields are changed.
	 * In this case, the change that was made within the text fields determines what the resulting values
	 * should be. Further computation is halted until "Apply" is pressed.
	 * @param v
	 * @param product
	 * @param typeOfCalculation
	 * @return AdjustSellPriceToolValues: Adjusted Selling price value, margin and marup values and of course the discount percentage / amounts.
	 */
	protected AdjustSellPriceToolValues adjustSellingPrice(View v, Product product, SellPriceToolValueType typeOfCalculation)
	{
		// Builds a new result from the product's cost and price plus the one field named by the
		// type, lets AdjustSellPriceToolValues work out the rest, and writes all seven fields
		// back. Nothing is kept between calls except what the fields show.
		AdjustSellPriceToolValues sellVal = new AdjustSellPriceToolValues();
		
		//Gets the Margin Amount, Margin Percentage, Markup Amount, and Markup Percentage, text fields.
		EditText sellPriceTotal = (EditText) v.findViewById(R.id.adjustSellPriceTotal);
		EditText margin_amount = (EditText) v.findViewById(R.id.margin_amount);
		EditText margin_percentage     = (EditText) v.findViewById(R.id.margin_percentage);
		EditText markup_amount = (EditText) v.findViewById(R.id.markup_amount);
		EditText markup_percentage = (EditText) v.findViewById(R.id.markup_percentage);
		EditText discount_amount = (EditText) v.findViewById(R.id.discount_amount);
		EditText discount_percentage = (EditText) v.findViewById(R.id.discount_percentage);

		// Cost and price markers "-1.0" and "null" are read as zero before any calculation.
		sellVal.cost = (product.costPrice.equals("-1.0") || product.costPrice.equals("null")) ? Double.parseDouble("0.00") : Double.parseDouble(product.costPrice);
		sellVal.price = (product.Price.equals("-1.0") || product.Price.equals("null")) ? Double.parseDouble("0.00") : Double.parseDouble(product.Price);

		// Only the field matching the type is read, after Utility.roundDown2 with 2; the other
		// inputs come from what the calculator returns.
		switch(typeOfCalculation)
		{
		case MarginAmount:
			
			sellVal.marginAmount = Utility.roundDown2(Double.parseDouble(margin_amount.getText().toString().replace(",",".")), 2);
			sellVal = AdjustSellPriceToolValues.getInstance().Calculate(sellVal, SellPriceToolValueType.MarginAmount);
			
			break;
			
		case MarginPercentage:
			
			sellVal.marginPercentage = Utility.roundDown2(Double.parseDouble(margin_percentage.getText().toString().replace(",",".")), 2);
			sellVal = AdjustSellPriceToolValues.getInstance().Calculate(sellVal, SellPriceToolValueType.MarginPercentage);
			
			break;
			
		case MarkupAmount:
			
			sellVal.markupAmount = Utility.roundDown2(Double.parseDouble(markup_amount.getText().toString().replace(",",".")), 2);
			sellVal = AdjustSellPriceToolValues.getInstance().Calculate(sellVal, SellPriceToolValueType.MarkupAmount);
			
			break; 
			
		case MarkupPercentage:
			
			sellVal.markupPercentage = Utility.roundDown2(Double.parseDouble(markup_percentage.getText().toString().replace(",",".")), 2);
			sellVal = AdjustSellPriceToolValues.getInstance().Calculate(sellVal, SellPriceToolValueType.MarkupPercentage);
			
			break;
		
		case DiscountAmount:
			
			sellVal.discountAmount = Utility.roundDown2(Double.parseDouble(discount_amount.getText().toString().replace(",",".")), 2);
			sellVal = AdjustSellPriceToolValues.getInstance().Calculate(sellVal, SellPriceToolValueType.DiscountAmount);
			
			break;
		
		case DiscountPercentage:
			
			sellVal.discountPercentage = Utility.roundDown2(Double.parseDouble(discount_percentage.getText().toString().replace(",",".")), 2);
			sellVal = AdjustSellPriceToolValues.getInstance().Calculate(sellVal, SellPriceToolValueType.DiscountPercentage);
			
			break;
		
		case AdjustedSellingPrice:
			
			sellVal.adjustedSellingPrice = Utility.roundDown2(Double.parseDouble(sellPriceTotal.getText().toString().replace(",",".")), 2);
			sellVal = AdjustSellPriceToolValues.getInstance().Calculate(sellVal, SellPriceToolValueType.AdjustedSellingPrice);
			
			break;
			
		// Any other type only sets cost and price, and the fields below are written from those
		// unchanged defaults.
		default:
			
			//Nothing.
			
			break;
	
		}
		
		// Every field is rewritten with two decimals, including the one just typed, so the dialog
		// always shows one consistent set of values.
		margin_amount.setText(String.format("%.2f", sellVal.marginAmount));
		margin_percentage.setText(String.format("%.2f", sellVal.marginPercentage));
		markup_amount.setText(String.format("%.2f", sellVal.markupAmount));
		markup_percentage.setText(String.format("%.2f", sellVal.markupPercentage));
		discount_amount.setText(String.format("%.2f", sellVal.discountAmount));
		discount_percentage.setText(String.format("%.2f", sellVal.discountPercentage));
		sellPriceTotal.setText(String.format("%.2f", sellVal.adjustedSellingPrice));
		
		//Adjusts the visibility of the Markup/Margin and Discount sections based on user settings on the web.
		AdjustSellPriceShowSettings(v);
		
		return sellVal;
	}
	
	/**
	 * Hides the EditText software keyboard.
	 * @param view
	 */
	private void hideKeyboard(TextView view)
	{
		// The token of the given view is used, so the keyboard opened for the dialog's fields is
		// the one hidden.
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * If the quanity entered for the product is invalid, this displays an error to the user.
	 * @param product
	 */
	private void productCountErrorMessage(Product product){
		// Messages appear only when the current quantity exactly equals the allowed minimum or
		// maximum. The view refresh that follows casts the context to DocumentCreateActivity with
		// no fallback, so the caller must be that activity.
		if(product.currentQuantity == product.minAllowedQuantity){
			Toast errorMessage = Toast.makeText(context, "Validation error. This product requires a minimum of " + String.format("%.2f", product.currentQuantity) + " units(s) per order / per quote for the product: " + product.name, Toast.LENGTH_LONG);
			errorMessage.show();
		}
		if(product.currentQuantity == product.maxAllowedQuantity){
			Toast errorMessage = Toast.makeText(context, "Validation error. A maximum of " + String.format("%.2f", product.currentQuantity) + " units(s) of this product: " + product.name + " is allowed per order / quote", Toast.LENGTH_LONG);
			errorMessage.show();
		}
		((DocumentCreateActivity)context).updateView();
	}

	public void addFee(Product feeProduct){
		// Adds one unit of the fee product to the cart, through the same call the up button uses.
		shoppingCart.addProduct(feeProduct, 1.0, 0.0);
	}
	
	/**
	 * Used for creating a TaxComputeValues that has the total values of taxes, discounts, and fees.
	 * Used in conjunction with getTotalValues.
	 * @param price
	 * @param totalTaxes
	 * @param discountedUnitCost
	 * @param fee
	 * @param taxableTotal
	 * @param feeTaxableTotal
	 * @param productNotTaxableTotal
	 * @return A newly configured TaxComputeValues.
	 */
	private TaxComputeValues getTotalValuesCompute(double price, double totalTaxes, double discountedUnitCost, double fee, double taxableTotal, double feeTaxableTotal, double productNotTaxableTotal, Subscriber subscriber, SubscriberAccount forAccount){
		// Packs the sums from getTotalValues into one TaxComputeValues. The discountPercentage
		// field carries the grand total of taxes plus price, so 100 of goods and 13 of tax store
		// 113 there.
		TaxComputeValues computeValues = new TaxComputeValues();
		
		computeValues.price = price;
		computeValues.totalTaxes = totalTaxes;
		computeValues.discountPercentage = totalTaxes + price;
		computeValues.discountedUnitCost = discountedUnitCost;
		computeValues.fee = fee;
		computeValues.taxableTotal = taxableTotal;
		computeValues.feeTaxableTotal = feeTaxableTotal;
		computeValues.productNotTaxableTotal = productNotTaxableTotal;
		// For customer-tax subscribers, the summed line taxes are replaced by one account-level
		// calculation on the taxable total, and the grand total is rebuilt from it. The price and
		// discount sums stay the same.
		if (subscriber.isCustomerTax() ){
			TaxComputeValues tc = new TaxComputeValues();
			tc.price = taxableTotal;
			tc.discountedUnitCost = taxableTotal;
			TaxComputeValues taxCompute = TaxCalculator.getInstance().Calculate(forAccount.getAccountTaxes(), tc, TaxComputeType.Product,true, forAccount.isCustomerTaxEnabled(), false, false);
			computeValues.totalTaxes = taxCompute.GetDebitOrCreditValue(taxCompute.totalTaxes);
			computeValues.discountPercentage = taxCompute.GetDebitOrCreditValue(taxCompute.totalTaxes) + price;
			computeValues.discountedUnitCost = discountedUnitCost;
			computeValues.price = price;
		}
		return computeValues;
	}

	/*
	 * Adjusts the visibility of the Markup/Margin and Discount sections based on user settings on the web.
	 * This method determines whether or not the Markup/Margin and Discount sections are visible on the
	 * 'Adjust Selling Price' menu within the question product menu.
	 * @param view
	 */
	private void AdjustSellPriceShowSettings(View v)
	{
		// Applies the user's display settings to the price tool. It runs after every
		// recalculation, because adjustSellingPrice writes numbers into the amount fields that
		// this method has to mask again.
		TextView costPriceText = (TextView) v.findViewById(R.id.costPriceTextData);
		EditText marginAmount = (EditText) v.findViewById(R.id.margin_amount);
		EditText markupAmount = (EditText) v.findViewById(R.id.markup_amount);
		
		LinearLayout markupLayout = (LinearLayout) v.findViewById(R.id.markupContainer);
		LinearLayout marginLayout = (LinearLayout) v.findViewById(R.id.marginContainer);
		LinearLayout discountLayout = (LinearLayout) v.findViewById(R.id.discountContainer);
		
		// Without permission to see prices, the cost, margin amount and markup amount show the
		// masked text and cannot be edited, while the percentage fields stay as they are.
		if(!currentUser.showPrices)
		{
			costPriceText.setText(context.getString(R.string.hashed_values));
			marginAmount.setText(context.getString(R.string.hashed_values));
			marginAmount.setEnabled(false);
			markupAmount.setText(context.getString(R.string.hashed_values));
			markupAmount.setEnabled(false);
		}
		
		// Each section is hidden separately when the matching user setting is off; nothing here
		// shows a section again.
		if(!currentUser.showMarkup)
			markupLayout.setVisibility(View.GONE);
		
		if(!currentUser.showMargin)
			marginLayout.setVisibility(View.GONE);
		
		if(!currentUser.showDisc)
			discountLayout.setVisibility(View.GONE);
	} 
	
}

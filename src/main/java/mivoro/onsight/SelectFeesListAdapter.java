/*
 * Lists products such as fees and lets the user add each one to a document's cart, optionally with
 * a custom amount and a trade-in amount. getView builds one row per product and wires the add
 * button and the keyboard Done action to the same path. That path is callOnClick, which validates
 * through isCustomValueEntered, copies the entered text into the product, passes the product to
 * the cart adapter and refreshes the host. The tradeinValueError field carries the reason for a
 * failed validation from isCustomValueEntered to the click handler, which shows the matching toast
 * and clears it.
 */
package mivoro.onsight;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.models.Product;
import mivoro.onsight.services.ToastMessage;

public class SelectFeesListAdapter extends BaseAdapter
{
	List<Product> brandProducts;
	List<Double> productQuantities;
	Context context;
	DocShoppingCartAdapter adapter;
	ToastMessage errorMsg = new ToastMessage();
	/**
	 * Set only when a trade-in amount is larger than the fee amount; the handler that shows the
	 * message resets it.
	 */
	private boolean tradeinValueError = false;

	public SelectFeesListAdapter(Context context, List<Product> brandProducts, 
			DocShoppingCartAdapter adapter, boolean showMsg) 
	{
		super();
		this.context = context;
		this.brandProducts = brandProducts;
		this.adapter = adapter;

		// Warns the user once at construction when there is nothing to list, but only if the
		// caller asks for it with showMsg.
		if (this.getCount() <= 0 && showMsg)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(R.layout.select_fees_list_template, null, false);

			errorMsg.DisplayToast(context, view, context.getString(R.string.noFees), "");
		}
	}

	@Override
	public int getCount()
	{
		return this.brandProducts.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.brandProducts.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		Object product = getItem(position);
		if (product == null) return 0;
		else
		{
			Product p = (Product) this.brandProducts.get(position);
			// Ids come from the product, which is what lets hasStableIds return true.
			return p.id;
		}
	}

	public void remove(int identifier)
	{
		this.brandProducts.remove(getItem(identifier));
		this.productQuantities.remove(identifier);
	}

	@SuppressWarnings("unused")
	public void insert(Product brandProduct, Double quantity, int identifier)
	{
		this.brandProducts.add(identifier, brandProduct);
		this.productQuantities.add(identifier, quantity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call; convertView is not reused.
		View view = inflater.inflate(R.layout.select_fees_list_template, null);
		final Product product = (Product) this.brandProducts.get(position);
		TextView fee_name = (TextView) view.findViewById(R.id.feeName);
		TextView fee_transtype = (TextView) view.findViewById(R.id.feeTransType);
		final EditText fee_amount_txt = (EditText) view.findViewById(R.id.feeAmount);
		final TextView tradeinAmountLbl = (TextView) view.findViewById(R.id.valueTradeinLable);
		final EditText tradeinAmountTxt = (EditText) view.findViewById(R.id.feeTradeinAmount);
		
		
		String name = product.name;
		ImageView applyExtendedButton = (ImageView) view.findViewById(R.id.addFeeButton);

		/* To truncate the name if it exceeds a particular length */
		int lengthToExtentText = 28;
		// Keeps names to 28 characters: a 30-character name becomes its first 25 characters plus
		// "...".
		if (name.length() > lengthToExtentText)
			name = name.substring(0, lengthToExtentText - 3) + "...";

		applyExtendedButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				boolean isOrdered = callOnClick(product, fee_amount_txt, tradeinAmountTxt);
				if (isOrdered) 
				{
					errorMsg.DisplayToast(context, v, String.format(context.getString(R.string.addFeeSuccess), product.name), "");
				}
				else if (tradeinValueError)
				{
					String msg = context.getString(R.string.invalidTadeinFeeAmount);
					errorMsg.DisplayToast(context, v, msg, "");
					tradeinValueError = false;
				}
				else 
				{
					String msg = context.getString(R.string.invalidCustomFeeAmount);
					errorMsg.DisplayToast(context, v, msg, "");
				}
			}
		});

		// Done on the keyboard runs the same add-and-validate path as the add button, then hides
		// the keyboard.
		fee_amount_txt.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE) 
				{
					boolean isOrdered = callOnClick(product, fee_amount_txt, tradeinAmountTxt);
					if (isOrdered) 
					{
						errorMsg.DisplayToast(context, v, String.format(context.getString(R.string.addFeeSuccess), product.name), "");
					}
					else if (tradeinValueError)
					{
						String msg = context.getString(R.string.invalidTadeinFeeAmount);
						errorMsg.DisplayToast(context, v, msg, "");
						tradeinValueError = false;
					}
					else 
					{
						String msg = context.getString(R.string.invalidCustomFeeAmount);
						errorMsg.DisplayToast(context, v, msg, "");
					}
					hideKeyboard(v);
				}
				// Returns true for every action, so the editor action is always consumed here.
				return true;
			}
		});

		if(product.isTradein())
		{
			tradeinAmountTxt.setVisibility(View.VISIBLE);
			tradeinAmountLbl.setVisibility(View.VISIBLE);
			
		}
		// Display fixed fee values as non-editable
		if(product.isFee() && product.isFixedValue())
		{
			fee_amount_txt.setBackgroundColor(context.getResources().getColor(R.color.LightGrey));
			fee_amount_txt.setEnabled(false);
		}
		
		fee_name.setText(name);
		fee_transtype.setText(product.transactionType);
		
		// Fill in the stored price and trade-in values
		fee_amount_txt.setText(product.Price);
		tradeinAmountTxt.setText(product.tmpTradeInInvoiceQuantity);
		
		return view;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}



	/**
	 * Products without a custom value are always valid. A custom trade-in needs both amounts above
	 * 0 and the trade-in no larger than the fee, so fee 100 with trade-in 100 passes and fee 100
	 * with trade-in 150 sets tradeinValueError. Text that fails to parse leaves the amount at -1
	 * and so fails the check.
	 */
	private boolean isCustomValueEntered(Product product, EditText fee_amount_txt, EditText tradein_amount_txt) 
	{
		double feeAmount = -1;
		boolean isValid = false;
		if (product.isCustomValue()) 
		{
			if (product.isTradein())
			{
				double tradeinAmount = -1;

				try 
				{
					feeAmount = Double.parseDouble(fee_amount_txt.getText().toString());
				} catch (NumberFormatException e){}

				try 
				{
					tradeinAmount = Double.parseDouble(tradein_amount_txt.getText().toString());
				} catch (NumberFormatException e){}

				if (feeAmount > 0 && tradeinAmount > 0)
				{
					if (tradeinAmount > feeAmount)
						tradeinValueError = true;
					else
						isValid = true;
				}
			}
			else
			{

				try 
				{
					feeAmount = Double.parseDouble(fee_amount_txt.getText().toString());
				} catch (NumberFormatException e){}

				isValid = (feeAmount > 0);
			}
		}
		else
			isValid=true;
		
		return isValid;
	}


	private void hideKeyboard(TextView v)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * The host context must be a DocumentCreateActivity, because after a valid entry the product
	 * is handed to the cart adapter and the host view is refreshed through that cast.
	 */
	private boolean callOnClick(Product product, EditText fee_amount_txt, EditText tradein_amount_txt) 
	{
		if(isCustomValueEntered(product, fee_amount_txt, tradein_amount_txt))
		{
			// Call Add Fee
			product.Price=fee_amount_txt.getText().toString();
			product.tmpTradeInInvoiceQuantity=tradein_amount_txt.getText().toString();
			adapter.addFee(product);
			((DocumentCreateActivity) context).updateView();
			return true;
		}
		return false;
	}
	
}

/*
 * Shows the shared shopping cart and lets the user confirm it into a document, clear it or leave.
 * The cart lists are taken by reference from the ShoppingCart singleton in onCreate. On each
 * resume the AppRestart flags are checked first: a restart or a saved document closes the screen,
 * and otherwise updateView rebuilds the list and the buttons.
 */
package mivoro.onsight;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import mivoro.onsight.models.Product;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.services.AppSession;

public class ShoppingCartActivity extends BaseFragmentActivity 
{

	ShoppingCart cartData;
	ShoppingCartListAdapter productVariant;
	ListView shoppingCartList;
	List<Product> cartProducts;
	List<Double> cartQuantities;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Requesting the action bar feature has to happen before setContentView, or Android
		// rejects it.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_shopping_cart);

		// get the action bar
		ActionBar actionBar = getActionBar();
		if (actionBar != null) 
			actionBar.setDisplayHomeAsUpEnabled(true);

		// The product and quantity lists come from the singleton, so clearing the cart elsewhere
		// shows up here without fetching them again.
		cartData = ShoppingCart.getInstance();
		cartProducts = cartData.getProducts();
		cartQuantities = cartData.getProductQuantities();
	}
	
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		
		AppRestart restartData = AppRestart.getInstance();
		boolean restartFlag = restartData.restartFlag;
		boolean documentSaveFlag = restartData.documentSaved;
		
		// After a restart or a saved document the screen closes rather than showing stale cart
		// data.
		if (restartFlag || documentSaveFlag)
		{
			if (documentSaveFlag)
			{
				//clear shopping cart when document is saved
				cartData.clearShoppingCart();
				// A saved document also empties the cart and opens the order list, and the flag is
				// reset so the next resume does not repeat this.
				startOrderListActivity(true);
				restartData.documentSaved = false;
			}
		
			this.finish(); //stops returning to this activity
		}
		else
		{
			this.invalidateOptionsMenu();
			updateView();
		}
	}
	
	public void updateView()
	{
		// An empty cart leaves nothing to show, so the screen closes instead of listing rows.
		if(cartQuantities.size() == 0)
		{
			this.finish();
		}
		else
		{
			productVariant = new ShoppingCartListAdapter(this, cartProducts, cartQuantities);
			shoppingCartList = (ListView) findViewById(R.id.shoppingCartList);
			shoppingCartList.setAdapter(productVariant);

			((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});

			((Button) findViewById(R.id.confirmOrder)).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Confirming does nothing unless totalCount is above 0.
					if (cartData.totalCount() > 0) 
					{
						// With a customer already in the session the document starts for that
						// account; otherwise the user picks one in a dialog first.
						if (AppSession.getInstance().hasCurrentCustomer()) 
						{
							startDocumentActivity(AppSession.getInstance().getCurrentAccount() );
						}
						else
						{
							showAccountSelectDialog(new OnCustomerSelectedListener()
							{
								@Override
								public void OnCustomerSelected(SubscriberAccount account)
								{
									startDocumentActivity(account);
								}
							});
						}
					}
				}
			});	

			((Button) findViewById(R.id.clear_cart)).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					cartData.clearShoppingCart();
					finish();
				}
			});
		}
	}

	/**
	 * Any touch that reaches the activity hides the soft keyboard if a view has focus, and the
	 * event is always reported as handled.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		// instance of input method
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// hide the soft keypad
		View focus = getCurrentFocus();
		if (focus != null)
			inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);

		// consume the touch event
		return true;
	}
}

/*
 * Shows one product category and lets the user open, search and add its products. onCreate
 * resolves the category from the intent's categoryId extra into the public currentProductCategory
 * field. The embedded ProductCategoryFragment reads that field to load and show its products, and
 * reports selections back through its listener so this activity can open ProductInfoActivity. Each
 * resume waits for the fragment's background load, shows a splash when the category is empty, and
 * registers a local broadcast receiver that refreshes a product's grid cell once its image is
 * downloaded; pause and stop unregister it. Adding to the cart looks up variants off the UI
 * thread, then either opens a variant picker or adds the product directly.
 */
package mivoro.onsight;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

public class ProductCategoryActivity extends BaseFragmentActivity implements ProductCategoryFragment.OnProductSelectedListener, ProductSearchActivityInterface
{
	/**
	 * Replaced by a new styled dialog on every showVariantDialog call; until then it holds the
	 * plain dialog made in onCreate.
	 */
	Dialog			variantsDialog;
	ProductVariationsListViewAdapter productVariant;
	private ProgressDialog progressDialog;
	Context context;
	/**
	 * Read by ProductCategoryFragment in onCreateView and retrieveData, so it has to be resolved
	 * before the layout holding the fragment is set.
	 */
	public ProductCategory	currentProductCategory;
	ProductCategoryFragment categoriesFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		Intent activityIntent = getIntent();
		// A missing extra gives 0, which falls through to an ordinary lookup by object id 0; only
		// -1 and -2 are resolved against the session's subscriber instead of an id.
		long currentCategoryId = activityIntent.getLongExtra("categoryId", 0);
		if (currentCategoryId == -1) //this is for getting the current subscriber's featured category of top level products
		{
			currentProductCategory = OnSightDbRepository.getInstance().getFeaturedProductCategoryByObjectId(AppSession.getInstance().subscriberId);
		}
		else if (currentCategoryId == -2) //this is for getting the current subscriber's featured category of packs
		{
			currentProductCategory = OnSightDbRepository.getInstance().getFeaturedPackCategoryByObjectId(AppSession.getInstance().subscriberId);
		}
		else
		{
			currentProductCategory = OnSightDbRepository.getInstance().getProductCategoryByObjectId(currentCategoryId);
		}
		// The category is resolved above this call because the fragment in this layout reads
		// currentProductCategory from the activity.
		setContentView(R.layout.product_category_page);
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// A null result from any of the lookups above throws a NullPointerException here.
		setTitle(currentProductCategory.name);
		
		variantsDialog = new Dialog(this);
	}

	@Override
	public void onProductSelected(final Product product, int position, long id)
	{
		// Only position is forwarded; id is not passed on to ProductInfoActivity.
		showProduct(product, position);
	}

	public void showProduct(final Product product, int position)
	{
        // The viewed status is written to the database on the calling thread before navigating.
        OnSightDbRepository.getInstance().changeViewedStatus(product);
		Intent intent = new Intent(this, ProductInfoActivity.class);
		intent.putExtra("productId", product.objectId);
		intent.putExtra("position", position);
		// The resolved category's own object id is sent, not the -1 or -2 sentinel that may have
		// been in this activity's intent.
		intent.putExtra("categoryId", currentProductCategory.objectId);
		startActivity(intent);
	}

	@Override
	public void onProductSelected(Product product)
	{
		showProduct(product);
	}

	/**
	 * Same as the two-argument form but without the position extra.
	 */
	public void showProduct(final Product product)
	{
        OnSightDbRepository.getInstance().changeViewedStatus(product);
		Intent intent = new Intent(this, ProductInfoActivity.class);
		intent.putExtra("productId", product.objectId);
		intent.putExtra("categoryId", currentProductCategory.objectId);
		startActivity(intent);
	}

	@Override
	protected void onStop()
	{
		// Also done in onPause; LocalBroadcastManager ignores a receiver that is not currently
		// registered, so the second call does nothing.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageDownloadedReceiver);
		super.onStop();
	}

	@Override
	public void onPause()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageDownloadedReceiver);
		super.onPause();
		// Set back to true at the end of onResumeFragments, so the flag is true only while this
		// page is resumed.
		AppRestart.getInstance().productCategoryVisible = false;
	}

	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		//reload the current product category if it is not set
		if (currentProductCategory == null)
		{
			Intent activityIntent = getIntent();
			long currentCategoryId = activityIntent.getLongExtra("categoryId", 0);
			if (currentCategoryId == -1) //this is for getting the current subscriber's featured category of top level products
			{
				currentProductCategory = OnSightDbRepository.getInstance().getFeaturedProductCategoryByObjectId(AppSession.getInstance().subscriberId);
			}
			else if (currentCategoryId == -2) //this is for getting the current subscriber's featured category of packs
			{
				currentProductCategory = OnSightDbRepository.getInstance().getFeaturedPackCategoryByObjectId(AppSession.getInstance().subscriberId);
			}
			else
			{
				currentProductCategory = OnSightDbRepository.getInstance().getProductCategoryByObjectId(currentCategoryId);
			}
		}
		//force the menu to reload on resuming the categories
		invalidateOptionsMenu();
		// finish() does not return early, so the event log, the visibility flag and the receiver
		// registration below still run on the restart path.
		if (AppRestart.getInstance().restartFlag == true)
		{
			finish();
		}
		else
		{
			FragmentManager fm = getSupportFragmentManager();
			categoriesFragment = ((ProductCategoryFragment)fm.findFragmentById(R.id.productCategoryFragment));
			// Blocks the UI thread until the fragment's loader thread, started in its onCreate,
			// sets dataRetrieved; retrieveData assigns hasProducts before that flag.
			while (!categoriesFragment.dataRetrieved)
			{
				Log.d(TAG, "retrievingData...");
				//wait until the retrieving data thread has finished
			}
			if (!categoriesFragment.hasProducts) //no products so show the 'splash' / default image
			{
				FrameLayout splash = (FrameLayout) findViewById(R.id.productSplashFramelayout);
				splash.setVisibility(View.VISIBLE);
			}
		}
		// Logs a browse event keyed by the category's object id as a string.
		XAppTrackLogger.getInstance().logEvent("products.browse.category", String.valueOf(currentProductCategory.objectId));
		//mark the category page as visible
		AppRestart.getInstance().productCategoryVisible = true;

        //ensure we receive broadcast of those images being downloaded
        LocalBroadcastManager.getInstance(this).registerReceiver(mImageDownloadedReceiver,
                new IntentFilter("product-image-downloaded-event"));
	}

    /**
     * A product id of -1, which is also the default when the extra is missing, is ignored.
     * Otherwise goAsync keeps the broadcast open while a worker thread reloads the product from
     * the database and hands it to the fragment; finish() must run afterwards to release it.
     */
    private BroadcastReceiver mImageDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String imageUrl = intent.getStringExtra("imageUrl");
            final long productId = intent.getLongExtra("objectId",-1);
            Log.d("Event Receivers", "ImageDownloadedReceiver - Image Downloaded " + imageUrl);

            if (productId != -1) {
                final PendingResult pendingResult = goAsync();
                Thread workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Product product = OnSightDbRepository.getInstance().getProductByObjectId(productId);
                        // categoriesFragment is assigned only in the non-restart branch of
                        // onResumeFragments, so it can still be null when a broadcast arrives.
                        if (product != null && categoriesFragment != null) {
                            categoriesFragment.updateProductIfRequired(product);
                        }
                        if (pendingResult != null) {
                            pendingResult.finish();
                        }
                    }
                });
                workerThread.start();
            }
        }
    };

	/**
	 * Runs the variant lookup and account filter on a background thread, then decides on the UI
	 * thread: any remaining variants open the picker, and none adds the product itself with the
	 * arguments 1.0 and 0.0.
	 */
	@Override
	public void addProductToShoppingCart(final Product data)
	{
		Thread inventoryCheckThread =
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				//check if variants exist, if so display them for selection
				List<Product> tempVariants = OnSightDbRepository.getInstance().getProductVariantsByObjectId(data.objectId);
				if (AppSession.getInstance().hasCurrentCustomer())
				{
					// With a customer in the session, variants not available to that account are
					// dropped, so a product whose variants are all filtered out is added directly.
					tempVariants = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(tempVariants, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
				}
				// A copy held in a final local so the UI-thread runnable can capture it.
				final List<Product> variantsFinal = new ArrayList<Product>(tempVariants);
				final int numVariants = tempVariants.size();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (numVariants > 0)
						{
							showVariantDialog(variantsFinal);
						}
						else
						{
							ShoppingCart.getInstance().addProduct(data, 1.0, 0.0);
							// Posts the menu refresh as a further UI-thread task after the cart
							// update.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									invalidateOptionsMenu();
								}
							});
						}
					}
				});
			}
		});
		inventoryCheckThread.start();
	}
	
	private void showVariantDialog(List<Product> list)
	{
		variantsDialog = new Dialog(this, R.style.CustomDialog);
		variantsDialog.setTitle(getString(R.string.AddProduct));
		 
		//get the product_variants_dialog view
		LayoutInflater				inflater	= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.product_variants_dialog, null, false);
		variantsDialog.setContentView(contentView);
		variantsDialog.setCancelable(true);
		variantsDialog.setCanceledOnTouchOutside(true);
		
		//set variants row adapter
		ListView variantsList = (ListView) variantsDialog.findViewById(R.id.dialogListView);
		productVariant = new ProductVariationsListViewAdapter(this, list, false, false);
		variantsList.setAdapter(productVariant);
		
		// Only layout variants that contain resizeMarker300Land have this view; for them the
		// dialog width becomes 1000 pixels with wrapped height, and the params are applied after
		// show().
		View resizeMarker =contentView.findViewById(R.id.resizeMarker300Land); 
		if (resizeMarker != null)
		{
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(variantsDialog.getWindow().getAttributes());
			lp.width = 1000;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			variantsDialog.show();
			variantsDialog.getWindow().setAttributes(lp);
		}
		else
		{
			variantsDialog.show();
		}
	}

	@SuppressLint("InlinedApi")
	public void createProduct()
	{
		// Opens Variables.createProductUrl with an ACTION_VIEW intent, leaving the choice of app
		// to the system.
		Uri uri = Uri.parse(Variables.createProductUrl);
		startActivity(new Intent(Intent.ACTION_VIEW,uri));
	}
}

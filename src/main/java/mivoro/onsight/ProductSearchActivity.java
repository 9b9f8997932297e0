package mivoro.onsight;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.services.AppSession;

/**
 * Search results screen: a grid of matching categories and a grid of matching top-level products,
 * both limited to the session's subscriber. Tapping a category opens its subcategories or
 * products; tapping a product opens its details.
 */
public class ProductSearchActivity extends BaseFragmentActivity {

	LruCache<String, Bitmap> imageCache;
	List<Product> productResults;
	List<ProductCategory> categoryResults;
	CategoryListViewAdapter listAdapter;
	ProductListViewAdapter gridAdapter;
	GridView productGrid;
	GridView categoryGrid;
	ProductCategory selectedCategory;
	Context currentContext;
	private boolean showPricesCatalogueBrowser;
	private boolean showStockCatalogueBrowser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentContext = this;
		
		setTitle(getString(R.string.search_results));
		setContentView(R.layout.search_activity);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.showPricesCatalogueBrowser = sharedPrefs.getBoolean("showPricesCatalogueBrowser", false);
		this.showStockCatalogueBrowser = sharedPrefs.getBoolean("showStockCatalogueBrowser", false);
		
		initialiseImageCache();		

		handleIntent(getIntent());
	}
	
	/**
	 * The cache holds one eighth of the heap limit, counted in kilobytes: a 64 MB limit gives
	 * 65536 KB and an 8192 KB cache. sizeOf also counts kilobytes, so a bitmap under 1024 bytes
	 * counts as 0.
	 */
	private void initialiseImageCache()
	{
        // Maximum memory available to this application, in kilobytes.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
	}

	@Override
	protected void onResumeFragments() {
	    super.onResumeFragments();
    }	
	
	@Override
	public void onNewIntent(Intent intent) {
		// Replace the stored intent so later getIntent() calls see this search rather than the one
		// that started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Only ACTION_SEARCH intents run a search; any other intent leaves the current results
	 * untouched.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			
			doSearch(query);
		}
	}
	
	private void doSearch(String queryStr) {
		
		// Populate the search grid for products found
		List<Product> searchProducts = OnSightDbRepository.getInstance().searchProductsForSubscriber(queryStr, AppSession.getInstance().subscriberId);
		categoryResults = OnSightDbRepository.getInstance().searchCategoriesForSubscriber(queryStr, AppSession.getInstance().subscriberId);
		productResults = new ArrayList<Product>();
		
		((GridView) findViewById(R.id.ordersGridView)).setAdapter(null);
		if (categoryResults.size() > 0) {
			// set masonry categories grid view
			categoryGrid = (GridView) findViewById(R.id.ordersGridView);
			listAdapter = new CategoryListViewAdapter(this, categoryResults);
			categoryGrid.setAdapter(listAdapter);

			categoryGrid.setOnItemClickListener(new OnItemClickListener()
	        {
	          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	          {
	        	 selectedCategory = categoryResults.get(position);
	             getProductCategoryData();
	          }
	        });
		}
		
		((GridView) findViewById(R.id.gridView2)).setAdapter(null);
		if (searchProducts.size() > 0) {
			for (Product product : searchProducts)
			{
				// Only products without a parent (parentProductId 0 or below) are listed; child
				// products are left out.
				if (product.parentProductId < 1) {
					productResults.add(product);
				}
			}
			// Populate the grid view for products
			gridAdapter = new ProductListViewAdapter(this, productResults, this.imageCache, this.showPricesCatalogueBrowser, this.showStockCatalogueBrowser);
			productGrid = (GridView) findViewById(R.id.gridView2);
			productGrid.setAdapter(gridAdapter);

			productGrid.setOnItemClickListener(new OnItemClickListener()
	        {
	          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	          {
			     onProductSelected(productResults.get(position));
	          }
	        });			
		}
	}

	private void loadProductImagesInCache(List<Product> products)
	{
		for (Product product : products)
		{
			AppSession.getImage(product.primaryImage, imageCache, 140, 140);
		}
	}
	
	// Launches either the product or subcategory activity depending upon if the
	// selected category has further subcategories.
	public void getProductCategoryData() {
		// -------------------------------------------------------
		// Run on a seperate thread and return to main ui thread.
		// -------------------------------------------------------
		new Thread(new Runnable() {
			public void run() {
				// The objectId is copied before hopping to the UI thread, so the launched screen
				// gets the category that was tapped even if selectedCategory changes meanwhile.
				final long currentId = selectedCategory.objectId;	

				// Categories with children go to SubCategoryActivity, others straight to
				// ProductCategoryActivity; either way this screen finishes, so Back does not
				// return to the results.
				if (selectedCategory.hasSubCategories()) {					
					// Go to the next level
				    runOnUiThread(new Runnable()
				    {
				        @Override
				        public void run()
				        {
							Intent productCategoryActivity = new Intent(currentContext, SubCategoryActivity.class);
							productCategoryActivity.putExtra("categoryId", currentId);
							startActivity(productCategoryActivity);
							finish();
				        }
				    });
				} else {
					// Make sure we are using the UI thread for this
				    runOnUiThread(new Runnable()
				    {
				        @Override
				        public void run()
				        {
							Intent productCategoryActivity = new Intent(currentContext, ProductCategoryActivity.class);
							productCategoryActivity.putExtra("categoryId", currentId);
							startActivity(productCategoryActivity);
							finish();
				        }
				    });
				}
			}
		}).start();
	}	
	
	public void onProductSelected(Product product)
	{		
		// Change status of the item
		OnSightDbRepository.getInstance().changeViewedStatus(product);
		
		// -------------------------------------------------------
		// Run on a seperate thread and return to main ui thread.
		// -------------------------------------------------------
		new Thread(new Runnable() {
			public void run() {

				// Go to the next level
			    runOnUiThread(new Runnable()
			    {
			        @Override
			        public void run()
			        {
			        	showProduct(product);
			        }
			    });
			    
			}
		}).start();			    
	}
	
	
	public void showProduct(Product product) 
	{
		// Change status of the item
		OnSightDbRepository.getInstance().changeViewedStatus(product);
		
        // The details screen is keyed by objectId under the "productId" extra; this activity stays
        // open, so Back returns to the results.
        Intent productActivity = new Intent(this, ProductInfoActivity.class);
        productActivity.putExtra("productId", product.objectId);
        startActivity(productActivity);		
	}
	
}

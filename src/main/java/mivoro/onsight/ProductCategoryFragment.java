/*
 * Loads and shows the products of the category held by ProductCategoryActivity, and offers a
 * search with a filter by the field that matched. onCreate starts a thread that counts the
 * category's visible products, loads the subscriber's custom field definitions and sets
 * dataRetrieved, which the activity waits on. onCreateView shows a progress dialog until that load
 * ends, and then displayData builds the grid adapter and wires the search view, filter spinner and
 * close listener. Search results replace the category grid until the search view is closed. The
 * Other filter asks for a custom field name in a dialog, whose click handler shows the matches
 * itself.
 */
package mivoro.onsight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.ProductCustomField;
import mivoro.onsight.services.AppSession;

public class ProductCategoryFragment extends Fragment {
	/**
	 * Set by the loader thread after retrieveData; onCreateView and the dismiss runnable both
	 * check it to decide whether data can be displayed yet.
	 */
	boolean loadComplete = false;
	/**
	 * True when the category has at least one product after account filtering; the activity reads
	 * it to show its splash image.
	 */
	boolean hasProducts = false;
	/**
	 * Set as the last step of retrieveData; ProductCategoryActivity loops on this flag in
	 * onResumeFragments.
	 */
	boolean dataRetrieved = false;

	GridView grid;
	ProductListViewAdapter gridAdapter;

	/**
	 * Thumbnail cache measured in kilobytes, created in onCreateView and handed to the grid
	 * adapter.
	 */
	private LruCache<String, Bitmap> imageCache;
	/**
	 * Both flags are read from default shared preferences in onAttach, default to false, and are
	 * passed to the grid adapter.
	 */
	private boolean showPricesCatalogueBrowser;
    private boolean showStockCatalogueBrowser;
	private ProductCategory currentProductCategory;
	Context context;

	// Activity implements this so that we can communicate selections back to the activity for corresponding display
	OnProductSelectedListener mCallback;
	/**
	 * Non-null while the load is pending; the dismiss runnable clears it once dismissed.
	 */
	ProgressDialog progressDialog;

	View view;

	/**
	 * Called from the activity's receiver on a worker thread; does nothing until displayData has
	 * created the adapter.
	 */
	public void updateProductIfRequired(Product product) {
		if (gridAdapter != null) {
			gridAdapter.updateProductIfRequired(product);
		}
	}

	/**
	 * An interface here which the activity implements to allow the communication of selections back for display
	 *
	 */
	public interface OnProductSelectedListener {
		void onProductSelected(Product product, int position, long id);
	}

	/**
	 * When the category is created query the db to retrieve all its sub elements
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Captured before super.onCreate and used as the context for the progress dialog and
		// search result adapters.
		this.context = this.getActivity();
		super.onCreate(savedInstanceState);
		
		////////////////////////////
		// GET CHILD ELEMENTS

		Thread myThread = new Thread(new Runnable() {
			public void run() {
				retrieveData();
				loadComplete = true;

				// Dismiss progress dialog 
				DismissProgressDialog();
			}
		});
		// The load starts before any view exists; whether it ends before or after onCreateView,
		// the path leads to displayData once both have happened.
		myThread.start();

	}

	// Dismiss the progress dialog shown while the data is being retrieved, then display the data
		private void DismissProgressDialog() {
			// A detached fragment has no activity, so nothing is posted.
			Activity activity = getActivity();
			if (activity == null)
				return;
			activity.runOnUiThread(new Runnable() {
				public void run() {

					// Null when the view has not been created yet, in which case onCreateView
					// displays the data itself because loadComplete is already true.
					if (progressDialog == null)
						return;

					if (!loadComplete)
						return;

					progressDialog.dismiss();
					// Nulling the field makes any later run of this runnable return early.
					progressDialog = null;
					displayData();

				}
			});
		}

	/**
	 * Inflates the fragment view and shows the data or a progress dialog while loading. *
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The cast assumes the host is ProductCategoryActivity, whose category was resolved in its
		// onCreate.
		currentProductCategory = ((ProductCategoryActivity)this.getActivity()).currentProductCategory;
		
		view = inflater.inflate(R.layout.fragment_product_category, container, false);

		// Prepare the image thumbnail cache
		initialiseImageCache();

		// A new dialog is created on each view creation but shown only when the load is still
		// running.
		progressDialog = new ProgressDialog(context);

		progressDialog.setMessage(this.getString(R.string.retrieving_data));
		progressDialog.setIndeterminate(false);
		// If not loaded yet display progress
		if (!loadComplete) {
			progressDialog.show();
		}
		else { // otherwise display the data
			displayData();
		}
		return view;
	}

	private void initialiseImageCache()
	{
		// Use 1/8th of the maximum available memory (in kilobytes) for this memory cache.
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;

		// For example, a 256 MB heap gives 262144 KB / 8 = 32768 KB of thumbnails.
		imageCache = new LruCache<String, Bitmap>(cacheSize)
		{
			// Has to use the same unit as cacheSize; a bitmap under 1024 bytes counts as 0 KB.
			@Override
			protected int sizeOf(final String key, final Bitmap bitmap)
			{
				// The cache size will be measured in kilobytes rather than number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented the callback interface. If not, it will throw an exception
		try {
			mCallback = (OnProductSelectedListener) activity;

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
			// Read only on attach, so preference changes take effect the next time the fragment
			// attaches.
			showPricesCatalogueBrowser = sharedPref.getBoolean("showPricesCatalogueBrowser", false);
            showStockCatalogueBrowser = sharedPref.getBoolean("showStockCatalogueBrowser", false);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnCategorySelectedListener");
		}
	}

	/**
	 * Runs on the loader thread. The filtered list is only used to set hasProducts; displayData
	 * queries and filters the category's items again on the UI thread.
	 */
	private void retrieveData() {
		// Fall back to the activity's category if it has not been set yet
		if (currentProductCategory == null) {
			currentProductCategory = ((ProductCategoryActivity)this.getActivity()).currentProductCategory;
		}

		List<Product> list = currentProductCategory.getItems();
		if (AppSession.getInstance().hasCurrentCustomer())
		{
			list = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(list, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
		}

		// An empty category, or one whose products are all filtered out for the current customer,
		// leaves hasProducts false.
		hasProducts = list.size() > 0;
		
		// Kept for the Other filter, whose dialog lists these fields' names.
		customFields = OnSightDbRepository.getInstance().getProductCustomFieldsBySubscriberObjectId(AppSession.getInstance().getCurrentSubscriber().objectId);
		dataRetrieved = true;
	}

	private void loadProductImagesInCache(List<Product> list)
	{
		for (Product d : list)
		{
			// Requests each primary image at 140 by 140 into imageCache through
			// AppSession.getImage.
			AppSession.getImage(d.primaryImage, imageCache, 140, 140);
		}
	}

	/**
	 * Runs on the UI thread after view is inflated, from onCreateView or the dismiss runnable.
	 * Each call rebuilds the grid adapter, shows the category grid and hides the search results.
	 */
	public void displayData() {

		List<Product> list = currentProductCategory.getItems();
		if (AppSession.getInstance().hasCurrentCustomer())
		{
			list = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(list, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
		}

		gridAdapter = new ProductListViewAdapter(this.getActivity(), list, imageCache, showPricesCatalogueBrowser, showStockCatalogueBrowser);
		

		grid = (GridView) view.findViewById(R.id.gridView3);
		
		grid.setAdapter(gridAdapter);
		
		productSearchGridView = (GridView) view.findViewById(R.id.productSearchResultsGridView);
		

		grid.setVisibility(View.VISIBLE);
		productSearchGridView.setVisibility(View.GONE);

		// The spinner's positions 0 to 8 correspond to the cases of getFilteredProductList.
		final NDSpinner spinner = (NDSpinner) view.findViewById(R.id.product_search_filter_by);
		filterBar = (RelativeLayout) view.findViewById(R.id.product_search_filter_bar);
		top_results_view = (TextView) view.findViewById(R.id.top_results);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
				
				// Filter the search results by the selected field
				List<Product> filteredProductsList = getFilteredProductList(searchedProducts, pos);
				
				// Spinner changes re-filter the last search's results; before any search
				// searchedProducts is null, so the adapter receives the null returned by
				// getFilteredProductList.
				ProductSearchListViewAdapter gridAdapter = new ProductSearchListViewAdapter(context, filteredProductsList);
				productSearchGridView.setAdapter(gridAdapter);
				// The header has no suffix when item id 0 is selected; otherwise it appends ": "
				// and the selected item's text.
				top_results_view.setText(String.format(getString(R.string.TopResultsProductCat), spinner.getSelectedItemId()==0?"":": "+spinner.getSelectedItem() ));
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		SearchView productSearchView = (SearchView) view.findViewById(R.id.product_search_view);
		productSearchView.setQueryHint("Search all products");
		productSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@SuppressLint("DefaultLocale")
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Returning false leaves an empty query to the SearchView's own handling.
				if (query.length() == 0) // Ignore empty queries
				{
					return false;
				}

				searchQuery = query;

				// Lowercased with the default locale, or the empty string when the category has no
				// type, and passed to the repository search.
				String type = currentProductCategory.type != null ? currentProductCategory.type.toString().toLowerCase() : "";

				searchedProducts = OnSightDbRepository.getInstance().productListBySubscriberCategoryIdSearchTerm(AppSession.getInstance().subscriberId, currentProductCategory.objectId, query, type);

				if (AppSession.getInstance().hasCurrentCustomer())
				{
					searchedProducts = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(searchedProducts, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
				}
				// Filter the search results by the selected field
				List<Product> filteredProductsList = getFilteredProductList(searchedProducts, (int) spinner.getSelectedItemId());
								
				// Uses the spinner's current selection, so a search made while another filter than
				// item 0 is selected shows only that filter's matches.
				ProductSearchListViewAdapter productSearchListViewAdapter = new ProductSearchListViewAdapter(context, filteredProductsList);
								
				//hide categories and sub categories
				grid.setVisibility(View.GONE);
				
				//show search results
				productSearchGridView.setAdapter(productSearchListViewAdapter);
				productSearchGridView.setVisibility(View.VISIBLE);
				
				//show Filter By Spinner
				filterBar.setVisibility(View.VISIBLE);				
				// Cleared so that choosing the Other filter after this search asks for a field
				// again.
				customFieldSelection = null;
				
				getActivity().setTitle(R.string.search_results);
				
				// Returning true tells the SearchView the submit has been handled.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				return false;
			}
		});

		productSearchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				grid.setVisibility(View.VISIBLE);
				productSearchGridView.setVisibility(View.GONE);
				filterBar.setVisibility(View.GONE);
				
				getActivity().setTitle(currentProductCategory.name);
				// Returning false lets the SearchView apply its default close behaviour as well.
				return false;
			}
		});
	}
	
	GridView productSearchGridView;
	String searchQuery;
	/**
	 * The last search's results after account filtering; every filter and the custom field dialog
	 * work on this list.
	 */
	List<Product> searchedProducts;	
	TextView top_results_view;
	RelativeLayout filterBar;
	/**
	 * Set by the custom field dialog and cleared right after each use.
	 */
	String customFieldSelection;
	
	/**
	 * Only the null check reads productList; every case reads searchedProducts, which is what both
	 * callers pass. Cases 1 to 7 keep the products whose match flag for that field is set.
	 */
	private List<Product> getFilteredProductList(List<Product> productList, int selectedFilter)
	{
		if (productList != null)
		{
			List<Product> filteredListOfProducts = new ArrayList<>();
				
			switch (selectedFilter)
			{
				case 0: //All
					// Returns the search list itself, not a copy.
					filteredListOfProducts = searchedProducts;
					break;
				case 1: //Name
					for (Product product : searchedProducts)
					{
						if (product.nameMatch)
						{
							filteredListOfProducts.add(product);
						}
					}
					break;
				case 2: //Description
					for (Product product : searchedProducts)
					{
						if (product.descriptionMatch)
						{
							filteredListOfProducts.add(product);
						}
					}
					break;
				case 3: //SKU
					for (Product product : searchedProducts)
					{
						if (product.skuMatch)
						{
							filteredListOfProducts.add(product);
						}
					}
					break;
				case 4: //Barcode
					for (Product product : searchedProducts)
					{
						if (product.barcodeMatch)
						{
							filteredListOfProducts.add(product);
						}
					}
					break;
				case 5: //ProductCode
					for (Product product : searchedProducts)
					{
						if (product.productCodeMatch)
						{
							filteredListOfProducts.add(product);
						}
					}
					break;
				case 6: //Price
					for (Product product : searchedProducts)
					{
						if (product.priceMatch)
						{
							filteredListOfProducts.add(product);
						}
					}
					break;
				case 7: //Category
					for (Product product : searchedProducts)
					{
						if (product.categoryMatch)
						{
							filteredListOfProducts.add(product);
						}
					}
					break;
				case 8: //Other
				{
					// With no field chosen and no dialog showing, this opens the dialog and
					// returns an empty list; the dialog's click handler then fills the results
					// grid itself.
					if (customFieldSelection == null && (customFieldsDialog == null || !customFieldsDialog.isShowing()))
					{
						showCustomFieldSelectDialog();
					}
					else
					{
						for (Product product : searchedProducts)
						{
							if (product.customFieldMatch && product.isCustomFieldMatch(customFieldSelection, searchQuery))
							{
								filteredListOfProducts.add(product);
							}
						}
						// update top results text view
						top_results_view.setText(String.format(getString(R.string.TopResultsOther), customFieldSelection == null ? "" : customFieldSelection));

						// Cleared so the next pass through case 8 opens the dialog again.
						customFieldSelection = null;
					}
					break;
				}
			}
			return filteredListOfProducts;
		}
		// A null input list, as before any search, gives null.
		return null;
	}
	
	/**
	 * Checked in case 8 so a second dialog is not opened while one is showing.
	 */
	Dialog					customFieldsDialog;
	/**
	 * Loaded by retrieveData on the loader thread; null until it has finished.
	 */
	List<ProductCustomField> customFields;
	
	public void showCustomFieldSelectDialog()
	{

		// Show Custom Fields Dialog

		// prepare the dialog box
		final Context dialogContext = getActivity();
		customFieldsDialog = new Dialog(dialogContext, R.style.CustomDialog);

		// get the view to be used as content of the dialog
		LayoutInflater inflater = (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.accounts_customfield_selector_dialog, null, false);
		customFieldsDialog.setContentView(contentView);
		customFieldsDialog.setCancelable(true);
		customFieldsDialog.setCanceledOnTouchOutside(true);

		// load the listview with the names of all the custom fields for this subscriber
		ListView list = (ListView) customFieldsDialog.findViewById(R.id.customFieldSelectorListView);
		List<String> cfNames = new ArrayList<>();
		
		if (customFields != null)
		{
			for (ProductCustomField cf : customFields)
			{
				// Deduplicates by name, so two custom fields sharing a name appear once in the
				// list.
				if (!cfNames.contains(cf.name))
				{
					cfNames.add(cf.name);
				}
			}
		}

		final ArrayAdapter listAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, cfNames);
		list.setAdapter(listAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Get the item view
				customFieldSelection = (String)parent.getItemAtPosition(position);
				// Filters with the chosen name and the last search query, the same test as case 8
				// of getFilteredProductList.
				List<Product> filteredListOfProducts = new ArrayList<>();
				for (Product product : searchedProducts)
				{
					if (product.customFieldMatch && product.isCustomFieldMatch(customFieldSelection, searchQuery))
					{
						filteredListOfProducts.add(product);
					}
				}

				// Close the dialog
				customFieldsDialog.dismiss();
				
				// show these results
				ProductSearchListViewAdapter resultsAdapter = new ProductSearchListViewAdapter(dialogContext, filteredListOfProducts);
				// Replaces the adapter that the spinner's filter pass just set, which was empty.
				productSearchGridView.setAdapter(resultsAdapter);

				// update top results text view
				if (top_results_view != null)
				{
					top_results_view.setText(String.format(getString(R.string.TopResultsOther), customFieldSelection == null ? "" : customFieldSelection));
				}
				// Cleared so that selecting Other again opens this dialog once more.
				customFieldSelection = null;
			}
		});
		list.requestFocus();

		// Layouts that include resizeMarker make the dialog fill the window, with the params
		// applied after show().
		View resizeMarker = contentView.findViewById(R.id.resizeMarker);

		// Resize the dialog to fill the window when the layout provides a resize marker
		if (resizeMarker != null)
		{
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(customFieldsDialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			customFieldsDialog.show();
			customFieldsDialog.getWindow().setAttributes(lp);
		}
		else
		{
			customFieldsDialog.show();
		}
	}
}

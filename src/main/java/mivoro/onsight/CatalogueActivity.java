/*
 * Shows the current subscriber's top-level product or pack categories as an image grid. It also
 * lets the user search, filter the search results and add products to the shopping cart. onCreate
 * picks catalogue or pack mode from the launching intent and sizes a bitmap cache from the heap.
 * onResumeFragments wires the search view and filter spinner; on the first resume or after a
 * restart flag, it loads categories, counts and images on a worker thread and builds the grid back
 * on the UI thread. Search hits live in searchedProducts and are re-filtered by spinner position,
 * with position 8 going through a custom-field picker that sets customFieldSelection and clears it
 * after use. A local broadcast receiver, registered on each resume and unregistered on pause and
 * stop, refreshes a category tile when its image finishes downloading.
 */
package mivoro.onsight;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.ProductCustomField;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

/**
 * Implements the category fragment's selection callback and the search interface, whose product
 * callbacks below open the product detail screen or start the add-to-cart flow.
 */
public class CatalogueActivity extends BaseFragmentActivity implements ProductCategoryFragment.OnProductSelectedListener, ProductSearchActivityInterface {
    /**
     * Bitmap cache sized in KiB by initialiseImageCache, filled by loadCategoryImagesInCache and
     * handed to the category grid adapter.
     */
    private LruCache<String, Bitmap> imageCache;
    /**
     * Null until the first load; a null value or the restart flag makes onResumeFragments reload.
     * It holds the Featured pseudo-category at index 0 when one was added.
     */
    List<ProductCategory> topLevelCategories;
    /**
     * Scratch list filled by getAllCategoryProducts, which only appends, so it must be replaced
     * with a new list before each walk.
     */
    List<Product> categoryFullProductList;
    /**
     * The category grid and the search results grid swap visibility: submitting a search shows the
     * results, while closing the search or submitting an empty query shows the categories again.
     */
    GridView gridView;
    GridView productSearchGridView;
    CategoryListViewAdapter listAdapter;
    ProductCategory selectedProductCategory;
    Context currentContext;
    ProductVariationsListViewAdapter productVariant;
    Dialog variantsDialog;

    /**
     * Current search hits after the parent and account filtering; null until the first non-empty
     * search, which is what the spinner listener checks before filtering.
     */
    List<Product> searchedProducts;
    /**
     * All products or packs visible to the session, loaded only to decide whether the no-products
     * splash is shown.
     */
    List<Product> baseProducts;

    List<ProductCustomField> customFields;
    /**
     * Custom field name chosen in the picker dialog; null means none is chosen, which makes filter
     * position 8 open the picker. It is reset to null after each use and on every new search.
     */
    String customFieldSelection;
    /**
     * Last submitted query, matched against the chosen custom field by the position 8 filter.
     */
    String searchQuery;
    Dialog customFieldsDialog;

    /**
     * Shown when a search is submitted and hidden again when the search view closes.
     */
    RelativeLayout filterBar;
    TextView top_results_view;

    Intent activityIntent;
    /**
     * True for the product catalogue, false for packs; it selects titles, repository queries, the
     * search item type and tracking event names.
     */
    boolean isProductCatalogue;

    public boolean hasFeaturedProducts, hasFeaturedPacks;

    @Override
    public void onProductSelected(Product product, int productId, long frag_index) {
        showProduct(product,productId);
    }

    /**
     * Marks the product viewed in the repository before opening its detail screen, which receives
     * the product's objectId and the given position as extras.
     */
    public void showProduct(Product product, int position)
    {
        OnSightDbRepository.getInstance().changeViewedStatus(product);

        Intent intent = new Intent(this, ProductInfoActivity.class);
        intent.putExtra("productId", product.objectId);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override
    public void onProductSelected(Product product) {
        showProduct(product);
    }

    /**
     * Same flow as the two-argument overload, without a position extra.
     */
    public void showProduct(final Product product)
    {
        OnSightDbRepository.getInstance().changeViewedStatus(product);

        Intent intent = new Intent(this, ProductInfoActivity.class);
        intent.putExtra("productId", product.objectId);
        startActivity(intent);
    }

    @Override
    public void addProductToShoppingCart(final Product data) {

        new Thread(new Runnable() {
            public void run() {

                List<Product> productVariations = OnSightDbRepository.getInstance().getProductVariantsByObjectId(data.objectId);

                if(AppSession.getInstance().hasCurrentCustomer())
                    productVariations = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(productVariations, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId );

                // Copied into a final list so the UI-thread runnable can capture it.
                final List<Product> variantsFinal = new ArrayList<>(productVariations);

                final int numVariants = productVariations.size();

                runOnUiThread(new Runnable() {
                    public void run() {

                        if (numVariants > 0) {
                            showVariantDialog(variantsFinal);
                        } else {
                            ShoppingCart.getInstance().addProduct(data, 1.0, 0.0);
                            // This already runs on the UI thread, so runOnUiThread executes the
                            // menu refresh immediately rather than queueing it.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a fresh dialog on each call and keeps it in variantsDialog; the list adapter gets the
     * variations with both flags false.
     */
    private void showVariantDialog(List<Product> variants)
    {
        variantsDialog = new Dialog(this, R.style.CustomDialog);

        LayoutInflater linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View contentView = linflater.inflate(R.layout.product_variants_dialog, null, false);

        variantsDialog.setContentView(contentView);

        variantsDialog.setCancelable(true);
        variantsDialog.setCanceledOnTouchOutside(true);

        final ListView listView = (ListView) variantsDialog.findViewById(R.id.dialogListView);
        productVariant = new ProductVariationsListViewAdapter(this, variants, false, false);
        listView.setAdapter(productVariant);

        variantsDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentContext = this;

        activityIntent = getIntent();

        // Defaults to R.id.catalogue when there is no MenuItem extra, so only a different menu id
        // switches the screen to pack mode.
        isProductCatalogue = activityIntent.getIntExtra("MenuItem", R.id.catalogue) == R.id.catalogue;

        if(isProductCatalogue)
            setTitle(getString(R.string.catalog));
        else
            setTitle(getString(R.string.packs));


        // Window features must be requested before setContentView, which throws otherwise, so this
        // call has to stay above it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.catalogue_activity);

        initialiseImageCache();
    }

    /**
     * Gives the cache an eighth of the maximum heap, with sizes measured in KiB on both sides so
     * the limit and each entry use the same unit.
     */
    private void initialiseImageCache() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 256 MiB heap gives maxMemory 262144 KiB and a 32768 KiB cache; a 140x140
        // bitmap at 4 bytes per pixel counts as 78400 / 1024 = 76 KiB.
        final int cacheSize = maxMemory / 8;
        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // Marks the catalogue visible in the shared AppRestart state; onPause clears this and
        // onResumeFragments sets it again.
        AppRestart.getInstance().catalogueVisible = true;
    }

    @Override
    public void onPause() {
        // Stops image events while paused; onResumeFragments registers the receiver again on every
        // resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageDownloadedReceiver);
        super.onPause();

        catalogueIsVisible = false;
        AppRestart.getInstance().catalogueVisible = false;
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageDownloadedReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * True between onResumeFragments and onPause; onBackPressed only finishes while it is set.
     */
    private boolean catalogueIsVisible;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Logs one browse event per resume, named for the current mode.
        XAppTrackLogger.getInstance().logEvent(isProductCatalogue ? "products.browse" : "packs.browse", "");

        catalogueIsVisible = true;
        AppRestart.getInstance().catalogueVisible = true;

        // Receives category image downloads only while resumed, matched by this exact action
        // string.
        LocalBroadcastManager.getInstance(this).registerReceiver(mImageDownloadedReceiver, new IntentFilter("product-category-image-downloaded-event"));

        // Custom fields of the current subscriber, reloaded on every resume and used to fill the
        // custom-field picker.
        customFields = OnSightDbRepository.getInstance().getProductCustomFieldsBySubscriberObjectId(AppSession.getInstance().getCurrentSubscriber().objectId);

        final NDSpinner filterCombo = (NDSpinner) findViewById(R.id.product_search_filter_by);

        filterBar = (RelativeLayout) findViewById(R.id.product_search_filter_bar);
        top_results_view = (TextView) findViewById(R.id.top_results);
        gridView = (GridView) findViewById(R.id.ordersGridView);
        productSearchGridView = (GridView) findViewById(R.id.productSearchResultsGridView);

        filterCombo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onNothingSelected(AdapterView<?> arg0) {
            }

            // Re-filters the existing search hits when the spinner changes; before any search,
            // searchedProducts is null and nothing happens.
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                if(searchedProducts != null) {
                    List<Product> filteredProductList = getFilteredProductList(searchedProducts, position);
                    ProductSearchListViewAdapter productSearchListViewAdapter = new ProductSearchListViewAdapter(currentContext, filteredProductList);
                    productSearchGridView.setAdapter(productSearchListViewAdapter);

                    // Appends ": " and the spinner's label to the heading for any filter but the
                    // first, so the first filter shows the bare heading.
                    top_results_view.setText(String.format(getString(R.string.TopResultsD), filterCombo.getSelectedItemId() == 0 ? "" : ": " + filterCombo.getSelectedItem()));
                    setTitle(getString(R.string.search_results));
                }
            }
        });

        final SearchView searchView = (SearchView) findViewById(R.id.product_search_view);

        searchView.setQueryHint(getString(R.string.ProductSearchHint) + (isProductCatalogue ? " products" : " packs"));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the default SearchView handling; searching runs
                // only on submit.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // An empty submit resets the spinner and shows the category grid again, returning
                // false so the SearchView treats the submit as not handled.
                if(query.length() == 0)
                {
                    filterCombo.setSelection(0);
                    gridView.setVisibility(View.VISIBLE);
                    productSearchGridView.setVisibility(View.GONE);
                    return false;
                }

                searchQuery = query;

                searchedProducts = new ArrayList<>();

                // Searches all categories (0L) of the subscriber for items of the current type,
                // "product" or "pack".
                List<Product> products = OnSightDbRepository.getInstance().productListBySubscriberCategoryIdSearchTerm(AppSession.getInstance().subscriberId, 0L, query, (isProductCatalogue ? "product" : "pack"));

                if(products.size() > 0)
                {
                    for (Product p : products) {
                        // Keeps only entries whose parentProductId is below 1.
                        if(p.parentProductId < 1)
                            searchedProducts.add(p);
                    }
                }

                // For a selected customer, narrows the hits to products available to that account
                // before any spinner filter runs.
                if(AppSession.getInstance().hasCurrentCustomer())
                    searchedProducts = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(searchedProducts, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId );

                // Applies the spinner's current filter, so a new search keeps the chosen filter.
                // With filter 8 this opens the custom-field picker and returns an empty list,
                // which the picker's click handler later replaces.
                List<Product> filteredProductList = getFilteredProductList(searchedProducts, (int)filterCombo.getSelectedItemId());

                ProductSearchListViewAdapter productSearchListViewAdapter = new ProductSearchListViewAdapter(currentContext, filteredProductList);
                gridView.setVisibility(View.GONE);
                productSearchGridView.setAdapter(productSearchListViewAdapter);
                productSearchGridView.setVisibility(View.VISIBLE);
                filterBar.setVisibility(View.VISIBLE);
                // Clears any earlier custom-field choice so the next use of filter 8 asks again.
                customFieldSelection = null;
                searchView.clearFocus();
                setTitle(getString(R.string.search_results));
                return true;
            }

        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            // Restores the category grid, hides the filter bar, resets the spinner to its first
            // entry and the title to the mode's title. Returning false lets the SearchView run its
            // own close handling too.
            @Override
            public boolean onClose() {
                filterCombo.setSelection(0);
                gridView.setVisibility(View.VISIBLE);
                productSearchGridView.setVisibility(View.GONE);
                filterBar.setVisibility(View.GONE);
                searchView.setQuery("", false);
                searchView.clearFocus();

                if(isProductCatalogue)
                    setTitle(getString(R.string.catalog));
                else
                    setTitle(getString(R.string.packs));

                return false;
            }
        });

        // Loads the grid only on the first resume or when AppRestart requests a restart. Both
        // flags are cleared first, so later resumes reuse the loaded categories.
        if (topLevelCategories == null || AppRestart.getInstance().restartFlag) {

            AppRestart.getInstance().restartFlag = false;
            AppRestart.getInstance().updateInProgress = false;

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.retrieving_data));
            progressDialog.setIndeterminate(true);

            // needed by the Thread for calling ui thread
            final CatalogueActivity currentActivity = this;

            // Does the repository reads off the UI thread, posting the progress dialog before them
            // and the grid setup after them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Prepares a Looper for this new worker thread; a fresh Thread has none, so
                    // this call cannot fail for already having one.
                    Looper.prepare(); //For Preparing Message Pool for the child Thread

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }

                        }
                    });
                    if (isProductCatalogue)
                        topLevelCategories = OnSightDbRepository.getInstance().getTopLevelProductCategoriesBySubscriber(AppSession.getInstance().subscriberId);
                    else
                        topLevelCategories = OnSightDbRepository.getInstance().getTopLevelPackCategoriesBySubscriber(AppSession.getInstance().subscriberId);

                    if(isProductCatalogue) {
                        if(AppSession.getInstance().hasCurrentCustomer())
                            hasFeaturedProducts = OnSightDbRepository.getInstance().hasFeaturedProductsForAccount(AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
                        else
                            hasFeaturedProducts = OnSightDbRepository.getInstance().hasFeaturedProducts(AppSession.getInstance().subscriberId);
                    }
                    else {
                        if(AppSession.getInstance().hasCurrentCustomer())
                            hasFeaturedPacks = OnSightDbRepository.getInstance().hasFeaturedPacksForAccount(AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
                        else
                            hasFeaturedPacks = OnSightDbRepository.getInstance().hasFeaturedPacks(AppSession.getInstance().subscriberId);
                    }

                    // Adds a Featured pseudo-category at the front: Id and objectId are -1 in
                    // product mode and -2 in pack mode, and its images are empty.
                    if(isProductCatalogue && hasFeaturedProducts) {
                        ProductCategory featuredCategory = new ProductCategory();
                        featuredCategory.Id = -1;
                        featuredCategory.objectId = -1L;
                        featuredCategory.name = getString(R.string.Featured);
                        featuredCategory.imageLocation = "";
                        featuredCategory.primaryImage = "";
                        featuredCategory.subscriberId = AppSession.getInstance().subscriberId;

                        topLevelCategories.add(0, featuredCategory);
                    }

                    if(!isProductCatalogue && hasFeaturedPacks) {
                        ProductCategory featuredCategory = new ProductCategory();
                        featuredCategory.Id = -2;
                        featuredCategory.objectId = -2L;
                        featuredCategory.name = getString(R.string.Featured);
                        featuredCategory.imageLocation = "";
                        featuredCategory.primaryImage = "";
                        featuredCategory.subscriberId = AppSession.getInstance().subscriberId;

                        topLevelCategories.add(0, featuredCategory);
                    }

                    // Warms the shared cache with each category's primary image at 140x140 before
                    // the grid adapter is created.
                    loadCategoryImagesInCache(topLevelCategories);

                    // Computes and stores item counts for each top-level category; the UI step
                    // below drops those whose count is 0.
                    for (ProductCategory pc : topLevelCategories) {
                        subProductCount(pc);
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();

                            // baseProducts is read here on the UI thread, after the dialog is
                            // dismissed, and serves only the emptiness check below.
                            if(AppSession.getInstance().hasCurrentCustomer()) {
                                if (isProductCatalogue)
                                    baseProducts = OnSightDbRepository.getInstance().productListBySubscriberForAccount(AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
                                else
                                    baseProducts = OnSightDbRepository.getInstance().packListBySubscriberForAccount(AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
                            } else {
                                if (isProductCatalogue)
                                    baseProducts = OnSightDbRepository.getInstance().productListBySubscriber(AppSession.getInstance().subscriberId);
                                else
                                    baseProducts = OnSightDbRepository.getInstance().packListBySubscriber(AppSession.getInstance().subscriberId);
                            }

                            // With no categories the general splash is shown; with categories but
                            // no products the product splash is shown. In both cases the grid gets
                            // no adapter or click handler.
                            if (topLevelCategories.size() == 0) {
                                FrameLayout splash = (FrameLayout) findViewById(R.id.splashFrameLayout);
                                splash.setVisibility(View.VISIBLE);
                                return;
                            } else {
                                // check product availability
                                if (baseProducts.size() == 0) {
                                    FrameLayout productSplashFramelayout = (FrameLayout) findViewById(R.id.productSplashFramelayout);
                                    productSplashFramelayout.setVisibility(View.VISIBLE);
                                    return;
                                }
                            }

                            // if we make it this far...
                            FrameLayout splash = (FrameLayout) findViewById(R.id.splashFrameLayout);
                            splash.setVisibility(View.GONE);

                            // Looks both grids up again, the same views found earlier in
                            // onResumeFragments.
                            gridView = (GridView) findViewById(R.id.ordersGridView);
                            productSearchGridView = (GridView) findViewById(R.id.productSearchResultsGridView);

                            gridView.setVisibility(View.VISIBLE);
                            productSearchGridView.setVisibility(View.GONE);

                            // Collected separately and removed after the loop, since removing
                            // inside the for-each would throw ConcurrentModificationException.
                            List<ProductCategory> invalidCategories = new ArrayList<ProductCategory>();

                            for (ProductCategory pc : topLevelCategories) {

                                if(pc.itemCount == 0)
                                {
                                    invalidCategories.add(pc);
                                }
                                else
                                {
                                    // For a customer login, a category stays only if at least one
                                    // product anywhere under it is available to the account, and
                                    // the check stops at the first available one. Example: a
                                    // category whose three products are all unavailable ends with
                                    // isAvailableProduct false and is dropped.
                                    if (AppSession.getInstance().getCurrentUser().IsCustomerLogin()) {
                                        String customerAccountId = AppSession.getInstance().accountUniqueId;
                                        boolean isAvailableProduct = false;
                                        categoryFullProductList = new ArrayList<Product>();
                                        getAllCategoryProducts(pc);
                                        for(Product product : categoryFullProductList){
                                            isAvailableProduct = OnSightDbRepository.getInstance().IsProductAvailableForAccount(product, customerAccountId);
                                            if (isAvailableProduct)
                                                break;
                                        }
                                        if(!isAvailableProduct)
                                            invalidCategories.add(pc);
                                    }
                                }
                            }

                            topLevelCategories.removeAll(invalidCategories);

                            // The adapter and the click handler both read topLevelCategories after
                            // the removal, so grid position i maps to topLevelCategories.get(i).
                            listAdapter = new CategoryListViewAdapter((Activity) currentActivity, topLevelCategories, imageCache);
                            gridView.setAdapter(listAdapter);

                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    final View gvItem = gridView.getChildAt(i);

                                    selectedProductCategory = topLevelCategories.get(i);

                                    navigateToProductCategory(selectedProductCategory, gvItem);
                                }
                            });
                        }
                    });
                }
            }).start();


        }

        invalidateOptionsMenu();

    }

    /**
     * Depth-first walk that appends the items of every subcategory, then the category's own items,
     * to categoryFullProductList.
     */
    public void getAllCategoryProducts(ProductCategory pc){

        if(pc.getSubCategories().size() > 0) {
            for (ProductCategory ps : pc.getSubCategories()) {
                getAllCategoryProducts(ps);
            }
        }
        categoryFullProductList.addAll(pc.getItems());
    }

    /**
     * Treats itemCount -1 as not yet counted and returns any other value unchanged. A category
     * with subcategories gets the sum of their counts, without its own items; a leaf gets its item
     * count. Example: subcategories holding 3 and 5 items give 8. Each computed count is stored on
     * the category and saved through captureCategoryItemCount.
     */
    public int subProductCount(ProductCategory pc){
        if (pc.itemCount == -1) {
            List<ProductCategory> subPcs = pc.getSubCategories();

            List<Product> products = pc.getItems();

            int pcCount = 0;
            if(subPcs.size() > 0) {
                for (int i = 0; i < subPcs.size(); i++) {
                    pcCount += subProductCount(subPcs.get(i));
                }
            }
            else{
                pcCount = products.size();
                pc.itemCount = products.size();
            }
            pc.itemCount = pcCount;
            OnSightDbRepository.getInstance().captureCategoryItemCount(pc);
            return pcCount;
        }
        else
            return pc.itemCount;
    }

    /**
     * Requests each category's primary image at 140x140 through AppSession.getImage with the
     * shared cache.
     */
    private void loadCategoryImagesInCache(List<ProductCategory> categories) {

        for (ProductCategory pc : categories) {
            AppSession.getImage(pc.primaryImage, imageCache, 140, 140);
        }
    }

    private boolean IsNonEmptyCategory(ProductCategory category) {
        for (ProductCategory subCategory : category.getSubCategories()) {
            if (this.IsNonEmptyCategory(subCategory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a spinner position to a match flag on Product. Position 0 returns the searchedProducts
     * field itself, not a copy; positions 1 to 7 keep products whose name, description, SKU,
     * barcode, product code, price or category flag is set; 8 uses the custom field. The loops
     * read the field, and both callers pass that same field; any other position gives an empty
     * list.
     */
    private List<Product> getFilteredProductList(List<Product> searchedProducts, int selectedItemId) {

        if(searchedProducts == null)
            return null;

        List<Product> filteredProductList = new ArrayList<>();
        switch (selectedItemId){
            case 0: // All
                filteredProductList = this.searchedProducts;
                break;
            case 1: // name
                for(Product product : this.searchedProducts){
                    if(product.nameMatch){
                        filteredProductList.add(product);
                    }
                }
                break;
            case 2: // Description
                for(Product product : this.searchedProducts){
                    if(product.descriptionMatch){
                        filteredProductList.add(product);
                    }
                }
                break;
            case 3: // SKU
                for(Product product : this.searchedProducts){
                    if(product.skuMatch){
                        filteredProductList.add(product);
                    }
                }
                break;
            case 4: // Barcode
                for(Product product : this.searchedProducts){
                    if(product.barcodeMatch){
                        filteredProductList.add(product);
                    }
                }
                break;
            case 5: // Product code
                for(Product product : this.searchedProducts){
                    if(product.productCodeMatch){
                        filteredProductList.add(product);
                    }
                }
                break;
            case 6: // Price
                for(Product product : this.searchedProducts){
                    if(product.priceMatch){
                        filteredProductList.add(product);
                    }
                }
                break;
            case 7: // Category
                for(Product product : this.searchedProducts){
                    if(product.categoryMatch){
                        filteredProductList.add(product);
                    }
                }
                break;
            case 8: // Custom Field
                // Without a chosen field and with no picker already open, this shows the picker
                // and the method returns an empty list; the picker's own click handler then fills
                // the grid.
                if(customFieldSelection == null && (customFieldsDialog == null || !customFieldsDialog.isShowing()))
                    showCustomFieldSelectDialog();
                else {
                    for (Product product : this.searchedProducts) {
                        if (product.customFieldMatch) {
                            // A product needs both the general custom-field flag and a match of
                            // the chosen field name against the last query.
                            if(product.isCustomFieldMatch(customFieldSelection, searchQuery)) {
                                filteredProductList.add(product);
                            }
                        }
                    }

                    top_results_view.setText(String.format(getString(R.string.TopResultsOther), customFieldSelection == null ? "" : customFieldSelection));
                    customFieldSelection = null;
                }
                break;
        }
        return filteredProductList;
    }

    /**
     * Lists each distinct custom field name once, in first-seen order: fields Colour, Size, Colour
     * give Colour and Size. Picking a name filters searchedProducts by that field and the last
     * query, dismisses the dialog, shows the results and resets the selection.
     */
    public void showCustomFieldSelectDialog()
    {
        customFieldsDialog = new Dialog(currentContext, R.style.CustomDialog);
        LayoutInflater linflater = (LayoutInflater) currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = linflater.inflate(R.layout.accounts_customfield_selector_dialog, null, false);
        customFieldsDialog.setContentView(contentView);
        customFieldsDialog.setCancelable(true);
        customFieldsDialog.setCanceledOnTouchOutside(true);

        final ListView lv = (ListView) customFieldsDialog.findViewById(R.id.customFieldSelectorListView);

        List<String> selector_options = new ArrayList<String>();
        for (ProductCustomField cf : customFields)
        {
            if(!selector_options.contains(cf.name)) {
                selector_options.add(cf.name);
            }
        }

        // Adapter over the distinct custom field names
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, selector_options);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                customFieldSelection = (String)parentView.getItemAtPosition(position);

                List<Product> filteredProductList = new ArrayList<>();
                for(Product product : searchedProducts){
                    if(product.customFieldMatch){
                        if(product.isCustomFieldMatch(customFieldSelection, searchQuery)){
                            filteredProductList.add(product);
                        }
                    }
                }

                customFieldsDialog.dismiss();

                ProductSearchListViewAdapter productSearchListViewAdapter = new ProductSearchListViewAdapter(currentContext, filteredProductList);
                productSearchGridView.setAdapter(productSearchListViewAdapter);

                top_results_view.setText(String.format(getString(R.string.TopResultsOther), customFieldSelection == null ? "" : customFieldSelection));
                customFieldSelection = null;
            }
        });

        lv.requestFocus();

        // Layouts that contain resizeMarker get a dialog stretched to MATCH_PARENT in both
        // directions. The window attributes are copied, widened and applied after show.
        if (contentView.findViewById(R.id.resizeMarker) != null)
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

    /**
     * Checks hasSubCategories on a worker thread, then on the UI thread opens SubCategoryActivity
     * when the category has subcategories and ProductCategoryActivity otherwise, passing objectId
     * as categoryId.
     */
    public void navigateToProductCategory(final ProductCategory productCategory, View view) {

        new Thread(new Runnable() {
            public void run() {
                if (productCategory.hasSubCategories()){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(currentContext, SubCategoryActivity.class);
                            intent.putExtra("categoryId", productCategory.objectId);
                            startActivity(intent);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(currentContext, ProductCategoryActivity.class);
                            intent.putExtra("categoryId", productCategory.objectId);
                            startActivity(intent);
                        }
                    });
                }
            }
        }).start();

    }

    private GoogleApiClient client;

    /**
     * An objectId extra of -1, which is also the value when it is missing, is ignored. Otherwise
     * the category is reloaded on a worker thread and passed to the grid adapter, if the adapter
     * exists yet.
     */
    private BroadcastReceiver mImageDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String imageUrl = intent.getStringExtra("imageUrl");
            final long productCategoryId = intent.getLongExtra("objectId", -1);

            Log.d("Event Receivers", "ImageDownloadedReceiver - Image Downloaded " + imageUrl);

            if(productCategoryId != -1) {
                // goAsync can return null, which the later check allows for; when it is not null,
                // finish releases it once the worker thread is done.
                final BroadcastReceiver.PendingResult pendingResult = goAsync();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ProductCategory productCategory = OnSightDbRepository.getInstance().getProductCategoryByObjectId(productCategoryId);
                        if(productCategory != null && listAdapter != null)
                            listAdapter.updateProductCategoryIfRequired(productCategory);
                        if(pendingResult != null)
                            pendingResult.finish();
                    }
                }).start();
            }
        }
    };


    @Override
    public void onBackPressed() {
        if(catalogueIsVisible) {

            AppRestart.getInstance().backCatalogue = true;
            finish();
        }
    }

    /**
     * Opens Variables.createCatalogueUrl in whatever activity handles ACTION_VIEW for that URI.
     */
    public void createCatalogue() {
        Uri uri = Uri.parse(Variables.createCatalogueUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Opens Variables.createProductUrl the same way, through an ACTION_VIEW intent.
     */
    public void createProduct() {
        Uri uri = Uri.parse(Variables.createProductUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}

/*
 * Shows the subcategories of the host activity's current product category in a grid, and offers a
 * product search within that category. onCreateView reads the category from the hosting
 * SubCategoryActivity, calls populateList and then builds the bitmap cache. populateList starts a
 * background thread that picks the subcategories to show, builds the adapter and hands it to the
 * grid on the UI thread. A posted runnable wires the search view, filter spinner and close
 * handler, which swap the category grid for a results grid and back. Category taps go to the host
 * through OnCategorySelectedListener, which onAttach requires the activity to implement.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.services.AppSession;

public class SubCategoryFragment extends Fragment {

    int current;
    OnCategorySelectedListener mCallback;
    CategoryListViewAdapter adapter;
    View view;
    GridView gridView;
    /**
     * Written by the background thread in populateList: either only the subcategories that pass
     * IsNonEmptyCategory, or the category's full subcategory list when no customer is current.
     */
    List<ProductCategory> nonEmptySubCategories;
    private ProductCategory currentProductCategory;

    /**
     * Bitmap cache handed to CategoryListViewAdapter and AppSession.getImage; its capacity and
     * entry sizes are both counted in kilobytes.
     */
    private LruCache<String, android.graphics.Bitmap> imageCache; // Strong reference to cache

    ProgressDialog progressDialog;
    GridView productSearchGridView;

    /**
     * Results of the last submitted search, already narrowed to the account when a customer is
     * current; null until the first non-empty query, so the spinner listener ignores selections
     * before then.
     */
    List<Product> searchedProducts;
    RelativeLayout filterBar;

    /**
     * Forwards to the adapter only once the background thread has built it; a call made before
     * that does nothing.
     */
    public void updateProductCategoryIfRequired(ProductCategory category) {
        if (adapter != null)
            adapter.updateProductCategoryIfRequired(category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_subcategory, container, false);
        current = -1;
        // The host must be a SubCategoryActivity or this cast throws; the category must be read
        // before populateList, because both the loader thread and the search handlers use it.
        currentProductCategory = ((SubCategoryActivity) getActivity()).currentProductCategory;
        populateList();


        initialiseImageCache();

        return view;
    }

    /**
     * Worked example: with a 256 MB heap limit, maxMemory is 262144 KB and the cache gets 32768
     * KB; sizeOf returns kilobytes so entries are measured in the same unit as that limit.
     */
    private void initialiseImageCache() {
        // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        imageCache = new LruCache<String, android.graphics.Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, android.graphics.Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void populateList() {
        final Context context = this.getActivity();
        this.progressDialog = new ProgressDialog(this.getActivity());
        this.progressDialog.setMessage(this.getString(R.string.retrieving_data));
        this.progressDialog.setIndeterminate(true);
        // The grid is looked up before the thread starts because the thread attaches the click
        // listener to it.
        this.gridView = (GridView) view.findViewById(R.id.ordersGridView);

        // The database checks in IsNonEmptyCategory can recurse through the whole category tree,
        // so the loading runs off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                nonEmptySubCategories = new ArrayList<ProductCategory>();
                // Only when a customer is current are subcategories checked for products available
                // to that account; otherwise every subcategory is shown.
                if (AppSession.getInstance().hasCurrentCustomer()) {
                    for (ProductCategory pc: currentProductCategory.getSubCategories()) {
                        if (IsNonEmptyCategory(pc)) {
                            nonEmptySubCategories.add(pc);
                        }
                    }
                }
                else {
                    nonEmptySubCategories = currentProductCategory.getSubCategories();
                }
                adapter = new CategoryListViewAdapter(getActivity(), nonEmptySubCategories, imageCache);
                // Clicks index this same list that the adapter was built from, so grid positions
                // map straight to categories.
                final List<ProductCategory> finalNonEmptySubCategories = nonEmptySubCategories;
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                            long arg3) {
                        ProductCategory category = finalNonEmptySubCategories.get(position);
                        mCallback.onCategorySelected(category);
                    }
                });
                // The fragment may have been detached while loading; then getActivity is null and
                // the grid update is skipped.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setAdapter(adapter);
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();

        // Runs on the UI thread after the current message, so all search widgets are looked up and
        // wired there.
        view.post(new Runnable() {
            public void run() {
                productSearchGridView = (GridView) view.findViewById(R.id.productSearchResultsGridView);
                productSearchGridView.setVisibility(View.GONE);

                final Spinner spinner = (Spinner) view.findViewById(R.id.product_search_filter_by);
                filterBar = (RelativeLayout) view.findViewById(R.id.product_search_filter_bar);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        if (searchedProducts != null) {
                            List<Product> filteredList = new ArrayList<Product>();
                            // Spinner positions map to filters: 0 keeps every result, 1 to 7 keep
                            // products whose name, description, SKU, barcode, product code, price
                            // or category matched; any other position leaves an empty list.
                            switch (position) {
                                case 0:
                                    // Position 0 reuses the search result list itself rather than
                                    // copying it.
                                    filteredList = searchedProducts;
                                    break;
                                case 1:
                                    for (Product p : searchedProducts) {
                                        if (p.nameMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 2:
                                    for (Product p : searchedProducts) {
                                        if (p.descriptionMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 3:
                                    for (Product p : searchedProducts) {
                                        if (p.skuMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 4:
                                    for (Product p : searchedProducts) {
                                        if (p.barcodeMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 5:
                                    for (Product p : searchedProducts) {
                                        if (p.productCodeMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 6:
                                    for (Product p : searchedProducts) {
                                        if (p.priceMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 7:
                                    for (Product p : searchedProducts) {
                                        if (p.categoryMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                            }
                            // A new adapter is built on every filter change, so the results grid
                            // always reflects the current filter.
                            ProductSearchListViewAdapter adapter = new ProductSearchListViewAdapter(context, filteredList);
                            productSearchGridView.setAdapter(adapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // Get the search view
                final SearchView searchView =
                        (SearchView) view.findViewById(R.id.product_search_view);
                searchView.setQueryHint("Search all products");
                // Assign the listener to that action item
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // An empty submitted query resets the filter and brings back the category
                        // grid instead of searching.
                        if (query.length() != 0) {

                            // The search is scoped to this category's id and to its type in lower
                            // case, and runs synchronously inside the submit callback.
                            searchedProducts = OnSightDbRepository.getInstance().productListBySubscriberCategoryIdSearchTerm(
                                    AppSession.getInstance().subscriberId,
                                    currentProductCategory.objectId,
                                    query,
                                    currentProductCategory.type.toString().toLowerCase());
                            if (AppSession.getInstance().hasCurrentCustomer()) {
                                // Applies the same account availability filter that
                                // IsNonEmptyCategory uses, so search results match what the grid
                                // would show.
                                searchedProducts = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(
                                        searchedProducts,
                                        AppSession.getInstance().subscriberId,
                                        AppSession.getInstance().accountUniqueId);
                            }

                            List<Product> filteredList = new ArrayList<Product>();
                            // The selected item id is used as the filter index, with the same 0 to
                            // 7 meaning as in the spinner listener, so a new search keeps the
                            // filter already chosen.
                            switch ((int) spinner.getSelectedItemId()) {
                                case 0:
                                    filteredList = searchedProducts;
                                    break;
                                case 1:
                                    for (Product p : searchedProducts) {
                                        if (p.nameMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 2:
                                    for (Product p : searchedProducts) {
                                        if (p.descriptionMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 3:
                                    for (Product p : searchedProducts) {
                                        if (p.skuMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 4:
                                    for (Product p : searchedProducts) {
                                        if (p.barcodeMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 5:
                                    for (Product p : searchedProducts) {
                                        if (p.productCodeMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 6:
                                    for (Product p : searchedProducts) {
                                        if (p.priceMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                                case 7:
                                    for (Product p : searchedProducts) {
                                        if (p.categoryMatch)
                                            filteredList.add(p);
                                    }
                                    break;
                            }
                            ProductSearchListViewAdapter adapter = new ProductSearchListViewAdapter(context, filteredList);
                            // Switches from the category grid to the results grid and shows the
                            // filter bar; onClose and an empty submit undo this.
                            gridView.setVisibility(View.GONE);
                            productSearchGridView.setAdapter(adapter);
                            productSearchGridView.setVisibility(View.VISIBLE);
                            filterBar.setVisibility(View.VISIBLE);
                            searchView.clearFocus();
                            // The title changes to the search results label and is restored to the
                            // category name in onClose.
                            getActivity().setTitle(getString(R.string.search_results));
                            return true;
                        }
                        else {
                            spinner.setSelection(0);
                            gridView.setVisibility(View.VISIBLE);
                            productSearchGridView.setVisibility(View.GONE);
                            // Returning false leaves the submit to the SearchView's default
                            // handling.
                            return false;
                        }
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Typing alone does not search; only a submitted query does.
                        return false;
                    }
                });
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Closing the search resets the filter, hides the results and filter bar,
                        // and shows the category grid again.
                        spinner.setSelection(0);
                        gridView.setVisibility(View.VISIBLE);
                        productSearchGridView.setVisibility(View.GONE);
                        filterBar.setVisibility(View.GONE);
                        // The query is cleared without submitting, so onQueryTextSubmit is not
                        // triggered.
                        searchView.setQuery("", false);
                        searchView.clearFocus();
                        getActivity().setTitle(currentProductCategory.name);
                        return false;
                    }
                });
            }
        });


    }

    /**
     * Recursive check: true if the category has products and at least one of them is available to
     * the current account, or if any subcategory at any depth passes the same test; false for a
     * leaf with no available products.
     */
    private boolean IsNonEmptyCategory(ProductCategory category) {
        // assess if this category has any products inside it
        if (OnSightDbRepository.getInstance().hasProducts(category.objectId)) {
            // Items are only loaded and filtered when hasProducts reports products for this
            // category.
            List<Product> items = category.getItems();
            List<Product> filteredItems = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(
                    items, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
            if ( filteredItems.size() > 0) {
                return true;
            }
        }
        // An empty subcategory list ends the recursion with false.
        List<ProductCategory> subCategories = category.getSubCategories();
        for (ProductCategory sc: subCategories) {
            if (IsNonEmptyCategory(sc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads every category's primary image at 140 by 140 into the shared bitmap cache.
     */
    private void loadCategoryImagesInCache(List<ProductCategory> categories) {
        for (ProductCategory category : categories) {
            AppSession.getImage(category.primaryImage, imageCache, 140, 140);
        }
    }

    /**
     * Must be implemented by the host activity; onAttach enforces this, and grid taps deliver the
     * chosen subcategory through it.
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(ProductCategory category);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming the activity, rather than later on the first tap.
            mCallback = (OnCategorySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCategorySelectedListener");
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog so it does not outlive the fragment.
        progressDialog.dismiss();
    }
}

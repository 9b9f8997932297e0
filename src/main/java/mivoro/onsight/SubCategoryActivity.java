/*
 * Lists the subcategories of the category whose id arrives in the "categoryId" extra and routes
 * taps onward: a category with subcategories opens another instance of this screen, otherwise
 * ProductCategoryActivity, and products open ProductInfoActivity. Adding a product to the cart
 * loads its variants off the main thread, filtered by account availability when a customer is
 * selected, then either shows a variant picker dialog or adds one unit directly. While resumed it
 * listens for category image download broadcasts and asks the fragment to refresh that category.
 * Resuming also records visibility in AppRestart and finishes the screen when a restart is
 * flagged.
 */
package mivoro.onsight;

import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

public class SubCategoryActivity extends BaseFragmentActivity implements SubCategoryFragment.OnCategorySelectedListener, LoaderManager.LoaderCallbacks<Cursor>, ProductCategoryFragment.OnProductSelectedListener, ProductSearchActivityInterface {

    /**
     * Loaded in onCreate and reloaded in onResumeFragments if null; its name is the title and its
     * objectId is logged and passed to product screens.
     */
    public ProductCategory currentProductCategory;
    ProductVariationsListViewAdapter productVariant;
    Dialog variantsDialog;
    /**
     * Assigned in onResumeFragments and read by the receiver's worker thread, which skips the
     * update while it is still null.
     */
    SubCategoryFragment subCategoryFragment;

    private ProgressDialog progressDialog;

    @Override
    public void onProductSelected(Product product, int position, long rowId) {
        showProduct(product, position);
    }

    @Override
    public void onProductSelected(Product product) {
        showProduct(product);
    }

    /**
     * Passes the list position and this category's id with the product id; the overload below
     * passes only the product id.
     */
    public void showProduct(Product product, int position) {
        Intent productInfoIntent = new Intent(this, ProductInfoActivity.class);
        productInfoIntent.putExtra("productId", product.objectId);
        productInfoIntent.putExtra("position", position);
        productInfoIntent.putExtra("categoryId", currentProductCategory.objectId);

        startActivity(productInfoIntent);
    }

    public void showProduct(Product product) {
        Intent productInfoIntent = new Intent(this, ProductInfoActivity.class);
        productInfoIntent.putExtra("productId", product.objectId);

        startActivity(productInfoIntent);
    }

    @Override
    public void addProductToShoppingCart(final Product product_data) {
        final Product data = product_data;
        // Database reads run on a new thread; results go back to the UI thread because the dialog
        // and menu must be touched there.
        new Thread(new Runnable() {
            public void run() {
                List<Product> variants = OnSightDbRepository.getInstance().getProductVariantsByObjectId(data.objectId);
                // With a current customer, only variants available to the session's subscriber and
                // account are kept.
                if (AppSession.getInstance().hasCurrentCustomer())
                    variants = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(variants, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);

                // A copy is captured so the UI runnable works on a fixed list.
                final List<Product> variantsFinal = new ArrayList<>(variants);
                final int numVariants = variants.size();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any variant sends the choice to the dialog; with none, one unit of the
                        // product itself goes into the cart.
                        if (numVariants > 0)
                            showVariantDialog(variantsFinal);
                        else  {
                            ShoppingCart.getInstance().addProduct(data, 1.0, 0.0);
                            // This already runs on the UI thread, where runOnUiThread executes the
                            // menu refresh at once.
                            runOnUiThread(new Runnable() {
                                @Override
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

    private void showVariantDialog(List<Product> prods) {
        // The dialog closes on back or a touch outside; the list of variants is served by
        // ProductVariationsListViewAdapter.
        variantsDialog = new Dialog(this,R.style.CustomDialog);
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialoglayout = li.inflate(R.layout.product_variants_dialog, null, false);
        variantsDialog.setContentView(dialoglayout);
        variantsDialog.setCancelable(true);
        variantsDialog.setCanceledOnTouchOutside(true);
        ListView listView = (ListView) variantsDialog.findViewById(R.id.dialogListView);
        productVariant = new ProductVariationsListViewAdapter(this, prods,false,false);
        listView.setAdapter(productVariant);
        variantsDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView, which Android enforces with an
        // exception.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // A missing extra gives id 0, passed to the repository lookup as is.
        long categoryId = getIntent().getLongExtra("categoryId", 0);
        currentProductCategory = OnSightDbRepository.getInstance().getProductCategoryByObjectId(categoryId);
        setContentView(R.layout.sub_category_page);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The title comes from the loaded category, so the lookup above must return one.
        setTitle(currentProductCategory.name);
    }

    @Override
    public void onCategorySelected(final ProductCategory cat) {
        final ProductCategory currentCat = cat;
        // Categories with subcategories stack another SubCategoryActivity; leaf categories open
        // the product list.
        if (cat.hasSubCategories()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent subCategoryIntent = new Intent(getApplicationContext(), SubCategoryActivity.class);
                    subCategoryIntent.putExtra("categoryId", currentCat.objectId);
                    startActivity(subCategoryIntent);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent categoryIntent = new Intent(getApplicationContext(), ProductCategoryActivity.class);
                    categoryIntent.putExtra("categoryId", currentCat.objectId);
                    startActivity(categoryIntent);
                }
            });
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void onStop() {
        // Unregistering here and in onPause pairs with the registration in onResumeFragments.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageDownloadedReceiver);
        super.onStop();
    }

    private BroadcastReceiver mImageDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String imageUrl = intent.getStringExtra("imageUrl");
            // Broadcasts without an objectId default to -1 and are only logged.
            final long productCategoryId = intent.getLongExtra("objectId", -1);

            Log.d("Event Receivers", "ImageDownloadedReceiver - Image Downloaded " + imageUrl);
            if(productCategoryId!=-1){
                // goAsync keeps the broadcast open while the category is read on a worker thread;
                // finish releases it after the fragment has been asked to update.
                final BroadcastReceiver.PendingResult result = goAsync();
                new Thread(new Runnable(){
                    public void run () {
                        ProductCategory ProdCategory = OnSightDbRepository.getInstance().getProductCategoryByObjectId(productCategoryId);
                        if(ProdCategory!=null && subCategoryFragment!=null){
                            subCategoryFragment.updateProductCategoryIfRequired(ProdCategory);
                        }
                        if(result != null)
                            result.finish();
                    }
                }).start();
            }
        }
    };

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageDownloadedReceiver);
        super.onPause();
        // Marks this screen as no longer in front; onResumeFragments sets it back to true.
        AppRestart.getInstance().subCategoryVisible = false;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Reloads the category when it is null, reading the same extra as onCreate.
        if (currentProductCategory == null) {
            long cat_id = getIntent().getLongExtra("categoryId", 0);
            currentProductCategory = OnSightDbRepository.getInstance().getProductCategoryByObjectId(cat_id);
        }
        XAppTrackLogger.getInstance().logEvent("products.browse.category", String.valueOf(currentProductCategory.objectId));
        AppRestart.getInstance().subCategoryVisible = true;
        // Category image broadcasts are received only while this screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mImageDownloadedReceiver, new IntentFilter("product-category-image-downloaded-event"));

        // A pending restart closes this screen at once; otherwise the menu is refreshed and the
        // category fragment is looked up for the receiver.
        if (AppRestart.getInstance().restartFlag) {
            finish();
        } else {
            invalidateOptionsMenu();
            subCategoryFragment = (SubCategoryFragment) getSupportFragmentManager().findFragmentById(R.id.categoryFragment);
        }


    }
}

package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.internal.view.menu.MenuBuilder;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.models.TaxType;
import mivoro.onsight.services.TaxCalculator;
import mivoro.onsight.stub.OnSightApiStandIn;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The catalogue from Home's menu: categories, searches, product lists, subcategories, the system
 * search, product info, full-screen images and brochures, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CatalogueTest extends AppTestSupport {

    // region helpers

    private static CatalogueActivity openCatalogue(HomeActivity home, int menuItem) throws Exception {
        // A RoboMenuItem carries only the id, which is all Home's handler is given; R.id.catalogue
        // and R.id.packs both lead to CatalogueActivity.
        home.onOptionsItemSelected(new RoboMenuItem(menuItem));
        final CatalogueActivity catalogue = openNext(home);
        // Any of three outcomes ends the wait: the category grid got its adapter, the no-catalogue
        // splash shows, or the no-product splash shows, so the splash tests do not time out.
        waitUntil("the categories", () -> grid(catalogue, R.id.ordersGridView).getAdapter() != null
                || catalogue.findViewById(R.id.splashFrameLayout).getVisibility() == View.VISIBLE
                || catalogue.findViewById(R.id.productSplashFramelayout).getVisibility() == View.VISIBLE);
        return catalogue;
    }

    private static Intent tapCell(Activity activity, GridView grid, int position) throws Exception {
        // Fires the grid's item click listener with a freshly built cell, the position and the
        // adapter's id, as a tap would; the screen may be started from a thread, so the next
        // screen is awaited rather than popped.
        grid.performItemClick(cell(grid, position), position, grid.getAdapter().getItemId(position));
        return awaitNextScreen(activity);
    }

    /** The products of a category screen, once its fragment has shown them. */
    private static GridView products(final ProductCategoryActivity category) throws Exception {
        // gridView3 is null until the fragment's layout is inflated, so it is checked before its
        // adapter.
        waitUntil("the products", () -> grid(category, R.id.gridView3) != null && grid(category, R.id.gridView3).getAdapter() != null);
        return grid(category, R.id.gridView3);
    }

    /** The product info page shown. */
    private static ProductInfoFragment info(ProductInfoActivity activity) {
        ViewPager pages = (ViewPager) activity.findViewById(R.id.productInfoPager);
        // Asks the pager's adapter for the page at the current item, so after setCurrentItem the
        // helpers read the newly shown product; infoView's getView() needs that page's view to
        // exist.
        return (ProductInfoFragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem());
    }

    private static View infoView(ProductInfoActivity activity, int id) {
        return info(activity).getView().findViewById(id);
    }

    private static String infoText(ProductInfoActivity activity, int id) {
        return ((TextView) infoView(activity, id)).getText().toString();
    }

    /** Builds the row of a list the way the list shows it. */
    private static View row(ListView list, int position) {
        // A new view on each call, so a test that acts on one row over several steps keeps the
        // view it got, as aVariantRowKeepsItsQuantityWithinTheLimit does.
        return list.getAdapter().getView(position, null, list);
    }

    private static void search(Activity activity, String query) {
        ((SearchView) activity.findViewById(R.id.product_search_view)).setQuery(query, true);
        // setQuery with submit true fires the query listener's submit; idling runs the filtering
        // it posts before the results are read.
        ShadowLooper.idleMainLooper();
    }

    private static void showPricesAndStock() {
        // commit, not apply, so both preferences are written before any screen opened afterwards
        // reads them; the cells show price and stock labels only with these set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showPricesCatalogueBrowser", true).putBoolean("showStockCatalogueBrowser", true).commit();
    }

    /** Runs the app's image download over everything queued, as its service does. */
    private static void downloadImages() {
        // A new service instance working through the repository's whole download queue; called
        // before a screen opens, so that screen's cells find the stored images.
        Robolectric.buildService(ImageDownloadQueueService.class).get()
                .downloadImages(OnSightDbRepository.getInstance().getDownloadQueueData());
    }

    private static double cartQuantity(long productId) {
        ShoppingCart cart = ShoppingCart.getInstance();
        // The cart keeps products and quantities in two lists matched by index, so the quantity is
        // read at the index of the first product with this id; 0 means not in the cart.
        for (int i = 0; i < cart.getProducts().size(); i++) {
            if (cart.getProducts().get(i).objectId == productId) {
                return cart.getProductQuantities().get(i);
            }
        }
        return 0;
    }

    private static void assertNoProgressShows() {
        // Looks at every dialog shown so far, so one that has been dismissed passes and only a
        // progress dialog still showing fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a progress dialog shows", dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /**
     * The property is always written as a string, even ids and flags ("true", Long.toString(...));
     * a change made after login reaches the app only through a refresh and runDownload.
     */
    private JsonObject record(String entity, long objectId, String key, String value) {
        JsonObject record = api.find(entity, objectId);
        record.addProperty(key, value);
        return api.put(entity, record);
    }

    private static String daysAgo(int days) {
        // Local time with no zone; the long literal keeps the multiplication in long, e.g. 8 days
        // gives 691,200,000 ms back.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    /** Home -> catalogue -> Beverages -> Soft Drinks: the product list of category 3002. */
    private ProductCategoryActivity openSoftDrinks(HomeActivity home) throws Exception {
        CatalogueActivity catalogue = openCatalogue(home, R.id.catalogue);
        // Cell 1 is Beverages because cell 0 is always Featured.
        SubCategoryActivity beverages = AppTestSupport.<SubCategoryActivity>open(tapCell(catalogue, grid(catalogue, R.id.ordersGridView), 1)).get();
        final GridView subCategories = grid(beverages, R.id.ordersGridView);
        waitUntil("the subcategories", () -> subCategories.getAdapter() != null);
        // Soft Drinks, category 3002, is Beverages' first subcategory in the seed.
        return AppTestSupport.<ProductCategoryActivity>open(tapCell(beverages, subCategories, 0)).get();
    }

    /** Opens the product info screen of the product at this position of the category's grid. */
    private static ProductInfoActivity openProduct(ProductCategoryActivity category, int position) throws Exception {
        GridView products = products(category);
        // The click goes on the picture's layout inside the cell, which opens the product's info
        // screen.
        cell(products, position).findViewById(R.id.image_layout).performClick();
        ProductInfoActivity info = openNext(category);
        // Lets the info pager put up its page before callers read it.
        ShadowLooper.idleMainLooper();
        return info;
    }

    // endregion

    // region screens

    @Test
    public void theCatalogueShowsTheTopLevelCategoriesWithFeaturedAndOpensThem() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        // Done before the catalogue opens, so the Beverages cell finds its image stored.
        downloadImages();
        CatalogueActivity catalogue = openCatalogue(home, R.id.catalogue);
        GridView categories = grid(catalogue, R.id.ordersGridView);

        // Featured plus Beverages; the Bundles category of the packs catalogue is not among them.
        assertEquals(2, categories.getAdapter().getCount());
        View featured = cell(categories, 0);
        assertEquals(catalogue.getString(R.string.Featured), text(featured, R.id.grid_item_label));
        assertEquals("1 items", text(featured, R.id.grid_item_label_count));
        View beverages = cell(categories, 1);
        assertEquals("Beverages", text(beverages, R.id.grid_item_label));
        assertEquals("2 items", text(beverages, R.id.grid_item_label_count));
        // the downloaded image, not the placeholder
        assertEquals(-1, Shadows.shadowOf(((ImageView) beverages.findViewById(R.id.grid_item_image)).getDrawable()).getCreatedFromResId());
        // Featured never uses a download: its cell shows the bundled featuredfinal drawable.
        assertEquals(R.drawable.featuredfinal, Shadows.shadowOf(((ImageView) featured.findViewById(R.id.grid_item_image)).getDrawable()).getCreatedFromResId());

        Intent featuredProducts = tapCell(catalogue, categories, 0);
        assertEquals(ProductCategoryActivity.class.getName(), featuredProducts.getComponent().getClassName());
        // Featured opens a product list whose categoryId is -1 rather than a real category.
        assertEquals(-1, featuredProducts.getLongExtra("categoryId", 0));
        ProductCategoryActivity featuredScreen = AppTestSupport.<ProductCategoryActivity>open(featuredProducts).get();
        assertEquals("Sparkling Water 500ml", text(cell(products(featuredScreen), 0), R.id.product_select_label));

        Intent subCategories = tapCell(catalogue, categories, 1);
        assertEquals(SubCategoryActivity.class.getName(), subCategories.getComponent().getClassName());
        // Beverages, 3001, has a subcategory, so its tap starts the subcategory screen rather than
        // a product list.
        assertEquals(3001, subCategories.getLongExtra("categoryId", 0));

        // The packs menu item reuses CatalogueActivity with the packs title and its own
        // categories.
        CatalogueActivity packs = openCatalogue(home, R.id.packs);
        assertEquals(packs.getString(R.string.packs), packs.getTitle().toString());
        assertEquals("Bundles", text(cell(grid(packs, R.id.ordersGridView), 0), R.id.grid_item_label));
    }

    @Test
    public void aCatalogueWithoutProductsShowsItsSplashWhoseButtonOpensTheWebApp() throws Exception {
        // With 2005, the Party Pack, inactive, the packs catalogue has no products left, so its
        // splash shows instead of a grid.
        record("Product", 2005, "status", "Inactive");
        HomeActivity home = openHome(loginAndDownload());

        CatalogueActivity packs = openCatalogue(home, R.id.packs);
        assertEquals(View.VISIBLE, packs.findViewById(R.id.productSplashFramelayout).getVisibility());
        // The splash must not leave a loading dialog up.
        assertNoProgressShows();
        packs.findViewById(R.id.createProduct).performClick();
        Intent web = nextScreen(packs);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Variables.createProductUrl, web.getDataString());
    }

    @Test
    public void aSubscriberWithoutCataloguesOrBrochuresSeesTheSplashes() throws Exception {
        // The demo subscriber has no catalogues or brochures; this login is built here, so
        // openHome leaves it resumed.
        api.setSubscription(OnSightApiStandIn.DEMO_SUBSCRIBER_ID, true, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeAndLogin(login, OnSightApiStandIn.DEMO_EMAIL, OnSightApiStandIn.DEMO_PASSWORD);
        runDownload(login);
        HomeActivity home = openHome(login);

        CatalogueActivity catalogue = openCatalogue(home, R.id.catalogue);
        assertEquals(View.VISIBLE, catalogue.findViewById(R.id.splashFrameLayout).getVisibility());
        catalogue.findViewById(R.id.createCatalogue).performClick();
        assertEquals(Variables.createCatalogueUrl, nextScreen(catalogue).getDataString());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.brochure_list));
        final BrochureActivity brochures = openNext(home);
        // The brochure screen fills in its splash after opening, so the button's existence is
        // awaited.
        waitUntil("the splash", () -> brochures.findViewById(R.id.createBrochure) != null);
        brochures.findViewById(R.id.createBrochure).performClick();
        Intent chooser = nextScreen(brochures);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the email intent that the splash button builds.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(Arrays.asList(Variables.onsightEmail), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    @Test
    public void aCatalogueSearchFiltersItsResultsByFieldAndCustomField() throws Exception {
        // Puts a Region custom field on product 2001 before login, so the download brings it
        // along.
        JsonObject region = new JsonObject();
        region.addProperty("name", "Region");
        region.addProperty("value", "Western Cape");
        region.addProperty("productId", 2001);
        region.addProperty("subscriberId", OnSightApiStandIn.SUBSCRIBER_ID);
        api.put("ProductCustomField", region);
        HomeActivity home = openHome(loginAndDownload());
        CatalogueActivity catalogue = openCatalogue(home, R.id.catalogue);
        GridView results = grid(catalogue, R.id.productSearchResultsGridView);
        NDSpinner filter = (NDSpinner) catalogue.findViewById(R.id.product_search_filter_by);

        // A search with no match still swaps the category grid for an empty results grid.
        search(catalogue, "zzz");
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, grid(catalogue, R.id.ordersGridView).getVisibility());
        assertEquals(0, results.getAdapter().getCount());

        search(catalogue, "cola");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Cola Classic", text(cell(results, 0), R.id.product_select_label));
        cell(results, 0).findViewById(R.id.image_layout).performClick();
        // Tapping the result's picture starts product 2002's info screen straight away, so the
        // intent is popped rather than awaited.
        assertEquals(2002, nextScreen(catalogue).getLongExtra("productId", 0));
        // Filter entry 1 keeps the Cola match and entry 3 drops it; the results refilter as soon
        // as the selection is handled.
        filter.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.getAdapter().getCount());
        filter.setSelection(3);
        ShadowLooper.idleMainLooper();
        assertEquals(0, results.getAdapter().getCount());

        // "cape" is only in the Region custom field of Sparkling Water
        filter.setSelection(0);
        ShadowLooper.idleMainLooper();
        search(catalogue, "cape");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Sparkling Water 500ml", text(cell(results, 0), R.id.product_select_label));
        // Entry 8 opens the custom field chooser listing the subscriber's two field names, Origin
        // first.
        filter.setSelection(8);
        ShadowLooper.idleMainLooper();
        ListView fields = (ListView) shownDialog().findViewById(R.id.customFieldSelectorListView);
        assertEquals(2, fields.getAdapter().getCount());
        assertEquals("Origin", fields.getAdapter().getItem(0));
        // With Origin chosen, the top-results label names it, and nothing matches, because "cape"
        // is only in Region.
        fields.performItemClick(null, 0, 0);
        assertEquals(String.format(catalogue.getString(R.string.TopResultsOther), "Origin"), text(catalogue.getWindow().getDecorView(), R.id.top_results));
        assertEquals(0, results.getAdapter().getCount());
        // choosing the entry again asks for the field again
        filter.setSelection(8);
        fields = (ListView) shownDialog().findViewById(R.id.customFieldSelectorListView);
        // The second entry is the Region field, where "cape" finds Sparkling Water again.
        fields.performItemClick(null, 1, 1);
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void aCategoryListsItsProductsAndOpensOrAddsThem() throws Exception {
        // An OnHand timed setting of 12 on 2001 becomes its "Qty: 12" stock label.
        JsonObject stock = new JsonObject();
        stock.addProperty("productId", 2001);
        stock.addProperty("subscriberId", OnSightApiStandIn.SUBSCRIBER_ID);
        stock.addProperty("name", "OnHand");
        stock.addProperty("value", "12");
        api.put("ProductTimedSetting", stock);
        // Set before the screens open, so the cells show price and stock.
        showPricesAndStock();
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity category = openSoftDrinks(home);
        GridView products = products(category);

        assertEquals("Soft Drinks", category.getTitle().toString());
        assertEquals(2, products.getAdapter().getCount());
        View water = cell(products, 1);
        assertEquals("Sparkling Water 500ml", text(water, R.id.product_select_label));
        assertEquals("$1.50", text(water, R.id.productPriceLabel));
        assertEquals("Qty: 12", text(water, R.id.productStockLabel));
        // Cola, at position 0, has no stock setting, so its stock label is gone.
        assertEquals(View.GONE, cell(products, 0).findViewById(R.id.productStockLabel).getVisibility());

        water.findViewById(R.id.image_layout).performClick();
        Intent info = awaitNextScreen(category);
        assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(2001, info.getLongExtra("productId", 0));
        // The info intent carries the product's position and category, which let the info screen
        // page through the category.
        assertEquals(1, info.getIntExtra("position", -1));
        assertEquals(3002, info.getLongExtra("categoryId", 0));

        water.findViewById(R.id.addProduct).performClick();
        // Water has no variants, so the add button puts one straight into the cart; the cart is
        // polled because the add may finish off the main thread.
        waitUntil("the cart", () -> cartQuantity(2001) == 1.0);

        // Cola has variants, so the add button shows a dialog listing 2003 and 2004 instead of
        // adding.
        cell(products, 0).findViewById(R.id.addProduct).performClick();
        waitUntil("the variants", () -> shownDialog() != null);
        ListView variants = (ListView) shownDialog().findViewById(R.id.dialogListView);
        assertEquals(2, variants.getAdapter().getCount());
        row(variants, 1).findViewById(R.id.confirmButton).performClick();
        assertEquals(1.0, cartQuantity(2004), 0);
    }

    @Test
    public void subcategoriesNestAndTheirSearchFindsTheTreesProducts() throws Exception {
        // Adds Still Water under Soft Drinks and moves 2001 into it, so Soft Drinks now has a
        // subcategory of its own.
        JsonObject still = new JsonObject();
        still.addProperty("name", "Still Water");
        still.addProperty("parentCategoryId", 3002);
        still.addProperty("status", "Active");
        still.addProperty("type", "Product");
        still.addProperty("subscriberId", OnSightApiStandIn.SUBSCRIBER_ID);
        long stillId = api.put("ProductCategory", still).get("objectId").getAsLong();
        record("Product", 2001, "productCategoryId", Long.toString(stillId));
        HomeActivity home = openHome(loginAndDownload());
        CatalogueActivity catalogue = openCatalogue(home, R.id.catalogue);
        final SubCategoryActivity beverages = AppTestSupport.<SubCategoryActivity>open(tapCell(catalogue, grid(catalogue, R.id.ordersGridView), 1)).get();
        final GridView subCategories = grid(beverages, R.id.ordersGridView);
        waitUntil("the subcategories", () -> subCategories.getAdapter() != null);

        assertEquals("Beverages", beverages.getTitle().toString());
        assertEquals(1, subCategories.getAdapter().getCount());
        assertEquals("Soft Drinks", text(cell(subCategories, 0), R.id.grid_item_label));
        Intent softDrinks = tapCell(beverages, subCategories, 0);
        // Soft Drinks now opens another subcategory screen rather than its product list.
        assertEquals(SubCategoryActivity.class.getName(), softDrinks.getComponent().getClassName());
        final SubCategoryActivity nested = AppTestSupport.<SubCategoryActivity>open(softDrinks).get();
        waitUntil("the nested subcategories", () -> grid(nested, R.id.ordersGridView).getAdapter() != null);
        Intent stillWater = tapCell(nested, grid(nested, R.id.ordersGridView), 0);
        assertEquals(ProductCategoryActivity.class.getName(), stillWater.getComponent().getClassName());
        assertEquals(stillId, stillWater.getLongExtra("categoryId", 0));
        ProductCategoryActivity water = AppTestSupport.<ProductCategoryActivity>open(stillWater).get();
        assertEquals("Sparkling Water 500ml", text(cell(products(water), 0), R.id.product_select_label));

        // The search bar is added after the screen opens, so it is awaited before searching.
        waitUntil("the search view", () -> beverages.findViewById(R.id.product_search_filter_bar) != null);
        search(beverages, "cola");
        GridView results = grid(beverages, R.id.productSearchResultsGridView);
        assertEquals(View.VISIBLE, results.getVisibility());
        // The search of Beverages reaches Cola two levels down, in the tree below it.
        assertEquals(1, results.getAdapter().getCount());
        cell(results, 0).findViewById(R.id.addProduct).performClick();
        waitUntil("the variants", () -> shownDialog() != null);
        ListView variants = (ListView) shownDialog().findViewById(R.id.dialogListView);
        // Row 0 of Cola's variant dialog is 2003, so that is what lands in the cart.
        row(variants, 0).findViewById(R.id.confirmButton).performClick();
        assertEquals(1.0, cartQuantity(2003), 0);
    }

    @Test
    public void theSystemSearchListsMatchingCategoriesAndProductsAndOpensThem() throws Exception {
        showPricesAndStock();
        JsonObject crisps = new JsonObject();
        crisps.addProperty("name", "Crisps");
        crisps.addProperty("parentCategoryId", 0);
        crisps.addProperty("status", "Active");
        crisps.addProperty("type", "Product");
        crisps.addProperty("subscriberId", OnSightApiStandIn.SUBSCRIBER_ID);
        // A top-level category (parent 0) whose name matches the query.
        long crispsId = api.put("ProductCategory", crisps).get("objectId").getAsLong();
        JsonObject salted = api.find("Product", 2001).deepCopy();
        // Without its objectId, the copy of 2001 is stored as a new product with its own id.
        salted.remove("objectId");
        salted.addProperty("name", "Salted Crisps");
        salted.addProperty("productCategoryId", crispsId);
        long saltedId = api.put("Product", salted).get("objectId").getAsLong();
        // a variant of it, which the results leave out
        salted.addProperty("name", "Salted Crisps 30g");
        salted.addProperty("parentProductId", saltedId);
        api.put("Product", salted);
        HomeActivity home = openHome(loginAndDownload());

        // the search dialog delivers its query to the application's default searchable
        Bundle settings = home.getPackageManager().getApplicationInfo(home.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // createRelative resolves a class name that starts with a dot against the package, giving
        // the activity the system search would deliver to.
        ComponentName searchable = ComponentName.createRelative(home.getPackageName(), settings.getString("android.app.default_searchable"));
        assertEquals(ProductSearchActivity.class.getName(), searchable.getClassName());
        Intent query = new Intent(Intent.ACTION_SEARCH).setComponent(searchable).putExtra(SearchManager.QUERY, "crisps");
        // Opened directly with ACTION_SEARCH and the query extra, as the search dialog would send
        // it.
        ProductSearchActivity search = AppTestSupport.<ProductSearchActivity>open(query).get();

        GridView categories = grid(search, R.id.ordersGridView);
        assertEquals(1, categories.getAdapter().getCount());
        assertEquals("Crisps", text(cell(categories, 0), R.id.grid_item_label));
        GridView products = grid(search, R.id.gridView2);
        assertEquals(1, products.getAdapter().getCount());
        // The grid's laid-out child, not a fresh cell, because the tap below goes through the
        // grid's own touch handling.
        View result = products.getChildAt(0);
        assertEquals("Salted Crisps", text(result, R.id.product_select_label));
        assertEquals("$1.50", text(result, R.id.productPriceLabel));
        // Results of the system search hide the add button.
        assertEquals(View.GONE, result.findViewById(R.id.addProduct).getVisibility());

        // a tap on the product's picture reaches the grid and opens the product
        View picture = result.findViewById(R.id.product_select_image);
        int[] at = new int[2];
        int[] grid = new int[2];
        picture.getLocationInWindow(at);
        products.getLocationInWindow(grid);
        // The picture's window position minus the grid's gives its place in grid coordinates; half
        // its width and height make the tap land in its centre.
        tap(products, at[0] - grid[0] + picture.getWidth() / 2f, at[1] - grid[1] + picture.getHeight() / 2f);
        // Moves the main looper's clock forward a second, so the delayed work the tap posted runs
        // before the next screen is awaited.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent product = awaitNextScreen(search);
        assertEquals(ProductInfoActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(saltedId, product.getLongExtra("productId", 0));

        Intent category = tapCell(search, categories, 0);
        assertEquals(ProductCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(crispsId, category.getLongExtra("categoryId", 0));
        // The category intent builds a product list titled with the category's name.
        assertEquals("Crisps", AppTestSupport.<ProductCategoryActivity>open(category).get().getTitle().toString());
    }

    @Test
    public void productInfoShowsTheProductAndSwitchesToAChosenVariant() throws Exception {
        // An empty SKU on variant 2003 shows the product's own SKU when that variant is picked.
        record("Product", 2003, "sku", "");
        HomeActivity home = openHome(loginAndDownload());
        ProductInfoActivity info = openProduct(openSoftDrinks(home), 0);

        assertEquals("Cola Classic", info.getTitle().toString());
        assertEquals("Cola Classic", infoText(info, R.id.productName));
        assertEquals("P2002", infoText(info, R.id.productCode));
        assertEquals("CC", infoText(info, R.id.productSku));
        assertEquals("6001000002002", infoText(info, R.id.productBarcode));
        assertEquals("$2.00", infoText(info, R.id.productPrice));
        // The subscriber does not show prices with taxes, so the label reads excluding tax.
        assertEquals(info.getString(R.string.excluding_tax), infoText(info, R.id.taxInfoLabel));
        assertEquals(View.GONE, infoView(info, R.id.packControls).getVisibility());
        assertEquals(View.GONE, infoView(info, R.id.productCustomFieldGridLayout).getVisibility());
        assertNoProgressShows();

        ListView variants = (ListView) infoView(info, R.id.variantsListView);
        assertEquals(2, variants.getAdapter().getCount());
        View small = row(variants, 0);
        assertEquals("Cola Classic 330ml", text(small, R.id.textView1));
        // A tap on a row's section1 switches the page to that variant; its confirmButton adds the
        // variant to the cart.
        small.findViewById(R.id.section1).performClick();
        assertEquals("Cola Classic 330ml", infoText(info, R.id.productName));
        assertEquals("P2003", infoText(info, R.id.productCode));
        assertEquals("$1.80", infoText(info, R.id.productPrice));
        // the variant has no SKU of its own: the product's shows
        assertEquals("CC", infoText(info, R.id.productSku));

        row(variants, 1).findViewById(R.id.confirmButton).performClick();
        assertEquals(1.0, cartQuantity(2004), 0);

        // a swipe pages through the category's products
        ViewPager pages = (ViewPager) info.findViewById(R.id.productInfoPager);
        // The pager holds the category's two products, and paging changes the screen's title too.
        assertEquals(2, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Sparkling Water 500ml", info.getTitle().toString());
        assertEquals("Sparkling Water 500ml", infoText(info, R.id.productName));
        ListView water = (ListView) infoView(info, R.id.variantsListView);
        row(water, 0).findViewById(R.id.confirmButton).performClick();
        assertEquals(1.0, cartQuantity(2001), 0);
        pages.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("Cola Classic", info.getTitle().toString());
        // Row 1 is 2004, the 1L variant, which the earlier add put in the cart.
        row((ListView) infoView(info, R.id.variantsListView), 1).findViewById(R.id.section1).performClick();
        assertEquals("Cola Classic 1L", infoText(info, R.id.productName));
    }

    @Test
    public void productImagesOpenFullScreenWithZoomAndCaptions() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        downloadImages();
        ProductInfoActivity info = openProduct(openSoftDrinks(home), 1);

        // Water has one custom field, two icons and two images in the seed.
        assertEquals(1, ((ListView) infoView(info, R.id.productCustomFieldGrid)).getAdapter().getCount());
        View origin = row((ListView) infoView(info, R.id.productCustomFieldGrid), 0);
        assertEquals("Origin", text(origin, R.id.customFieldName));
        assertEquals("Table Mountain spring", text(origin, R.id.customFieldValue));
        assertEquals(2, ((GridView) infoView(info, R.id.iconsGridView)).getAdapter().getCount());
        GridView thumbnails = (GridView) infoView(info, R.id.imagesGridView);
        assertEquals(2, thumbnails.getAdapter().getCount());

        // Choosing thumbnail 1 makes it the large image, so the tap opens the full-screen view at
        // that position.
        thumbnails.performItemClick(cell(thumbnails, 1), 1, 1);
        infoView(info, R.id.selected_product_image).performClick();
        Intent fullScreen = nextScreen(info);
        assertEquals(2001, fullScreen.getLongExtra("currentProductId", 0));
        assertEquals(1, fullScreen.getIntExtra("currentPosition", -1));

        FullScreenImageActivity images = AppTestSupport.<FullScreenImageActivity>open(fullScreen).get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) images.findViewById(R.id.fullScreenImagePager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        View page = pager.getChildAt(0);
        ImageView image = (ImageView) page.findViewById(R.id.imageViewFullScreen);
        assertNotNull(image.getDrawable());
        assertEquals("Sparkling Water 500ml, sold by the unit.", text(page, R.id.textViewFullScreen));
        // PhotoViewAttacher sets itself as the image's touch listener, which is how the zoom
        // bounds are reached.
        PhotoViewAttacher zoom = (PhotoViewAttacher) Shadows.shadowOf(image).getOnTouchListener();
        assertEquals(0.5f, zoom.getMinimumScale(), 0);
        assertEquals(4.0f, zoom.getMaximumScale(), 0);
    }

    @Test
    public void brochurePagesShowInPairsAndAHotspotOpensItsProduct() throws Exception {
        long brochureSubscriber = 32061;
        // Copies the seeded subscriber under another id and moves the user, the brochure, both
        // pages, the hotspot and product 2001 to it; the rest of the seed stays with the first
        // subscriber.
        JsonObject subscriber = api.find("Subscriber", OnSightApiStandIn.SUBSCRIBER_ID);
        subscriber.addProperty("objectId", brochureSubscriber);
        api.put("Subscriber", subscriber);
        for (Object[] moved : new Object[][]{{"User", 1101}, {"Brochure", 12001}, {"BrochurePage", 12101}, {"BrochurePage", 12102},
                {"BrochurePageHotSpot", 12201}, {"Product", 2001}}) {
            // The ids are autoboxed as Integer in the array and widened to long by record.
            record((String) moved[0], (Integer) moved[1], "subscriberId", Long.toString(brochureSubscriber));
        }
        api.setSubscription(brochureSubscriber, true, true);
        HomeActivity home = openHome(loginAndDownload());
        downloadImages();

        // A real menu is built so the brochure item's visibility, set by onCreateOptionsMenu, can
        // be checked.
        Menu menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.brochure_list).isVisible());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.brochure_list));
        final BrochureActivity brochures = openNext(home);
        waitUntil("the covers", () -> grid(brochures, R.id.brochureGridView).getAdapter() != null);
        GridView covers = grid(brochures, R.id.brochureGridView);
        assertEquals(1, covers.getAdapter().getCount());

        Intent pages = tapCell(brochures, covers, 0);
        assertEquals(12001, pages.getLongExtra("brochureId", 0));
        final BrochurePageActivity brochure = AppTestSupport.<BrochurePageActivity>open(pages).get();
        waitUntil("the pages", () -> ((ViewPager) brochure.findViewById(R.id.pager)).getAdapter() != null);
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) brochure.findViewById(R.id.pager);
        // The two pages show side by side as one spread, so the pager has a single item holding
        // both images.
        assertEquals(1, pager.getAdapter().getCount());
        Fragment spread = ((BrochurePagerAdapter) pager.getAdapter()).getItem(0);
        ImageView page1 = (ImageView) spread.getView().findViewById(R.id.page1);
        assertNotNull(page1.getDrawable());
        assertNotNull(((ImageView) spread.getView().findViewById(R.id.page2)).getDrawable());

        // the seed's page is 64 x 64 pixels and its hotspot runs from (8, 8) to (40, 40)
        float scaleX = page1.getWidth() / 64f;
        float scaleY = page1.getHeight() / 64f;
        assertTrue(page1.getWidth() > 0);
        tap(page1, 50 * scaleX, 50 * scaleY);
        // A tap outside the hotspot starts no screen.
        assertNull(nextScreen(brochure));
        tap(page1, 24 * scaleX, 24 * scaleY);
        Intent product = nextScreen(brochure);
        assertEquals(ProductInfoActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(2001, product.getLongExtra("productId", 0));
        ProductInfoActivity info = AppTestSupport.<ProductInfoActivity>open(product).get();
        assertEquals("Sparkling Water 500ml", info.getTitle().toString());
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same spot 50 ms apart, dispatched straight to the view, reach
        // its touch listener as one tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // endregion

    // region rules

    @Test
    public void theShownPriceAddsTheProductTaxesOnlyWhenTheSubscriberShowsPricesWithTaxes() throws Exception {
        // Pipe-separated tax ids with a trailing bar tie VAT 4001 and levy 4002 to product 2001.
        record("Product", 2001, "applicableTaxIds", "4001|4002|");
        HomeActivity home = openHome(loginAndDownload());
        ProductInfoActivity info = openProduct(openSoftDrinks(home), 1);
        // The taxes are tied to the product, but the subscriber does not show prices with taxes
        // yet, so the price stays at 1.50.
        assertEquals("$1.50", infoText(info, R.id.productPrice));
        assertEquals(info.getString(R.string.excluding_tax), infoText(info, R.id.taxInfoLabel));

        // A subscriber change after login reaches the app only through the refresh button and a
        // new download.
        record("Subscriber", OnSightApiStandIn.SUBSCRIBER_ID, "showPriceWithTaxes", "true");
        home.findViewById(R.id.refresh_data_image).performClick();
        runDownload(home);
        showPricesAndStock();
        ProductCategoryActivity category = openSoftDrinks(home);
        // 1.50 + 15% VAT (0.225, rounded to 0.23) + the 0.50 levy
        assertEquals("$2.23", text(cell(products(category), 1), R.id.productPriceLabel));
        info = openProduct(category, 1);
        assertEquals("$2.23", infoText(info, R.id.productPrice));
        assertEquals(info.getString(R.string.including_tax), infoText(info, R.id.taxInfoLabel));

        // An inactive levy is no longer added
        record("TaxType", 4002, "status", "Inactive");
        home.findViewById(R.id.refresh_data_image).performClick();
        runDownload(home);
        // 1.50 + 0.23 VAT = 1.73 once the 0.50 levy is inactive.
        assertEquals("$1.73", text(cell(products(openSoftDrinks(home)), 1), R.id.productPriceLabel));
    }

    @Test
    public void taxesInProductModeFollowTheirChargeTypes() throws Exception {
        loginAndDownload();
        List<TaxType> taxes = OnSightDbRepository.getInstance().getTaxTypesBySubscriber(OnSightApiStandIn.SUBSCRIBER_ID);
        // Sorted by objectId, so taxes.get(0) is always the 15% VAT and the sums below hold.
        Collections.sort(taxes, (a, b) -> Long.compare(a.objectId, b.objectId));
        // 15% of 200, 0.50, 10% of 200 under the cap of 25, 5% of the first 100
        assertEquals(30 + 0.5 + 20 + 5, productTax(taxes, 200), 1e-9);
        // 15% of 300, 0.50, the cap of 25, 5% of the first 100
        assertEquals(45 + 0.5 + 25 + 5, productTax(taxes, 300), 1e-9);
        // A zero price gives no tax at all, not even the fixed 0.50.
        assertEquals(0, productTax(taxes, 0), 0);
        // The VAT alone on 1.50 is 0.225, which Calculate rounds to 0.23.
        assertEquals(0.23, productTax(taxes.subList(0, 1), 1.50), 1e-9);

        TaxComputeValues notApplied = new TaxComputeValues();
        notApplied.price = 200.0;
        // With the first flag false, the same taxes on 200 add up to 0.
        assertEquals(0, TaxCalculator.getInstance().Calculate(taxes, notApplied, TaxComputeType.Product, false, true, false, false).totalTaxes, 0);
    }

    private static double productTax(List<TaxType> taxes, double price) {
        TaxComputeValues values = new TaxComputeValues();
        values.price = price;
        return TaxCalculator.getInstance().Calculate(taxes, values, TaxComputeType.Product, true, true, false, false).totalTaxes;
    }

    @Test
    public void aVariantRowKeepsItsQuantityWithinTheLimit() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductInfoActivity info = openProduct(openSoftDrinks(home), 0);
        ListView variants = (ListView) infoView(info, R.id.variantsListView);
        View first = row(variants, 0);
        View second = row(variants, 1);
        EditText quantity = (EditText) first.findViewById(R.id.productCountTextView);

        // Above the limit, the field clamps to 9999999 as it is typed; the other row keeps its own
        // 1.
        quantity.setText("20000000");
        assertEquals("9999999", quantity.getText().toString());
        assertEquals("1", ((EditText) second.findViewById(R.id.productCountTextView)).getText().toString());
        // A negative entry falls back to 1.
        quantity.setText("-3");
        assertEquals("1", quantity.getText().toString());

        quantity.setText("9999999");
        first.findViewById(R.id.confirmButton).performClick();
        assertEquals(9999999.0, cartQuantity(2003), 0);
        quantity.setText("1");
        // The cart already holds the maximum of 2003, so one more is refused: the quantity stays
        // and a toast explains.
        first.findViewById(R.id.confirmButton).performClick();
        assertEquals(9999999.0, cartQuantity(2003), 0);
        assertEquals(info.getString(R.string.ProductAmountExceedsLimit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProductIsNewForAWeekUntilItIsViewed() throws Exception {
        // 2001 is two days old and 2002 eight, so only 2001, at position 1, gets the new tag.
        record("Product", 2001, "createdAt", daysAgo(2));
        record("Product", 2002, "createdAt", daysAgo(8));
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity category = openSoftDrinks(home);
        GridView products = products(category);
        assertEquals(View.VISIBLE, cell(products, 1).findViewById(R.id.new_product_tag_layout).getVisibility());
        assertEquals(View.GONE, cell(products, 0).findViewById(R.id.new_product_tag_layout).getVisibility());

        cell(products, 1).findViewById(R.id.image_layout).performClick();
        assertEquals(2001, awaitNextScreen(category).getLongExtra("productId", 0));
        // Opening the product marks it viewed in the database, which ends its new status early.
        assertTrue(OnSightDbRepository.getInstance().getProductByObjectId(2001).hasBeenViewed);
        assertFalse(OnSightDbRepository.getInstance().getProductByObjectId(2001).isNew());
        // A reopened list builds its cells again and no longer tags it.
        assertEquals(View.GONE, cell(products(openSoftDrinks(home)), 1).findViewById(R.id.new_product_tag_layout).getVisibility());
    }

    @Test
    public void aPackListsItsContentsWithTheirCountsAndAddsThemOrItself() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        CatalogueActivity packs = openCatalogue(home, R.id.packs);
        ProductCategoryActivity bundles = AppTestSupport.<ProductCategoryActivity>open(tapCell(packs, grid(packs, R.id.ordersGridView), 0)).get();
        // Waits for the bundle list before searching it.
        products(bundles);
        search(bundles, "party");
        GridView results = grid(bundles, R.id.productSearchResultsGridView);
        assertEquals(1, results.getAdapter().getCount());
        cell(results, 0).findViewById(R.id.image_layout).performClick();
        ProductInfoActivity info = openNext(bundles);
        ShadowLooper.idleMainLooper();

        assertEquals("Party Pack", info.getTitle().toString());
        // A pack hides the variant list and lists its contents instead.
        assertEquals(View.GONE, infoView(info, R.id.variantsContainer).getVisibility());
        ListView contents = (ListView) infoView(info, R.id.packContentsListView);
        assertEquals(2, contents.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Each content row starts at the count the pack holds, 6.
            assertEquals("6", ((EditText) row(contents, i).findViewById(R.id.productCountTextView)).getText().toString());
        }
        // Adds every content product at its row's count: six each of 2001 and 2003.
        infoView(info, R.id.AddContentsToCartButton).performClick();
        assertEquals(6.0, cartQuantity(2001), 0);
        assertEquals(6.0, cartQuantity(2003), 0);
        // Adds the pack itself, 2005, once.
        infoView(info, R.id.addPackToCartButton).performClick();
        assertEquals(1.0, cartQuantity(2005), 0);
    }

    // endregion
}

/*
 * Runs the cart, order and quote screens end to end under Robolectric. Most tests log in, download
 * the seeded data, fill the ShoppingCart singleton from the catalogue, turn the cart into a
 * document and then check both the screens and the records the `api` server received. The
 * ShoppingCart singleton carries state between screens: it is filled by the catalogue, read by the
 * document screen, and emptied after a save or kept after a refusal. The last group checks the
 * tax, margin and limit rules directly on TaxCalculator, MarginTool and AdjustSellPriceToolValues,
 * using worked numbers. A system property switches spinner selection to device behaviour around
 * every test.
 */
package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.view.menu.MenuBuilder;
import com.google.gson.JsonObject;
import com.mobeta.android.dslv.DragSortListView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.AdjustSellPriceToolValues;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.DocumentLine;
import mivoro.onsight.models.SellPriceToolValueType;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.SyncQueue;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.models.TaxType;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.MarginTool;
import mivoro.onsight.services.TaxCalculator;
import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * The cart, orders and quotes from the app's start: the cart dialog, saved carts, replacing an
 * item, creating and saving a document, viewing it, the order and quote lists and re-ordering
 * from an account's history.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OrdersTest extends AppTestSupport {

    /** Spinners select as on a device: the listener hears of a selection when the spinner lays out. */
    @Before
    public void selectLikeADevice() {
        // Robolectric reads this property, so setSelection only notifies the spinner's listener
        // once the spinner lays out. The payment and order-group spinner steps depend on that.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void selectAsBefore() {
        // The property is cleared after each test so the setting does not carry over to other test
        // classes run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // region helpers

    private static double cartQuantity(long productId) {
        // The cart keeps parallel lists: the quantity at index i belongs to the product at index
        // i. The first match wins, and an absent product reads as 0, so a removed line and a line
        // left at zero look the same here.
        ShoppingCart cart = ShoppingCart.getInstance();
        for (int i = 0; i < cart.getProducts().size(); i++) {
            if (cart.getProducts().get(i).objectId == productId) {
                return cart.getProductQuantities().get(i);
            }
        }
        return 0;
    }

    /** Home -> catalogue -> Beverages -> Soft Drinks, then the add button of Sparkling Water, twice. */
    private ProductCategoryActivity addWaterFromTheCatalogue(HomeActivity home) throws Exception {
        // Each screen comes from the intent the previous one started, and the grids fill
        // asynchronously, so every step waits for an adapter before tapping. Cells are chosen by
        // position, so the order of the seeded categories and products decides what gets tapped.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.catalogue));
        final CatalogueActivity catalogue = openNext(home);
        waitUntil("the categories", () -> grid(catalogue, R.id.ordersGridView).getAdapter() != null);
        GridView categories = grid(catalogue, R.id.ordersGridView);
        categories.performItemClick(cell(categories, 1), 1, 0);
        final SubCategoryActivity beverages = openNext(catalogue);
        waitUntil("the subcategories", () -> grid(beverages, R.id.ordersGridView).getAdapter() != null);
        GridView subCategories = grid(beverages, R.id.ordersGridView);
        subCategories.performItemClick(cell(subCategories, 0), 0, 0);
        final ProductCategoryActivity softDrinks = openNext(beverages);
        // The product grid itself may not be inflated yet, so it is checked for null before its
        // adapter is.
        waitUntil("the products", () -> grid(softDrinks, R.id.gridView3) != null && grid(softDrinks, R.id.gridView3).getAdapter() != null);
        View water = cell(grid(softDrinks, R.id.gridView3), 1);
        // Two taps of the add button give quantity 2. The cart updates may lag the clicks, so the
        // wait at the end checks for exactly 2.0.
        water.findViewById(R.id.addProduct).performClick();
        water.findViewById(R.id.addProduct).performClick();
        waitUntil("the cart", () -> cartQuantity(2001) == 2.0);
        return softDrinks;
    }

    /** The cola's add button and the 330ml variant's confirm button. */
    private static void addColaFromItsVariants(ProductCategoryActivity softDrinks) throws Exception {
        // The cola has variants, so its add button opens a list dialog instead of adding to the
        // cart.
        cell(grid(softDrinks, R.id.gridView3), 0).findViewById(R.id.addProduct).performClick();
        waitUntil("the variants", () -> shownDialog() != null);
        ListView variants = shownDialog().findViewById(R.id.dialogListView);
        // The row is built straight from the adapter for position 0 rather than found among
        // laid-out children, so no layout pass is needed before the click.
        variants.getAdapter().getView(0, null, variants).findViewById(R.id.confirmButton).performClick();
        // The variants dialog is dismissed so it is no longer showing when the cart dialog is
        // opened later.
        shownDialog().dismiss();
        assertEquals(1.0, cartQuantity(2003), 0);
    }

    /** What the cart list does when a dragged row is dropped. */
    private static DragSortListView.DropListener dropListener(Dialog cart) throws Exception {
        // DragSortListView keeps its drop listener in the private field mDropListener. Reading it
        // by reflection lets a test call drop(from, to) as a finished drag would, without touch
        // events. If the library renames the field, getDeclaredField throws NoSuchFieldException.
        Field listener = DragSortListView.class.getDeclaredField("mDropListener");
        listener.setAccessible(true);
        return (DragSortListView.DropListener) listener.get(cart.findViewById(R.id.shoppingCartList));
    }

    /** The cart dialog the screen's cart icon opens. */
    private static Dialog openCart(Activity screen) {
        // RoboMenuItem carries only the item id, which is all the screen's handler reads. The
        // looper is idled so the dialog is shown before shownDialog looks for it.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shoppingCart));
        ShadowLooper.idleMainLooper();
        return shownDialog();
    }

    private static View cartRow(Dialog cart, int position) {
        // The looper is idled first so rows changed by an earlier click are laid out again.
        // getChildAt counts laid-out children, so a position matches the adapter position only
        // while the list sits at its top.
        ShadowLooper.idleMainLooper();
        return ((ListView) cart.findViewById(R.id.shoppingCartList)).getChildAt(position);
    }

    /** The cart's order or quote button with no current customer: the account picker, then the customer. */
    private static DocumentCreateActivity confirmOrderFor(Activity screen, Dialog cart, int button, String customer) throws Exception {
        // With no current customer, the cart's order or quote button opens the account picker.
        cart.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = shownDialog();
        ListView accounts = picker.findViewById(R.id.accountSelectListView);
        // Rows are built from the adapter and compared by their shown name, and the first exact
        // match is clicked; if no name matches, no row is clicked.
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            View row = accounts.getAdapter().getView(i, null, accounts);
            if (customer.equals(text(row, R.id.account_name))) {
                accounts.performItemClick(row, i, 0);
                break;
            }
        }
        Intent document = awaitNextScreen(screen);
        assertEquals(DocumentCreateActivity.class.getName(), document.getComponent().getClassName());
        return openDocument(document);
    }

    /**
     * The create screen fills in the customer and lines asynchronously, so the wait first needs
     * the adapter, the selected account and a shown account name, and then, separately, the final
     * total.
     */
    private static DocumentCreateActivity openDocument(Intent document) throws Exception {
        final DocumentCreateActivity create = AppTestSupport.<DocumentCreateActivity>open(document).get();
        waitUntil("the customer and lines", () -> create.adapter != null && create.selectedAccount != null
                && ((TextView) create.findViewById(R.id.account_name)).getText().length() > 0);
        waitUntil("the totals", () -> ((TextView) create.findViewById(R.id.final_total)).getText().length() > 0);
        return create;
    }

    private static View line(DocumentCreateActivity create, int position) {
        // Like cartRow, this counts laid-out rows, so it relies on the line list being scrolled to
        // its top.
        ListView lines = create.findViewById(R.id.document_create_shopping_list);
        return lines.getChildAt(position);
    }

    /**
     * The cast to T is unchecked and erased, so if the intent starts some other activity, the
     * ClassCastException appears at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openList(Intent list) throws Exception {
        final T activity = (T) open(list).get();
        waitUntil("the documents", () -> ((GridView) activity.findViewById(R.id.ordersGridView)).getAdapter() != null);
        // Idled once more after the adapter appears so the grid lays out its cells before a test
        // taps them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the cell of the document, found among the grid's header, filler and document cells. */
    private static void tapDocument(GridView grid, String uniqueId) {
        // The sticky-header wrapper mixes header and filler positions in with the documents, so a
        // document's grid position differs from its index in the wrapped list. The loop walks the
        // wrapper's own items, and performItemClick gets a null view with the wrapper position. An
        // AssertionError is thrown when no cell holds the unique id.
        StickyGridHeadersBaseAdapterWrapper cells = (StickyGridHeadersBaseAdapterWrapper) grid.getAdapter();
        for (int i = 0; i < cells.getCount(); i++) {
            Object item = cells.getItem(i);
            if (item instanceof Document && ((Document) item).uniqueId.equals(uniqueId)) {
                grid.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no cell for " + uniqueId);
    }

    private static OrderListAdapter listAdapter(GridView grid) {
        // The wrapped adapter exposes header counts and items in plain document order, without the
        // wrapper's header and filler positions.
        return (OrderListAdapter) ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
    }

    private static List<String> headers(OrderListAdapter rows, GridView grid) {
        List<String> headers = new ArrayList<>();
        // Builds each header's view and reads its label, giving the group titles in display order.
        for (int i = 0; i < rows.getNumHeaders(); i++) {
            headers.add(text(rows.getHeaderView(i, null, grid), R.id.GridHeadLabel));
        }
        return headers;
    }

    /** A copy of the seed's order created at the given time (UTC, as the server keeps it). */
    private void putOrder(String uniqueId, long createdAt) {
        // Starts from a deep copy so the seeded order 9001 stays untouched. Removing objectId lets
        // put give the copy its own id, as the contact copy in a later test reads back. The
        // reference number is the upper-cased unique id.
        JsonObject order = api.find("Document", 9001).deepCopy();
        order.remove("objectId");
        order.addProperty("uniqueId", uniqueId);
        order.addProperty("referenceNo", uniqueId.toUpperCase());
        // The time is written in UTC with no zone suffix. For example, noon local time in a zone
        // two hours ahead of UTC is stored as 10:00 on the same date.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        order.addProperty("createdAt", utc.format(new Date(createdAt)));
        api.put("Document", order);
    }

    private static long yesterdayNoon() {
        // This keeps the current minutes and seconds but moves to the hour 12 of the day before.
        // Being far from both midnights, the order stays within yesterday's local date whatever
        // hour the test runs.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DATE, -1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        return noon.getTimeInMillis();
    }

    /** The document the stand-in received last. */
    private JsonObject lastPosted() {
        // Returns the last Document record the server holds; an empty list throws
        // IndexOutOfBoundsException.
        List<JsonObject> documents = api.records("Document");
        return documents.get(documents.size() - 1);
    }

    /** The lines the stand-in keeps for the document. */
    private List<JsonObject> postedLines(JsonObject document) {
        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject line : api.records("DocumentLine")) {
            // A line belongs to the document when its documentId equals the document's server
            // objectId, so the document must already have an objectId.
            if (line.get("documentId").getAsLong() == document.get("objectId").getAsLong()) {
                lines.add(line);
            }
        }
        return lines;
    }

    // endregion

    // region screens

    @Test
    public void anOrderSavedOnlineReachesTheServerWithItsLinesAndOpensTheOrderList() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        Dialog cart = openCart(softDrinks);
        // The account name must match the picker row exactly.
        DocumentCreateActivity create = confirmOrderFor(softDrinks, cart, R.id.confirmOrder, "Acme Traders");

        assertEquals("Acme Traders", text(create.getWindow().getDecorView(), R.id.account_name));
        assertEquals("Alex Buyer", text(create.getWindow().getDecorView(), R.id.primaryContactName));
        assertEquals("2", text(create.getWindow().getDecorView(), R.id.total_units));
        // Acme's group buys the water at its own price
        assertEquals("1.20", text(line(create, 0), R.id.unit_cost));
        create.findViewById(R.id.save_document).performClick();
        // Saving online goes on to the order list.
        Intent orders = awaitNextScreen(create);
        assertEquals(OrderListActivity.class.getName(), orders.getComponent().getClassName());

        // The server got a SalesOrder for account 6001, with a single line of two waters.
        JsonObject posted = lastPosted();
        assertEquals("SalesOrder", posted.get("type").getAsString());
        assertEquals(6001, posted.get("accountId").getAsLong());
        List<JsonObject> sent = postedLines(posted);
        assertEquals(1, sent.size());
        assertEquals(2001, sent.get(0).get("productId").getAsLong());
        assertEquals(2.0, sent.get(0).get("quantity").getAsDouble(), 0);
        // The local copy takes its reference from the server's object id (object id 9003 would
        // give SO-9003), and its line keeps the server's line object id.
        Document saved = OnSightDbRepository.getInstance().getDocumentByUniqueId(posted.get("uniqueId").getAsString());
        assertEquals("SO-" + posted.get("objectId").getAsLong(), saved.referenceNo);
        List<DocumentLine> lines = OnSightDbRepository.getInstance().documentLinesByDocumentObjectId(saved.objectId);
        assertEquals(1, lines.size());
        assertEquals(sent.get(0).get("objectId").getAsLong(), lines.get(0).objectId);
        // An empty Document sync queue shows nothing was left for a later upload, and the cart is
        // emptied once the order is saved.
        assertTrue(queued(SyncRecordType.Document).isEmpty());
        assertTrue(ShoppingCart.getInstance().getProducts().isEmpty());
    }

    @Test
    public void theCartDialogChangesReordersRemovesAndClearsItsLines() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        addColaFromItsVariants(softDrinks);
        // A MenuBuilder lets the screen's own onCreateOptionsMenu run, so the cart badge can be
        // read from the action view: two waters plus one cola make 3.
        Menu menu = new MenuBuilder(softDrinks);
        softDrinks.onCreateOptionsMenu(menu);
        assertEquals("3", text(menu.findItem(R.id.shoppingCart).getActionView(), R.id.cartCount));

        // The note goes on the water before the dialog opens, so the later drop must move the note
        // along with the water.
        ShoppingCart.getInstance().updateProductNotes(ShoppingCart.getInstance().getProducts().get(0), "chilled");
        Dialog cart = openCart(softDrinks);
        // The item count is shown with a leading space in brackets.
        assertEquals(" (3)", text(cart.getWindow().getDecorView(), R.id.cartItemCount));
        View water = cartRow(cart, 0);
        assertEquals("Sparkling Water 500ml", text(water, R.id.textView1));
        // Tapping up on the water row takes it from 2 to 3, in the row, the cart and the header
        // count.
        water.findViewById(R.id.upButton).performClick();
        assertEquals("3", text(water, R.id.productCountTextView));
        assertEquals(3.0, cartQuantity(2001), 0);
        assertEquals(" (4)", text(cart.getWindow().getDecorView(), R.id.cartItemCount));
        // A quantity begun with a decimal point leaves the cart as it is
        ((EditText) water.findViewById(R.id.productCountTextView)).setText(".");
        assertEquals(3.0, cartQuantity(2001), 0);
        ((EditText) water.findViewById(R.id.productCountTextView)).setText("3");

        // a long-press drag of the first row below the second
        dropListener(cart).drop(0, 1);
        // After drop(0, 1) the cola comes first. The water keeps its quantity of 3, and the
        // parallel notes list moves with it, giving "" for the cola and "chilled" for the water.
        assertEquals(2003, ShoppingCart.getInstance().getProducts().get(0).objectId);
        assertEquals(2001, ShoppingCart.getInstance().getProducts().get(1).objectId);
        assertEquals(3.0, ShoppingCart.getInstance().getProductQuantities().get(1), 0);
        assertEquals(Arrays.asList("", "chilled"), ShoppingCart.getInstance().getProductNotes());

        // Row 0 is now the cola, so removing it leaves one row and one note.
        cartRow(cart, 0).findViewById(R.id.removeButton).performClick();
        assertEquals(1, ((ListView) cart.findViewById(R.id.shoppingCartList)).getAdapter().getCount());
        assertEquals(0.0, cartQuantity(2003), 0);
        assertEquals(Arrays.asList("chilled"), ShoppingCart.getInstance().getProductNotes());

        // Clearing asks for confirmation: cancelling keeps the 3 waters, while confirming empties
        // the cart and closes the cart dialog too.
        cart.findViewById(R.id.clear_cart).performClick();
        Dialog confirm = shownDialog();
        confirm.findViewById(R.id.clearCartCancelButton).performClick();
        assertEquals(3.0, cartQuantity(2001), 0);
        cart.findViewById(R.id.clear_cart).performClick();
        shownDialog().findViewById(R.id.clearCartClearButton).performClick();
        assertTrue(ShoppingCart.getInstance().getProducts().isEmpty());
        assertFalse(cart.isShowing());
    }

    @Test
    public void aCartIsSavedUnderAUniqueNameAndLoadedOrDeletedLater() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        Dialog cart = openCart(softDrinks);

        cart.findViewById(R.id.saveCart).performClick();
        Dialog save = shownDialog();
        EditText name = save.findViewById(R.id.saveCartName);
        // Saving with an empty name puts the required-name error on the field and keeps the dialog
        // open.
        save.findViewById(R.id.saveCartSaveButton).performClick();
        assertEquals(softDrinks.getString(R.string.errorValidCartRequired), name.getError());
        // The name contains an apostrophe and a percent sign, and it must come through saving, the
        // duplicate check and the saved-carts list unchanged.
        name.setText("Friday's 50% run");
        save.findViewById(R.id.saveCartSaveButton).performClick();
        // A successful save closes the dialog and empties the current cart.
        assertFalse(save.isShowing());
        assertTrue(ShoppingCart.getInstance().getProducts().isEmpty());

        addWaterFromTheCatalogue(home);
        cart = openCart(softDrinks);
        cart.findViewById(R.id.saveCart).performClick();
        save = shownDialog();
        name = save.findViewById(R.id.saveCartName);
        name.setText("Friday's 50% run");
        save.findViewById(R.id.saveCartSaveButton).performClick();
        // A second cart with the same name is refused. The error is the CartExists text with the
        // name passed as a format argument, so the percent sign in the name is not read as a
        // format code.
        assertEquals(String.format(softDrinks.getString(R.string.CartExists), "Friday's 50% run"), name.getError());
        save.findViewById(R.id.saveCartCancelButton).performClick();

        // One saved cart is listed. Tapping its name closes the list and adds the saved 2 waters
        // to the 2 already in the cart, giving 4.
        cart.findViewById(R.id.viewCarts).performClick();
        Dialog saved = shownDialog();
        ListView carts = saved.findViewById(R.id.dialogListView);
        assertEquals(1, carts.getAdapter().getCount());
        View row = carts.getAdapter().getView(0, null, carts);
        assertEquals("Friday's 50% run", text(row, R.id.cartName));
        row.findViewById(R.id.cartName).performClick();
        assertFalse(saved.isShowing());
        assertEquals(4.0, cartQuantity(2001), 0);
        assertEquals(" (4)", text(cart.getWindow().getDecorView(), R.id.cartItemCount));

        cart.findViewById(R.id.viewCarts).performClick();
        carts = shownDialog().findViewById(R.id.dialogListView);
        // Deleting the row empties both the list's adapter and the stored carts for this
        // subscriber and user.
        carts.getAdapter().getView(0, null, carts).findViewById(R.id.deleteCart).performClick();
        assertEquals(0, carts.getAdapter().getCount());
        assertTrue(OnSightDbRepository.getInstance().getCartsBySubscriberAndUser(AppSession.getInstance().getCurrentSubscriber(),
                AppSession.getInstance().getCurrentUser()).isEmpty());
    }

    @Test
    public void aCartItemIsReplacedByAnotherItemOfItsCategoryThatTheCustomerMayBuy() throws Exception {
        // Before the download, a ProductAccountGroup row for group 8001 marks product 2004 as not
        // available, so the downloaded data includes it.
        JsonObject unavailable = new JsonObject();
        unavailable.addProperty("productId", 2004);
        unavailable.addProperty("groupId", 8001);
        unavailable.addProperty("available", false);
        unavailable.addProperty("price", "3.20");
        unavailable.addProperty("discountPercentage", 0.0);
        unavailable.addProperty("status", "Active");
        unavailable.addProperty("subscriberId", OnSightApiStandIn.SUBSCRIBER_ID);
        api.put("ProductAccountGroup", unavailable);
        HomeActivity home = openHome(loginAndDownload());
        // With Acme as the current customer, the replace dialog has an account to filter its
        // choices by.
        AppSession.getInstance().setCurrentCustomer(OnSightDbRepository.getInstance().getCustomerByUniqueId("acc-6001-acme"));
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        Dialog cart = openCart(softDrinks);

        cartRow(cart, 0).findViewById(R.id.replaceButton).performClick();
        Dialog replace = shownDialog();
        StickyGridHeadersGridView grid = replace.findViewById(R.id.replaceItemGridView);
        ReplaceProductListViewAdapter choices = (ReplaceProductListViewAdapter) ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
        // the water, then Soft Drinks without the 1L cola Acme may not buy
        assertEquals(2, choices.getCount());
        assertEquals(2, choices.getNumHeaders());
        assertEquals(1, choices.getCountForHeader(0));
        assertEquals(1, choices.getCountForHeader(1));
        // Position 0 is the water under the first header, so position 1 is the only Soft Drinks
        // choice left.
        View cola = choices.getView(1, null, grid);
        assertEquals("Cola Classic 330ml", text(cola, R.id.product_select_label));

        // Picking the cola and confirming the alert closes the dialog and swaps the lines. The
        // water goes, and the cola takes its quantity of 2.
        cola.findViewById(R.id.image_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(replace.isShowing());
        assertEquals(0.0, cartQuantity(2001), 0);
        assertEquals(2.0, cartQuantity(2003), 0);
    }

    @Test
    public void aQuoteSavedOfflineIsQueuedAndResubmittedFromItsViewOnceOnline() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        DocumentCreateActivity create = confirmOrderFor(softDrinks, openCart(softDrinks), R.id.createQuote, "Blue Sky Cafe");
        assertEquals(create.getString(R.string.new_quote), text(create.getWindow().getDecorView(), R.id.account_name_doc_create));
        // Quotes hide the payment method spinner.
        assertEquals(View.GONE, create.findViewById(R.id.spinnerPaymentMethod).getVisibility());

        // The active network is read before going offline, so the same NetworkInfo can be put back
        // through the shadow later.
        ConnectivityManager connectivity = (ConnectivityManager) create.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        goOffline();
        // The request log is cleared so the later empty check covers only the offline save.
        api.clearRequests();
        create.findViewById(R.id.save_document).performClick();
        Intent list = awaitNextScreen(create);
        assertEquals(QuoteListActivity.class.getName(), list.getComponent().getClassName());

        // One Document waits in the sync queue, and its objectId is used here as the local primary
        // key. The quote itself has objectId -1 and no reference number until the server assigns
        // them.
        List<SyncQueue> queue = queued(SyncRecordType.Document);
        assertEquals(1, queue.size());
        Document quote = OnSightDbRepository.getInstance().getDocumentByPrimaryKey(queue.get(0).objectId);
        assertEquals("Quote", quote.type);
        assertEquals("acc-6002-bluesky", quote.accountUniqueId);
        assertEquals(-1, quote.objectId);
        assertNull(quote.referenceNo);
        assertEquals(1, OnSightDbRepository.getInstance().documentLinesByDocumentId(quote.id).size());
        assertTrue(api.requests().isEmpty());
        assertTrue(ShoppingCart.getInstance().getProducts().isEmpty());

        // back online, the quote without a reference number is resubmitted from its view
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        QuoteListActivity quotes = openList(list);
        tapDocument(grid(quotes, R.id.ordersGridView), quote.uniqueId);
        DocumentViewActivity view = AppTestSupport.<DocumentViewActivity>open(nextScreen(quotes)).get();
        // A document that has not reached the server shows the pending-save text in place of its
        // number.
        assertEquals(view.getString(R.string.PendingSave), text(view.getWindow().getDecorView(), R.id.order_no));
        view.findViewById(R.id.resubmit).performClick();
        assertEquals(QuoteListActivity.class.getName(), awaitNextScreen(view).getComponent().getClassName());
        // After the resubmit, the local quote takes the reference QUO- plus the server's object
        // id, and its one line is stored under that object id.
        JsonObject posted = api.findByUniqueId("Document", quote.uniqueId);
        assertEquals("QUO-" + posted.get("objectId").getAsLong(), OnSightDbRepository.getInstance().getDocumentByUniqueId(quote.uniqueId).referenceNo);
        assertEquals(1, OnSightDbRepository.getInstance().documentLinesByDocumentObjectId(posted.get("objectId").getAsLong()).size());
    }

    @Test
    public void aLineWithQuantityZeroIsRefusedAndNothingIsSaved() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        DocumentCreateActivity create = confirmOrderFor(softDrinks, openCart(softDrinks), R.id.confirmOrder, "Acme Traders");
        EditText quantity = line(create, 0).findViewById(R.id.productCountTextView);
        // Cleared first, as a user clears the field before typing
        quantity.setText("");
        quantity.setText("0");

        create.findViewById(R.id.save_document).performClick();
        // The check runs after the click returns, so the test waits for the latest alert to carry
        // the zero-quantity message.
        waitUntil("the refusal", () -> create.getText(R.string.Quantity0NotAllowed).equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the refusal the save button is enabled again and no screen has started.
        assertTrue(create.findViewById(R.id.save_document).isEnabled());
        assertNull(nextScreen(create));
        // Only one order is stored for the user, so the refused document added none; the cart
        // still holds 2 waters.
        assertEquals(1, OnSightDbRepository.getInstance().ordersOnlyListBySubscriberAndUser(AppSession.getInstance().getCurrentUser()).size());
        assertEquals(2.0, cartQuantity(2001), 0);
    }

    @Test
    public void withoutACurrentCustomerOneCreatedFromThePickerGetsTheDocument() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        openCart(softDrinks).findViewById(R.id.confirmOrder).performClick();
        ShadowLooper.idleMainLooper();
        shownDialog().findViewById(R.id.createCustomer).performClick();
        Intent create = nextScreen(softDrinks);
        // The picker's create-customer button opens the account screen, marked as coming from a
        // document.
        assertTrue(create.getBooleanExtra("isFromDocument", false));
        AccountActivity account = (AccountActivity) open(create).get();
        ShadowLooper.idleMainLooper();
        // The form sits in the account screen's fragment container; only a company name is typed
        // before saving.
        View form = account.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ((EditText) form.findViewById(R.id.companyNamedataCreate)).setText("Cape Deli");
        form.findViewById(R.id.saveButton).performClick();

        Intent document = awaitNextScreen(account);
        assertEquals(DocumentCreateActivity.class.getName(), document.getComponent().getClassName());
        // Saving the customer goes straight to a new document flagged resetDocument, which gets
        // the new customer and keeps the 2 waters in the cart.
        assertTrue(document.getBooleanExtra("resetDocument", false));
        DocumentCreateActivity order = openDocument(document);
        assertEquals("Cape Deli", text(order.getWindow().getDecorView(), R.id.account_name));
        assertEquals(2.0, cartQuantity(2001), 0);
    }

    @Test
    public void aDraftIsListedUnderDraftsAndReopenedToBeFinished() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        addColaFromItsVariants(softDrinks);
        DocumentCreateActivity create = confirmOrderFor(softDrinks, openCart(softDrinks), R.id.confirmOrder, "Acme Traders");
        create.findViewById(R.id.save_draft).performClick();
        OrderListActivity orders = openList(awaitNextScreen(create));
        // Saving the draft leaves the server with two documents, the same count the refused-save
        // test below expects.
        assertEquals(2, api.records("Document").size());

        GridView grid = grid(orders, R.id.ordersGridView);
        OrderListAdapter rows = listAdapter(grid);
        // Drafts form the first group, with one row labelled with the draft text.
        assertEquals(orders.getString(R.string.Drafts), headers(rows, grid).get(0));
        assertEquals(1, rows.getCountForHeader(0));
        assertEquals(orders.getString(R.string.draft), text(rows.getView(0, null, grid), R.id.salesOrder));

        // opening a draft replaces a cart that holds something else, once confirmed
        ShoppingCart.getInstance().addProduct(OnSightDbRepository.getInstance().getProductByObjectId(2004), 1.0, 0.0);
        tapDocument(grid, ((Document) rows.getItem(0)).uniqueId);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DocumentCreateActivity draft = openDocument(nextScreen(orders));
        assertEquals(0.0, cartQuantity(2004), 0);
        assertEquals(2, ((ListView) draft.findViewById(R.id.document_create_shopping_list)).getAdapter().getCount());

        // the water goes, the cola goes up to 2
        line(draft, 0).findViewById(R.id.removeButton).performClick();
        // The removal is waited for until one row is laid out, so the up tap hits the cola and
        // takes it from 1 to 2.
        waitUntil("one line", () -> ((ListView) draft.findViewById(R.id.document_create_shopping_list)).getChildCount() == 1);
        line(draft, 0).findViewById(R.id.upButton).performClick();
        draft.findViewById(R.id.save_document).performClick();
        awaitNextScreen(draft);

        JsonObject posted = lastPosted();
        // Finishing the draft posts it as PendingApproval, with the single cola line at quantity
        // 2.
        assertEquals("PendingApproval", posted.get("documentStatus").getAsString());
        List<JsonObject> lines = postedLines(posted);
        assertEquals(1, lines.size());
        assertEquals(2003, lines.get(0).get("productId").getAsLong());
        assertEquals(2.0, lines.get(0).get("quantity").getAsDouble(), 0);
    }

    @Test
    public void anOrderIsViewedWithItsLinesAndTotalsAndCopiedToTheCart() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.order_list));
        OrderListActivity orders = openList(nextScreen(home));
        tapDocument(grid(orders, R.id.ordersGridView), "doc-9001-first-order");
        Intent view = nextScreen(orders);
        // The view is opened by the document's unique id, passed as an extra.
        assertEquals("doc-9001-first-order", view.getStringExtra("documentUniqueId"));
        DocumentViewActivity document = AppTestSupport.<DocumentViewActivity>open(view).get();
        View screen = document.getWindow().getDecorView();

        assertEquals("Acme Traders", text(screen, R.id.account_name));
        assertEquals("SO-9001", text(screen, R.id.order_no));
        assertEquals("PO-4471", text(screen, R.id.orderRefNo));
        assertEquals("Deliver before 10am", text(screen, R.id.view_notes));
        assertEquals("Account", text(screen, R.id.payment_method_display));
        assertEquals("Alex Buyer", text(screen, R.id.primaryContactName));
        assertEquals("12 Jan 2026", text(screen, R.id.deliver_to_date));
        assertEquals(2, ((ListView) document.findViewById(R.id.document_view_shopping_list)).getAdapter().getCount());
        // Here 18 units are 6 waters plus 12 colas, and the taxes are 15% of 30.60, which is 4.59,
        // giving a total of 35.19.
        assertEquals("18", text(screen, R.id.total_units));
        assertEquals("4.59", text(screen, R.id.doctotal_taxes));
        assertEquals("35.19", text(screen, R.id.final_total));
        // A saved order shows neither the resubmit nor the approve button.
        assertEquals(View.GONE, document.findViewById(R.id.resubmit).getVisibility());
        assertEquals(View.GONE, document.findViewById(R.id.approve_quote).getVisibility());

        // The copy to the cart finishes asynchronously, so the test waits for the 12 colas before
        // checking the 6 waters.
        document.findViewById(R.id.copytocart).performClick();
        waitUntil("the copy", () -> cartQuantity(2003) == 12.0);
        assertEquals(6.0, cartQuantity(2001), 0);
    }

    @Test
    public void aQuoteIsApprovedAsAnOrderOrModifiedAsANewQuote() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.quote_list));
        QuoteListActivity quotes = openList(nextScreen(home));
        tapDocument(grid(quotes, R.id.ordersGridView), "doc-9002-first-quote");
        DocumentViewActivity quote = AppTestSupport.<DocumentViewActivity>open(nextScreen(quotes)).get();
        assertEquals("QUO-9002", text(quote.getWindow().getDecorView(), R.id.order_no));

        quote.findViewById(R.id.approve_quote).performClick();
        Intent approve = nextScreen(quote);
        // The approve click sets the static documentType before the create screen opens.
        assertEquals("ApproveOrder", DocumentCreateActivity.documentType);
        DocumentCreateActivity approval = openDocument(approve);
        assertEquals(approval.getString(R.string.ApproveOrder), text(approval.getWindow().getDecorView(), R.id.account_name_doc_create));
        // Approving hides the draft button and brings over the quote's single line.
        assertEquals(View.GONE, approval.findViewById(R.id.save_draft).getVisibility());
        assertEquals(1, ((ListView) approval.findViewById(R.id.document_create_shopping_list)).getAdapter().getCount());
        // The approval screen is closed and the cart cleared, so the modify step starts from the
        // quote's lines alone.
        approval.finish();
        ShoppingCart.getInstance().clearShoppingCart();

        quote.findViewById(R.id.modify_quote).performClick();
        DocumentCreateActivity modify = openDocument(nextScreen(quote));
        assertEquals(modify.getString(R.string.ModifyQuote), text(modify.getWindow().getDecorView(), R.id.account_name_doc_create));
        line(modify, 0).findViewById(R.id.upButton).performClick();
        modify.findViewById(R.id.save_document).performClick();
        assertEquals(QuoteListActivity.class.getName(), awaitNextScreen(modify).getComponent().getClassName());

        // Saving a modified quote cancels the original on the server and posts a new Quote whose
        // documentId points back to 9002, with its reference built from its own object id.
        assertEquals("Canceled", api.find("Document", 9002).get("documentStatus").getAsString());
        JsonObject modified = lastPosted();
        assertEquals(9002, modified.get("documentId").getAsLong());
        assertEquals("Quote", modified.get("type").getAsString());
        assertEquals("QUO-" + modified.get("objectId").getAsLong(), modified.get("referenceNo").getAsString());
    }

    @Test
    public void theOrderListGroupsByDateNarrowsToAGroupAndFollowsModifiedOrders() throws Exception {
        // Three orders are added: one a second ago, one yesterday at noon and one 40 days ago. The
        // long literal matters, because 40 × 86400000 is 3,456,000,000, which would overflow int.
        putOrder("doc-today", System.currentTimeMillis() - 1000);
        putOrder("doc-yesterday", yesterdayNoon());
        putOrder("doc-old", System.currentTimeMillis() - 40 * 86400000L);
        HomeActivity home = openHome(loginAndDownload());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.order_list));
        OrderListActivity orders = openList(nextScreen(home));
        GridView grid = grid(orders, R.id.ordersGridView);
        OrderListAdapter rows = listAdapter(grid);

        // The Older group holds two orders, doc-old and the seeded order 9001, and the newest
        // order comes first.
        assertEquals(Arrays.asList(orders.getString(R.string.Today), orders.getString(R.string.Yesterday), orders.getString(R.string.Older)), headers(rows, grid));
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(rows.getCountForHeader(0), rows.getCountForHeader(1), rows.getCountForHeader(2)));
        assertEquals("doc-today", ((Document) rows.getItem(0)).uniqueId);
        // The order list reuses the spinnerPaymentMethod id for its group filter. It has one entry
        // more than the three groups, and selecting 0 later brings every group back.
        Spinner groups = orders.findViewById(R.id.spinnerPaymentMethod);
        assertEquals(4, groups.getAdapter().getCount());

        // Entry 2 narrows the list to the Yesterday group, which has one order; tapping it opens
        // that order's view.
        groups.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows.getCount());
        assertEquals(Arrays.asList(orders.getString(R.string.Yesterday)), headers(rows, grid));
        tapDocument(grid, "doc-yesterday");
        assertEquals("doc-yesterday", nextScreen(orders).getStringExtra("documentUniqueId"));

        // the upload of a changed order tells the list
        groups.setSelection(0);
        ShadowLooper.idleMainLooper();
        // The server's copy of today's order gets a new total, which is synced into the local
        // database, and then the order-modified broadcast names the order. The row refreshes
        // asynchronously, so the test waits until it shows 99.50.
        JsonObject today = api.findByUniqueId("Document", "doc-today");
        today.addProperty("total", 99.5);
        assertTrue(Document.syncFromJson(new JSONObject(today.toString())));
        Intent modified = new Intent("order-modified-event").putExtra("orderUniqueId", "doc-today");
        LocalBroadcastManager.getInstance(orders).sendBroadcast(modified);
        waitUntil("the changed row", () -> "99.50".equals(text(rows.getView(0, null, grid), R.id.orderValue)));
    }

    @Test
    public void emptyOrderAndQuoteListsLeadBackToTheCatalogue() throws Exception {
        // The seeded order and quote are both made Inactive before the download, so both lists
        // load empty.
        for (long document : new long[]{9001, 9002}) {
            JsonObject inactive = api.find("Document", document);
            inactive.addProperty("status", "Inactive");
            api.put("Document", inactive);
        }
        HomeActivity home = openHome(loginAndDownload());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.order_list));
        OrderListActivity orders = (OrderListActivity) open(nextScreen(home)).get();
        // An empty list shows its empty fragment, and the fragment's button opens the catalogue.
        waitUntil("the empty orders", () -> orders.getSupportFragmentManager().findFragmentById(R.id.splashFrameLayout) instanceof OrderEmptyFragment);
        ShadowLooper.idleMainLooper();
        orders.findViewById(R.id.button1).performClick();
        assertEquals(CatalogueActivity.class.getName(), nextScreen(orders).getComponent().getClassName());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.quote_list));
        QuoteListActivity quotes = (QuoteListActivity) open(nextScreen(home)).get();
        waitUntil("the empty quotes", () -> quotes.getSupportFragmentManager().findFragmentById(R.id.splashFrameLayout) instanceof QuoteEmptyFragment);
        ShadowLooper.idleMainLooper();
        quotes.findViewById(R.id.button1).performClick();
        assertEquals(CatalogueActivity.class.getName(), nextScreen(quotes).getComponent().getClassName());
    }

    @Test
    public void anAccountsOrderHistoryReordersAQuantityIntoTheCart() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.accounts));
        AccountListActivity accounts = (AccountListActivity) open(nextScreen(home)).get();
        ShadowLooper.idleMainLooper();
        GridView list = grid(accounts, R.id.AccountsGridView);
        // Account cell 1 is Acme in the seeded order of accounts.
        list.performItemClick(cell(list, 1), 1, 0);
        AccountActivity acme = (AccountActivity) open(nextScreen(accounts)).get();
        ShadowLooper.idleMainLooper();
        acme.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.orderHistory).performClick();
        ShadowLooper.idleMainLooper();
        GridView history = shownDialog().findViewById(R.id.orderHistoryList);
        ShadowLooper.idleMainLooper();
        View row = null;
        // Rows without a product name label are skipped; if more than one row names the water, the
        // last one is kept.
        for (int i = 0; i < history.getChildCount(); i++) {
            View child = history.getChildAt(i);
            if (child.findViewById(R.id.textName) != null && "Sparkling Water 500ml".equals(text(child, R.id.textName))) {
                row = child;
            }
        }
        assertNotNull(row);
        EditText quantity = row.findViewById(R.id.productCountTextView);

        // After 2.5 is typed, one up shows 3; two downs from 3 show 1, and confirming adds 1 water
        // to an otherwise empty cart.
        quantity.setText("2.5");
        row.findViewById(R.id.upButton).performClick();
        assertEquals("3", quantity.getText().toString());
        row.findViewById(R.id.downButton).performClick();
        row.findViewById(R.id.downButton).performClick();
        assertEquals("1", quantity.getText().toString());
        row.findViewById(R.id.confirmButton).performClick();
        assertEquals(1.0, cartQuantity(2001), 0);
    }

    @Test
    public void theDocumentTakesContactPaymentDeliveryDateReferenceNotesAndSignature() throws Exception {
        // The copy of contact 6102 becomes a second, non-primary contact of Acme. put returns the
        // stored record, which carries the new objectId.
        JsonObject deputy = api.find("Contact", 6102).deepCopy();
        deputy.remove("objectId");
        deputy.addProperty("name", "Jo");
        deputy.addProperty("surname", "Deputy");
        deputy.addProperty("uniqueId", "con-acme-jo");
        deputy.addProperty("accountId", 6001);
        deputy.addProperty("accountUniqueId", "acc-6001-acme");
        deputy.addProperty("isPrimary", false);
        long deputyId = api.put("Contact", deputy).get("objectId").getAsLong();
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        DocumentCreateActivity create = confirmOrderFor(softDrinks, openCart(softDrinks), R.id.confirmOrder, "Acme Traders");
        View screen = create.getWindow().getDecorView();
        // Neither the document-level nor the line-level price adjustment button is shown in this
        // setup.
        assertEquals(View.GONE, create.findViewById(R.id.totalAdjustSellingPriceButton).getVisibility());
        assertEquals(View.GONE, line(create, 0).findViewById(R.id.adjustSellingPriceButton).getVisibility());

        // the next working day: Friday to Sunday give Monday, other days the next day
        Calendar expected = Calendar.getInstance();
        int today = expected.get(Calendar.DAY_OF_WEEK);
        // For example, on a Friday 3 days are added and on a Saturday 2, both giving Monday; a
        // Sunday adds 1, also giving Monday.
        expected.add(Calendar.DATE, today == Calendar.FRIDAY ? 3 : today == Calendar.SATURDAY ? 2 : 1);
        SimpleDateFormat shortDate = new SimpleDateFormat("dd MMM yyyy");
        assertEquals(shortDate.format(expected.getTime()), text(screen, R.id.delivery_date));
        create.findViewById(R.id.delivery_date).performClick();
        ShadowLooper.idleMainLooper();
        // The date picker is found as a DialogFragment tagged "datePicker"; a date 9 days ahead is
        // set and confirmed.
        DatePickerDialog picker = (DatePickerDialog) ((android.app.DialogFragment) create.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        Calendar delivery = Calendar.getInstance();
        delivery.add(Calendar.DATE, 9);
        picker.updateDate(delivery.get(Calendar.YEAR), delivery.get(Calendar.MONTH), delivery.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(shortDate.format(delivery.getTime()), text(screen, R.id.delivery_date));

        create.findViewById(R.id.contact_select).performClick();
        ListView contacts = shownDialog().findViewById(R.id.contactSelectListView);
        assertEquals(2, contacts.getAdapter().getCount());
        // Acme now has its primary contact and Jo Deputy, and the row is picked by name rather
        // than by position.
        for (int i = 0; i < 2; i++) {
            if ("Jo Deputy".equals(((mivoro.onsight.models.Contact) contacts.getAdapter().getItem(i)).getName())) {
                contacts.performItemClick(null, i, 0);
            }
        }
        assertEquals("Jo Deputy", text(screen, R.id.primaryContactName));
        Spinner payment = create.findViewById(R.id.spinnerPaymentMethod);
        // Payment entry 1 is Card, which the display field shows once the looper has run the
        // selection.
        payment.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Card", text(screen, R.id.payment_method_display));
        ((EditText) create.findViewById(R.id.editRefNo)).setText("PO-77");
        ((EditText) create.findViewById(R.id.edit_notes)).setText("Back door");

        // The signature dialog's button captures a signature, after which the image view is shown.
        create.findViewById(R.id.capture_signature_button).performClick();
        shownDialog().findViewById(R.id.getsign).performClick();
        assertEquals(View.VISIBLE, create.findViewById(R.id.signature_image).getVisibility());
        create.findViewById(R.id.save_document).performClick();
        awaitNextScreen(create);

        JsonObject posted = lastPosted();
        assertEquals("Card", posted.get("paymentMethod").getAsString());
        assertEquals(deputyId, posted.get("contactId").getAsLong());
        assertEquals("PO-77", posted.get("accountRefNo").getAsString());
        assertEquals("Back door", posted.get("notes").getAsString());
        // requiredAt starts with the picked delivery date in yyyy-MM-dd form.
        assertTrue(posted.get("requiredAt").getAsString().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(delivery.getTime())));
        String signature = posted.get("signatureFile").getAsString();
        // The signature file is a .png that the server received, and the Signature sync queue is
        // empty, so it was uploaded during the save.
        assertTrue(signature.endsWith(".png"));
        assertNotNull(api.file(signature));
        assertTrue(queued(SyncRecordType.Signature).isEmpty());
    }

    @Test
    public void theDocumentLinesTakeNotesAddedProductsAndFees() throws Exception {
        // earlyAdopter is set on the subscriber, and autoAddDocument on product 2006, so the
        // delivery fee comes into the cart at quantity 1 with a fee total of 5.00.
        JsonObject subscriber = api.find("Subscriber", OnSightApiStandIn.SUBSCRIBER_ID);
        subscriber.addProperty("earlyAdopter", true);
        api.put("Subscriber", subscriber);
        JsonObject delivery = api.find("Product", 2006);
        delivery.addProperty("autoAddDocument", true);
        api.put("Product", delivery);
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        DocumentCreateActivity create = confirmOrderFor(softDrinks, openCart(softDrinks), R.id.confirmOrder, "Acme Traders");
        View screen = create.getWindow().getDecorView();
        // the delivery fee comes with every new document
        assertEquals(1.0, cartQuantity(2006), 0);
        assertEquals("5.00", text(screen, R.id.fee_total));

        line(create, 0).findViewById(R.id.line_notes_button).performClick();
        ShadowLooper.idleMainLooper();
        // The line notes dialog is a DialogFragment tagged "line_notes_dialog", and its positive
        // button stores the note on the line.
        AlertDialog notes = (AlertDialog) ((android.app.DialogFragment) create.getFragmentManager().findFragmentByTag("line_notes_dialog")).getDialog();
        ((EditText) notes.findViewById(R.id.lineNotes)).setText("Chilled please");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Chilled please", text(line(create, 0), R.id.lineNotes));

        create.findViewById(R.id.doc_addProduct).performClick();
        Dialog search = shownDialog();
        ListView found = search.findViewById(R.id.productSelectListView);
        ((EditText) search.findViewById(R.id.doc_searchProduct)).setText("330");
        waitUntil("the search", () -> found.getAdapter().getCount() == 1);
        found.getAdapter().getView(0, null, found).findViewById(R.id.addButton).performClick();
        assertEquals(1.0, cartQuantity(2003), 0);

        create.findViewById(R.id.addFeeButton).performClick();
        Dialog fees = shownDialog();
        ListView feeList = fees.findViewById(R.id.selectFeesList);
        View fee = feeList.getAdapter().getView(0, null, feeList);
        assertEquals("Delivery Fee", text(fee, R.id.feeName));
        // The delivery fee's amount field is disabled. Adding it again takes its quantity to 2,
        // and the fee total becomes 2 × 5.00 = 10.00.
        assertFalse(fee.findViewById(R.id.feeAmount).isEnabled());
        fee.findViewById(R.id.addFeeButton).performClick();
        assertEquals(2.0, cartQuantity(2006), 0);
        fees.findViewById(R.id.closeFees).performClick();
        waitUntil("the fees", () -> "10.00".equals(text(screen, R.id.fee_total)));

        create.findViewById(R.id.save_document).performClick();
        awaitNextScreen(create);
        JsonObject posted = lastPosted();
        List<String> lines = new ArrayList<>();
        for (JsonObject line : postedLines(posted)) {
            // Each line becomes "product xquantity notes" in posted order: the water with its
            // note, the fee ahead of the cola added after it, and empty notes for the other two.
            lines.add(line.get("productId").getAsLong() + " x" + line.get("quantity").getAsDouble() + " " + line.get("notes").getAsString());
        }
        assertEquals(Arrays.asList("2001 x2.0 Chilled please", "2006 x2.0 ", "2003 x1.0 "), lines);
        assertEquals(10.0, posted.get("feeTotal").getAsDouble(), 1e-9);
    }

    @Test
    public void aLineLeftAtZeroInTheCartIsDroppedAndTheOtherLinesKeepTheirNotes() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        addColaFromItsVariants(softDrinks);
        // a fee and a note left in the cart by a document that was not saved
        ShoppingCart.getInstance().addProduct(OnSightDbRepository.getInstance().getProductByObjectId(2006), 1.0, 0.0);
        ShoppingCart.getInstance().updateProductNotes(OnSightDbRepository.getInstance().getProductByObjectId(2003), "For the bar");
        Dialog cart = openCart(softDrinks);
        // Two downs take the water from 2 to 0.
        cartRow(cart, 0).findViewById(R.id.downButton).performClick();
        cartRow(cart, 0).findViewById(R.id.downButton).performClick();
        assertEquals(0.0, cartQuantity(2001), 0);

        DocumentCreateActivity create = confirmOrderFor(softDrinks, cart, R.id.confirmOrder, "Acme Traders");
        // Only the cola's line remains: the zeroed water and the fee are both gone. The cart's
        // parallel notes and discount lists shrink to one entry each and keep the cola's note.
        assertEquals(1, ((ListView) create.findViewById(R.id.document_create_shopping_list)).getAdapter().getCount());
        assertEquals("For the bar", text(line(create, 0), R.id.lineNotes));
        assertEquals(Arrays.asList("For the bar"), ShoppingCart.getInstance().getProductNotes());
        assertEquals(1, ShoppingCart.getInstance().getProductDiscountPercentages().size());
    }

    @Test
    public void aDraftWhoseStoredLinesRepeatAProductIsHeldBackWithAWarning() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        DocumentCreateActivity create = confirmOrderFor(softDrinks, openCart(softDrinks), R.id.confirmOrder, "Acme Traders");
        create.findViewById(R.id.save_draft).performClick();
        Intent list = awaitNextScreen(create);
        // The user's order list holds the draft second, as its isDraft check confirms.
        Document draft = OnSightDbRepository.getInstance().ordersOnlyListBySubscriberAndUser(AppSession.getInstance().getCurrentUser()).get(1);
        assertTrue(draft.isDraft());
        DocumentLine line = OnSightDbRepository.getInstance().documentLinesByDocumentId(draft.id).get(0);
        // A copy of the draft's first line is stored with the same product and document ids, so
        // the stored draft repeats one product.
        OnSightDbRepository.getInstance().createDocumentLine(line.modifiedAt, line.createdAt, line.quantity, line.invoicedQuantity, line.unitCost,
                line.lineItemUnitCost, line.discountPercentage, line.discountUnitCost, line.lineTotal, line.totalTax, line.description,
                line.productId, line.documentId, line.subscriberId, line.objectId, 1, line.notes, line.lineTaxable);

        OrderListActivity orders = openList(list);
        tapDocument(grid(orders, R.id.ordersGridView), draft.uniqueId);
        DocumentCreateActivity reopened = openDocument(nextScreen(orders));
        reopened.findViewById(R.id.save_document).performClick();
        // Either outcome of the save ends the wait. The duplicate-lines alert must be the one
        // shown, the button is enabled again, and the server gains no document.
        waitUntil("the save's answer", () -> reopened.isFinishing() || reopened.findViewById(R.id.save_document).isEnabled());
        assertEquals(reopened.getString(R.string.duplicateDocumentLinesDetectedHeading), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(reopened.findViewById(R.id.save_document).isEnabled());
        assertEquals(2, api.records("Document").size());
    }

    // endregion

    // region rules

    @Test
    public void taxesOnTheDiscountedCostFollowTheirChargeTypesAndCreditsAreNegated() throws Exception {
        loginAndDownload();
        List<TaxType> taxes = OnSightDbRepository.getInstance().getTaxTypesBySubscriber(OnSightApiStandIn.SUBSCRIBER_ID);
        // Sorting by objectId gives the taxes stable positions, so subList(0, 1) is always the 15%
        // tax.
        Collections.sort(taxes, (a, b) -> Long.compare(a.objectId, b.objectId));
        // 15% of 180, 0.50, 10% of 180 under the cap of 25, 5% of the first 100
        assertEquals(27 + 0.5 + 18 + 5, valueTax(taxes, 200, 180, false).totalTaxes, 1e-9);
        // 15% of 300, 0.50, the cap of 25, 5% of the first 100
        assertEquals(45 + 0.5 + 25 + 5, valueTax(taxes, 400, 300, false).totalTaxes, 1e-9);
        // With a discounted cost of 0, every charge comes to 0, including the fixed 0.50.
        assertEquals(0, valueTax(taxes, 200, 0, false).totalTaxes, 0);
        // 15% of 1.35 is 0.2025, kept to the cent
        assertEquals(0.20, valueTax(taxes.subList(0, 1), 1.50, 1.35, false).totalTaxes, 1e-9);

        // For a credit the price is negated, and GetDebitOrCreditValue negates too: 15% of 20 is
        // 3, which becomes -3. For a debit, 3.0 stays 3.
        TaxComputeValues credit = valueTax(taxes.subList(0, 1), 20, 20, true);
        assertEquals(-20, credit.creditPrice, 1e-9);
        assertEquals(-3, credit.GetDebitOrCreditValue(credit.totalTaxes), 1e-9);
        assertEquals(-20, credit.GetDebitOrCreditValue(credit.discountedUnitCost), 1e-9);
        assertEquals(3, valueTax(taxes.subList(0, 1), 20, 20, false).GetDebitOrCreditValue(3.0), 1e-9);
    }

    private static TaxComputeValues valueTax(List<TaxType> taxes, double price, double discountedCost, boolean credit) {
        // Only price and discountedUnitCost are filled in. The other three flags are the same in
        // every call, so only the credit flag varies between cases.
        TaxComputeValues values = new TaxComputeValues();
        values.price = price;
        values.discountedUnitCost = discountedCost;
        return TaxCalculator.getInstance().Calculate(taxes, values, TaxComputeType.Value, true, true, credit, false);
    }

    @Test
    public void lineDiscountsAndDiscountedCostsMakeTheLineAndDocumentTotals() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        addColaFromItsVariants(softDrinks);
        DocumentCreateActivity create = confirmOrderFor(softDrinks, openCart(softDrinks), R.id.confirmOrder, "Blue Sky Cafe");
        View water = line(create, 0);
        View cola = line(create, 1);
        // Blue Sky pays the list price of 1.50, where Acme's group paid 1.20; 15% of 1.50 is
        // 0.225, shown as 0.23, so each unit costs 1.73.
        assertEquals("1.50", text(water, R.id.unit_cost));
        // 2 x (1.50 + 15% VAT of 0.23)
        assertEquals("3.46", text(water, R.id.total_cost));

        // A 150% discount is capped at 100, which makes the discounted cost and the line total
        // 0.00.
        edit(water, R.id.discount_percentage, "150");
        assertEquals("100.00", text(water, R.id.discount_percentage));
        assertEquals("0.00", text(water, R.id.discount_cost));
        assertEquals("0.00", text(water, R.id.total_cost));
        // 10.009% is kept as 10.00%, so 1.50 becomes 1.35. The tax per unit is 0.2025, kept as
        // 0.20, so two units give 0.40 of tax and a line total of 2.70 + 0.40 = 3.10.
        edit(water, R.id.discount_percentage, "10.009");
        assertEquals("10.00", text(water, R.id.discount_percentage));
        assertEquals("1.35", text(water, R.id.discount_cost));
        assertEquals("0.40", text(water, R.id.total_taxes));
        assertEquals("3.10", text(water, R.id.total_cost));

        // A discounted cost of 1.20 against the cola's 1.80 gives 33.33%, and 1.20 plus 15% tax of
        // 0.18 gives 1.38.
        edit(cola, R.id.discount_cost, "1.20");
        assertEquals("33.33", text(cola, R.id.discount_percentage));
        assertEquals("1.38", text(cola, R.id.total_cost));

        View screen = create.getWindow().getDecorView();
        // The document adds up as 2.70 + 1.20 = 3.90, with taxes of 0.40 + 0.18 = 0.58 and a total
        // of 4.48. The discounts stay on the lines, so the document's discountValue is 0.
        waitUntil("the totals", () -> "4.48".equals(text(screen, R.id.final_total)));
        assertEquals("3", text(screen, R.id.total_units));
        assertEquals("3.90", text(screen, R.id.adj_sub_total));
        assertEquals("3.90", text(screen, R.id.taxable_total));
        assertEquals("0.58", text(screen, R.id.doctotal_taxes));

        create.findViewById(R.id.save_document).performClick();
        awaitNextScreen(create);
        JsonObject posted = lastPosted();
        assertEquals(3.90, posted.get("subTotal").getAsDouble(), 1e-9);
        assertEquals(0.58, posted.get("totalTaxes").getAsDouble(), 1e-9);
        assertEquals(4.48, posted.get("total").getAsDouble(), 1e-9);
        assertEquals(0, posted.get("discountValue").getAsDouble(), 1e-9);
        JsonObject sentWater = postedLines(posted).get(0);
        assertEquals(2001, sentWater.get("productId").getAsLong());
        assertEquals(10, sentWater.get("discountPercentage").getAsDouble(), 1e-9);
        assertEquals(1.35, sentWater.get("discountUnitCost").getAsDouble(), 1e-9);
        assertEquals(3.10, sentWater.get("lineTotal").getAsDouble(), 1e-9);
    }

    /** Types into a line's field and leaves it, as moving to the next field does. */
    private static void edit(View line, int field, String value) {
        EditText text = line.findViewById(field);
        // The looper is idled after focus leaves, so any work the focus change posts has run
        // before the caller reads the line.
        text.requestFocus();
        text.setText(value);
        text.clearFocus();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void customFeesNeedAnAmountAndTradeInsStayWithinTheFeeAndAboveTheirCashValue() throws Exception {
        JsonObject subscriber = api.find("Subscriber", OnSightApiStandIn.SUBSCRIBER_ID);
        subscriber.addProperty("earlyAdopter", true);
        api.put("Subscriber", subscriber);
        // Both fees are charged at a custom value with a price of 0, one as Standard and one as an
        // asset trade-in.
        putFee("Install Fee", "Standard");
        putFee("Old Fridge", "AssetTradeIn");
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        DocumentCreateActivity create = confirmOrderFor(softDrinks, openCart(softDrinks), R.id.confirmOrder, "Blue Sky Cafe");
        create.findViewById(R.id.addFeeButton).performClick();
        ListView fees = shownDialog().findViewById(R.id.selectFeesList);
        // Position 0 is the delivery fee. Only the trade-in row shows the cash value field.
        View install = fees.getAdapter().getView(1, null, fees);
        View tradeIn = fees.getAdapter().getView(2, null, fees);
        assertEquals(View.GONE, install.findViewById(R.id.feeTradeinAmount).getVisibility());
        assertEquals(View.VISIBLE, tradeIn.findViewById(R.id.feeTradeinAmount).getVisibility());

        // An amount of 0 is refused and 25 is accepted. For the trade-in, a cash value of 150
        // above the fee of 100 is refused, 0 is refused as an invalid amount, and 80 is accepted.
        addFee(install, "0", "");
        assertEquals(create.getString(R.string.invalidCustomFeeAmount), toastText());
        addFee(install, "25", "");
        assertEquals(String.format(create.getString(R.string.addFeeSuccess), "Install Fee"), toastText());
        addFee(tradeIn, "100", "150");
        assertEquals(create.getString(R.string.invalidTadeinFeeAmount), toastText());
        addFee(tradeIn, "100", "0");
        assertEquals(create.getString(R.string.invalidCustomFeeAmount), toastText());
        addFee(tradeIn, "100", "80");
        List<String> fed = new ArrayList<>();
        for (int i = 0; i < ShoppingCart.getInstance().getProducts().size(); i++) {
            mivoro.onsight.models.Product p = ShoppingCart.getInstance().getProducts().get(i);
            fed.add(p.name + " " + p.Price);
        }
        // The cart keeps fee prices as the typed text, "25" and "100", next to the water's "1.50".
        assertEquals(Arrays.asList("Sparkling Water 500ml 1.50", "Install Fee 25", "Old Fridge 100"), fed);

        // the trade-in line takes no value below its cash value of 80
        shownDialog().dismiss();
        ShadowLooper.idleMainLooper();
        View fridge = line(create, 2);
        assertEquals("Old Fridge", text(fridge, R.id.description));
        // A value of 70, below the cash value of 80, is refused with a toast formatted with 80.0,
        // and the line goes back to 100.00. Then 90 is accepted and stored as "90.00".
        edit(fridge, R.id.discount_cost, "70");
        assertEquals(String.format(create.getString(R.string.TradeInValueLessThanTradeCashValueFeeMessage), 80.0), ShadowToast.getTextOfLatestToast());
        assertEquals("100.00", text(fridge, R.id.discount_cost));
        edit(fridge, R.id.discount_cost, "90");
        assertEquals("90.00", ShoppingCart.getInstance().getProducts().get(2).Price);
    }

    private JsonObject putFee(String name, String feeType) {
        // The new fee is copied from the delivery fee. The stored record is returned, so a caller
        // can change it and put it again.
        JsonObject fee = api.find("Product", 2006).deepCopy();
        fee.remove("objectId");
        fee.addProperty("name", name);
        fee.addProperty("feeType", feeType);
        fee.addProperty("feeChargeType", "CustomValue");
        fee.addProperty("price", "0.0");
        return api.put("Product", fee);
    }

    private static void addFee(View fee, String amount, String tradeIn) {
        ((EditText) fee.findViewById(R.id.feeAmount)).setText(amount);
        ((EditText) fee.findViewById(R.id.feeTradeinAmount)).setText(tradeIn);
        fee.findViewById(R.id.addFeeButton).performClick();
    }

    private static String toastText() {
        // These toasts use a custom layout, so the text is read from its toastText view;
        // ShadowToast.getTextOfLatestToast serves the plain toast checked elsewhere.
        return text(ShadowToast.getLatestToast().getView(), R.id.toastText);
    }

    @Test
    public void savingNeedsAValueForEveryFeeAndTheRequiredNotes() throws Exception {
        // The water needs a note, and a Call-out fee with price 0 is added to every new document.
        JsonObject water = api.find("Product", 2001);
        water.addProperty("noteRequired", true);
        api.put("Product", water);
        JsonObject callOut = putFee("Call-out Fee", "Standard");
        callOut.addProperty("autoAddDocument", true);
        api.put("Product", callOut);
        HomeActivity home = openHome(loginAndDownload());
        ProductCategoryActivity softDrinks = addWaterFromTheCatalogue(home);
        DocumentCreateActivity create = confirmOrderFor(softDrinks, openCart(softDrinks), R.id.confirmOrder, "Blue Sky Cafe");

        // The first save is refused because the auto-added fee has no value, and no save starts.
        // Once the fee is 12, the missing water note stops the next save with its own dialog.
        create.findViewById(R.id.save_document).performClick();
        assertEquals(create.getString(R.string.autoFeeZeroValueNotification), toastText());
        assertTrue(create.findViewById(R.id.save_document).isEnabled());
        View fee = line(create, 1);
        assertEquals("Call-out Fee", text(fee, R.id.description));
        edit(fee, R.id.discount_cost, "12");

        create.findViewById(R.id.save_document).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(create.getString(R.string.NotesRequiredDialogHeader), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(create.findViewById(R.id.save_document).isEnabled());
        assertNull(nextScreen(create));

        // With the note set through the screen's own method, the save goes through and the fee
        // total is 12.
        create.updateLineNote(ShoppingCart.getInstance().getProducts().get(0), "Leave at reception");
        create.findViewById(R.id.save_document).performClick();
        awaitNextScreen(create);
        JsonObject posted = lastPosted();
        assertEquals(12.0, posted.get("feeTotal").getAsDouble(), 1e-9);
    }

    @Test
    public void theMarginToolConvertsBetweenMarginMarkupAndDiscountAndChecksTheLimits() {
        // cost 80, list price 100
        assertTool(SellPriceToolValueType.MarginAmount, 20, 100, 20, 20, 25, 0, 0);
        assertTool(SellPriceToolValueType.MarginPercentage, 20, 100, 20, 20, 25, 0, 0);
        assertTool(SellPriceToolValueType.MarkupAmount, 20, 100, 20, 20, 25, 0, 0);
        assertTool(SellPriceToolValueType.MarkupPercentage, 25, 100, 20, 20, 25, 0, 0);
        // A discount of 10 gives 90, with a margin of 10, 10/90 = 11.11% margin and 10/80 = 12.5%
        // markup.
        assertTool(SellPriceToolValueType.DiscountAmount, 10, 90, 10, 100 / 9.0, 12.5, 10, 10);
        assertTool(SellPriceToolValueType.DiscountPercentage, 10, 90, 10, 100 / 9.0, 12.5, 10, 10);
        // above the list price the discount stays at 0
        assertTool(SellPriceToolValueType.AdjustedSellingPrice, 120, 120, 40, 100 / 3.0, 50, 0, 0);

        MarginTool limits = new MarginTool();
        // 9.50 is below the minimum of 10, while "10,00" with a comma is read as 10 and allowed.
        assertFalse(limits.isSellingPriceValid("9.50", 10));
        assertTrue(limits.isSellingPriceValid("10,00", 10));
        // Discounts above the limit fail and those equal to it pass; a limit of -1 accepts even
        // 50, and the margin check works the same way.
        assertFalse(limits.isDiscountPercentageValid("25", 20));
        assertTrue(limits.isDiscountPercentageValid("20", 20));
        assertTrue(limits.isDiscountPercentageValid("50", -1));
        assertFalse(limits.isMarginPercentageValid("5", 10));
        assertTrue(limits.isMarginPercentageValid("10", 10));
        assertTrue(limits.isMarginPercentageValid("0", -1));
    }

    private static void assertTool(SellPriceToolValueType entered, double value, double sellingPrice, double margin,
                                   double marginPercentage, double markupPercentage, double discount, double discountPercentage) {
        // Cost is always 80 and list price 100, and the entered value goes into the field of its
        // type. Any type without its own case, here AdjustedSellingPrice, falls to the selling
        // price.
        AdjustSellPriceToolValues tool = new AdjustSellPriceToolValues();
        tool.cost = 80;
        tool.price = 100;
        switch (entered) {
            case MarginAmount: tool.marginAmount = value; break;
            case MarginPercentage: tool.marginPercentage = value; break;
            case MarkupAmount: tool.markupAmount = value; break;
            case MarkupPercentage: tool.markupPercentage = value; break;
            case DiscountAmount: tool.discountAmount = value; break;
            case DiscountPercentage: tool.discountPercentage = value; break;
            default: tool.adjustedSellingPrice = value; break;
        }
        tool = AdjustSellPriceToolValues.getInstance().Calculate(tool, entered);
        // The enum name is used as the failure message, so a failure names the case that broke.
        String what = entered.toString();
        assertEquals(what, sellingPrice, tool.adjustedSellingPrice, 1e-9);
        // Margin and markup amounts are both the selling price minus the cost, so one expected
        // value checks both.
        assertEquals(what, margin, tool.marginAmount, 1e-9);
        assertEquals(what, margin, tool.markupAmount, 1e-9);
        assertEquals(what, marginPercentage, tool.marginPercentage, 1e-9);
        assertEquals(what, markupPercentage, tool.markupPercentage, 1e-9);
        assertEquals(what, discount, tool.discountAmount, 1e-9);
        assertEquals(what, discountPercentage, tool.discountPercentage, 1e-9);
    }

    // endregion
}

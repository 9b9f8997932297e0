package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.LocationReceiver;
import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * Customer accounts from the menu: the list, search, the current customer, create, view, edit,
 * delete, check-in and check-out, and the map.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountsTest extends AppTestSupport {

    /**
     * Unique id of the Acme Traders account: the tests compare it with the session's current
     * account and use it to load the record from the repository.
     */
    private static final String ACME = "acc-6001-acme";

    /** Home's menu item "accounts", as the user taps it. */
    private static AccountListActivity openAccounts(HomeActivity home) throws Exception {
        // The menu handler must report the item as handled. The screen it starts is then taken
        // from the next started intent and launched.
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.accounts)));
        AccountListActivity list = (AccountListActivity) open(nextScreen(home)).get();
        // Work the list posts while it loads runs here, so callers can read the grid as soon as
        // this returns.
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static GridView accountGrid(AccountListActivity list) {
        return (GridView) list.findViewById(R.id.AccountsGridView);
    }

    /** The names of the accounts a list holds, as its rows show them. */
    private static List<String> names(AdapterView<?> view) {
        // The list holds one name per adapter position, in adapter order. This includes rows such
        // as "None" that the tests expect at position 0.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object account = view.getAdapter().getItem(i);
            // A null item has no account to read, so its name is taken from the accountName text
            // of the view the adapter builds for that position.
            names.add(account != null ? ((SubscriberAccount) account).name
                    : text(view.getAdapter().getView(i, null, view), R.id.accountName));
        }
        return names;
    }

    private static void click(AdapterView<?> view, int position) {
        // Passes the same view, position and adapter id a real tap would, then idles so the item
        // listener's work, such as starting a screen, completes.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** The account list of a freshly logged-in rep, then the account screen its row opens. */
    private AccountActivity viewAcme() throws Exception {
        // Position 1 is the first entry after "None". The tests below show it opens Acme Traders.
        AccountListActivity list = openAccounts(openHome(loginAndDownload()));
        click(accountGrid(list), 1);
        AccountActivity account = (AccountActivity) open(nextScreen(list)).get();
        ShadowLooper.idleMainLooper();
        return account;
    }

    /** The dialog a screen built and showed itself. */
    private static Dialog dialog() {
        // A dialog shown from posted work exists only after the looper runs, so the looper is
        // idled before the shown dialog is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static Fragment shown(AccountActivity activity) {
        // The account screen swaps its create, view and edit fragments in this container. Tests
        // poll this with instanceof to learn which one is up.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A location fix handed to the app's receiver, as the fused provider delivers it. */
    private static void standAt(double latitude, double longitude) {
        // The provider name and the extra key match what the fused location provider uses, so the
        // receiver treats this fix as a real delivery.
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // An explicit intent to LocationReceiver reaches it directly. Idling afterwards lets
        // onReceive run before the caller reads where the app thinks the device is.
        Intent delivery = new Intent(RuntimeEnvironment.getApplication(), LocationReceiver.class);
        delivery.putExtra("com.google.android.location.LOCATION", fix);
        RuntimeEnvironment.getApplication().sendBroadcast(delivery);
        ShadowLooper.idleMainLooper();
    }

    private static SharedPreferences device() {
        // The device preferences file holds the check-in keys. The check-in tests poll it to learn
        // when a check-in starts or ends.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
    }

    private boolean requested(String prefix) {
        for (String request : api.requests()) {
            if (request.toLowerCase().startsWith(prefix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theListShowsTheUsersAccountsFiltersThemByNameAndOpensOne() throws Exception {
        AccountListActivity list = openAccounts(openHome(loginAndDownload()));

        // The rep has accounts, so the empty-list splash is hidden, and no customer is current
        // yet.
        assertEquals(View.GONE, list.findViewById(R.id.accountSplashImageFragment).getVisibility());
        assertEquals(list.getString(R.string.noCustomerSelectedText), text(list.getWindow().getDecorView(), R.id.customerSelected));
        assertEquals("None", names(accountGrid(list)).get(0));
        // Three rows: "None" and the rep's two downloaded accounts.
        assertEquals(3, accountGrid(list).getAdapter().getCount());

        type(list.getWindow().getDecorView(), R.id.searchEditTextView, "sky");
        // Filtering may finish after typing returns, so the test waits for the count rather than
        // reading it at once. "sky" also drops the "None" row.
        waitUntil("the filtered list", () -> accountGrid(list).getAdapter().getCount() == 1);
        assertEquals("Blue Sky Cafe", names(accountGrid(list)).get(0));

        click(accountGrid(list), 0);
        Intent view = nextScreen(list);
        assertEquals(AccountActivity.class.getName(), view.getComponent().getClassName());
        // A row opens the account screen in mode 1, keyed by the account's unique id rather than
        // its object id.
        assertEquals(1, view.getIntExtra("mode", 0));
        assertEquals("acc-6002-bluesky", view.getStringExtra("accountId"));
    }

    @Test
    public void aFieldUserSeesOnlyTheAccountsAllocatedToThemOrTheSplash() throws Exception {
        api.setSubscription(OnSightApiStandIn.SUBSCRIBER_ID, true, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeAndLogin(login, OnSightApiStandIn.FIELD_EMAIL, OnSightApiStandIn.FIELD_PASSWORD);
        runDownload(login);
        HomeActivity home = openHome(login);
        // Acme, allocated to the rep only, is stored as a download stores it
        assertTrue(SubscriberAccount.syncFromJson(new JSONObject(api.find("Account", 6001).toString())));

        AccountListActivity list = openAccounts(home);
        // Acme is in the database but not allocated to the field user, so the list leaves it out.
        assertEquals(Arrays.asList("None", "Blue Sky Cafe"), names(accountGrid(list)));
        // Allocated to user 11102, whose id only ends in the field user's
        JsonObject acme = api.find("Account", 6001);
        // "11102|" ends in "1102|". The unchanged list shows that allocation is matched as a whole
        // id, not as a suffix.
        acme.addProperty("allocatedToId", "11102|");
        assertTrue(SubscriberAccount.syncFromJson(new JSONObject(acme.toString())));
        list = openAccounts(home);
        assertEquals(Arrays.asList("None", "Blue Sky Cafe"), names(accountGrid(list)));

        JsonObject blueSky = api.find("Account", 6002);
        // Allocating Blue Sky to "1101|", the id the logged-in rep's new accounts receive, leaves
        // the field user with no accounts at all.
        blueSky.addProperty("allocatedToId", "1101|");
        assertTrue(SubscriberAccount.syncFromJson(new JSONObject(blueSky.toString())));
        list = openAccounts(home);
        // With no accounts, the splash shows and only the "None" row is left.
        assertEquals(View.VISIBLE, list.findViewById(R.id.accountSplashImageFragment).getVisibility());
        assertEquals(Arrays.asList("None"), names(accountGrid(list)));
    }

    @Test
    public void searchMatchesTheChosenFieldAndTheCustomFieldPicker() throws Exception {
        // A copy of custom field 6201 becomes field 6203 on Blue Sky. Stored before login, it
        // comes down with the download, so Blue Sky carries a delivery window field as well.
        JsonObject deliveryWindow = api.find("AccountCustomField", 6201).deepCopy();
        deliveryWindow.addProperty("objectId", 6203);
        deliveryWindow.addProperty("accountId", 6002);
        api.put("AccountCustomField", deliveryWindow);
        HomeActivity home = openHome(loginAndDownload());
        AccountListActivity list = openAccounts(home);
        SearchView search = (SearchView) list.findViewById(R.id.account_search_view);
        GridView results = (GridView) list.findViewById(R.id.accountSearchResultsGridView);
        NDSpinner filter = (NDSpinner) list.findViewById(R.id.account_search_filter_by);

        search.setQuery("Owner", true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, results.getVisibility());
        // With the default filter, "Owner" matches no account, yet the results grid still shows,
        // with no rows.
        assertEquals(0, results.getAdapter().getCount());

        // Changing only the filter reruns the search with the query already entered.
        filter.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Blue Sky Cafe", names(results).get(0));

        search.setQuery("5000", true);
        // Choosing filter entry 7 with a query present opens a picker of the custom field names
        // instead of searching at once.
        filter.setSelection(7);
        ShadowLooper.idleMainLooper();
        Dialog picker = dialog();
        ListView fields = picker.findViewById(R.id.customFieldSelectorListView);
        // The picker lists two custom field names.
        assertEquals(2, fields.getAdapter().getCount());
        // The order of the two names isn't fixed, so the index of "Credit limit" is found by its
        // label. The other name then sits at 1 - creditLimit.
        int creditLimit = "Credit limit".equals(fields.getAdapter().getItem(0)) ? 0 : 1;
        click(fields, creditLimit);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Blue Sky Cafe", names(results).get(0));

        // Blue Sky's delivery window doesn't hold "5000"
        search.setQuery("5000", true);
        click(dialog().findViewById(R.id.customFieldSelectorListView), 1 - creditLimit);
        assertEquals(0, results.getAdapter().getCount());

        // A list whose filter stands on the custom field before the first search asks for the field
        AccountListActivity again = openAccounts(home);
        ((NDSpinner) again.findViewById(R.id.account_search_filter_by)).setSelection(7);
        ShadowLooper.idleMainLooper();
        ((SearchView) again.findViewById(R.id.account_search_view)).setQuery("5000", true);
        assertEquals(2, ((ListView) dialog().findViewById(R.id.customFieldSelectorListView)).getAdapter().getCount());
    }

    @Test
    public void choosingACustomerMakesItCurrentAndReconfiguresTheCart() throws Exception {
        AccountListActivity list = openAccounts(openHome(loginAndDownload()));
        Product water = OnSightDbRepository.getInstance().getProductByObjectId(2001);
        // A quantity of 2 of product 2001 is put in the cart before a customer is chosen, so the
        // test can see the cart change when the customer is set.
        ShoppingCart.getInstance().addProduct(water, 2.0, 0.0);

        list.findViewById(R.id.chooseAccount).performClick();
        ShadowLooper.idleMainLooper();
        ListView choices = dialog().findViewById(R.id.accountSelectListView);
        // The choice dialog lists "None" first, then accounts, so position 1 is Acme.
        assertEquals("None", names(choices).get(0));
        click(choices, 1);

        assertEquals(ACME, AppSession.getInstance().getCurrentAccount().uniqueId);
        assertEquals("Current Customer: Acme Traders", text(list.getWindow().getDecorView(), R.id.customerSelected));
        // The current customer takes the top row of the grid in place of "None".
        assertEquals("Acme Traders", names(accountGrid(list)).get(0));
        assertEquals(water, ShoppingCart.getInstance().getProducts().get(0));
        // The product stays in the cart but now carries a price of 1.20 after the cart is
        // reconfigured for Acme.
        assertEquals(1.20, Double.parseDouble(ShoppingCart.getInstance().getProducts().get(0).Price), 1e-9);
    }

    /** The create screen the account list's "new customer" button opens. */
    private AccountActivity openCreate(AccountListActivity list) throws Exception {
        list.findViewById(R.id.createAccount).performClick();
        Intent create = nextScreen(list);
        // The create button starts the account screen in mode 0. A missing extra would read as -1
        // and fail here.
        assertEquals(0, create.getIntExtra("mode", -1));
        AccountActivity activity = (AccountActivity) open(create).get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void aNewAccountIsSavedPostedWithItsPhotoAndContactAndShown() throws Exception {
        AccountActivity activity = openCreate(openAccounts(openHome(loginAndDownload())));
        View form = shown(activity).getView();
        type(form, R.id.companyNamedataCreate, "Cape Deli");
        type(form, R.id.billingAddress1, "3 Long Street");
        type(form, R.id.billingCity, "Cape Town");
        type(form, R.id.primaryContactName, "Pat Lee");
        type(form, R.id.primaryContactEmail, "pat@deli.test");
        type(form, R.id.CustomerNotesEditText, "Closed on Mondays");

        form.findViewById(R.id.groupsDataText).performClick();
        // The groups field opens an alert dialog with a list. Tapping entry 0 and dismissing the
        // dialog writes the chosen name, with a trailing space, into the field.
        ListView groups = ShadowAlertDialog.getLatestAlertDialog().getListView();
        click(groups, 0);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("Retail ", text(form, R.id.groupsDataText));

        // The camera writes the picture to the file the dialog asked for and hands its address back
        form.findViewById(R.id.showCustomerPhotoOptions).performClick();
        ShadowLooper.idleMainLooper();
        // The photo options come up as a dialog fragment tagged "PHOTO". Its take-photo button
        // starts the camera for a result.
        DialogFragment photo = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PHOTO");
        photo.getDialog().findViewById(R.id.takePhotoButton).performClick();
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The fragment's photoUrl is the file path it gave the camera. Writing a 40×40 PNG there
        // stands in for the camera's output.
        File picture = new File(((PhotoDialogFragment) photo).photoUrl);
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivering RESULT_OK with the file's Uri as the camera's result lets the screen pick up
        // the picture. The photo button is enabled again once that is handled.
        Shadows.shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowLooper.idleMainLooper();
        assertTrue(form.findViewById(R.id.showCustomerPhotoOptions).isEnabled());

        form.findViewById(R.id.saveButton).performClick();
        // Saving swaps the create fragment for the view fragment once the save ends, so the test
        // waits for that.
        waitUntil("the view screen", () -> shown(activity) instanceof AccountViewFragment);

        SubscriberAccount saved = activity.currentAccount;
        assertEquals("Cape Deli", text(shown(activity).getView(), R.id.comapanyNamedataTextView));
        assertTrue(saved.objectId > 0);
        // A new account is allocated to the logged-in user. The chosen group is stored by id with
        // the same trailing separator.
        assertEquals("1101|", saved.allocatedTo);
        assertEquals("8002|", saved.grouping);
        // Only the billing city was typed, so the shipping city comes from it.
        assertEquals("Cape Town", saved.shippingCity);
        assertEquals("Closed on Mondays", saved.notes);
        JsonObject posted = api.find("Account", saved.objectId);
        assertEquals("Cape Deli", posted.get("name").getAsString());
        assertEquals(picture.getName(), posted.get("primaryImage").getAsString());
        assertNotNull(api.file(picture.getName()));
        JsonObject contact = api.findByUniqueId("Contact", saved.getPrimaryContact().uniqueId);
        // The primary contact is posted tied to the account's new server id.
        assertEquals(saved.objectId, contact.get("accountId").getAsLong());
        // While online, nothing about the account is left in the sync queue.
        assertTrue(queued(SyncRecordType.SubscriberAccount).isEmpty());

        shown(activity).getView().findViewById(R.id.editButton).performClick();
        waitUntil("the edit screen", () -> shown(activity) instanceof AccountsEditFragment);
        type(shown(activity).getView(), R.id.comapanyNamedataEdit, "Harbour Grill");
        shown(activity).getView().findViewById(R.id.updateButton).performClick();
        waitUntil("the view screen", () -> shown(activity) instanceof AccountViewFragment);
        assertEquals("Harbour Grill", text(shown(activity).getView(), R.id.comapanyNamedataTextView));
        assertEquals("Harbour Grill", api.find("Account", saved.objectId).get("name").getAsString());
    }

    @Test
    public void aNewAccountNeedsAUniqueNameAndIsQueuedWhenOffline() throws Exception {
        AccountActivity activity = openCreate(openAccounts(openHome(loginAndDownload())));
        View form = shown(activity).getView();
        EditText name = form.findViewById(R.id.companyNamedataCreate);
        // Number of accounts the current user can reach before any save. It is compared again
        // after the rejected saves below.
        int accounts = OnSightDbRepository.getInstance().getCustomersAccessibleToUser(AppSession.getInstance().getCurrentUser()).size();

        // An empty name is rejected with the company name error.
        form.findViewById(R.id.saveButton).performClick();
        assertEquals(activity.getString(R.string.errorCompanyName), name.getError());
        // A lower-case "acme traders" still clashes with Acme Traders, so the duplicate check
        // ignores case.
        type(form, R.id.companyNamedataCreate, "acme traders");
        type(form, R.id.billingEmail, "not-an-address");
        // One save reports both the duplicate name and the bad billing email.
        form.findViewById(R.id.saveButton).performClick();
        assertEquals(activity.getString(R.string.errorCustomerNameExists), name.getError());
        assertNotNull(((EditText) form.findViewById(R.id.billingEmail)).getError());
        ShadowLooper.idleMainLooper();
        // After the rejected saves the form stays up and no account was stored.
        assertTrue(shown(activity) instanceof AccountCreateFragment);
        assertEquals(accounts, OnSightDbRepository.getInstance().getCustomersAccessibleToUser(AppSession.getInstance().getCurrentUser()).size());

        goOffline();
        api.clearRequests();
        type(form, R.id.companyNamedataCreate, "Cape Deli");
        // The email is cleared so that only going offline differs from a save that would succeed.
        type(form, R.id.billingEmail, "");
        form.findViewById(R.id.saveButton).performClick();
        waitUntil("the view screen", () -> shown(activity) instanceof AccountViewFragment);

        // An object id of -1 marks an account the server has not yet seen.
        assertEquals(-1, activity.currentAccount.objectId);
        assertEquals(1, queued(SyncRecordType.SubscriberAccount).size());
        assertEquals("New", queued(SyncRecordType.SubscriberAccount).get(0).action);
        // The queued row refers to the account by its local id, since no server id exists yet.
        assertEquals(activity.currentAccount.id, queued(SyncRecordType.SubscriberAccount).get(0).objectId);
        assertFalse(requested("POST SubscriberAccount"));
    }

    @Test
    public void theMapDialogHandsTheDroppedMarkerToTheGpsField() throws Exception {
        AccountActivity activity = openCreate(openAccounts(openHome(loginAndDownload())));
        View form = shown(activity).getView();
        // The typed coordinates are handed to the map as its starting point.
        type(form, R.id.gpsCoordinatesCreate, "-33.9249,18.4241");

        form.findViewById(R.id.showMap).performClick();
        ShadowLooper.idleMainLooper();
        // The map button stays disabled while the map dialog is open and is enabled again once the
        // dialog saves.
        assertFalse(form.findViewById(R.id.showMap).isEnabled());
        MapDialogFragment map = (MapDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MAP");
        assertEquals("-33.9249,18.4241", map.getArguments().getString("gpsCoordinates"));
        // Setting the position stands in for the user dropping the marker. Saving writes it back
        // as "lat,lng", here "-33.92,18.42".
        map.setPosition(new LatLng(-33.92, 18.42));
        map.getView().findViewById(R.id.mapDialogSave).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("-33.92,18.42", text(form, R.id.gpsCoordinatesCreate));
        assertTrue(form.findViewById(R.id.showMap).isEnabled());
    }

    @Test
    public void theAccountScreenShowsTheAccountAndItsOrderHistory() throws Exception {
        AccountActivity activity = viewAcme();
        View view = shown(activity).getView();

        assertEquals("Acme Traders", text(view, R.id.comapanyNamedataTextView));
        assertEquals("-33.9249,18.4241", text(view, R.id.gpsCoordinates));
        assertEquals("Cape Town", text(view, R.id.billingCity));
        assertEquals("accounts@acme.test", text(view, R.id.billingEmail));
        assertTrue(text(view, R.id.userName).contains("Riley Rep"));
        assertTrue(text(view, R.id.groupsDataText).contains("Wholesale"));
        ListView contacts = view.findViewById(R.id.accountUsersGrid);
        // Acme has one contact, Alex Buyer. The contact 6102 in the download belongs elsewhere.
        assertEquals(1, contacts.getAdapter().getCount());
        assertTrue(text(contacts.getAdapter().getView(0, null, contacts), R.id.contactName).startsWith("Alex Buyer"));
        ListView fields = view.findViewById(R.id.accountCustomFieldsGrid);
        View field = fields.getAdapter().getView(0, null, fields);
        assertEquals("Delivery window", text(field, R.id.customFieldName));
        assertEquals("08:00-12:00", text(field, R.id.customFieldValue));
        // The notes marker is hidden for Acme.
        assertEquals(View.GONE, view.findViewById(R.id.hasNotes).getVisibility());

        view.findViewById(R.id.orderHistory).performClick();
        // The order history button opens a dialog whose grid lists at least one order for Acme.
        Dialog history = dialog();
        GridView orders = history.findViewById(R.id.orderHistoryList);
        assertTrue(orders.getAdapter().getCount() > 0);
    }

    @Test
    public void editingAnAccountPutsTheChangeAndKeepsItsOtherFields() throws Exception {
        AccountActivity activity = viewAcme();
        shown(activity).getView().findViewById(R.id.editButton).performClick();
        waitUntil("the edit screen", () -> shown(activity) instanceof AccountsEditFragment);
        View form = shown(activity).getView();
        assertEquals("Acme Traders", text(form, R.id.comapanyNamedataEdit));

        // Only the billing city is changed, so every other assertion below checks that untouched
        // fields survive the update.
        type(form, R.id.billingCity, "Stellenbosch");
        form.findViewById(R.id.updateButton).performClick();
        waitUntil("the view screen", () -> shown(activity) instanceof AccountViewFragment);

        assertEquals("Stellenbosch", text(shown(activity).getView(), R.id.billingCity));
        // An account that already has a server id is updated with a PUT, not re-posted.
        assertTrue(requested("PUT SubscriberAccount"));
        JsonObject put = api.find("Account", 6001);
        assertEquals("Stellenbosch", put.get("billingCity").getAsString());
        SubscriberAccount acme = OnSightDbRepository.getInstance().getCustomerByUniqueId(ACME);
        // The local record keeps the fields the edit form left alone.
        assertEquals("+27 21 555 2001", acme.telephone);
        assertEquals("+27 82 555 1001", acme.mobile);
        assertEquals("buyer@acme.test", acme.email);
        assertEquals("https://acme.test", acme.website);
        assertEquals("RETAIL", acme.industryCode);
        assertEquals("VAT6001", acme.taxNumber);
        // The PUT body also carries those untouched fields, so the server copy keeps them.
        assertEquals("+27 21 555 2001", put.get("telephone").getAsString());
        assertEquals("VAT6001", put.get("taxNumber").getAsString());
        JsonObject alex = api.find("Contact", 6101);
        assertEquals("+27 83 555 6101", alex.get("mobile").getAsString());
        assertEquals("PO Box 6101", alex.get("mailingAddress1").getAsString());
        assertEquals("+27 83 555 6101", acme.getPrimaryContact().mobile);
        assertTrue(queued(SyncRecordType.SubscriberAccount).isEmpty());
    }

    @Test
    public void theEditModeSavesANewPrimaryContactAndShowsTheAccount() throws Exception {
        // With Alex stored as not primary before the download, Acme has no primary contact when
        // the edit screen opens.
        JsonObject alex = api.find("Contact", 6101);
        alex.addProperty("isPrimary", false);
        api.put("Contact", alex);
        loginAndDownload();
        // Opened straight in edit mode, the screen has no view fragment to refresh
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("mode", 2).putExtra("accountId", ACME);
        // Mode 2 opens the account screen straight into the edit fragment for the account with
        // this unique id.
        AccountActivity activity = (AccountActivity) open(edit).get();
        ShadowLooper.idleMainLooper();
        // Typing a primary contact name on an account without one creates that contact when the
        // account is updated.
        type(shown(activity).getView(), R.id.primaryContactName, "Pat Lee");
        shown(activity).getView().findViewById(R.id.updateButton).performClick();
        waitUntil("the view screen", () -> shown(activity) instanceof AccountViewFragment);
        assertEquals("Pat Lee", activity.currentAccount.getPrimaryContact().getName());
    }

    @Test
    public void deletingAnAccountMarksItAndItsContactsDeletedAndQueuesThat() throws Exception {
        AccountActivity activity = viewAcme();
        shown(activity).getView().findViewById(R.id.deleteButton).performClick();
        ShadowLooper.idleMainLooper();
        // The confirmation is a framework dialog fragment, so it is looked up through
        // getFragmentManager rather than the support manager.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ConfirmDeleteAccountDialogMessage"));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Deleting marks records with isDeleted = 1 instead of removing them. Only Acme's contact
        // 6101 is marked; contact 6102 is left alone.
        assertEquals(1, OnSightDbRepository.getInstance().getCustomerByUniqueId(ACME).isDeleted);
        assertEquals(1, OnSightDbRepository.getInstance().getContactByObjectId(6101).isDeleted);
        assertEquals(0, OnSightDbRepository.getInstance().getContactByObjectId(6102).isDeleted);
        // The account deletion and the contact deletion are each queued as "Delete".
        assertEquals("Delete", queued(SyncRecordType.SubscriberAccount).get(0).action);
        assertEquals("Delete", queued(SyncRecordType.Contact).get(0).action);
    }

    @Test
    public void checkingInAndOutAtTheAccountPostsAndPutsTheVisit() throws Exception {
        // The fix is placed about ten metres from Acme's stored coordinates before the screen
        // opens.
        standAt(-33.9250, 18.4240);
        AccountActivity activity = viewAcme();
        Button checkIn = shown(activity).getView().findViewById(R.id.checkInButton);
        assertEquals(activity.getString(R.string.checkInButtonText), checkIn.getText().toString());

        checkIn.performClick();
        ShadowLooper.idleMainLooper();
        // The check-in dialog is a support dialog fragment tagged "CHECK-IN". Near the customer,
        // its confirm button is enabled.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CHECK-IN");
        assertEquals("Acme Traders", text(dialog.getDialog().getWindow().getDecorView(), R.id.checkInCustomerName));
        Button confirm = dialog.getDialog().findViewById(R.id.checkInButton);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // The check-in ends on a later pass, so the test waits for both the stored visit key and
        // the button's switch to "check out".
        waitUntil("the check-in", () -> !device().getString(Variables.CHECK_IN_UNIQUE_KEY, "").isEmpty()
                && checkIn.getText().toString().equals(activity.getString(R.string.checkOutButtonText)));

        String visit = device().getString(Variables.CHECK_IN_UNIQUE_KEY, "");
        assertEquals("Acme Traders", device().getString(Variables.CHECK_IN_CUSTOMER_KEY, ""));
        JsonObject posted = api.findByUniqueId("CustomerCheckIn", visit);
        assertEquals(6001, posted.get("accountId").getAsLong());
        // The posted location comes from the fix as "lat,lng". -33.9250 and 18.4240 appear as
        // "-33.925,18.424".
        assertEquals("-33.925,18.424", posted.get("checkInLocation").getAsString());

        // The device moves before check-out, so the check-out location must differ from the
        // check-in location.
        standAt(-33.9260, 18.4250);
        checkIn.performClick();
        // Checking out asks for confirmation first. Once it is confirmed, the visit key is
        // cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the check-out", () -> device().getString(Variables.CHECK_IN_UNIQUE_KEY, "").isEmpty());
        assertTrue(requested("PUT CustomerCheckIn"));
        // Check-out updates the same visit with a PUT that carries the new location.
        assertEquals("-33.926,18.425", api.findByUniqueId("CustomerCheckIn", visit).get("checkOutLocation").getAsString());
        assertEquals(activity.getString(R.string.checkInButtonText), checkIn.getText().toString());
        assertTrue(queued(SyncRecordType.CustomerCheckIn).isEmpty());
    }

    @Test
    public void checkingInFromTheListIsAllowedOnlyNearTheCustomerAndQueuedOffline() throws Exception {
        // The fix is placed far from every customer's stored coordinates.
        standAt(-26.2041, 28.0473);
        AccountListActivity list = openAccounts(openHome(loginAndDownload()));
        list.findViewById(R.id.checkInButton).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("CHECK-IN");
        Dialog window = dialog.getDialog();
        Button confirm = window.findViewById(R.id.checkInButton);
        // Confirm stays disabled until a customer is chosen in the dialog.
        assertFalse(confirm.isEnabled());

        window.findViewById(R.id.checkInToButton).performClick();
        Dialog picker = dialog();
        ListView customers = picker.findViewById(R.id.accountSelectListView);
        ((EditText) picker.findViewById(R.id.searchEditTextView)).setText("acme");
        // Typing "acme" narrows the picker to one customer. The filter may apply later, hence the
        // wait.
        waitUntil("the filtered customers", () -> customers.getAdapter().getCount() == 1);
        click(customers, 0);
        // Choosing Acme from far away keeps confirm disabled and shows a warning that mentions a
        // 500m limit.
        assertFalse(confirm.isEnabled());
        assertEquals(View.VISIBLE, window.findViewById(R.id.checkInWarning).getVisibility());
        assertTrue(text(window.getWindow().getDecorView(), R.id.checkInWarning).contains("500m"));

        // After moving next to Acme, the customer is chosen again, so the distance is checked
        // against the new fix and confirm is enabled.
        standAt(-33.9250, 18.4240);
        window.findViewById(R.id.checkInToButton).performClick();
        click(customers, 0);
        assertTrue(confirm.isEnabled());

        // Offline, the check-in still starts locally and the list's button switches to "check
        // out".
        goOffline();
        confirm.performClick();
        waitUntil("the check-in", () -> !device().getString(Variables.CHECK_IN_UNIQUE_KEY, "").isEmpty());
        assertEquals(list.getString(R.string.checkOutButtonText), ((Button) list.findViewById(R.id.checkInButton)).getText().toString());
        assertEquals(1, queued(SyncRecordType.CustomerCheckIn).size());
        assertEquals("New", queued(SyncRecordType.CustomerCheckIn).get(0).action);
        assertNull(api.findByUniqueId("CustomerCheckIn", device().getString(Variables.CHECK_IN_UNIQUE_KEY, "")));
    }
}

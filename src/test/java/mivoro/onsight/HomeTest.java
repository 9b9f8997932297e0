/*
 * Drives the Home screen through Robolectric after the base class has logged in and downloaded the
 * api's data, and checks what each tap, refresh, menu choice and event starts. Every test begins
 * with openHome(loginAndDownload()) and reads the started screen through nextScreen, so the
 * assertions run against the intents Home emits and the repository that the download filled. The
 * helpers list and clickRow find a list fragment by its id and tap a row the way the platform
 * would. Shared singletons (AppSession, ShoppingCart, OnSightDbRepository) carry the state that
 * the logout and session tests inspect.
 */
package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.SubscriptionInfo;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.BackgroundLocationService;
import mivoro.onsight.services.Localize;
import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * The Home screen after a login: its lists, refresh, the options menu, logout, and the session
 * and subscription events.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeTest extends AppTestSupport {

    /**
     * Each recent list in Home's layout is a ListFragment, so the cast holds for every id the
     * tests pass.
     */
    private static ListView list(HomeActivity home, int fragmentId) {
        return ((ListFragment) home.getFragmentManager().findFragmentById(fragmentId)).getListView();
    }

    private static Intent clickRow(HomeActivity home, int fragmentId, int position) {
        ListView listView = list(home, fragmentId);
        // Passes the adapter's own row view and item id, as a real tap does, so the click listener
        // sees the same position and id it would at run time.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, listView.getAdapter().getItemId(position));
        return nextScreen(home);
    }

    @Test
    public void homeListsTheDownloadedDataAndEachRowOpensItsScreen() throws Exception {
        HomeActivity home = openHome(loginAndDownload());

        // The downloaded data holds two recent customers; the first row must open the account
        // screen with a mode extra of 1.
        assertEquals(2, list(home, R.id.recentCustomersFragment).getAdapter().getCount());
        Intent account = clickRow(home, R.id.recentCustomersFragment, 0);
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals(1, account.getIntExtra("mode", 0));

        assertEquals(1, list(home, R.id.recentOrdersFragment).getAdapter().getCount());
        Intent order = clickRow(home, R.id.recentOrdersFragment, 0);
        assertEquals(DocumentViewActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("doc-9001-first-order", order.getStringExtra("documentUniqueId"));
        assertEquals("doc-9002-first-quote", clickRow(home, R.id.recentQuotesFragment, 0).getStringExtra("documentUniqueId"));

        Intent product = clickRow(home, R.id.recentProductsFragment, 0);
        assertEquals(ProductInfoActivity.class.getName(), product.getComponent().getClassName());
        // The productId extra must resolve in the repository, and the categoryId extra must equal
        // that product's category, which itself must exist with a name.
        Product shown = OnSightDbRepository.getInstance().getProductByObjectId(product.getLongExtra("productId", 0));
        assertEquals(shown.categoryId, product.getLongExtra("categoryId", 0));
        assertNotNull(OnSightDbRepository.getInstance().getProductCategoryByObjectId(shown.categoryId).name);

        // The featured fragment opens its product from the image holder rather than from a list
        // row, here product 2001 in category 3002.
        home.getFragmentManager().findFragmentById(R.id.featuredProductsFragment).getView().findViewById(R.id.recentProductImageHolder).performClick();
        Intent featured = nextScreen(home);
        assertEquals(2001, featured.getLongExtra("productId", 0));
        assertEquals(3002, featured.getLongExtra("categoryId", 0));

        home.getFragmentManager().findFragmentById(R.id.recentCustomersFragment).getView().findViewById(R.id.more).performClick();
        assertEquals(AccountListActivity.class.getName(), nextScreen(home).getComponent().getClassName());
    }

    @Test
    public void refreshDownloadsWhatChangedSinceTheLastDownload() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        // Read before the change so the refresh is expected to ask only for products modified
        // after this value.
        String latest = OnSightDbRepository.getInstance().getOldestLastModifiedForEntity(OnSightApiStandIn.SUBSCRIBER_ID, "Product");
        JsonObject changed = api.find("Product", 2001);
        changed.addProperty("name", "Sparkling Water 1L");
        api.put("Product", changed);
        // Clears the log so the assertions below count only the requests made by the refresh.
        api.clearRequests();

        home.findViewById(R.id.refresh_data_image).performClick();
        Intent result = runDownload(home);

        assertTrue(result.getBooleanExtra("state", false));
        assertTrue(api.requests().contains("GET status"));
        List<String> productRequests = requests("GET product?");
        assertEquals(1, productRequests.size());
        // The trailing ampersand makes sure the whole value was sent rather than a prefix of it.
        assertTrue(productRequests.get(0).contains("modifiedAfter=" + latest + "&"));
        assertEquals("Sparkling Water 1L", OnSightDbRepository.getInstance().getProductByObjectId(2001).name);

        // Both the refresh image and the refresh text start a refresh; offline, no download screen
        // starts and a dialog fragment tagged NoConnectionDialogMessage appears instead.
        goOffline();
        home.findViewById(R.id.refresh_data_text).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(nextScreen(home));
        assertNotNull(home.getFragmentManager().findFragmentByTag("NoConnectionDialogMessage"));
    }

    @Test
    public void theMenuShowsTheSubscribersModulesAndOpensTheirScreens() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        // A MenuBuilder gives onCreateOptionsMenu a real menu to inflate into, so the items can be
        // looked up by id afterwards.
        Menu menu = new MenuBuilder(home);
        assertTrue(home.onCreateOptionsMenu(menu));

        for (int item : new int[]{R.id.catalogue, R.id.accounts, R.id.order_list, R.id.quote_list, R.id.forms, R.id.settings, R.id.logout, R.id.shoppingCart}) {
            // The resource entry name is the failure message, so a failing item is named in the
            // report.
            assertTrue(home.getResources().getResourceEntryName(item), menu.findItem(item).isVisible());
        }
        // Brochures are for one subscriber only; the activities item stays hidden
        assertFalse(menu.findItem(R.id.brochure_list).isVisible());
        assertFalse(menu.findItem(R.id.activities).isVisible());

        // Parallel arrays: items[i] must start screens[i]; catalogue and packs both open
        // CatalogueActivity and are told apart below.
        int[] items = {R.id.catalogue, R.id.packs, R.id.accounts, R.id.order_list, R.id.quote_list, R.id.brochure_list, R.id.forms, R.id.activities, R.id.settings};
        Class<?>[] screens = {CatalogueActivity.class, CatalogueActivity.class, AccountListActivity.class, OrderListActivity.class,
                QuoteListActivity.class, BrochureActivity.class, FormsListActivity.class, ActivityListActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(home.onOptionsItemSelected(new RoboMenuItem(items[i])));
            Intent started = nextScreen(home);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        assertEquals(R.id.packs, startedMenuItem(home, R.id.packs));
    }

    /**
     * Returns the MenuItem extra of the started screen, or 0 if it has none.
     */
    private static int startedMenuItem(HomeActivity home, int item) {
        home.onOptionsItemSelected(new RoboMenuItem(item));
        return nextScreen(home).getIntExtra("MenuItem", 0);
    }

    @Test
    public void logoutClearsTheSessionTheCartAndTheUserPreferences() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        // Puts product 2001 in the cart so the logout has something to clear.
        ShoppingCart.getInstance().addProduct(OnSightDbRepository.getInstance().getProductByObjectId(2001), 2.0, 0.0);

        // Logout first asks for confirmation; the looper is idled so the dialog is shown, then
        // again after the positive click so the logout's posted work runs.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(LoginActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        assertFalse(AppSession.getInstance().isValid());
        assertEquals(0, ShoppingCart.getInstance().getProducts().size());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(Variables.USER_FILENAME, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void anInvalidSessionLogsOutToTheLoginScreen() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        // From now on the api rejects the current session, so the next refresh fails.
        api.invalidateSessions();

        home.findViewById(R.id.refresh_data_image).performClick();
        // Running the update screen with the intent the refresh started performs the download that
        // meets the rejected session; waitUntil polls because the logout follows the response, not
        // the click.
        Robolectric.buildActivity(DatabaseUpdateActivity.class, nextScreen(home)).setup();
        waitUntil("the logout", () -> !AppSession.getInstance().isValid());

        // The application's shadow records starts from any context, so it catches the login screen
        // whoever started it.
        Intent login = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity shown = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The login screen shows the expired-session message, so the intent that started it
        // carries that reason.
        assertEquals(shown.getString(R.string.CurrentSessionExpired), ((TextView) shown.findViewById(R.id.loginErrorText)).getText().toString());

        // The same happens on the app-wide event
        HomeActivity again = openHome(loginAndDownload());
        // Home also listens on the local broadcast manager for this action and logs out the same
        // way.
        LocalBroadcastManager.getInstance(again).sendBroadcast(new Intent("user-invalid-session-event"));
        ShadowLooper.idleMainLooper();
        assertFalse(AppSession.getInstance().isValid());
    }

    @Test
    public void aLapsedSubscriptionPromptsAtMostEveryIntervalAndABlockingOneLogsOut() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        SubscriptionInfo lapsed = new SubscriptionInfo();
        lapsed.IsValid = false;
        lapsed.AllowContinue = true;
        lapsed.Description = "Your subscription lapsed";

        // Baseline count, so only toasts raised by ValidateSubscription are counted.
        int toasts = ShadowToast.shownToastCount();
        home.ValidateSubscription(lapsed);
        waitUntil("the prompt", () -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals("Your subscription lapsed", ShadowToast.getTextOfLatestToast());
        home.ValidateSubscription(lapsed);
        // Gives a second prompt time to appear; after the looper is idled the count must still be
        // one higher, showing a repeat inside the interval is suppressed.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // With AllowContinue false the prompt becomes a dialog, and confirming it logs out to the
        // login screen.
        lapsed.AllowContinue = false;
        home.ValidateSubscription(lapsed);
        // Matching the title keeps an older dialog from satisfying the wait.
        waitUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && home.getString(R.string.SubscriptionExpired).equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppSession.getInstance().isValid());
        assertEquals(LoginActivity.class.getName(), nextScreen(home).getComponent().getClassName());
    }

    @Test
    public void homeStartsTheBackgroundServicesByTheirActions() throws Exception {
        openHome(loginAndDownload());
        List<String> started = new ArrayList<>();
        Intent service;
        // Drains every started service; each one's action must resolve to the service whose class
        // name equals that action.
        while ((service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
            assertEquals(service.getAction(), resolved.serviceInfo.name);
            started.add(resolved.serviceInfo.name);
        }
        // Other services may start too; only these four must be among them.
        assertTrue(started.containsAll(Arrays.asList(ImageDownloadQueueService.class.getName(), SyncQueueService.class.getName(),
                EntityBackgroundSyncService.class.getName(), BackgroundLocationService.class.getName())));

        // The location service asks the fused provider for updates delivered to LocationReceiver
        Robolectric.buildService(BackgroundLocationService.class, service).create().startCommand(0, 1).destroy();
    }

    @Test
    public void settingsStoreTheChosenLanguage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView languages = (ListView) settings.findViewById(R.id.languageList);
        // Tapping row 1 must store "en", read back through Localize.getLocale.
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        assertEquals("en", Localize.getLocale(settings));
    }
}

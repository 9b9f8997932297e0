/*
 * Base activity for the app's screens. It locks orientation, refreshes the security provider,
 * sends users without a valid session to login, and checks the server version once per process
 * from the login and home screens. Local broadcast receivers are active only between
 * onResumeFragments and onPause; ValidateSession and ValidateSubscription are among the code that
 * sends the events they handle. The options menu is built from the session's permission lists and
 * the shared ShoppingCart, and each item leads to a start* method. The cart dialog shares
 * productVariantAdapter with its save, replace, drag and remove helpers, and its order and quote
 * buttons lead through createOrderOrQuote to DocumentCreateActivity; triggerLogoutProcess tears
 * down preferences, cart and session.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Brochure;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.PersistedCart;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.ReplaceItemCategoryHeader;
import mivoro.onsight.models.SessionInfo;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriptionInfo;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppFeatures;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DecimalToIntConverter;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.XAppTrackLogger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * Base class for the application's activities to standardise navigation.
 */

public class BaseFragmentActivity extends FragmentActivity implements SubscriptionExpiredDialog.SubscriptionExpiredDialogListener {
    public static final int UPDATE_FOR_LOGIN = 1;

    /**
     * Static, so it is shared by every activity instance in the process. It is set only when the
     * update dialog is actually shown and reset by ComponentCallback when the app's UI is hidden,
     * so the prompt can come back after the user leaves and returns.
     */
    protected static boolean hasShownUpdateMessage = false;
    /**
     * Static and not final, so every subclass logs under the same tag unless one reassigns it.
     */
    protected static String TAG = "BaseActivity";

    /**
     * Cart entry of the options menu, assigned in onCreateOptionsMenu. The clear and save cart
     * dialogs write its title directly, so they rely on the menu having been built first.
     */
    protected MenuItem itemShopping;
    /**
     * Created on the first showProgressDialog call and then reused; hideProgressDialog dismisses
     * it but keeps the instance.
     */
    protected ProgressDialog progressDialog;
    /**
     * Set to this in onCreate so anonymous listeners can build intents and adapters without
     * qualifying the outer class.
     */
    Context context;
    /**
     * Custom field chosen for fee-search filter position 8. getFilteredProductList clears it after
     * one use, and a new search submit also clears it.
     */
    String customFieldSelection;
    /**
     * Header text of the fee dialog's search results, bound in showSelectFeeDialog and rewritten
     * by the filter spinner and by filter position 8.
     */
    TextView top_results_view;

    /**
     * The account picker, kept in a field so onPause can dismiss it.
     */
    Dialog accountsDialog;
    /**
     * The cart dialog; setCartDialogTitle reads it, so showShoppingCartDialog must have run before
     * that method is called with false.
     */
    Dialog shoppingCartDialog;
    /**
     * Only read in getFilteredProductList: while it is showing, filter position 8 runs even when
     * no custom field has been chosen.
     */
    Dialog customFieldsDialog;
    /**
     * Reloaded from the repository each time the account picker opens.
     */
    List<SubscriberAccount> subscriberAccounts;

    AccountCreateFragment createFragment;

    /**
     * Bitmap cache handed to the replace-item adapter; initialiseImageCache replaces it each time
     * that dialog opens.
     */
    private LruCache<String, Bitmap> imageCache;
    /**
     * Kept so onDestroy unregisters the same instance that onCreate registered.
     */
    private ComponentCallback componentCallback;

    /**
     * Adapter of the cart dialog, created in showShoppingCartDialog. The save cart, replace item,
     * drop and remove code all use it, so they work only after the cart dialog has been opened in
     * this activity.
     */
    ShoppingCartListAdapter productVariantAdapter;
    /**
     * Replaced with a new adapter on every fee search and every filter change.
     */
    SelectFeesListAdapter selectFeesListAdapter;
    /**
     * Account picker adapter; the picker's search box pushes each text change into its filter.
     */
    AccountsSelectorViewAdapter accountSelect;

    /**
     * Result of the last fee search. getFilteredProductList iterates it, and it stays null until
     * the first search is submitted.
     */
    List<Product> searchedProducts;
    /**
     * Passed with customFieldSelection to Product.isCustomFieldMatch for filter position 8.
     */
    String searchQuery;

    /**
     * Builds a fresh LRU cache whose budget is one eighth of the heap limit in kilobytes. With a
     * 256 MB limit, maxMemory / 1024 is 262144 KB and the cache gets 32768 KB.
     */
    private void initialiseImageCache() {
        // Use 1/8th of the maximum available memory (in kilobytes) for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;

        // sizeOf must use the same unit as the budget. A 1000x1000 ARGB_8888 bitmap has 4,000,000
        // bytes and counts as 3906 KB; integer division makes a bitmap under 1 KB weigh 0.
        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number
                // of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Show progress dialog to prevent user interaction
     *
     * @param message The message to display.
     */
    public void showProgressDialog(final String message, final Context currentContext, final boolean indeterminate, final boolean cancelable) {
        // Posted to the UI thread so background threads can call this; all changes to the dialog
        // happen on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first call creates the dialog. Later calls reuse it and ignore
                // currentContext, indeterminate and cancelable, changing only the message.
                if (progressDialog == null) {
                    // Create and show the Dialog
                    progressDialog = new ProgressDialog(currentContext);
                    progressDialog.setMessage(message);
                    progressDialog.setIndeterminate(indeterminate);
                    progressDialog.setCancelable(cancelable);
                    progressDialog.show();
                } else {
                    // An already visible dialog just gets the new text.
                    if (progressDialog.isShowing()) {
                        progressDialog.setMessage(message);
                    } else {
                        // A hidden dialog is dismissed, given the new message and shown again.
                        progressDialog.dismiss();
                        progressDialog.setMessage(message);
                        progressDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Hide progress dialog to allow user interaction
     */
    public void hideProgressDialog(){
        // Nothing to hide if no dialog was ever created. The instance is kept, so
        // showProgressDialog's reuse branch handles the next call.
        if(progressDialog == null){ return; }
        progressDialog.dismiss();
    }

    /**
     * Runs before every subclass's own setup, so the orientation lock, memory callback and context
     * field are ready when subclass code runs.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enforce portrait mode except for the document screens
        if (getResources().getBoolean(R.bool.portrait_only) &&
                !getClass().getSimpleName().equals("DocumentCreateActivity") &&
                !getClass().getSimpleName().equals("DocumentViewActivity")) {
            // The exclusion compares simple class names as strings, so only classes with exactly
            // those two names may rotate.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Registered here and removed in onDestroy; the pair must stay balanced.
        componentCallback = new ComponentCallback();
        registerComponentCallbacks(componentCallback);

        context = this;

        Log.d(TAG, "Create in base");
        // Forces onCreateOptionsMenu to run again so menu visibility and the cart badge match the
        // current session.
        invalidateOptionsMenu();
        // Runs synchronously on the main thread during every onCreate.
        updateAndroidSecurityProvider();

    }

    /**
     * Asks Google Play services to install or update the platform security provider.
     * installIfNeeded blocks until it finishes or throws.
     */
    private void updateAndroidSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Without Play services the provider is left as is and the activity carries on.
            Log.e("SecurityException", "Google Play Services not available.");
        } catch (Exception e) {
            // Any other failure is only logged, so onCreate never fails because of the provider.
            Log.e("Exception", e.getMessage());
        }
    }

    /**
     * When no session exists navigate to login activity, if no updates available skip next
     * if-block, and then if an update is available, show dialog to update.
     */
    @Override
    public void onStart() {
        // Each start checks the session. After redirecting to login, the method still goes on to
        // the update check.
        super.onStart();
        Log.d(TAG, "Start in base");

        // LoginActivity is exempt; otherwise the login screen would keep redirecting to itself.
        if (!AppSession.getInstance().isValid() && !this.getClass().equals(LoginActivity.class)) {
            Log.d(TAG, "Session is no longer valid. Redirecting to login screen");
            Intent loginIntent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP finishes activities above an existing login instance instead of stacking a
            // new one on top of them.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
        } else {
            Log.d(TAG, "Session is still valid. Continuing");
        }
        // The version check runs only from the login and home screens, and only until the dialog
        // has been shown once in this process.
        if (!hasShownUpdateMessage && (this instanceof LoginActivity || this instanceof HomeActivity)) {

            // When offline the check is skipped and the flag stays false, so the next start of
            // these screens tries again.
            if(!DeviceConnectivityHelper.getInstance().isInternetOn())
                return;

            final BaseFragmentActivity activity = this;
            // Network access runs on a background thread because Android refuses network calls on
            // the main thread.
            new Thread(new Runnable() {
                public void run() {
                    String currentVersion = null;
                    String appversion = null;
                    try {
                        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                                getPackageName(), 0);
                        // Keeps the part of versionName before the first underscore, so
                        // "3.4.12_beta" becomes "3.4.12". If the package lookup fails, appversion
                        // stays null.
                        appversion = packageInfo.versionName.split("_")[0];
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    final HttpClient Client = new DefaultHttpClient();

                    // The first line of the response body is taken as the server's current
                    // version.
                    String uri = AppConfiguration.ApiEndpointUrl + "auth/GetCurrentVersion?platform=AND";

                    HttpGet httpget = new HttpGet();

                    try {
                        httpget.setURI(new URI(uri));
                        HttpResponse response = Client.execute(httpget);

                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        currentVersion = reader.readLine();

                        // A false result from CompareVersions leads to the update prompt.
                        if(!CompareVersions(currentVersion, appversion)) {
                            // Dialogs must be built on the UI thread, so this is posted back to
                            // the activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder((Activity) activity);
                                    alertDialogBuilder.setTitle(getString(R.string.UpdateAvailable));
                                    // setCancelable(false) means the user must pick Not Now or
                                    // Update to close it.
                                    alertDialogBuilder.setMessage(getString(R.string.UpdateAvailableMessage)).setCancelable(false)
                                            .setNegativeButton(getString(R.string.NotNow), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setPositiveButton(getString(R.string.db_update), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Opens the app's store page through a plain VIEW
                                                    // intent; the system chooses the app that handles
                                                    // it.
                                                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=mivoro.onsight"));
                                                    startActivity(viewIntent);
                                                }
                                            }).show();

                                    // Set inside the UI runnable, so the flag turns true only once
                                    // the dialog has been shown.
                                    hasShownUpdateMessage = true;
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Network, URI and stream errors are logged and swallowed; the flag stays
                        // false, so a later start checks again.
                        Log.d(TAG, "onStart: " + e);
                    }
                };
            }).start();

        }
    }

    /**
     * Returns true when the installed version (lmobile) is at least the server version (lserver).
     * Both must have three dot-separated numeric parts; later parts are ignored. The server string
     * loses its double quotes first, so a JSON-quoted body such as "\"3.4.12\"" parses. Numbers
     * compare as integers: server 3.9.9 against mobile 3.10.0 gives true because 10 > 9, and
     * server 3.4.12 against mobile 3.4.11 gives false because 11 < 12.
     */
    public boolean CompareVersions(String lserver, String lmobile) {

        boolean updateStatus = false;
        try {
            String[] server = lserver.replace("\"", "").split("\\.");
            String[] mobile = lmobile.split("\\.");

            int s1 = Integer.parseInt(server[0]);
            int s2 = Integer.parseInt(server[1]);
            int s3 = Integer.parseInt(server[2]);
            int m1 = Integer.parseInt(mobile[0]);
            int m2 = Integer.parseInt(mobile[1]);
            int m3 = Integer.parseInt(mobile[2]);

            // Fields compare from major to minor to patch, and the first field where mobile is
            // higher decides. A lower field falls through to updateStatus, which is false.
            if (m1 >= s1) {
                if (m1 > s1)
                    return true;
                else {
                    if (m2 >= s2)
                        if (m2 > s2)
                            return true;
                        else {
                            if (m3 >= s3)
                                return true;
                        }
                }
            }
        } catch (Exception ex) {
            // Parse failures return false: a null string, fewer than three parts, or a part that
            // is not a number.
            return updateStatus;
        }

        return updateStatus;
    }


    /**
     * Receivers registered in onResumeFragments are removed here, so only the resumed activity
     * handles subscription and session events.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSubscriptionExpiredReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInvalidSessionReceiver);
        super.onPause();

        // An open account picker is closed when the activity pauses.
        if(accountsDialog != null && accountsDialog.isShowing()){
            accountsDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // Repeats the onPause unregistration; after onPause there is nothing left for these calls
        // to remove.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSubscriptionExpiredReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInvalidSessionReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The memory callback was registered with the application, which would keep this
        // activity otherwise.
        unregisterComponentCallbacks(componentCallback);
        super.onDestroy();
    }

    /**
     * Runs each time the activity returns to the foreground with its fragments resumed.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Rebuilds the menu so the cart count reflects changes made on other screens.
        invalidateOptionsMenu();

        //Register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mSubscriptionExpiredReceiver, new IntentFilter("subscription-expired-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mInvalidSessionReceiver, new IntentFilter("user-invalid-session-event"));
    }

    /**
     * Handles subscription problems. CAN_CONTINUE defaults to true, so a broadcast without it only
     * shows a toast.
     */
    private BroadcastReceiver mSubscriptionExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String description = intent.getStringExtra("DESCRIPTION");
            final boolean canContinue = intent.getBooleanExtra("CAN_CONTINUE", true);

            Log.d("Event Receivers", "mSubscriptionExpiredReceiver - Subscription Expired " + description);

            // Goasync extends the lifetime of the broadcast receiver
            final BroadcastReceiver.PendingResult result = goAsync();
            // The dialog work is handed to a new thread. The pending result from goAsync is
            // finished afterwards.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showSubscriptionDialog(description, canContinue);

                    // goAsync can hand back null, so finish is called only when a result exists.
                    if (result != null) {
                        result.finish();
                    }
                }
            }).start();
        }
    };

    /**
     * An invalid session logs the user out with wentWrong true, so the login screen receives the
     * sessionExpired extra.
     */
    private BroadcastReceiver mInvalidSessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            triggerLogoutProcess(context, true);
        }
    };

    /**
     * Builds a themed dialog from a layout with the given cancel rules and returns it without
     * showing it; the caller must call show().
     */
    protected Dialog showDialog(int themeColour, int layoutId, boolean cancelable, boolean cancelableOnOutsideTap) {
        Dialog dialog = new Dialog(this, themeColour);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(li.inflate(layoutId, null, false));
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelableOnOutsideTap);

        return dialog;
    }

    /* Subscription Expired dialog implementation */

    private SubscriptionExpiredDialog mSubscriptionDialog;

    /**
     * With allowContinue only a long toast is shown. Otherwise a blocking
     * SubscriptionExpiredDialog appears, and the mSubscriptionDialog field above stays set until
     * onDialogPositiveClick clears it.
     */
    private void showSubscriptionDialog(final String description, final boolean allowContinue) {

        if (allowContinue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), description, Toast.LENGTH_LONG).show();
                }
            });
        } else {

            // Prevents a second blocking dialog while one is still outstanding.
            if (mSubscriptionDialog != null) {
                return;
            }

            mSubscriptionDialog = new SubscriptionExpiredDialog();
            Bundle args = new Bundle();
            // The dialog fragment receives the description and the continue flag as arguments.
            args.putString("DESCRIPTION", description);
            args.putBoolean("ALLOW_CONTINUE", allowContinue);
            mSubscriptionDialog.setArguments(args);
            mSubscriptionDialog.show(getFragmentManager(), "SubscriptionExpiredDialogMessage");
        }
    }

    /**
     * A null SessionInfo is ignored; only an explicit IsValid of false logs the user out.
     */
    protected void ValidateSession(SessionInfo sessionInfo) {
        if (sessionInfo != null) {
            if (!sessionInfo.IsValid) {
                triggerLogoutProcess(this, true);
            }
        }
    }

    /**
     * Broadcasts a subscription-expired event for an invalid subscription, with throttling.
     * Failures that forbid continuing are broadcast every time. Failures that allow continuing are
     * broadcast only if the last broadcast was more than NoSubscriptionPromptInterval minutes ago:
     * with an interval of 30, a failure 10 minutes after the last prompt is silent. Each broadcast
     * resets the timestamp.
     */
    protected void ValidateSubscription(SubscriptionInfo subscriptionData) {
        boolean showSubscriptionDialog = true;
        if (subscriptionData != null) {
            if (AppSession.getInstance().subscriptionFailedCountTime != null) {
                // minutesBetween counts whole minutes, so 29 minutes 59 seconds counts as 29.
                Minutes m = Minutes.minutesBetween(AppSession.getInstance().subscriptionFailedCountTime, DateTime.now());
                if (m.getMinutes() <= AppConfiguration.NoSubscriptionPromptInterval) {
                    showSubscriptionDialog = false;
                }
            }

            if (!subscriptionData.IsValid) {
                if (!subscriptionData.AllowContinue || showSubscriptionDialog) {
                    Intent subscriptionExpiredIntent = new Intent("subscription-expired-event");
                    subscriptionExpiredIntent.putExtra("CAN_CONTINUE", subscriptionData.AllowContinue);
                    subscriptionExpiredIntent.putExtra("DESCRIPTION", subscriptionData.Description);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(subscriptionExpiredIntent);
                    AppSession.getInstance().subscriptionFailedCountTime = DateTime.now();
                }
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, boolean allowContinue) {
        mSubscriptionDialog = null;

        // wentWrong is false here, so the login intent gets neither NEW_TASK nor the
        // sessionExpired extra.
        if (!allowContinue)
            this.triggerLogoutProcess(this, false);
    }

    /**
     * Makes menu items visible according to the session's permission list. The list comes from the
     * user for customer logins and from the subscriber otherwise. With no valid session the menu
     * is left as inflated.
     */
    public void CheckUserPermissions(Menu menu) {
        /*check user permissions and customise menu*/
        if (!AppSession.getInstance().isValid()) {
            return;
        }

        Subscriber subscriber = AppSession.getInstance().getRefreshedCurrentSubscriber();
        subscriber.features();

        List<mivoro.onsight.models.Menu> accessibleMenuItems = AppSession.getInstance().getCurrentUser().IsCustomerLogin() ?
                AppSession.getInstance().getCurrentUser().getUserAccessibleMenuItems() :
                subscriber.getAccessibleMenuItems();

        for(mivoro.onsight.models.Menu menuItem : accessibleMenuItems) {
            Log.d("Menu", String.format("Processing subscriber menu item %s", menuItem.name));
            // Both spellings of the catalogue entry are accepted.
            if (menuItem.name.equals("Catalogue") || menuItem.name.equals("Catalog")) {
                menu.findItem(R.id.catalogue).setVisible(true);
            }
            // The Accounts entry also reveals Contacts.
            if (menuItem.name.equals("Accounts")) {
                menu.findItem(R.id.accounts).setVisible(true);
                menu.findItem(R.id.contacts).setVisible(true);
            }
            // This test ignores the entry's name, so any non-empty list shows Packs when the
            // subscriber has the feature and package rights.
            if (subscriber.CanAccess(AppFeatures.ProductPacks) && subscriber.HasPackageRights()) {
                menu.findItem(R.id.packs).setVisible(true);
            }
            if (menuItem.name.equals("Orders")) {
                menu.findItem(R.id.order_list).setVisible(true);
            }
            // Customer logins get order lists but not quote lists, except for the subscriber
            // handled below.
            if (menuItem.name.equals("Orders") && !AppSession.getInstance().getCurrentUser().IsCustomerLogin()) {
                menu.findItem(R.id.quote_list).setVisible(true);
            }
            // Reloaded on every loop pass and stored in the field.
            brochureList = OnSightDbRepository.getInstance().brochureListBySubscriber(AppSession.getInstance().subscriberId);
            // Brochures are only shown for one specific subscriber
            if (menuItem.name.equals("Brochures") && brochureList.size() == 0) {
                menu.findItem(R.id.brochure_list).setVisible(false);
            } else if (menuItem.name.equals("Brochures") && (brochureList.size() != 0) && (subscriber.objectId == 32061L)) {
                menu.findItem(R.id.brochure_list).setVisible(true);
            }
            if (menuItem.name.equals("Forms") && subscriber.HasPackageRights()) {
                menu.findItem(R.id.forms).setVisible(true);
            }
            if ((menuItem.name.equals("Activities") || menuItem.name.equals("ScheduledActivities")) && subscriber.HasPackageRights()) {
                menu.findItem(R.id.activities).setVisible(false);
            }
            // Customer logins of this subscriber only see quotes
            if (AppSession.getInstance().getCurrentUser().IsCustomerLogin()) {
                // Applied on every pass for that subscriber id, so the last pass always leaves
                // orders hidden and quotes shown.
                if (subscriber.objectId == 51984L) {
                    menu.findItem(R.id.order_list).setVisible(false);
                    menu.findItem(R.id.quote_list).setVisible(true);
                }
            }
        }
    }

    /**
     * Inflates the menu, applies permissions, then updates the cart badge, animation and save
     * buttons from the shared cart.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);

        // These buttons exist only in some layouts; findViewById returns null elsewhere, hence the
        // null checks below.
        final Button saveDoc=(Button) findViewById(R.id.save_document);
        final  Button saveDraft=(Button) findViewById(R.id.save_draft);

        CheckUserPermissions(menu);

        final ShoppingCart cartData = ShoppingCart.getInstance();
        itemShopping = menu.findItem(R.id.shoppingCart);
        if (itemShopping != null){
            itemShopping.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Quantities line up with getProducts by index. Fees are skipped, and each product
            // adds at most 9,999,999. For example, quantities 5, 2.5 (a fee) and 12,000,000 sum to
            // 5 + 9,999,999 = 10,000,004.
            List<Double> shoppingCartQuantities = cartData.getProductQuantities();
            double quantitySum = 0.0;
            // Each product's contribution to the cart count is capped
            for (int i = 0; i < shoppingCartQuantities.size(); i++) {
                if (!cartData.getProducts().get(i).isFee()){
                    quantitySum = shoppingCartQuantities.get(i) > 9999999.0 ? quantitySum + 9999999.0 :
                            (quantitySum + shoppingCartQuantities.get(i));
                }
            }

            // Whether the cart is empty is judged by totalCount, not by the fee-free sum.
            if (cartData.totalCount()>0) {
                // A whole sum is shown without decimals in both the title and the badge. A
                // fractional sum such as 3.5 sets only the title, to "3.50", and leaves the badge
                // text unchanged.
                if (DecimalToIntConverter.isWholeNumber(quantitySum)) {
                    itemShopping.setTitle(String.format("%.0f", quantitySum));
                    ((TextView)itemShopping.getActionView().findViewById(R.id.cartCount))
                            .setText(String.format("%.0f", quantitySum));

                    // cartTracker is the last whole total seen, and because it is static it
                    // survives moving between activities. A toast appears only when the total has
                    // grown: 3 to 5 shows it and stores 5, while 5 to 4 only stores 4.
                    if (cartTracker < quantitySum) {
                        try {
                            Toast.makeText(this, getText(R.string.ItemsAddedToCart), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.e("Toast Error", "Toast will not display due to Context loss.");
                        }
                        cartTracker = quantitySum;
                    } else if (cartTracker > quantitySum) {
                        cartTracker = quantitySum;
                    }
                } else
                    itemShopping.setTitle(String.format("%.2f", quantitySum));

                // A new drawable is loaded on every menu build, so each rebuild restarts the
                // highlight.
                final TransitionDrawable transition = (TransitionDrawable) getResources().getDrawable(
                        R.drawable.shopping_cart_transition);
                itemShopping.setIcon(transition);



                // Runs the icon highlight forward for 500 ms, waits 500 ms on a background thread,
                // then reverses it; both drawable calls are posted to the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        BaseFragmentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                transition.startTransition(500);
                            }
                        });
                        try {
                            Thread.sleep(500);
                            BaseFragmentActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    transition.reverseTransition(500);
                                }
                            });
                        } catch (InterruptedException e) {
                        }
                    };
                }).start();
                // Subclass hook, called only when the cart is not empty.
                onCartTotalsChanged();
                if (saveDoc!=null)
                saveDoc.setEnabled(true);
                if (saveDraft!=null)
                saveDraft.setEnabled(true);
            }
            else {
                if(saveDoc!=null)
                saveDoc.setEnabled(false);
                if (saveDraft!=null)
                saveDraft.setEnabled(false);
                // An empty cart gets a blank title and disabled save buttons.
                itemShopping.setTitle(" ");
            }
        }



        // The cart item uses a custom action view, and taps on such a view do not reach
        // onOptionsItemSelected, so it needs its own click listener.
        menu.findItem(R.id.shoppingCart).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShoppingCartDialog();
            }
        });

        return true;
    }
    /**
     * Static, shared by every activity; see onCreateOptionsMenu for how it controls the "items
     * added" toast.
     */
    static double cartTracker=0.0;
    /**
     * Empty by default; subclasses override it to react when the menu finds a non-empty cart.
     */
    protected void onCartTotalsChanged(){

    }
    List<Brochure> brochureList;
    /**
     * Set when a row in the account picker is tapped; the picker's dismiss listener reads it.
     */
    SubscriberAccount selectedAccount;
    /**
     * Callback through which showAccountSelectDialog returns the tapped account.
     */
    public interface OnCustomerSelectedListener {
        void OnCustomerSelected(SubscriberAccount subscriberAccount);
    }

    /**
     * Opens a searchable picker of the accounts the current user may see. A tap stores the account
     * in selectedAccount, closes the picker and then calls the listener. Its create button leaves
     * this screen for AccountActivity.
     */
    public void showAccountSelectDialog(final OnCustomerSelectedListener listener){



        subscriberAccounts = OnSightDbRepository.getInstance().getCustomersAccessibleToUser(AppSession.getInstance().getCurrentUser());

        accountsDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.accounts_selector_dialog, null, false);
        accountsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        accountsDialog.setContentView(view);
        accountsDialog.setCancelable(true);
        accountsDialog.setCanceledOnTouchOutside(true);
        ListView accountListView = (ListView) accountsDialog.findViewById(R.id.accountSelectListView);
        accountSelect = new AccountsSelectorViewAdapter(this, subscriberAccounts);
        accountListView.setAdapter(accountSelect);

        accountsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(selectedAccount == null){
                    accountsDialog.dismiss();
                }
            }
        });

        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedAccount = (SubscriberAccount) parent.getItemAtPosition(position);

                accountsDialog.dismiss();

                listener.OnCustomerSelected(selectedAccount);
            }
        });

        EditText searchEditText = (EditText) accountsDialog.findViewById(R.id.searchEditTextView);
        // Every text change re-filters the adapter; the other two callbacks do nothing.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                accountSelect.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        accountListView.requestFocus();
        // Only layout variants that contain a resizeMarker view are stretched to fill the screen.
        // The window attributes are applied after show().
        if(view.findViewById(R.id.resizeMarker) != null) {
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(accountsDialog.getWindow().getAttributes());
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            accountsDialog.show();
            accountsDialog.getWindow().setAttributes(wmlp);
        }else {
            accountsDialog.show();
        }

        ImageButton createCustomerItem = (ImageButton)accountsDialog.findViewById(R.id.createCustomer);

        // Only the exact string "false" counts, and administrators keep the button regardless.
        if (AppSession.getInstance().getRefreshedCurrentSubscriber().canCreateCustomers.equals("false")
                && !AppSession.getInstance().getCurrentUser().getIsAdministrator() ) {
            createCustomerItem.setVisibility(View.INVISIBLE);
        }
        // Opens AccountActivity in mode 0 with isFromDocument set, and finishes this activity.
        createCustomerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AccountActivity.class);
                intent.putExtra("mode", 0);
                intent.putExtra("isFromDocument",true);
                startActivity(intent);
                finish();
            }
        });

    }



    /**
     * A menu item for the screen already open goes to super instead of starting that screen again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.shoppingCart:
                showShoppingCartDialog();
                return true;
            case R.id.settings:
                startSettingsActivity();
                return true;
            case R.id.logout:
                showLogoutDialog();
                return true;
            case R.id.catalogue:
                startCatalogueActivity();
                return true;
            // The up button finishes every screen except HomeActivity, returning to whatever is
            // below it on the stack.
            case android.R.id.home:
                if (this.getClass().equals(HomeActivity.class)){
                    return super.onOptionsItemSelected(item);
                } else {
                    finish();
                    return true;
                }
            case R.id.home_activity:
                if (this.getClass().equals(HomeActivity.class))
                    return super.onOptionsItemSelected(item);
                else {
                    startHomeActivity();
                    return true;
                }
            case R.id.order_list:
                if (this.getClass().equals(OrderListActivity.class))
                    return super.onOptionsItemSelected(item);
                else {
                    // Menu navigation passes false, so the list screen is stacked normally without
                    // clearing history.
                    Boolean clearHistory = false;
                    startOrderListActivity(clearHistory);
                    return true;
                }
            case R.id.quote_list:
                if (this.getClass().equals(QuoteListActivity.class))
                    return super.onOptionsItemSelected(item);
                else {
                    Boolean clearHistory = false;
                    startQuoteListActivity(clearHistory);
                    return true;
                }
            case R.id.packs:
                startPacksActivity();
                return true;
            case R.id.brochure_list:
                if (this.getClass().equals(BrochureActivity.class))
                    return super.onOptionsItemSelected(item);
                else {
                    startBrochureActivity();
                    return true;
                }
            case R.id.accounts:
                if (this.getClass().equals(AccountListActivity.class))
                    return super.onOptionsItemSelected(item);
                else {
                    startAccountsActivity();
                    return true;
                }
            case R.id.contacts:
                if (this.getClass().equals(ContactListActivity.class))
                    return super.onOptionsItemSelected(item);
                else {
                    startContactsActivity();
                    return true;
                }
            case R.id.forms:
                if (this.getClass().equals(FormsListActivity.class))
                    return super.onOptionsItemSelected(item);
                else {
                    startFormsActivity();
                    return true;
                }
            case R.id.activities:
                if (this.getClass().equals(ActivityLandingActivity.class))
                    return super.onOptionsItemSelected(item);
                else {
                    startScheduledActivityActivity();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens settings on top of the current screen with no flags.
     */
    private void startSettingsActivity() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    /**
     * Shows the logout confirmation through the framework fragment manager.
     */
    public void showLogoutDialog() {
        LogoutDialogMessage logoutDialog = new LogoutDialogMessage();
        logoutDialog.show(getFragmentManager(), "LogoutDialogMessage");
    }

    /**
     * CLEAR_TOP returns to an existing HomeActivity on the stack and finishes the screens above
     * it.
     */
    protected void startHomeActivity() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    /**
     * Opens one contact in mode 1, identified by its objectId.
     */
    protected void startContactsActivity(Contact contact) {
        Intent contactIntent = new Intent(this, ContactActivity.class);
        contactIntent.putExtra("mode", 1);
        contactIntent.putExtra("contactId", contact.objectId);
        startActivity(contactIntent);
    }

    protected void startContactsActivity() {
        Intent contactListIntent = new Intent(this, ContactListActivity.class);
        startActivity(contactListIntent);
    }

    /**
     * Clears to the account list in a fresh or existing task and passes the menu id as the
     * MenuItem extra.
     */
    protected void startAccountsActivity(){
        Intent accountListIntent = new Intent(this, AccountListActivity.class);
        accountListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int selectedMenuItem = R.id.accounts;
        accountListIntent.putExtra("MenuItem", selectedMenuItem);
        startActivity(accountListIntent);
    }
    protected void startFormsActivity(){
        Intent formsListIntent = new Intent(this,FormsListActivity.class);
        startActivity(formsListIntent);
    }

    protected void startScheduledActivityActivity(){
        Intent activityListIntent = new Intent(this, ActivityListActivity.class);
        startActivity(activityListIntent);
    }

    /**
     * The catalogue and packs entries open the same CatalogueActivity; only the MenuItem extra
     * differs.
     */
    protected void startCatalogueActivity() {
        Intent catalogueIntent = new Intent(this, CatalogueActivity.class);
        catalogueIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int selectedMenuItem = R.id.catalogue;
        catalogueIntent.putExtra("MenuItem", selectedMenuItem);
        startActivity(catalogueIntent);
    }

    protected void startPacksActivity() {
        Intent catalogueIntent = new Intent(this, CatalogueActivity.class);
        catalogueIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int selectedMenuItem = R.id.packs;
        catalogueIntent.putExtra("MenuItem", selectedMenuItem);
        startActivity(catalogueIntent);
    }

    protected void startBrochureActivity(){
        Intent brochureIntent = new Intent(this, BrochureActivity.class);
        startActivity(brochureIntent);
    }

    /**
     * Only a true clearHistory adds CLEAR_TOP and NEW_TASK; a null Boolean throws when it is
     * unboxed.
     */
    protected void startOrderListActivity(Boolean clearHistory) {
        Intent orderListIntent = new Intent(this, OrderListActivity.class);
        if(clearHistory) { orderListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); }
        startActivity(orderListIntent);
    }

    protected void startQuoteListActivity(Boolean clearHistory) {
        Intent quoteListIntent = new Intent(this, QuoteListActivity.class);
        if(clearHistory) { quoteListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); }
        startActivity(quoteListIntent);
    }

    /**
     * Lists the saved carts of the current subscriber and user. With none saved, a toast is shown
     * and the list gets no adapter; the dialog itself is shown in both cases. The adapter passed
     * in goes to each row's adapter together with this dialog.
     */
    public void showViewShoppingCartsDialog(final ShoppingCartListAdapter adapter) {
        final Dialog dialog = new Dialog(BaseFragmentActivity.this, R.style.CustomDialog);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.view_saved_carts_dialog, null, false);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        List<PersistedCart> persistedCarts = OnSightDbRepository.getInstance()
                .getCartsBySubscriberAndUser(AppSession.getInstance().getCurrentSubscriber(), AppSession.getInstance().getCurrentUser());

        if (persistedCarts.size() < 1) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast,
                    (ViewGroup) findViewById(R.id.custom_toast_layout_id));

            TextView toastTextView = (TextView) layout.findViewById(R.id.toastText);
            toastTextView.setText(getString(R.string.NoSavedCartsAvailable));

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } else {
            ListView lv = (ListView) dialog.findViewById(R.id.dialogListView);
            lv.setAdapter(new ViewCartsListViewAdapter(BaseFragmentActivity.this, persistedCarts, adapter, dialog));
        }

        // resizeMarker variants fill the screen. resizeMarker600 and resizeMarker720 variants wrap
        // their width and get fixed heights of 500 and 700; WindowManager.LayoutParams heights are
        // in pixels.
        if(view.findViewById(R.id.resizeMarker) != null) {
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(dialog.getWindow().getAttributes());
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            dialog.show();
            dialog.getWindow().setAttributes(wmlp);
        } else if(view.findViewById(R.id.resizeMarker600) != null){

            WindowManager.LayoutParams wmlp3 = new WindowManager.LayoutParams();
            wmlp3.copyFrom(dialog.getWindow().getAttributes());
            wmlp3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            wmlp3.height = 500;

            dialog.show();
            dialog.getWindow().setAttributes(wmlp3);
        } else if(view.findViewById(R.id.resizeMarker720) != null){

            WindowManager.LayoutParams wmlp3 = new WindowManager.LayoutParams();
            wmlp3.copyFrom(dialog.getWindow().getAttributes());
            wmlp3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            wmlp3.height = 700;

            dialog.show();
            dialog.getWindow().setAttributes(wmlp3);
        } else {
            dialog.show();
        }
    }

    /**
     * Asks for confirmation before emptying the shared cart. Confirming also blanks the menu title
     * and closes both this dialog and the cart dialog it was opened from.
     */
    protected void showClearCartDialog(final ShoppingCart cartData, final Dialog shoppingcart) {
        final Dialog clearCartDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        clearCartDialog.setContentView(li.inflate(R.layout.clear_cart_dialog, null, false));
        clearCartDialog.setCancelable(true);
        clearCartDialog.setCanceledOnTouchOutside(true);
        clearCartDialog.show();

        final Button cancelButton = (Button) clearCartDialog.findViewById(R.id.clearCartCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCartDialog.dismiss();
            }
        });

        final Button clearButton = (Button) clearCartDialog.findViewById(R.id.clearCartClearButton);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cartData.clearShoppingCart();
                itemShopping.setTitle(" ");
                clearCartDialog.dismiss();
                shoppingcart.dismiss();

            }
        });
    }

    /**
     * Saves the current cart under a name the user types. A blank name gets an error on the field.
     * Otherwise the trimmed name goes through checkCartName, and the cart is saved only if the
     * resulting name does not already exist. After saving, the cart is cleared, the menu title
     * blanked and the cart dialog's list refreshed.
     */
    protected void showSaveShoppingCartDialog(final ShoppingCart cartToSave) {
        final Dialog saveShoppingCartDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        saveShoppingCartDialog.setContentView(li.inflate(R.layout.save_cart_dialog, null, false));
        saveShoppingCartDialog.setCancelable(true);
        saveShoppingCartDialog.setCanceledOnTouchOutside(true);
        saveShoppingCartDialog.show();

        final Button cancelButton = (Button) saveShoppingCartDialog.findViewById(R.id.saveCartCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveShoppingCartDialog.dismiss();
            }
        });

        final Button saveButton = (Button) saveShoppingCartDialog.findViewById(R.id.saveCartSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText cartNameField = (EditText) saveShoppingCartDialog.findViewById(R.id.saveCartName);
                String cartName = cartNameField.getText().toString();
                if (cartName.trim().equals("")) {
                    cartNameField.setError(getString(R.string.errorValidCartRequired));
                } else {
                    cartName = cartName.trim();
                    String cartNameVerified = ShoppingCart.getInstance().checkCartName(cartName,0);
                    if (!ShoppingCart.getInstance().checkIfNameExists(cartNameVerified)) {
                        ShoppingCart.getInstance().saveCart(cartNameVerified);
                        LayoutInflater inflater = getLayoutInflater();
                        View layout = inflater.inflate(R.layout.custom_toast,
                                (ViewGroup) findViewById(R.id.custom_toast_layout_id));

                        TextView toastTextView = (TextView) layout.findViewById(R.id.toastText);
                        // The toast shows the trimmed name as typed, not the name returned by
                        // checkCartName.
                        toastTextView.setText(String.format(getString(R.string.CartSaved), cartName));

                        Toast toast = new Toast(getApplicationContext());
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                        cartToSave.clearShoppingCart();
                        itemShopping.setTitle(" ");
                        // productVariantAdapter comes from the cart dialog, which must have been
                        // opened first.
                        productVariantAdapter.notifyDataSetChanged();
                        saveShoppingCartDialog.dismiss();
                    }
                    else
                        cartNameField.setError(String.format(getString(R.string.CartExists), cartName));
                }
            }
        });
    }

    /**
     * Shows the given notes in a dismissible dialog with an OK button.
     */
    protected void showNoteRecommendDialog(String notes){
        final Dialog noteRecommendDialog = new Dialog(this, R.style.CustomDialog);
        noteRecommendDialog.setTitle(getString(R.string.document_recommended_notes_info));

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogLayout = li.inflate(R.layout.note_recommend_dialog, null, false);
        TextView noteRecommend = (TextView) dialogLayout.findViewById(R.id.note_recommend);
        TextView noteHeader = (TextView) dialogLayout.findViewById(R.id.note_header);

        noteHeader.setText(R.string.document_recommended_notes);
        noteRecommend.setText(notes);
        noteRecommendDialog.setContentView(dialogLayout);

        noteRecommendDialog.setCancelable(true);
        noteRecommendDialog.setCanceledOnTouchOutside(true);
        noteRecommendDialog.show();

        final Button okButton = (Button) noteRecommendDialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteRecommendDialog.dismiss();

            }
        });
    }

    /**
     * Builds and shows the cart dialog. The products and quantities from the shared cart back the
     * sortable list, and the buttons lead to order, quote, clear, save and the saved-carts list.
     * The adapter is stored in productVariantAdapter for the helper dialogs and the drop and
     * remove listeners.
     */
    protected void showShoppingCartDialog() {

        final ShoppingCart cartData = ShoppingCart.getInstance();
        List<Product> products = cartData.getProducts();

        final List<Double> productQuantities = cartData.getProductQuantities();

        shoppingCartDialog = new Dialog(this, R.style.CustomDialog);

        // The dialog is not shown yet, so true is passed to make the title be set anyway.
        setCartDialogTitle(true);

        // The root, if present, only supplies layout params for inflation; the view is not
        // attached to it.
        ViewGroup root = (ViewGroup) findViewById(R.id.resizeMarker);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogLayout = layoutInflater.inflate(R.layout.shopping_cart_dialog, root, false);
        dialogLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        shoppingCartDialog.setContentView(dialogLayout);
        shoppingCartDialog.setCancelable(true);
        shoppingCartDialog.setCanceledOnTouchOutside(true);

        TextView cartHeaderView = (TextView) shoppingCartDialog.findViewById(R.id.cartItemCount);
        // intValue truncates, so a total of 2.5 shows as " (2)".
        cartHeaderView.setText(" ("+cartData.totalCount().intValue()+ ")");

        DragSortListView dragSortListView = (DragSortListView) shoppingCartDialog.findViewById(R.id.shoppingCartList);
        productVariantAdapter = new ShoppingCartListAdapter(this, products, productQuantities);
        dragSortListView.setAdapter(productVariantAdapter);
        dragSortListView.setDropListener(onDrop);
        dragSortListView.setRemoveListener(onRemove);

        // Rows are reordered by long-pressing their drag handle. Removal by gesture is off, so
        // onRemove is not triggered by swiping.
        DragSortController controller = new DragSortController(dragSortListView);
        controller.setDragHandleId(R.id.shoppingCartOrigin);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);


        dragSortListView.setFloatViewManager(controller);
        dragSortListView.setOnTouchListener(controller);
        dragSortListView.setDragEnabled(true);

        final Button cancelButton = (Button) shoppingCartDialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shoppingCartDialog.dismiss();
            }
        });

        final Button confirmOrderButton = (Button) shoppingCartDialog.findViewById(R.id.confirmOrder);
        confirmOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static document type is set before the empty check, so it changes even when
                // nothing is created.
                DocumentCreateActivity.documentType = "Order";
                if (cartData.totalCount() > 0) {
                    shoppingCartDialog.dismiss();
                    // The order button dismisses before creating; the quote button below does
                    // these in the reverse order.
                    createOrderOrQuote();
                } else {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_toast,
                            (ViewGroup) findViewById(R.id.custom_toast_layout_id));

                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                }
            }
        });

        final Button quoteButton = (Button) shoppingCartDialog.findViewById(R.id.createQuote);
        // Customer logins normally cannot create quotes; the block at the end of this method
        // reverses that for one subscriber.
        if (AppSession.getInstance().getCurrentUser().IsCustomerLogin()) {
            quoteButton.setVisibility(View.GONE);
        }

        quoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocumentCreateActivity.documentType = "Quote";
                if (cartData.totalCount() > 0) {
                    createOrderOrQuote();
                    shoppingCartDialog.dismiss();
                } else {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_toast,
                            (ViewGroup) findViewById(R.id.custom_toast_layout_id));

                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                }
            }
        });


        final Button clearButton = (Button) shoppingCartDialog.findViewById(R.id.clear_cart);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cartData.getProducts().size() < 1) {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_toast,
                            (ViewGroup) findViewById(R.id.custom_toast_layout_id));

                    TextView toastTextView = (TextView) layout.findViewById(R.id.toastText);
                    toastTextView.setText(getString(R.string.NoItemsInCartToClear));

                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                } else {
                    // The menu is refreshed as soon as the confirmation opens, before the user
                    // decides.
                    showClearCartDialog(cartData, shoppingCartDialog);
                    invalidateOptionsMenu();
                }
            }
        });

        final Button saveButton = (Button) shoppingCartDialog.findViewById(R.id.saveCart);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cartData.getProducts().size() < 1) {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_toast,
                            (ViewGroup) findViewById(R.id.custom_toast_layout_id));

                    TextView toastTextView = (TextView) layout.findViewById(R.id.toastText);
                    toastTextView.setText(getString(R.string.NoItemsInCartToSave));

                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                } else {
                    showSaveShoppingCartDialog(cartData);
                }
            }
        });

        final Button viewCartButton = (Button) shoppingCartDialog.findViewById(R.id.viewCarts);
        viewCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showViewShoppingCartsDialog(productVariantAdapter);
            }
        });

        // resizeMarker and resizeMarker600 variants both fill the screen; resizeMarker720 wraps
        // its width and is 700 pixels tall.
        if(dialogLayout.findViewById(R.id.resizeMarker) != null) {
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(shoppingCartDialog.getWindow().getAttributes());
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            shoppingCartDialog.show();
            shoppingCartDialog.getWindow().setAttributes(wmlp);

        } else if(dialogLayout.findViewById(R.id.resizeMarker600) != null){

            WindowManager.LayoutParams wmlp2 = new WindowManager.LayoutParams();
            wmlp2.copyFrom(shoppingCartDialog.getWindow().getAttributes());
            wmlp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp2.height = ViewGroup.LayoutParams.MATCH_PARENT;

            shoppingCartDialog.show();
            shoppingCartDialog.getWindow().setAttributes(wmlp2);

        } else if(dialogLayout.findViewById(R.id.resizeMarker720) != null) {

            WindowManager.LayoutParams wmlp3 = new WindowManager.LayoutParams();
            wmlp3.copyFrom(shoppingCartDialog.getWindow().getAttributes());
            wmlp3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            wmlp3.height = 700;

            shoppingCartDialog.show();
            shoppingCartDialog.getWindow().setAttributes(wmlp3);
        } else {
            shoppingCartDialog.show();
        }

        // An empty cart still opens the dialog; the toast only adds a notice.
        if (products.size() < 1) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast,
                    (ViewGroup) findViewById(R.id.custom_toast_layout_id));

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }

        XAppTrackLogger.getInstance().logEvent("products.cart.view", "");
        User currentUser = AppSession.getInstance().getCurrentUser();
        // Customer logins of this subscriber can only create quotes
        if(currentUser.IsCustomerLogin()){
            // The check uses the user's subscriberId, where CheckUserPermissions uses the
            // refreshed subscriber's objectId.
            if(currentUser.subscriberId == 51984L){
                quoteButton.setVisibility(View.VISIBLE);
                confirmOrderButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the title from the cart total, either when the dialog is showing or when it is new.
     * shoppingCartDialog must not be null. If formatting throws ArithmeticException, the title is
     * built by string concatenation instead.
     */
    public void setCartDialogTitle(boolean dialogNew) {
        if (shoppingCartDialog.isShowing() || dialogNew) {
            ShoppingCart cartData = ShoppingCart.getInstance();
            try {
                shoppingCartDialog.setTitle(String.format(getString(R.string.CartDialogHeader), cartData.totalCount()));
            } catch (ArithmeticException e) {
                shoppingCartDialog.setTitle("Shopping Cart " + cartData.totalCount());
            }
        }
    }

    /**
     * Builds one flat product list and a list of headers whose sectionCount values add up to its
     * length. The sections are the item itself, its alternatives, then each category's replaceable
     * items without the item. For example, with 2 alternatives, a category of 3 that includes the
     * item and an empty category, the list holds 1 + 2 + 2 = 5 products and the headers hold [1,
     * 2, 2].
     */
    public void showReplaceCartItemDialog(Product product) {
        final Dialog replaceItemDialog = new Dialog(this, R.style.CustomDialog);
        replaceItemDialog.setTitle(getString(R.string.ReplaceItem));
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        replaceItemDialog.setContentView(li.inflate(R.layout.replace_cart_item_dialog, null, false));
        replaceItemDialog.setCancelable(true);
        replaceItemDialog.setCanceledOnTouchOutside(true);
        // A new cache per dialog, so images from earlier dialogs are not kept.
        initialiseImageCache();

        List<Product> filteredProducts = new ArrayList<>();

        filteredProducts.add(product);

        List<ProductCategory> productCategories;

        // A pack looks for replacements among pack categories; anything else looks among product
        // categories.
        productCategories = getCategories(product.isPack()); //  cater for possible product packs

        // create the headers for each category of grouped products
        List<ReplaceItemCategoryHeader> replaceItemCategoryHeaders = new ArrayList<>();
        // The first section always holds only the item being replaced.
        ReplaceItemCategoryHeader replaceItemCategoryHeader = new ReplaceItemCategoryHeader();
        replaceItemCategoryHeader.productCategory = getString(R.string.ItemToBeReplaced);
        replaceItemCategoryHeader.sectionCount = 1;
        replaceItemCategoryHeaders.add(replaceItemCategoryHeader);

        // get any alternative products
        List<Product> alternativeReplacableItems = availableToCurrentCustomer(product.getAlternatives());
        // Alternatives get a section only when the current customer may buy at least one.
        int alternativesCount = alternativeReplacableItems.size();
        if (alternativesCount > 0) {
            filteredProducts.addAll(alternativeReplacableItems);
            ReplaceItemCategoryHeader alternativeItemsHeader = new ReplaceItemCategoryHeader();
            alternativeItemsHeader.productCategory = getString(R.string.ReplaceWithAlternativeProducts);
            alternativeItemsHeader.sectionCount = alternativesCount;
            replaceItemCategoryHeaders.add(alternativeItemsHeader);
        }

        for (ProductCategory category : productCategories) {
                List<Product> replaceableItems = availableToCurrentCustomer(category.getReplaceableItems());
                // remove(Object) drops one occurrence of the item; products that also appear among
                // the alternatives are not removed.
                if (replaceableItems.contains(product)) {
                    replaceableItems.remove(product);  // remove duplicate products
                }
                int categoryItemsSize = replaceableItems.size();
                if (categoryItemsSize > 0) {
                    filteredProducts.addAll(replaceableItems);
                    ReplaceItemCategoryHeader categoryHeader = new ReplaceItemCategoryHeader();
                    categoryHeader.productCategory = category.name;
                    categoryHeader.sectionCount = categoryItemsSize;
                    replaceItemCategoryHeaders.add(categoryHeader);
                }
            }

        ReplaceProductListViewAdapter productsAdapter = new ReplaceProductListViewAdapter(this, filteredProducts, imageCache, replaceItemCategoryHeaders, product, productVariantAdapter, replaceItemDialog);
        GridView gridView = (GridView) replaceItemDialog.findViewById(R.id.replaceItemGridView);
        gridView.setAdapter(productsAdapter);

        replaceItemDialog.show();
    }

    /**
     * With a customer selected, a section is narrowed to what that account may buy before it is
     * counted for its header.
     */
    private List<Product> availableToCurrentCustomer(List<Product> products) {
        // Without a current customer the list comes back unfiltered.
        if (!AppSession.getInstance().hasCurrentCustomer()) {
            return products;
        }
        return OnSightDbRepository.getInstance().filterProductsByAccountAvailability(products,
                AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
    }

    /**
     * Fee picker with two lists. selectFeeListView shows all of the subscriber's fees. Submitting
     * a search hides it and shows productListView with results, narrowed by the filter spinner.
     * Closing the search view switches back. Each adapter gets the document's cart adapter.
     */
    public void showSelectFeeDialog(final DocShoppingCartAdapter orderShoppingCart) {

        final String[] searchTerm = new String[1];
        final Dialog selectFeesDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.select_fees_dialog, null, false);
        selectFeesDialog.setContentView(layout);
        selectFeesDialog.setCancelable(true);
        selectFeesDialog.setCanceledOnTouchOutside(true);
        selectFeesDialog.setTitle(getText(R.string.SelectFee));

        final DragSortListView selectFeeListView = (DragSortListView) selectFeesDialog.findViewById(R.id.selectFeesList);
        final DragSortListView productListView = (DragSortListView) selectFeesDialog.findViewById(R.id.productSearchResultsGridView);

        selectFeeListView.setVisibility(View.VISIBLE);
        productListView.setVisibility(View.GONE);

        List<Product> productFees = OnSightDbRepository.getInstance().feeListBySubscriber(AppSession.getInstance().subscriberId);
        selectFeesListAdapter = new SelectFeesListAdapter(this, productFees, orderShoppingCart, true);
        selectFeeListView.setAdapter(selectFeesListAdapter);
        selectFeeListView.setDropListener(onDrop);
        selectFeeListView.setRemoveListener(onRemove);

        DragSortController controller = new DragSortController(selectFeeListView);
        controller.setDragHandleId(R.id.selectFeesOrigin);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);

        selectFeeListView.setFloatViewManager(controller);
        selectFeeListView.setOnTouchListener(controller);
        // Rows here are not draggable, although the drag controller is attached.
        selectFeeListView.setDragEnabled(false);

        final NDSpinner filterBy = (NDSpinner) selectFeesDialog.findViewById(R.id.product_search_filter_by);
        final RelativeLayout filterBar = (RelativeLayout) selectFeesDialog.findViewById(R.id.product_search_filter_bar);
        top_results_view = (TextView) selectFeesDialog.findViewById(R.id.top_results);

        filterBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions map to the match flags in getFilteredProductList. The result
                // replaces the search result adapter.
                List<Product> filtered = getFilteredProductList(searchedProducts, position);

                selectFeesListAdapter = new SelectFeesListAdapter(context, filtered, orderShoppingCart, false);
                productListView.setAdapter(selectFeesListAdapter);

                // Position id 0 shows the plain header; other ids add ": " and the selected label.
                top_results_view.setText(getString(R.string.topResults) +
                        (filterBy.getSelectedItemId() != 0?(": " + filterBy.getSelectedItem()):""));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Search view
        SearchView productSearchView = (SearchView) selectFeesDialog.findViewById(R.id.product_search_view);
        productSearchView.setQueryHint("Search all fees");

        productSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // An empty query returns false and leaves the default handling to SearchView.
                if (query.length() == 0) {
                    return false;
                }
                searchTerm[0] = query;
                // Searches fees only: category 0 and type "fee".
                searchedProducts = OnSightDbRepository.getInstance().productListBySubscriberCategoryIdSearchTerm(
                        AppSession.getInstance().subscriberId, 0L, query, "fee");


                // The spinner's current filter applies to fresh results too.
                List<Product> filtered =  getFilteredProductList(searchedProducts, (int)filterBy.getSelectedItemId());

                selectFeesListAdapter = new SelectFeesListAdapter(context, filtered, orderShoppingCart, false);

                selectFeeListView.setVisibility(View.GONE);
                productListView.setAdapter(selectFeesListAdapter);
                productListView.setVisibility(View.VISIBLE);
                filterBar.setVisibility(View.VISIBLE);

                // A new search discards any pending custom field choice.
                customFieldSelection = null;

                selectFeesDialog.setTitle(R.string.search_results);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

        });
        productSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                selectFeeListView.setVisibility(View.VISIBLE);
                productListView.setVisibility(View.GONE);
                filterBar.setVisibility(View.GONE);

                selectFeesDialog.setTitle(getText(R.string.SelectFee));
                // Returning false lets SearchView run its normal close handling after the lists
                // are switched back.
                return false;
            }
        });

        final Button closeFees = (Button) selectFeesDialog.findViewById(R.id.closeFees);
        closeFees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFeesDialog.dismiss();
            }
        });

        if(layout.findViewById(R.id.resizeMarker) != null) {
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(selectFeesDialog.getWindow().getAttributes());
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            selectFeesDialog.show();
            selectFeesDialog.getWindow().setAttributes(wmlp);
        } else if(layout.findViewById(R.id.resizeMarker600) != null){

            WindowManager.LayoutParams wmlp3 = new WindowManager.LayoutParams();
            wmlp3.copyFrom(selectFeesDialog.getWindow().getAttributes());
            wmlp3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            wmlp3.height = 500;

            selectFeesDialog.show();
            selectFeesDialog.getWindow().setAttributes(wmlp3);
        } else if(layout.findViewById(R.id.resizeMarker720) != null) {

            WindowManager.LayoutParams wmlp3 = new WindowManager.LayoutParams();
            wmlp3.copyFrom(selectFeesDialog.getWindow().getAttributes());
            wmlp3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            wmlp3.height = 700;

            selectFeesDialog.show();
            selectFeesDialog.getWindow().setAttributes(wmlp3);
        } else {
            selectFeesDialog.show();
        }
        XAppTrackLogger.getInstance().logEvent("order.fees.view", "");
    }

    /**
     * Loads pack or product categories for the subscriber and keeps only those with at least one
     * product. The list returned by the repository is cleared and refilled with the kept
     * categories, then returned.
     */
    private List<ProductCategory> getCategories(boolean packs) {
        List<ProductCategory> productCategories;

        if(packs) {
            productCategories = OnSightDbRepository.getInstance().getPackCategoriesBySubscriber(AppSession.getInstance().subscriberId);
        }else {
            productCategories = OnSightDbRepository.getInstance().getProductCategoriesBySubscriber(AppSession.getInstance().subscriberId);
        }
        ProductCategory category;
        List<ProductCategory> updatedProductCategories = new ArrayList<>();

        int productCategoriesSize = productCategories.size();
        for (int i = 0; i < productCategoriesSize; i++) {  // filter out categories with no products
            category = productCategories.get(i);
            if (OnSightDbRepository.getInstance().hasProducts(category.objectId)) {
                updatedProductCategories.add(category);
            }
        }
        productCategories.clear();
        productCategories.addAll(updatedProductCategories);

        return productCategories;
    }

    /**
     * With a current customer the document screen opens directly. Otherwise the account picker
     * opens, and the tapped account becomes the session customer only when
     * ResetCustomerModeOnNewCustomerSelection is set.
     */
    public void createOrderOrQuote(){
        if (AppSession.getInstance().hasCurrentCustomer()) {
            startDocumentActivity(AppSession.getInstance().getCurrentAccount());
        } else {
            showAccountSelectDialog(new OnCustomerSelectedListener() {
                @Override
                public void OnCustomerSelected(SubscriberAccount subscriberAccount) {

                    if (AppConfiguration.ResetCustomerModeOnNewCustomerSelection) {
                        AppSession.getInstance().setCurrentCustomer(subscriberAccount);
                    }
                    startDocumentActivity(subscriberAccount);
                }
            });

        }
    }

    /**
     * Opens DocumentCreateActivity for the account with resetDocument true; the account's uniqueId
     * goes in as accountId and its id as id.
     */
    protected void startDocumentActivity(SubscriberAccount subscriberAccount){
        Intent documentIntent = new Intent(this, DocumentCreateActivity.class);
        documentIntent.putExtra("accountId", subscriberAccount.uniqueId);
        documentIntent.putExtra("id", subscriberAccount.id);
        documentIntent.putExtra("resetDocument", true);
        startActivity(documentIntent);
    }

    /**
     * Static so receivers and other classes can log out with any Context. The stored user
     * settings, the cart and the session are all cleared before login opens. With wentWrong the
     * intent gets NEW_TASK, which a non-activity context needs to start an activity, and the
     * sessionExpired extra. Without it, the caller's context must be an activity.
     */
    public static void triggerLogoutProcess(Context context, boolean wentWrong){
        SharedPreferences userSettings = context.getSharedPreferences(context.getString(R.string.user_file_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.clear();
        // apply() writes to disk asynchronously; the in-memory preferences are already empty when
        // it returns.
        editor.apply();

        ShoppingCart.getInstance().clearShoppingCart();

        AppSession.getInstance().logOut();


        AppRestart.getInstance().backCatalogue = false;

        Intent intent = new Intent(context.getApplicationContext(), LoginActivity.class);
        // CLEAR_TOP finishes the screens above an existing login instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(wentWrong){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("sessionExpired", true);
        }
        context.startActivity(intent);
    }

    /**
     * Memory callback registered in onCreate. It serves only to re-arm the update prompt.
     */
    private class ComponentCallback implements ComponentCallbacks2 {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        /**
         * Passes TRIM_MEMORY_COMPLETE, which onTrimMemory does not test for, so low memory leaves
         * the flag unchanged.
         */
        @Override
        public void onLowMemory() {
            onTrimMemory(TRIM_MEMORY_COMPLETE);
        }

        /**
         * Only the background and UI-hidden levels reset the flag, so the next start of login or
         * home checks the version again.
         */
        @Override
        public void onTrimMemory(int level) {
            if(level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_UI_HIDDEN){
                hasShownUpdateMessage = false;
            }
        }
    }

    /**
     * Returns the search results narrowed to one match flag chosen by spinner position: 1 name, 2
     * description, 3 SKU, 4 barcode, 5 product code, 6 price, 7 category, 8 custom field. Position
     * 0 returns the same list instance unfiltered, a null input returns null, and other positions
     * return an empty list. The loops read the searchedProducts field; the callers here pass that
     * same field.
     */
    private List<Product> getFilteredProductList(List<Product> _filterData, int _position){

        if(_filterData == null){
            return null;
        }

        List<Product> list = new ArrayList<>();

        switch(_position){
            case 8:
                // Position 8 filters only when a custom field is chosen or the custom field dialog
                // is open; otherwise it returns an empty list. The choice is cleared after use, so
                // the next pass needs a new one.
                if(customFieldSelection != null || (customFieldsDialog!=null && customFieldsDialog.isShowing())) {
                    for (Product p : searchedProducts) {
                        if (p.customFieldMatch && p.isCustomFieldMatch(customFieldSelection, searchQuery)) {
                            list.add(p);
                        }
                    }
                    top_results_view.setText(String.format(getString(R.string.TopResultsOther), customFieldSelection));
                    customFieldSelection = null;
                }
                break;
            case 7:
                 for (Product p : searchedProducts) {
                     if (p.categoryMatch) {
                         list.add(p);
                     }
                 }
                break;
            case 6:
                 for (Product p : searchedProducts) {
                     if (p.priceMatch) {
                         list.add(p);
                     }
                 }
                break;
            case 5:
                 for (Product p : searchedProducts) {
                     if (p.productCodeMatch) {
                         list.add(p);
                     }
                 }
                break;
            case 4:
                 for (Product p : searchedProducts) {
                     if (p.barcodeMatch) {
                         list.add(p);
                     }
                 }
                break;
            case 3:
                 for (Product p : searchedProducts) {
                     if (p.skuMatch) {
                         list.add(p);
                     }
                 }
                break;
            case 2:
                 for (Product p : searchedProducts) {
                     if (p.descriptionMatch) {
                         list.add(p);
                     }
                 }
                break;
            case 1:
                 for (Product p : searchedProducts) {
                     if (p.nameMatch) {
                         list.add(p);
                     }
                 }
                break;
            case 0:
                list = searchedProducts;
                break;
        }
    return list;
    }

    /**
     * Handles a row dropped from index "from" to index "to" in the cart list, posted to the UI
     * thread.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(final int from, final int to) {
            BaseFragmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dropping a row where it started changes nothing. Otherwise the row moves
                    // together with its quantity, note and discount.
                    if (from != to) {

                        // The product, quantity, note and discount lists move in step so their
                        // indexes stay aligned. Moving from 0 to 2 in [A, B, C] gives [B, C, A] in
                        // each list, because remove then add at "to" acts on the shortened list
                        // the same way as adapter remove then insert.
                        Product product = (Product) productVariantAdapter.getItem(from);
                        double quantity = productVariantAdapter.productQuantities.get(from);
                        productVariantAdapter.remove(from);
                        productVariantAdapter.insert(product, quantity, to);
                        List<String> notes = ShoppingCart.getInstance().getProductNotes();
                        notes.add(to, notes.remove(from));
                        List<Double> discounts = ShoppingCart.getInstance().getProductDiscountPercentages();
                        discounts.add(to, discounts.remove(from));
                        productVariantAdapter.notifyDataSetChanged();

                    }
                }
            });
        }
    };

    /**
     * Removes a row from the cart adapter only; both lists here disable removal in their
     * controllers.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            productVariantAdapter.remove(which);
        }
    };
}

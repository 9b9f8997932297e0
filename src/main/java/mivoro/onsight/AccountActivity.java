/*
 * Hosts one account screen, showing the create, view or edit fragment chosen by the intent's
 * "mode" extra, and performs the account and contact saves those fragments ask for. Each save
 * writes to OnSightDbRepository first. When the session subscriber is not
 * AppConfiguration.DemoSubscriberId and the internet is on, it then publishes through
 * WebApiSynchronizationService, and it adds a sync queue entry when that upload is skipped or
 * fails. Saves run on a worker thread that hands dialog text, toasts and fragment swaps back to
 * the UI thread with runOnUiThread, reloading the shared currentAccount field from the database
 * along the way. Deletion goes through a confirmation dialog whose listener callback marks records
 * deleted, and an order history dialog groups past orders under per-day headers.
 */
package mivoro.onsight;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.AccountCreateModel;
import mivoro.onsight.models.AccountModelLight;
import mivoro.onsight.models.ContactCreateModel;
import mivoro.onsight.models.ContactModelLight;
import mivoro.onsight.models.OrderHistory;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.models.TestHeader;
import mivoro.onsight.models.WebApiCallResult;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.WebApiSynchronizationService;
import mivoro.onsight.services.XAppTrackLogger;

/**
 * The activity is its own ConfirmDeleteAccountListener, so the dialog opened by deleteAccount
 * reports the user's confirmation back through onDeleteAccount on this same instance.
 */
public class AccountActivity extends BaseFragmentActivity implements ConfirmDeleteAccountDialogMessage.ConfirmDeleteAccountListener {

    /**
     * The record the fragments and the delete callback act on; it is reassigned by onCreate,
     * onResumeFragments, deleteAccount, editAccount, preparePhotoUpload and every save path, and
     * the saves write it from their worker threads as well as from the UI thread.
     */
    public SubscriberAccount currentAccount;
    /**
     * Stays null until some path here creates a view fragment; saveExistingAccountWithNewContact
     * and the failure handlers test it for null to choose between refreshing the existing one and
     * doing nothing or adding a new one.
     */
    AccountViewFragment viewFragment;
    AccountsEditFragment editFragment;
    AccountCreateFragment createFragment;
    /**
     * Adapter, grid and order list are rebuilt on every viewAccountOrderHistory call; the list
     * held here is the same instance handed to the adapter together with its computed headers.
     */
    OrderHistoryAdapter orderHistoryAdapter;
    GridView orderHistoryListView;
    List<OrderHistory> orderHistoryProductsList;
    /**
     * Set to this activity in onCreate so anonymous runnables and click listeners can build toasts
     * and dialogs and cast back to AccountActivity.
     */
    Context context;
    /**
     * A single progress dialog reused by every save; between the account and contact phases it is
     * dismissed, given a new message and shown again rather than replaced.
     */
    private ProgressDialog saveDialog;
    private Fragment currentlyShown;
    Button details;
    /**
     * Read from the "isFromDocument" extra; when true, a new account saved without a contact opens
     * the document screen for that account and this activity finishes instead of showing the view
     * fragment.
     */
    boolean createOnTheFlyMode;
    /**
     * Holds the path returned by the most recent Utility.CopyImageToLocalPath call, which is then
     * stored as the account's image name.
     */
    String imageCopyPathValue;

    /**
     * Acts on whatever currentAccount deleteAccount stored before showing the dialog. Contacts are
     * marked first because markAccountContactAsDeleted returns their ids, and those ids are needed
     * to queue one "Delete" request per contact; the account's own request is queued last. A null
     * id array skips the contact requests but still marks and queues the account.
     */
    @Override
    public void onDeleteAccount(DialogFragment dialog) {
        String dtString;

        // Formatting the time once means every queue entry written by this delete carries the same
        // timestamp in both of its date arguments.
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);

        Date now = new Date();
        dtString = dateFormat.format(now);

        //mark account contacts as deleted
        long[] contactIds = OnSightDbRepository.getInstance().markAccountContactAsDeleted(currentAccount.objectId);

        //mark account as deleted
        OnSightDbRepository.getInstance().markAccountAsDeleted(currentAccount.id);

        //queue up sync requests
        if (contactIds != null){
            for (long contactId: contactIds) {//contact delete requests
                OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(contactId, "Delete", 3, SyncRecordType.Contact.getValue(), dtString, dtString);
            }
        }

        // The account's request is keyed by its local id, whereas the contact lookup above was
        // made with the account's objectId.
        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(currentAccount.id, "Delete", 3, SyncRecordType.SubscriberAccount.getValue(), dtString, dtString);
    }

    /**
     * Adds exactly one fragment to R.id.fragment_container according to "mode"; view and edit
     * modes load currentAccount before the fragment is added, so the fragment finds the record
     * when it starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the framework restores no earlier
        // fragments, so after a recreation the container holds only the fragment added below, not
        // a restored copy as well.
        super.onCreate(null);
        this.context = this;
        this.saveDialog = new ProgressDialog(this);

        // Window features must be requested before setContentView installs content, or the
        // platform throws, so this call has to stay ahead of the layout.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_account);

        // getActionBar depends on the action bar feature requested above; without it the call
        // returns null and this line fails.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The extras bundle is used without a null check, so callers must start this activity with
        // extras; Bundle.getInt returns 0 for a missing "mode", which lands on the create screen.
        Bundle extras = getIntent().getExtras();
        int mode = extras.getInt("mode");
        // Bundle.getBoolean defaults to false, so a missing "isFromDocument" extra leaves
        // on-the-fly document mode off.
        createOnTheFlyMode = extras.getBoolean("isFromDocument");

        // mode: 0 = create, 1 = view, 2 = edit
        if (mode == 0) {
            createFragment = new AccountCreateFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, createFragment).commit();
        } else if (mode == 1) {
            String accountId = getIntent().getStringExtra("accountId");
            // The "accountId" extra is the account's unique id string, which getCustomerByUniqueId
            // resolves to the stored record.
            currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(accountId);

            viewFragment = new AccountViewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, viewFragment).commit();
        } else if (mode == 2) {
            String accountId = getIntent().getStringExtra("accountId");
            currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(accountId);

            editFragment = new AccountsEditFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, editFragment).commit();
        }

    }

    /**
     * Runs each time the fragments resume and logs one tracking event per mode, using the
     * account's objectId as the event value. View mode reloads the account only when it is
     * missing, while edit mode reloads it on every resume, so the edit screen reads the stored
     * record rather than any earlier in-memory copy.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Bundle extras = getIntent().getExtras();
        int mode = extras.getInt("mode");

        if (mode == 0) {
            XAppTrackLogger.getInstance().logEvent("customers.create", "");
        }else if(mode == 1){
            if (currentAccount == null) {
                String accountId = getIntent().getStringExtra("accountId");
                currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(accountId);
            }
            // If the lookup above finds no record, currentAccount stays null and this dereference
            // throws.
            XAppTrackLogger.getInstance().logEvent("customers.view", String.valueOf(currentAccount.objectId));
        }else if (mode == 2) {
            String accountId = getIntent().getStringExtra("accountId");
            currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(accountId);
            XAppTrackLogger.getInstance().logEvent("customers.edit", String.valueOf(currentAccount.objectId));
        }

        // Stays true only between resume and pause; onPause clears it, so other code can test
        // whether the account screen is in front.
        AppRestart.getInstance().accountVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        AppRestart.getInstance().accountVisible = false;
    }

    /**
     * Deletes nothing by itself: it only stores the target account and opens the confirmation
     * dialog, and the actual marking and queueing happen in onDeleteAccount if the user confirms.
     */
    public void deleteAccount(SubscriberAccount currentAccount) {
        this.currentAccount = currentAccount;

        //open user prompt
        ConfirmDeleteAccountDialogMessage dialog = new ConfirmDeleteAccountDialogMessage();
        // The platform getFragmentManager is used here because the confirmation dialog is an
        // android.app.DialogFragment, not a support-library fragment.
        dialog.show(getFragmentManager(), "ConfirmDeleteAccountDialogMessage");
    }

    /**
     * Swaps the container's fragment for a fresh edit fragment and logs the edit event. The
     * transaction goes on the back stack, which is why the save paths call popBackStackImmediate
     * to return to the fragment that was showing before.
     */
    public void editAccount(final SubscriberAccount account) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                XAppTrackLogger.getInstance().logEvent("customers.edit", String.valueOf(account.objectId));

                editFragment = new AccountsEditFragment();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, editFragment);
                // A null back-stack name means the entry is popped simply as the top one; the save
                // paths and failure handlers rely on that single entry being there.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        thread.start();

        // The edit fragment reads currentAccount, so it is pointed at the account passed in.
        currentAccount = account;
    }

    /**
     * Scopes the history to both the account's uniqueId and the logged-in subscriber from
     * AppSession, so one account id under another subscriber returns none of these orders.
     */
    public List<OrderHistory> getOrderHistoryProductsList(SubscriberAccount account) {

        long currentSubscriber = AppSession.getInstance().subscriberId;
        List<OrderHistory> accountHistory = null;

        accountHistory = OnSightDbRepository.getInstance().getOrderHistoryByAccount(account.uniqueId, currentSubscriber);

        return accountHistory;
    }

    /**
     * Opens a cancelable dialog listing the account's past orders in a grid with per-day headers,
     * sizes it by which resize marker the inflated layout contains, and wires its details button
     * to close it.
     */
    public void viewAccountOrderHistory(SubscriberAccount account) {

        final Dialog accountsOrderHistoryDialog = new Dialog(context, R.style.CustomDialog);

        orderHistoryProductsList = getOrderHistoryProductsList(account);

        accountsOrderHistoryDialog.setTitle(getString(R.string.order_history));

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.order_history_dialog, null, false);

        accountsOrderHistoryDialog.setContentView(view);

        accountsOrderHistoryDialog.setCancelable(true);

        accountsOrderHistoryDialog.setCanceledOnTouchOutside(true);

        orderHistoryListView = (GridView) accountsOrderHistoryDialog.findViewById(R.id.orderHistoryList);

        // The headers are computed from the same list, in the same order, that the adapter
        // receives, so each header's sectionCount lines up with consecutive rows of that list.
        List<TestHeader> orderHistoryAdapterList = getOrderHistoryAdapterList(orderHistoryProductsList);

        orderHistoryAdapter = new OrderHistoryAdapter(context, orderHistoryProductsList, orderHistoryAdapterList);
        orderHistoryListView.setAdapter(orderHistoryAdapter);
        orderHistoryListView.requestFocus();

        // The dialog height is the screen height minus twice the action bar height; for a 1920 px
        // tall screen and a 168 px action bar that is 1920 - 336 = 1584 px.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int maximumDialogHeight = 0;

        display.getSize(size);

        TypedValue tv = new TypedValue();

        // If the theme has no actionBarSize attribute the bar height stays 0, and the dialog may
        // use the full screen height.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            maximumDialogHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        maximumDialogHeight = size.y - (maximumDialogHeight * 2);

        // Which marker view exists depends on the layout resource variant picked for the device,
        // so the marker decides between a full-width, height-capped dialog and the default size.
        if (view.findViewById(R.id.resizeMarker) != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();

            params.copyFrom(accountsOrderHistoryDialog.getWindow().getAttributes());
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = maximumDialogHeight;
            // The dialog is shown before the new attributes are applied to its window, and both
            // resized branches keep that order.
            accountsOrderHistoryDialog.show();
            accountsOrderHistoryDialog.getWindow().setAttributes(params);
        } else if (view.findViewById(R.id.resizeMarker600) != null || view.findViewById(R.id.resizeMarker720) != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();

            params.copyFrom(accountsOrderHistoryDialog.getWindow().getAttributes());
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = maximumDialogHeight;
            accountsOrderHistoryDialog.show();
            accountsOrderHistoryDialog.getWindow().setAttributes(params);
        } else if (view.findViewById(R.id.resizeMarker600) == null && view.findViewById(R.id.resizeMarker720) == null) {
            if (view.findViewById(R.id.resizeMarker600) == null && view.findViewById(R.id.resizeMarker720) == null) {
                // Without any resize marker the dialog is shown at the size its layout and theme
                // give it.
                accountsOrderHistoryDialog.show();
            } else {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();

                params.copyFrom(accountsOrderHistoryDialog.getWindow().getAttributes());
                params.copyFrom(accountsOrderHistoryDialog.getWindow().getAttributes());
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = maximumDialogHeight;
                accountsOrderHistoryDialog.show();
                accountsOrderHistoryDialog.getWindow().setAttributes(params);
            }
        }

        // Clicking the accountDetails button closes the history dialog and rebuilds the activity's
        // options menu.
        details = (Button)accountsOrderHistoryDialog.findViewById(R.id.accountDetails);

        details.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                accountsOrderHistoryDialog.dismiss();
                ((AccountActivity)context).invalidateOptionsMenu();
            }
        });
    }

    /**
     * Turns the order list into section headers, one per run of consecutive orders whose creation
     * time formats to the same PreferredMonthDayFormat string, with sectionCount holding the run
     * length. Orders formatting to A, A, B, A give headers A(2), B(1), A(1), because only the
     * previous header is compared. An empty list returns an empty list.
     */
    public List<TestHeader> getOrderHistoryAdapterList(List<OrderHistory> list) {

        Iterator<OrderHistory> iterator = list.iterator();

        OrderHistory order = null;
        List<TestHeader> items = new ArrayList<>();

        if (iterator.hasNext()) {
            order = iterator.next();
            int item = 0;
            TestHeader testHeader = new TestHeader();
            // Only the first "T" becomes a space, so a timestamp that uses "T" between its date
            // and time parts can match the space-separated PreferredDateFormat pattern.
            String createdAtDate = order.createdAt.replaceFirst("T", " ");
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);

            // On a parse failure the calendar keeps the current time, so that order is grouped
            // under today's month-day header.
            try {
                Date date = simpleDateFormat.parse(createdAtDate);
                calendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String currentDate = new SimpleDateFormat(AppConfiguration.PreferredMonthDayFormat).format(calendar.getTime());

            // The first header is added only when the first order's createdAt is non-empty.
            if (order.createdAt.length() > 0) {
                testHeader.headerChar = currentDate;
                testHeader.sectionCount = 1;
                items.add(testHeader);
            }

            // item holds the index of the last header added, so matching orders increment that
            // header instead of searching the whole list.
            while (iterator.hasNext()) {
                order = iterator.next();
                createdAtDate = order.createdAt.replaceFirst("T", " ");
                calendar = Calendar.getInstance();
                simpleDateFormat = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);

                try {
                    Date date = simpleDateFormat.parse(createdAtDate);
                    calendar.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String mothDay = new SimpleDateFormat(AppConfiguration.PreferredMonthDayFormat).format(calendar.getTime());

                // Comparing with currentDate, the label of the run in progress, means a day that
                // reappears after a different day starts a new header rather than rejoining its
                // earlier one.
                if (currentDate.equals(mothDay)) {
                    testHeader = items.get(item);

                    testHeader.sectionCount += 1;
                } else {
                    TestHeader header = new TestHeader();
                    header.headerChar = mothDay;
                    header.sectionCount = 1;
                    item += 1;
                    items.add(header);

                    currentDate = mothDay;
                }
            }
        }

        return items;
    }

    /**
     * Updates an existing account and one of its existing contacts on a worker thread. For each
     * record it writes the database, then uploads the record when the subscriber is not the demo
     * id and the device is online, and queues an "Update" if that upload is skipped or fails. The
     * session and subscription checks run only after a successful contact upload; if they pass,
     * the edit fragment is popped, a new view fragment is added and the account list is flagged
     * for refresh.
     */
    public void saveExistingAccountWithExistingContact(final AccountModelLight account, final ContactModelLight contact) {

        //lock the current orientation until we are finished
        if (!getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        saveDialog.setMessage(getString(R.string.saving_account));

        saveDialog.setIndeterminate(true);
        // The progress dialog is shown on the UI thread before the worker starts; from then on the
        // worker changes it only through runOnUiThread.
        saveDialog.show();


        Thread thread = new Thread(new Runnable() {
            public void run() {

                boolean webSyncStatus = false;
                WebApiCallResult accountWebApiCallResult = null;
                WebApiCallResult contactWebApiCallResult = null;

                SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);

                Date now = new Date();

                String dtString = dateFormat.format(now);

                //save account
                OnSightDbRepository.getInstance().updateAccountEntity(account);

                // For AppConfiguration.DemoSubscriberId nothing is uploaded or queued; only the
                // local database is changed.
                if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                    if (DeviceConnectivityHelper.getInstance().isInternetOn()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                saveDialog.setMessage(getString(R.string.uploading_account));
                            }
                        });

                        accountWebApiCallResult = WebApiSynchronizationService.getInstance().publishExistingAccount(account.id, false);
                        webSyncStatus = accountWebApiCallResult.isSuccess();
                    } else {
                        webSyncStatus = false;
                    }

                    // An account that was not uploaded, whether offline or rejected, is queued as
                    // "Update" with the shared timestamp so a later synchronization can send it.
                    if (!webSyncStatus) {
                        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(account.id, "Update", 0, SyncRecordType.SubscriberAccount.getValue(), dtString, dtString);
                    }
                }

                // The account is reloaded by uniqueId after its save, so currentAccount reflects
                // the stored row before the contact phase starts.
                currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(account.uniqueId);

                //save contact
                runOnUiThread(new Runnable() {
                    public void run() {
                        saveDialog.dismiss();
                        saveDialog.setMessage(getString(R.string.saving_contact));
                        saveDialog.setIndeterminate(true);
                        saveDialog.show();
                    }
                });

                // Resetting the flag keeps the account's upload result from deciding whether the
                // contact is queued; an offline device leaves it false and the contact is queued.
                webSyncStatus = false;

                //save contact
                OnSightDbRepository.getInstance().updateContactEntity(contact);

                if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                    if (DeviceConnectivityHelper.getInstance().isInternetOn()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                saveDialog.setMessage(getString(R.string.uploading_contact));
                            }
                        });

                        contactWebApiCallResult = WebApiSynchronizationService.getInstance().publishExistingContact(contact.id, false);
                        webSyncStatus = contactWebApiCallResult.isSuccess();
                    }

                    if (!webSyncStatus) {
                        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(contact.id, "Update", 3, SyncRecordType.Contact.getValue(), dtString, dtString);
                    }

                    //photo
                    preparePhotoUpload(account, dtString);
                    // The session checks run only when the contact upload succeeded. A null
                    // SessionStatus shows the connection-failed toast and ends the worker, leaving
                    // the edit fragment on screen; a failed validation only dismisses the dialog
                    // before stopping.
                    if(contactWebApiCallResult!= null && contactWebApiCallResult.isSuccess()){

                        if(contactWebApiCallResult.SessionStatus == null){
                            //display an error to the user
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    saveDialog.dismiss();

                                    Toast toast = Toast.makeText(context, getString(R.string.errorConnectionFailed), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });

                            return;
                        }
                        else{
                            //validate session and returns false means fully stop here
                            if(!validateSessionAndSubscription(contactWebApiCallResult)){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        saveDialog.dismiss();
                                    }
                                });
                                return;
                            }
                        }
                    }
                }

                // This final step pops the edit fragment, reloads the account, adds a fresh view
                // fragment, sets refreshAccountList so the list screen reloads, and restores
                // sensor-driven orientation unless the app is portrait-only.
                runOnUiThread(new Runnable() {
                    public void run() {
                        saveDialog.dismiss();

                        //remove edit fragment
                        getSupportFragmentManager().popBackStackImmediate();

                        currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(account.uniqueId);

                        viewFragment = new AccountViewFragment();
                        // add is used rather than replace, so the new view fragment goes into the
                        // container after whatever the pop left there.
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, viewFragment).commit();
                        AppRestart.getInstance().refreshAccountList = true;

                        //return orientation choice back to the user
                        if (!getResources().getBoolean(R.bool.portrait_only))
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                });
            }
        });

        // Any exception escaping the worker lands here: the UI is returned to a usable state, the
        // edit fragment is popped, an existing view fragment is refreshed, a generic error toast
        // is shown and the orientation lock is released.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread th, Throwable ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (saveDialog.isShowing())
                            saveDialog.dismiss();

                        //remove edit fragment
                        getSupportFragmentManager().popBackStackImmediate();
                        if (viewFragment != null)
                            viewFragment.refreshData();
                        AppRestart.getInstance().refreshAccountList = true;

                        Toast toast = Toast.makeText(context, getString(R.string.errorGeneric), Toast.LENGTH_LONG);
                        toast.show();

                        //return orientation choice back to the user
                        if (!getResources().getBoolean(R.bool.portrait_only))
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                });

                // Logging happens on the worker thread right after the UI work is posted, so the
                // log line can appear before the toast does.
                Log.e(BaseFragmentActivity.TAG, th.getName() + ex.getMessage(), ex);
            }
        });

        thread.start();
    }

    /**
     * Updates an existing account and, when contact is not null, inserts it as a new contact of
     * that account, following the same write, upload, then queue-on-failure sequence for each
     * record. With no contact, the session checks follow the account upload and a new view
     * fragment is added; with a contact they follow the contact upload, and the existing view
     * fragment is refreshed or created.
     */
    public void saveExistingAccountWithNewContact(final AccountModelLight account, final ContactCreateModel contact) {

        //lock the current orientation until we are finished
        if (!getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        saveDialog.setMessage(getString(R.string.saving_account));

        saveDialog.setIndeterminate(true);
        saveDialog.show();


        Thread thread = new Thread(new Runnable() {
            public void run() {

                boolean accountWebSyncStatus = false;
                boolean contactWebSyncStatus = false;
                WebApiCallResult accountWebApiCallResult = null;
                WebApiCallResult contactWebApiCallResult = null;
                SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);

                Date now = new Date();

                String dtString = dateFormat.format(now);

                //save account
                OnSightDbRepository.getInstance().updateAccountEntity(account);

                if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                    if (DeviceConnectivityHelper.getInstance().isInternetOn()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                saveDialog.setMessage(getString(R.string.uploading_account));
                            }
                        });

                        accountWebApiCallResult = WebApiSynchronizationService.getInstance().publishExistingAccount(account.id, false);

                        accountWebSyncStatus = accountWebApiCallResult.isSuccess();
                    } else {
                        accountWebSyncStatus = false;
                    }

                    if (!accountWebSyncStatus) {
                        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(account.id, "Update", 0, SyncRecordType.SubscriberAccount.getValue(), dtString, dtString);
                    }

                    //photo
                    preparePhotoUpload(account, dtString);

                    // Requiring contact == null means the account's session check runs only when
                    // no contact follows; with a contact, the check happens after the contact
                    // upload instead.
                    if(accountWebApiCallResult != null && contact == null && accountWebApiCallResult.isSuccess()){

                        if(accountWebApiCallResult.SessionStatus == null){
                            //display an error to the user
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    saveDialog.dismiss();

                                    Toast toast = Toast.makeText(context, getString(R.string.errorConnectionFailed), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });

                            return;
                        }
                        else{
                            //validate session and returns false means fully stop here
                            if(!validateSessionAndSubscription(accountWebApiCallResult)){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        saveDialog.dismiss();
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
                // Reloaded here so the view fragment, added or refreshed later, shows the account
                // as the database now holds it.
                currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(account.uniqueId);

                //save contact
                if (contact != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            saveDialog.dismiss();
                            saveDialog.setMessage(getString(R.string.saving_contact));
                            saveDialog.setIndeterminate(true);
                            saveDialog.show();
                        }
                    });

                    // Before insertion the contact gets objectId -1L, a fresh random UUID as its
                    // uniqueId, and the account's uniqueId as its link to the account.
                    UUID uuid = UUID.randomUUID();

                    contact.objectId = -1L;
                    contact.uniqueId = String.valueOf(uuid);
                    contact.accountUniqueId = account.uniqueId;

                    long contactSaveResponse = OnSightDbRepository.getInstance().insertContact(contact);

                    // The row id from insertContact is narrowed to int; ids above
                    // Integer.MAX_VALUE would wrap, while the long value itself is still passed to
                    // the upload and queue calls.
                    contact.id = (int) contactSaveResponse;

                    if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                        if (DeviceConnectivityHelper.getInstance().isInternetOn()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    saveDialog.setMessage(getString(R.string.uploading_contact));
                                }
                            });

                            // The new contact is uploaded by its local row id; a failed or skipped
                            // upload is queued below as "New" rather than "Update", since the
                            // server has not received it yet.
                            contactWebApiCallResult = WebApiSynchronizationService.getInstance().publishNewContact(contactSaveResponse, true);
                            contactWebSyncStatus = contactWebApiCallResult.isSuccess();
                        }

                        if (!contactWebSyncStatus) {
                            OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(contactSaveResponse, "New", 3, SyncRecordType.Contact.getValue(), dtString, dtString);
                        }

                        if(contactWebApiCallResult!= null && contactWebApiCallResult.isSuccess()){

                            if(contactWebApiCallResult.SessionStatus == null){
                                //display an error to the user
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        saveDialog.dismiss();

                                        Toast toast = Toast.makeText(context, getString(R.string.errorConnectionFailed), Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });

                                return;
                            }
                            else{
                                //validate session and returns false means fully stop here
                                if(!validateSessionAndSubscription(contactWebApiCallResult)){
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            saveDialog.dismiss();
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    }

                    // Here the view fragment is refreshed in place after the edit fragment is
                    // popped, not replaced. A screen opened in edit mode has no view fragment yet,
                    // so one takes the edit fragment's place.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            saveDialog.dismiss();

                            //remove edit fragment
                            getSupportFragmentManager().popBackStackImmediate();
                            if (viewFragment == null) {
                                viewFragment = new AccountViewFragment();
                                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, viewFragment).commit();
                            } else
                                viewFragment.refreshData();
                            AppRestart.getInstance().refreshAccountList = true;

                            //return orientation choice back to the user
                            if (!getResources().getBoolean(R.bool.portrait_only))
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        }
                    });
                } else {
                    // With no contact, the edit fragment is popped and a fresh view fragment is
                    // added on top of whatever remains, instead of refreshing an existing one.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            saveDialog.dismiss();

                            //remove edit fragment
                            getSupportFragmentManager().popBackStackImmediate();

                            currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(account.uniqueId);

                            viewFragment = new AccountViewFragment();
                            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, viewFragment).commit();
                            AppRestart.getInstance().refreshAccountList = true;

                            //return orientation choice back to the user
                            if (!getResources().getBoolean(R.bool.portrait_only))
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        }
                    });
                }
            }
        });

        // Same recovery as the other update path, except this handler does not change the
        // requested orientation.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread th, Throwable ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (saveDialog.isShowing()) {
                            saveDialog.dismiss();
                        }

                        //remove edit fragment
                        getSupportFragmentManager().popBackStackImmediate();
                        if (viewFragment != null)
                            viewFragment.refreshData();
                        AppRestart.getInstance().refreshAccountList = true;

                        Toast toast = Toast.makeText(context, getString(R.string.errorGeneric), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                Log.e(BaseFragmentActivity.TAG, th.getName() + ex.getMessage(), ex);
            }
        });

        thread.start();
    }

    /**
     * Inserts a new account and, when contact is not null, a new contact linked to it. It copies
     * and uploads the account photo when one was chosen, uploads the account, and queues a "New"
     * entry for any record not uploaded. The contact is uploaded only if the account upload
     * succeeded during this same run. The result is a view fragment replacing the create fragment,
     * or, in on-the-fly mode with no contact, the document screen.
     */
    public void saveNewAccountWithNewContact(final AccountCreateModel account, final ContactCreateModel contact) {

        //lock the current orientation until we are finished
        if (!getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        saveDialog.setMessage(getString(R.string.saving_account));

        saveDialog.setIndeterminate(true);
        // Unlike the update paths, this dialog cannot be dismissed with back while the new records
        // are being created.
        saveDialog.setCancelable(false);
        saveDialog.show();

        Thread thread = new Thread(new Runnable() {
            public void run() {

                boolean accountWebSyncStatus = false;
                boolean contactWebSyncStatus = false;
                WebApiCallResult accountWebApiCallResult = null;
                WebApiCallResult contactWebApiCallResult = null;

                SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);

                Date now = new Date();

                String dtString = dateFormat.format(now);

                //save account
                long accountSaveResponse = OnSightDbRepository.getInstance().insertAccount(account);
                // The row id is narrowed to int for account.id, while the full long is still used
                // for the upload and the queue entry.
                account.id = (int) accountSaveResponse;
                // The lookup uses account.uniqueId, so the caller must have set it before calling;
                // currentAccount.objectId is used just below for the image name.
                currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(account.uniqueId);

                // The photo is copied from account.photoUrl to the asset destination folder only
                // when primaryImage is non-null and non-empty.
                if ((account.primaryImage != null) && (!account.primaryImage.isEmpty()) && (!account.primaryImage.equals(""))) {
                    String path = AppConfiguration.getInstance().AssetDestinationPath + File.separator;
                    imageCopyPathValue = Utility.CopyImageToLocalPath(account.photoUrl, path);

                    //Update company file name in db
                    OnSightDbRepository.getInstance().insertOrUpdateAccountImageName(currentAccount.objectId, imageCopyPathValue);
                }

                if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                    if (DeviceConnectivityHelper.getInstance().isInternetOn()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                saveDialog.setMessage(getString(R.string.uploading_account));
                            }
                        });
                        accountWebApiCallResult  = WebApiSynchronizationService.getInstance().publishNewAccount(accountSaveResponse, true);
                        accountWebSyncStatus = accountWebApiCallResult.isSuccess();
                        if ((account.primaryImage != null) && (!account.primaryImage.isEmpty()) && (!account.primaryImage.equals(""))) {
                            // The photo is uploaded only after the account upload was attempted
                            // online; if the photo upload fails, a separate SubscriberAccountPhoto
                            // queue entry is created, independent of the account's own result.
                            boolean accountPhotoWebSyncStatus = WebApiSynchronizationService.getInstance().publishAccountPhoto(account.id, true);
                            if(!accountPhotoWebSyncStatus){
                                createPhotoUploadSyncQueueItem(account.id, dtString);
                            }
                        }
                    }
                    else {
                        accountWebSyncStatus = false;
                    }

                    if (!accountWebSyncStatus) {
                        // A new account that was not uploaded is queued as "New" under its local
                        // row id.
                        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(accountSaveResponse, "New", 0, SyncRecordType.SubscriberAccount.getValue(), dtString, dtString);
                    }

                    // As in the update path, the account's session check runs only when no contact
                    // follows it.
                    if(accountWebApiCallResult != null && contact == null && accountWebApiCallResult.isSuccess()){

                        if(accountWebApiCallResult.SessionStatus == null){
                            //display an error to the user
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    saveDialog.dismiss();

                                    Toast toast = Toast.makeText(context, getString(R.string.errorConnectionFailed), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });

                            return;
                        }
                        else{
                            //validate session and returns false means fully stop here
                            if(!validateSessionAndSubscription(accountWebApiCallResult)){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        saveDialog.dismiss();
                                    }
                                });
                                return;
                            }
                        }
                    }
                }

                // Reloaded after the upload, so contact.accountId below takes the objectId the
                // stored account holds at this point.
                currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(account.uniqueId);

                //save contact
                if (contact != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            saveDialog.dismiss();
                            saveDialog.setMessage(getString(R.string.saving_contact));
                            saveDialog.setIndeterminate(true);
                            saveDialog.show();
                        }
                    });

                    UUID uuid = UUID.randomUUID();
                    contact.uniqueId = String.valueOf(uuid);
                    // If the account cannot be found, the contact is inserted without the account
                    // link being set here.
                    if(currentAccount != null){
                        contact.accountId = currentAccount.objectId;
                    }

                    long contactSaveResponse = OnSightDbRepository.getInstance().insertContact(contact);
                    contact.id = (int) contactSaveResponse;

                    if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                        // The contact is uploaded only when the account was uploaded successfully
                        // in this run; otherwise it is queued as "New", so it is sent later rather
                        // than before its account.
                        if (DeviceConnectivityHelper.getInstance().isInternetOn() && accountWebSyncStatus) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    saveDialog.setMessage(getString(R.string.uploading_contact));
                                }
                            });

                            contactWebApiCallResult = WebApiSynchronizationService.getInstance().publishNewContact(contactSaveResponse, true);
                            contactWebSyncStatus = contactWebApiCallResult.isSuccess();
                        }

                        if (!contactWebSyncStatus) {
                            OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(contactSaveResponse, "New", 3, SyncRecordType.Contact.getValue(), dtString, dtString);
                        }

                        if(contactWebApiCallResult!= null && contactWebApiCallResult.isSuccess()){

                            if(contactWebApiCallResult.SessionStatus == null){
                                //display an error to the user
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        saveDialog.dismiss();

                                        Toast toast = Toast.makeText(context, getString(R.string.errorConnectionFailed), Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });

                                return;
                            }
                            else{
                                //validate session and returns false means fully stop here
                                if(!validateSessionAndSubscription(contactWebApiCallResult)){
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            saveDialog.dismiss();
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    }

                    // replace removes the create fragment from the container and puts the view
                    // fragment in its place; nothing is added to the back stack.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            saveDialog.dismiss();
                            viewFragment = new AccountViewFragment();

                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_container, viewFragment);
                            transaction.commit();

                            AppRestart.getInstance().refreshAccountList = true;

                            //return orientation choice back to the user
                            if (!getResources().getBoolean(R.bool.portrait_only))
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            saveDialog.dismiss();

                            // On-the-fly mode hands the new account straight to the document flow
                            // and closes this screen, so the view fragment is never shown.
                            if(createOnTheFlyMode){
                                //go ahead and edit the account's document
                                if(AppConfiguration.ResetCustomerModeOnNewCustomerSelection == true) {
                                    // Only when ResetCustomerModeOnNewCustomerSelection is set
                                    // does the session's current customer switch to the new
                                    // account; the shopping cart is reconfigured for it either
                                    // way.
                                    AppSession.getInstance().setCurrentCustomer(currentAccount);
                                }

                                ShoppingCart.getInstance().reconfigureForCurrentCustomer(currentAccount);

                                startDocumentActivity(currentAccount);
                                finish();

                            }
                            else{
                                viewFragment = new AccountViewFragment();

                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.fragment_container, viewFragment);
                                transaction.commit();

                                AppRestart.getInstance().refreshAccountList = true;
                            }

                            //return orientation choice back to the user
                            if (!getResources().getBoolean(R.bool.portrait_only))
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        }
                    });
                }
            }
        });

        // On any uncaught failure while creating records, the dialog is dismissed, a generic error
        // toast is shown and the activity finishes, rather than returning to the create form.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread th, Throwable ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (saveDialog.isShowing()) {
                            saveDialog.dismiss();
                        }

                        Toast toast = Toast.makeText(context, getString(R.string.errorGeneric), Toast.LENGTH_LONG);
                        toast.show();

                        finish();
                    }
                });

                Log.e(BaseFragmentActivity.TAG, th.getName() + ex.getMessage(), ex);
            }
        });

        thread.start();
    }

    /**
     * Masks out the screen size bits and counts large and xlarge as tablets;
     * SCREENLAYOUT_SIZE_NORMAL (2) is below SCREENLAYOUT_SIZE_LARGE (3) and returns false, while
     * XLARGE (4) returns true.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Queues the account's photo as a "New" SubscriberAccountPhoto record with the given timestamp
     * as both date arguments, so a failed photo upload can be retried separately from the account
     * itself.
     */
    public void createPhotoUploadSyncQueueItem(long accountId, String dt){
        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(accountId, "New", 0, SyncRecordType.SubscriberAccountPhoto.getValue(), dt, dt);
    }

    /**
     * Acts only when the edit flagged a new photo (isUpdatePhoto) and primaryImage is non-null and
     * non-empty. It copies the photo into the asset folder, reloads currentAccount to get its
     * objectId, stores the image name, uploads the photo, and queues the photo when that upload
     * fails. Both update paths call it only for non-demo subscribers, and, unlike the account
     * upload, it does not check connectivity first.
     */
    public void preparePhotoUpload(AccountModelLight account, String dtString){
        //photo
        if ((account.primaryImage != null) && (account.isUpdatePhoto) && (!account.primaryImage.isEmpty()) && (!account.primaryImage.equals(""))) {
            String path = AppConfiguration.getInstance().AssetDestinationPath + File.separator;
            imageCopyPathValue = Utility.CopyImageToLocalPath(account.photoUrl, path);

            // This reload replaces currentAccount as a side effect; the update paths reload it
            // again before they show it.
            currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(account.uniqueId);

            //Update company logo file path
            OnSightDbRepository.getInstance().insertOrUpdateAccountImageName(currentAccount.objectId, imageCopyPathValue);

            boolean accountPhotoWebSyncStatus  = WebApiSynchronizationService.getInstance().publishAccountPhoto(account.id, true);

            if(!accountPhotoWebSyncStatus){
                createPhotoUploadSyncQueueItem(account.id, dtString);
            }
        }
    }

    /**
     * The session is checked before the subscription, so a session that is not valid returns false
     * without SubscriptionStatus being examined. Each status is first passed to the inherited
     * ValidateSession or ValidateSubscription, and only then is its flag tested. Callers dismiss
     * the progress dialog and stop the save on false.
     */
    private boolean validateSessionAndSubscription(WebApiCallResult apiCallResult){
        //validate session and returns false means fully stop here
        ValidateSession(apiCallResult.SessionStatus);
        if(!apiCallResult.SessionStatus.IsValid){
            return false;
        }

        //validate subscription and returns false means fully stop here
        ValidateSubscription(apiCallResult.SubscriptionStatus);
        // Only reached with a valid session; a false AllowContinue stops the save even though the
        // upload itself succeeded.
        if(!apiCallResult.SubscriptionStatus.AllowContinue){
            return false;
        }

        return true;
    }

    /**
     * Passes every result straight to the superclass; this activity takes no action of its own for
     * any request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows the user's accessible customers in a grid with letter headers and a search box, lets the
 * user pick a current customer from a list dialog, and runs customer check-in and check-out.
 * onCreateView calls updateDetailView, which rebuilds the grid data and wires every button;
 * picking a customer updates the session and calls updateDetailView again. Check-in state lives in
 * the device SharedPreferences file under the unique-id and customer keys, and an empty unique id
 * means no open check-in. Check-in is handed to CheckInDialogFragment, whose listener interface
 * this class implements through onCheckInComplete and onCheckCancelled, while check-out is
 * finished here on a worker thread.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.CustomerCheckIn;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.models.TestHeader;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppFeatures;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.GPSTracker;
import mivoro.onsight.services.WebApiSynchronizationService;

public class AccountsListFragment extends Fragment implements CheckInDialogFragment.CheckInListener{

    /**
     * Progress dialog for a check-out save; created on the UI thread, then updated and dismissed
     * from runOnUiThread callbacks posted by the worker thread.
     */
    private ProgressDialog saveDialog;
    /**
     * Static, so these buttons are shared by every instance; updateDetailView reassigns them from
     * the current root view, and onResume and the check-in callbacks read checkInButton.
     */
    public static Button chooseAccountButton, createAccountButton, checkInButton;
    AccountSelectionListsViewAdapter accountsListViewAdapter;
    ListView accountListView;
    GridView grid;
    /**
     * Static list backing the grid: the accessible customers, with the current customer or a None
     * placeholder inserted at index 0.
     */
    public static List<SubscriberAccount> subAccounts;
    /**
     * Accounts listed in the selection dialog, which gets no placeholder entry at index 0.
     */
    List<SubscriberAccount> subscriberAccounts;
    EditText inputSearch;
    Dialog accountsDialog;

    Context context;
    LayoutInflater inflater;
    AccountsSelectorViewAdapter accountSelect;
    CheckInDialogFragment checkInDialog;
    /**
     * Last account picked in the selection dialog; stays null until a row has been tapped.
     */
    SubscriberAccount selectedAccount;

    View rootView;
    TextView customerSelectedText;

    public interface OnAccountSelectedListener {
        public void onSubAccountSelected(SubscriberAccount account);
    }

    /**
     * Host activity cast in onAttach; it receives taps on real accounts in the grid.
     */
    OnAccountSelectedListener mCallback;

    @Override
    public void onCreate(Bundle bundle){
        // Kept as the Context for inflating, system services and the casts to AccountListActivity.
        context = getActivity();
        super.onCreate(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Read from SharedPreferences on each resume, so the label follows the stored check-in
        // state; checkInButton was assigned by updateDetailView during onCreateView.
        checkInButton.setText(getCheckInButtonText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.accounts_list_fragment, container, false);
        customerSelectedText = (TextView)rootView.findViewById(R.id.customerSelected);
        if (AppSession.getInstance().hasCurrentCustomer())
            customerSelectedText.setText("Current Customer: " + AppSession.getInstance().getCurrentAccount().getName());
        // Sizing runs after inflation because it looks up the grid inside rootView.
        SetColumnWidth();
        updateDetailView();
        return rootView;
    }

    /**
     * Sets the grid column width from the screen width in pixels, chosen by width in dp and
     * orientation: landscape at 720 dp or more gives a third of the width minus 25 px, 600 dp or
     * more gives half minus 25, and portrait at 600 dp or more gives half minus 25. Below 600 dp
     * the layout's width stays. Example: a 1920 px landscape screen at density 2 is 960 dp, so
     * columns are 1920 / 3 - 25 = 615 px.
     */
    public void SetColumnWidth(){
        int orientation = getActivity().getResources().getConfiguration().orientation;
        GridView grid = (GridView) rootView.findViewById(R.id.AccountsGridView);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int dpwidth = pxToDp(width);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (dpwidth >= 720)
                grid.setColumnWidth(width / 3 - 25);
            else if (dpwidth >= 600)
                grid.setColumnWidth(width / 2 - 25);

        } else {
            if (dpwidth >= 720)
                grid.setColumnWidth(width / 2 - 25);
            else if (dpwidth >= 600)
                grid.setColumnWidth(width / 2 - 25);

        }
    }

    /**
     * Divides by the system display density and truncates; 1080 px at density 2.625 gives 411 dp.
     */
    public static int pxToDp(int px) {
        int dp = (int)(px / Resources.getSystem().getDisplayMetrics().density);
        return dp;
    }

    /**
     * Returns the check-out label when a customer name is stored under the check-in customer key,
     * and the check-in label when that value is empty or absent.
     */
    public String getCheckInButtonText()
    {
        //Check if customer is already checked in
        SharedPreferences prefs = getActivity().getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
        String checkedInCustomer = prefs.getString(Variables.CHECK_IN_CUSTOMER_KEY, "");
        return getString(checkedInCustomer.equals("") ? R.string.checkInButtonText : R.string.checkOutButtonText);
    }

    public void updateDetailView(){
        // The activity is told the list size before index 0 is filled, so the count covers
        // accessible customers only.
        subAccounts = AppSession.getInstance().getCurrentUser().getAccessibleCustomers();
        ((AccountListActivity)context).setListLength(subAccounts.size());
        // Headers are computed over the accounts before index 0 is filled; the current-customer
        // header is then put in front of them.
        List<TestHeader> adapterList = getAdapterList(subAccounts);
        final SubscriberAccount cust = AppSession.getInstance().getCurrentAccount();
        if (AppSession.getInstance().hasCurrentCustomer()) {
            // Both branches put an account at position 0, the session's current one or a "None"
            // entry, so the first cell always sits under the current-customer header.
            subAccounts.add(0, cust);
            TestHeader head = new TestHeader();
            head.headerChar = String.format(getString(R.string.currentCustomer),cust.name);
            head.sectionCount = 1;
            adapterList.add(0,head);
        }
        else{
            SubscriberAccount none = new SubscriberAccount();
            none.name = getString(R.string.None);
            subAccounts.add(0, none);
            TestHeader head = new TestHeader();
            head.headerChar = String.format(getString(R.string.currentCustomer),getString(R.string.None));
            head.sectionCount = 1;
            adapterList.add(0,head);
        }

        accountsListViewAdapter = new AccountSelectionListsViewAdapter(getActivity(), subAccounts, adapterList);

        createAccountButton = (Button)rootView.findViewById(R.id.createAccount);
        chooseAccountButton = (Button)rootView.findViewById(R.id.chooseAccount);
        checkInButton = (Button)rootView.findViewById(R.id.checkInButton);
        // Check-in is shown only when the refreshed subscriber grants the CustomerCheckIn feature;
        // INVISIBLE keeps the button's space in the layout.
        checkInButton.setVisibility(AppSession.getInstance().getRefreshedCurrentSubscriber().CanAccess(AppFeatures.CustomerCheckIn) ? View.VISIBLE : View.INVISIBLE);

        // canCreateCustomers is compared as the string "false"; administrators keep the create
        // button whatever that value is.
        if (AppSession.getInstance().getRefreshedCurrentSubscriber().canCreateCustomers.equals("false") && !AppSession.getInstance().getCurrentUser().getIsAdministrator()) {
            createAccountButton.setVisibility(View.INVISIBLE);
        }
        grid = (GridView)rootView.findViewById(R.id.AccountsGridView);
        grid.setAdapter(accountsListViewAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                // Looks up the tapped position in the adapter's own accountsList.
                SubscriberAccount account = accountsListViewAdapter.accountsList.get(position);
                AppSession.getInstance().getCurrentAccount();
                // Skips the None placeholder, compared without regard to case, so tapping it
                // selects nothing.
                if (!account.name.equalsIgnoreCase("none")) {
                    mCallback.onSubAccountSelected(account);
                }
            }
        });

        inputSearch = (EditText)rootView.findViewById(R.id.searchEditTextView);
        inputSearch.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // Filters on each text change with the whole current text.
                accountsListViewAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ((AccountListActivity)context).showCreateAccountView();
            }
        });

        chooseAccountButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The selection dialog hands the picked account to this listener, which updates
                // the session, label and cart and then rebuilds the grid.
                showAccountSelectDialog(new OnCustomerSelectedListener()
                {
                    @Override
                    public void OnCustomerSelected(SubscriberAccount account)
                    {

                        AppSession.getInstance().setCurrentCustomer(account);
                        customerSelectedText.setText("Current Customer: " + account.getName());
                        // The None check keeps the shopping cart from being reconfigured for the
                        // placeholder.
                        if (account != null && !account.name.equals("None"))
                        {
                            ShoppingCart.getInstance().reconfigureForCurrentCustomer(account);
                        }

                        ((AccountListActivity)context).invalidateOptionsMenu();
                        // Rebuilds the grid so index 0 shows the newly chosen customer; this also
                        // reassigns the buttons and registers their listeners again.
                        updateDetailView();

                    }
                });
            }
        });

        checkInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Location is required only for checking in: when the button already reads check
                // out, the tap goes ahead even with location off.
                if (!DeviceConnectivityHelper.getInstance().isLocationEnabled() && !checkInButton.getText().toString().equals(getString(R.string.checkOutButtonText)))
                    Toast.makeText(getActivity(), getString(R.string.GPSCheckInError), Toast.LENGTH_LONG).show();
                else
                    initiateCheckIn();
            }
        });

    }

    @Override
    public void onCheckInComplete(String checkInUniqueId, String customerName)
    {
        // Sets the check-out label directly; the arguments are not used.
        checkInButton.setText(getString(R.string.checkOutButtonText));
    }

    @Override
    public void onCheckCancelled()
    {
        // Recomputed from SharedPreferences, so a cancel leaves whichever label the stored state
        // implies.
        checkInButton.setText(getCheckInButtonText());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnAccountSelectedListener; any other activity fails here
            // with a ClassCastException.
            mCallback = (OnAccountSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSubAccountSelectedListener");
        }
    }

    /** Return the first position of an item in an {@link AccountsListViewAdapter}
     * by ID or -1 if the ID could not be found. */
    private int getItemPositionById(long id, AccountsListViewAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id)
                return i;
        }
        return -1;
    }

    /**
     * Builds one header per run of names sharing an uppercase first letter, counting the entries
     * under each, in list order. A letter greater than the previous one starts a header, an equal
     * one adds to the current header, and a smaller one is passed over without counting, so counts
     * match only for a list sorted by first letter. Example: apple, Avocado, banana gives A with 2
     * and B with 1.
     */
    public List<TestHeader> getAdapterList(List<SubscriberAccount> accStringList){
        Iterator<SubscriberAccount> iterator = accStringList.iterator();
        // Starting value only; it is replaced by the first name's letter when that name is not
        // empty.
        String prevLetter = "a";
        int count = 0;
        List<TestHeader> adapterList = new ArrayList<TestHeader>();
        if(iterator.hasNext()) {
            String temp =iterator.next().getName();
            TestHeader head = new TestHeader();
            if (temp.length()>0) {
                prevLetter = (temp.substring(0, 1)).toUpperCase();
                head.headerChar = prevLetter;
                head.sectionCount = 1;
                adapterList.add(head);
            }
            while(iterator.hasNext()) {
                String currentLetter =((iterator.next()).getName()).substring(0,1).toUpperCase();

                if(prevLetter.compareTo(currentLetter) < 0){
                    head = new TestHeader();
                    head.headerChar = currentLetter;
                    head.sectionCount = 1;
                    count++;
                    adapterList.add(head);
                    prevLetter = currentLetter;
                }
                else if(prevLetter.compareTo(currentLetter) == 0){
                    // count is the index of the last header added, so equal letters add to that
                    // header.
                    head = adapterList.get(count);
                    head.sectionCount = head.sectionCount+1;
                    prevLetter = currentLetter;
                }
            }
        }
        return adapterList;
    }

    public void showAccountCheckInDialog(){
        checkInDialog = null;
        checkInDialog = new CheckInDialogFragment();
        // Makes this fragment the dialog's target; the CHECK-IN tag names it in the fragment
        // manager.
        checkInDialog.setTargetFragment(this, 0);
        checkInDialog.show(getFragmentManager(), "CHECK-IN");
    }

    /**
     * Returns latitude and longitude joined as "lat,long" from GPSTracker, or an empty string when
     * no location can be got; the caller treats empty as failure.
     */
    private String getCurrentLocationDetails()
    {
        String locationDetails = "";
        if (GPSTracker.getInstance().canGetLocation())
        {
            double latitude = GPSTracker.getInstance().getLatitude();
            double longitude = GPSTracker.getInstance().getLongitude();
            locationDetails = String.valueOf(latitude) + "," + String.valueOf(longitude);
        }
        return locationDetails;
    }

    /**
     * An empty stored unique id means no open check-in, so the check-in dialog opens; otherwise
     * the user confirms a check-out of the stored customer, not of the currently selected one.
     */
    public void initiateCheckIn()
    {
        //Check if customer is already checked in
        SharedPreferences prefs = getActivity().getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
        final String lastCheckInUniqueId = prefs.getString(Variables.CHECK_IN_UNIQUE_KEY, "");
        String checkedInCustomer = prefs.getString(Variables.CHECK_IN_CUSTOMER_KEY, "");

        if (lastCheckInUniqueId.equals("")) {
            showAccountCheckInDialog();
        } else if (!lastCheckInUniqueId.equals("")) {
            String checkOutMessage = String.format(getString(R.string.checkedInToCustomerMessage), checkedInCustomer);
            //start a checkout

            new AlertDialog.Builder(getActivity())
                    .setMessage(checkOutMessage)
                    .setCancelable(false)
                    .setPositiveButton(this.getString(R.string.checkOutButtonText), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // Without a location check-out stops here, leaving the stored check-in
                            // open.
                            final String currentLocation = getCurrentLocationDetails();

                            //verify successful checkin location capture
                            if (currentLocation.equals(""))
                            {
                                Toast.makeText(getActivity(), getString(R.string.GPSCheckInError), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The activity is taken once on the UI thread and used by the worker
                            // thread for strings, SharedPreferences and runOnUiThread.
                            final Activity activity = getActivity();
                            saveDialog = new ProgressDialog(activity);
                            saveDialog.setMessage(getString(R.string.saving_checkin));
                            saveDialog.setIndeterminate(true);
                            saveDialog.show();

                            // Database and network work runs off the UI thread; UI changes go back
                            // through runOnUiThread.
                            new Thread(new Runnable() {
                                public void run() {
                                    // One timestamp serves as the check-out date and as both dates
                                    // of any sync-queue row.
                                    String currentCheckInDate = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat).format(new Date());

                                    // Loads the open check-in by the stored unique id and saves it
                                    // with the check-out fields; the returned row id is what the
                                    // upload and the sync queue use.
                                    CustomerCheckIn checkIn = OnSightDbRepository.getInstance().getCustomerCheckInByUniqueId(lastCheckInUniqueId);
                                    checkIn.checkOutDate = currentCheckInDate;
                                    checkIn.checkOutLocation = currentLocation;
                                    long checkInId = OnSightDbRepository.getInstance().insertOrUpdateCustomerCheckIn(checkIn);

                                    //try to upload customer check-in if not in Demo Mode
                                    if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId)
                                    {
                                        // Reached only for a subscriber other than the demo one;
                                        // stays false when offline, so the record is queued.
                                        boolean successfullyUploaded = false;
                                        if (DeviceConnectivityHelper.getInstance().isInternetOn())
                                        {
                                            //update saving dialog and upload checkIn
                                            activity.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    saveDialog.setMessage(activity.getString(R.string.uploading_checkin));
                                                }
                                            });

                                            // The upload runs on this worker thread; an
                                            // unsuccessful result also leads to queuing.
                                            successfullyUploaded = WebApiSynchronizationService.getInstance().publishExistingCheckIn(checkInId).isSuccess();
                                        }

                                        // Adds an Update sync-queue row of type CustomerCheckIn
                                        // when the upload failed or was not tried.
                                        if (!successfullyUploaded)
                                            OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(checkInId, "Update", 0, SyncRecordType.CustomerCheckIn.getValue(), currentCheckInDate, currentCheckInDate);
                                    }

                                    //update device cache for customer check-in
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SharedPreferences prefs = activity.getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            // Clearing both keys marks the check-in as closed for
                                            // getCheckInButtonText and initiateCheckIn, whether or
                                            // not the upload succeeded.
                                            editor.putString(Variables.CHECK_IN_UNIQUE_KEY, "");
                                            editor.putString(Variables.CHECK_IN_CUSTOMER_KEY, "");
                                            editor.apply();
                                            checkInButton.setText(activity.getString(R.string.checkInButtonText));
                                            // The progress dialog is dismissed only while its
                                            // activity still exists.
                                            if (!activity.isDestroyed())
                                                saveDialog.dismiss();
                                        }
                                    });
                                }
                            }).start();

                        }
                    })
                    .setNegativeButton(getString(R.string.checkOutCancelButtonText), null).show();
        }
    }

    /**
     * Builds and shows a dialog listing the user's accessible customers with search and a create
     * button; a row tap stores the account in selectedAccount, closes the dialog and then passes
     * the account to listener.
     */
    public void showAccountSelectDialog(final OnCustomerSelectedListener listener){
        subscriberAccounts = AppSession.getInstance().getCurrentUser().getAccessibleCustomers();
        accountsDialog = new Dialog(context, R.style.CustomDialog);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View dialogContentView = inflater.inflate(R.layout.accounts_selector_dialog, null, false);
        accountsDialog.setContentView(dialogContentView);
        accountsDialog.setCancelable(true);
        accountsDialog.setCanceledOnTouchOutside(true);

        ImageButton createAccountButton = (ImageButton) accountsDialog.findViewById(R.id.createCustomer);

        // Same visibility rule as the grid's create button.
        if (AppSession.getInstance().getRefreshedCurrentSubscriber().canCreateCustomers.equals("false") && !AppSession.getInstance().getCurrentUser().getIsAdministrator()) {
            createAccountButton.setVisibility(View.INVISIBLE);
        }

        createAccountButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ((AccountListActivity)context).showCreateAccountView();
            }
        });
        accountListView = (ListView) accountsDialog.findViewById(R.id.accountSelectListView);
        accountSelect = new AccountsSelectorViewAdapter(context, subscriberAccounts, true);
        accountListView.setAdapter(accountSelect);
        accountsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (selectedAccount == null)
                    accountsDialog.dismiss();
            }
        });
        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the callback, which may rebuild the grid.
                selectedAccount = (SubscriberAccount) parent.getItemAtPosition(position);
                accountsDialog.dismiss();
                listener.OnCustomerSelected(selectedAccount);

            }
        });

        EditText searchTextbox = (EditText) accountsDialog.findViewById(R.id.searchEditTextView);
        searchTextbox.addTextChangedListener(new TextWatcher() {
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
        // enlarge the dialog when the layout contains a resize marker
        View resizeMarker = dialogContentView.findViewById(R.id.resizeMarker);
        // With the marker present, the dialog is shown first and its window then gets match-parent
        // width and height over a copy of its current attributes; without it the dialog keeps its
        // default size.
        if (resizeMarker != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(accountsDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            accountsDialog.show();
            accountsDialog.getWindow().setAttributes(params);
        }else {
            accountsDialog.show();
        }
    }

    /**
     * Callback through which showAccountSelectDialog hands the chosen account back.
     */
    public interface OnCustomerSelectedListener
    {
        public void OnCustomerSelected(SubscriberAccount account);
    }
}

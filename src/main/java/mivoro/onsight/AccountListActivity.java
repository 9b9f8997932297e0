/*
 * Shows the current user's customer accounts, with a splash view when the user has none, and a
 * search mode that shows matches in a grid filtered by a field chosen in a spinner. Submitting a
 * query loads the matching accounts and the subscriber's custom fields, then builds the grid
 * through getFilteredAccountList. Changing the spinner rebuilds the grid, keeping only accounts
 * allocated to the current user unless that user is an administrator. The custom field filter
 * needs a field chosen first, so it opens a picker dialog whose click handler fills the grid
 * itself. List visibility is copied into the shared AppRestart singleton, which also carries
 * restart and refresh flags that are read on resume.
 */
package mivoro.onsight;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberAccountCustomField;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

public class AccountListActivity extends BaseFragmentActivity implements
        AccountsListFragment.OnAccountSelectedListener {

    /**
     * Holds the value last passed to setListLength; nothing in this class reads it.
     */
    public int accountListLength = 0; //Length of db list
    AccountsListFragment accountListFrag;
    AccountSplashFragment accountSplashFrag;
    AppSession currentUser;

    Context context;

    /**
     * True from onResumeFragments until onPause; onBackPressed only finishes the activity while it
     * is set.
     */
    private boolean accountListVisible;

    //Search
    AccountSearchListViewAdapter accountSearch;
    GridView accountSearchGridView;
    RelativeLayout filterBar;
    View splashView;
    TextView top_results_view;

    RelativeLayout loadingOverlay;
    String searchQuery;
    /**
     * Accounts matching the last submitted query; the custom field filter draws from this list,
     * not from the list passed to getFilteredAccountList.
     */
    List<SubscriberAccount> searchedAccounts;
    List<SubscriberAccountCustomField> customFields;
    Dialog customFieldsDialog;
    /**
     * Field name picked in the custom field dialog; it is reset to null after each use, so the
     * next custom field filter asks for a field again.
     */
    String customFieldSelection;
    /**
     * Spinner position last selected; a new search submission reuses it as the filter index.
     */
    int currentFilter = 0;

    //Flag
    AppRestart setFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;

        this.currentUser = AppSession.getInstance();

        // The action bar feature has to be requested before setContentView, or the window rejects
        // the request.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_accounts_list);

        loadingOverlay = (RelativeLayout) findViewById(R.id.loadingPanel);

        this.setFlag = AppRestart.getInstance();

        accountSearchGridView = (GridView) findViewById(R.id.accountSearchResultsGridView);
        // The results grid stays hidden until a query is submitted.
        accountSearchGridView.setVisibility(View.GONE);

        android.app.ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); //Show the Up button in the action bar.

    }

    @Override
    public void onStart() {

        super.onStart();

        //Set current activity
        AppRestart.getInstance().accountListVisible = true;

    }

    // Called when an account is selected from the accounts list or the search results.
    @Override
    public void onSubAccountSelected(SubscriberAccount account) {

        // Start activity to pass on the selected Account for detail view
        Intent viewAccount = new Intent(this, AccountActivity.class); //New intent
        viewAccount.putExtra("mode", 1); //View mode
        viewAccount.putExtra("accountId", account.uniqueId); //Selected Account
        viewAccount.putExtra("id", account.id); //Selected Account
        startActivity(viewAccount);

    }

    @Override
    public void onPause() {
        super.onPause();
        accountListVisible = false;
        AppRestart.getInstance().accountListVisible = false;
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        XAppTrackLogger.getInstance().logEvent("customers.browse","");

        accountListVisible = true;
        AppRestart.getInstance().accountListVisible = true;

        // The splash is hidden only when the user owns at least one account; otherwise, for a
        // non-administrator whose subscriber cannot create customers, the splash text is swapped
        // for a no-customers message and the create button is removed.
        if (OnSightDbRepository.getInstance().getNumberOfAccountsByUser(this.currentUser.getCurrentUser()) > 0){
            hideSplashView();
            this.accountListFrag = (AccountsListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.accountListFragment);
        }else{
            this.accountListFrag = (AccountsListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.accountListFragment);
            this.accountSplashFrag = (AccountSplashFragment) getSupportFragmentManager().findFragmentById(R.id.accountSplashImageFragment);
            // canCreateCustomers is a string, so only the exact text false takes this branch.
            if (AppSession.getInstance().getRefreshedCurrentSubscriber().canCreateCustomers.equals("false")){
                //check for admin role
                if (!AppSession.getInstance().getCurrentUser().getIsAdministrator()){
                    TextView noContacts = (TextView) findViewById(R.id.TextView1);
                    TextView addCustomer = (TextView) findViewById(R.id.TextView2);
                    Button startAddingButton = (Button) findViewById(R.id.createAccount);
                    noContacts.setText(getString(R.string.NoCustomersAvailableView));
                    addCustomer.setVisibility(View.INVISIBLE);
                    startAddingButton.setVisibility(View.GONE);
                }
            }
        }

        // Get a reference to the SearchView
        final SearchView searchView = (SearchView) findViewById(R.id.account_search_view);
        final NDSpinner spinner = (NDSpinner) findViewById(R.id.account_search_filter_by);

        filterBar = (RelativeLayout) findViewById(R.id.account_search_filter_bar);
        top_results_view = (TextView) findViewById(R.id.top_results);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
                currentFilter = pos;

                // accountSearch stays null until the first query is submitted, so spinner changes
                // made before any search only record the position.
                if (accountSearch != null){
                    customFieldSelection = null; //Clear customFieldSelect
                    // The list is built from the spinner position just chosen and the text still
                    // shown in the search box.
                    List<SubscriberAccount> accounts = getFilteredAccountList(OnSightDbRepository.getInstance().getCustomersAccessibleToUser(currentUser.getCurrentUser()), pos, searchView.getQuery().toString());
                    List<SubscriberAccount> filteredAccounts = new ArrayList<SubscriberAccount>();
                    // Keeps accounts allocated to the current user; an administrator also keeps
                    // unallocated accounts and accounts allocated to others.
                    for (SubscriberAccount sa : accounts) {
                        if (sa.getAllocatedTo() != null) {
                            if (sa.getAllocatedTo().contains(AppSession.getInstance().getCurrentUser())) {
                                filteredAccounts.add(sa);
                            } else {
                                if (AppSession.getInstance().getCurrentUser().getIsAdministrator())
                                    filteredAccounts.add(sa);
                            }
                        } else {
                            if (AppSession.getInstance().getCurrentUser().getIsAdministrator())
                                filteredAccounts.add(sa);
                        }
                    }
                    accountSearch = new AccountSearchListViewAdapter(context, filteredAccounts);
                    accountSearchGridView.setAdapter(accountSearch);
                    // An item id of 0 leaves the label suffix empty; any other choice appends ": "
                    // and the selected item, e.g. an item Email gives ": Email".
                    top_results_view.setText(String.format(getString(R.string.TopResultsD), spinner.getSelectedItemId() == 0 ? "" : ": " + spinner.getSelectedItem()));
                    AccountListActivity.this.setTitle(getString(R.string.search_results));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>Search all customers</font>"));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView, so nothing is filtered
                // while the user types.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                if (query.length() != 0) {
                    // The custom field filter works on these matches of the submitted query.
                    searchQuery = query;
                    searchedAccounts = OnSightDbRepository.getInstance().accountListBySubscriberIdSearchTerm(AppSession.getInstance().subscriberId, query);
                    // The custom field list is loaded first: a custom field filter opens the field
                    // picker dialog right away.
                    customFields = OnSightDbRepository.getInstance().getCustomerCustomFieldsBySubscriberObjectId(AppSession.getInstance().getCurrentSubscriber().objectId);
                    // The grid is filtered by the position kept in currentFilter; for filter 7
                    // this opens the field picker and the grid starts out empty.
                    accountSearch = new AccountSearchListViewAdapter(context, getFilteredAccountList(OnSightDbRepository.getInstance().getCustomersAccessibleToUser(currentUser.getCurrentUser()), currentFilter, searchView.getQuery().toString()));
                    setFlag.accountListVisible = false; //HAX TO HIDE List when searching
                    accountSearchGridView.setAdapter(accountSearch);
                    accountSearchGridView.setVisibility(View.VISIBLE);
                    filterBar.setVisibility(View.VISIBLE);
                    // Cleared after the grid is built, so a later custom field filter asks for a
                    // field again.
                    customFieldSelection = null; //Clear customFieldSelect
                    searchView.clearFocus();
                    setTitle(R.string.search_results);
                    return true;
                }

                setFlag.accountListVisible = true; //HAX TO SHOW List when not searching
                accountSearchGridView.setVisibility(View.GONE);
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener(){

            @Override
            public boolean onClose() {
                // If this changes the spinner position, its listener fires and rebuilds the
                // adapter with the name filter while the grid is being hidden.
                spinner.setSelection(0);
                setFlag.accountListVisible = true; //HAX TO SHOW List when not searching
                accountSearchGridView.setVisibility(View.GONE);
                filterBar.setVisibility(View.GONE);
                searchView.setQuery("", false);
                searchView.clearFocus();
                AccountListActivity.this.setTitle(AccountListActivity.this.getText(R.string.Customers));
                return false;
            }

        });

        // finish() does not return early, so the refresh check below still runs after a restart
        // request.
        if (setFlag.restartFlag) {
            finish();
        }else{
            invalidateOptionsMenu();
        }

        // Must come after the fragment lookup above, because updateList calls into
        // accountListFrag.
        if (setFlag.refreshAccountList){
            updateList();
        }

    }

    // Filters the accounts by the selected filter index, matching the search query case-insensitively
    private List<SubscriberAccount> getFilteredAccountList(List<SubscriberAccount> list, int filter, String searchQuery){
        // A null list gives null instead of an empty list; every other path returns a new list.
        if (list != null) {
            List<SubscriberAccount> filteredAccounts = new ArrayList<SubscriberAccount>();
            switch (filter) {
                // Positions 0 and 1 both match on the account name.
                case 0:
                    for (SubscriberAccount sa : list) {
                        if (sa.getName().toLowerCase().contains(searchQuery.toLowerCase()))
                            filteredAccounts.add(sa);
                    }

                    return filteredAccounts;
                case 1:
                    for (SubscriberAccount sa : list) {
                        if (sa.getName().toLowerCase().contains(searchQuery.toLowerCase()))
                            filteredAccounts.add(sa);
                    }
                    return filteredAccounts;
                case 2:
                    for (SubscriberAccount sa : list) {
                        // Accounts without a primary contact are skipped by the contact name and
                        // contact email filters.
                        if (sa.getPrimaryContact() != null) {
                            if (sa.getPrimaryContact().getName().toLowerCase().contains(searchQuery.toLowerCase()))
                                filteredAccounts.add(sa);
                        }
                    }
                    return filteredAccounts;
                case 3:
                    for (SubscriberAccount sa : list) {
                        if (sa.getPrimaryContact() != null) {
                            if (sa.getPrimaryContact().email.toLowerCase().contains(searchQuery.toLowerCase()))
                                filteredAccounts.add(sa);
                        }
                    }
                    return filteredAccounts;
                case 4:
                    for (SubscriberAccount sa : list) {
                        if (sa.email.toLowerCase().contains(searchQuery.toLowerCase()))
                            filteredAccounts.add(sa);
                    }
                    return filteredAccounts;
                // Positions 5 and 6 match against the formatted billing and shipping addresses.
                case 5:
                    for (SubscriberAccount sa : list) {
                        if (sa.getFormattedBillingAddress().toLowerCase().contains(searchQuery.toLowerCase()))
                            filteredAccounts.add(sa);
                    }
                    return filteredAccounts;
                case 6:
                    for (SubscriberAccount sa : list) {
                        if (sa.getFormattedShippingAddress().toLowerCase().contains(searchQuery.toLowerCase()))
                            filteredAccounts.add(sa);
                    }
                    return filteredAccounts;
                case 7:
                    // Custom field: ask for the field first unless the selector is already open
                    if (customFieldSelection == null
                            && (customFieldsDialog == null || !customFieldsDialog.isShowing())) {
                        showCustomFieldSelectDialog();
                        return filteredAccounts;
                    }
                    // Uses searchedAccounts and the searchQuery field, so this case ignores the
                    // list and query arguments; searchedAccounts must already be loaded by a
                    // submitted search.
                    for (SubscriberAccount sa : searchedAccounts) {
                        if (sa.customFieldMatch) {
                            if (sa.isCustomFieldMatch(customFieldSelection, this.searchQuery))
                                filteredAccounts.add(sa);
                        }
                    }

                    // The label shows the chosen field name, or an empty string when none is
                    // chosen.
                    top_results_view.setText(String.format(getString(R.string.TopResultsOther), customFieldSelection == null ? "" : customFieldSelection));

                    customFieldSelection = null; //Clear customFieldSelect
                    return filteredAccounts;
                default:
                    return filteredAccounts;
            }
        }
        return null;
    }

    /**
     * Builds a cancelable picker from the customFields loaded when the query was submitted, so it
     * must not run before a search.
     */
    public void showCustomFieldSelectDialog() {

        customFieldsDialog = new Dialog(this.context, R.style.CustomDialog);
        LayoutInflater layoutinflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutinflater
                .inflate(R.layout.accounts_customfield_selector_dialog, null, false);
        customFieldsDialog.setContentView(view);
        customFieldsDialog.setCancelable(true);
        customFieldsDialog.setCanceledOnTouchOutside(true);

        ListView customFieldSelectorList = (ListView) customFieldsDialog.findViewById(R.id.customFieldSelectorListView);
        List<String> customFieldsStringList = new ArrayList<>();

        // Each name is listed once and fields marked toBeDeleted are skipped, e.g. two fields both
        // named Region give one row.
        for (SubscriberAccountCustomField customField : customFields) {
            if (!customFieldsStringList.contains(customField.name) && !customField.toBeDeleted) {
                customFieldsStringList.add(customField.name);
            }
        }

        customFieldSelectorList.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,android.R.id.text1, customFieldsStringList));
        customFieldSelectorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click does the custom field filter itself rather than going through
                // getFilteredAccountList, then clears the selection so the next filter 7 request
                // reopens the picker.
                customFieldSelection = (String) parent.getItemAtPosition(position);
                //Perform filtering and show results
                List<SubscriberAccount> customFieldSearchResults = new ArrayList<SubscriberAccount>();
                for (SubscriberAccount sa : searchedAccounts) {
                    if (sa.customFieldMatch) {
                        if (sa.isCustomFieldMatch(customFieldSelection, searchQuery))
                            customFieldSearchResults.add(sa);
                    }
                }

                customFieldsDialog.dismiss();

                AccountSearchListViewAdapter userAdapter = new AccountSearchListViewAdapter(context, customFieldSearchResults);

                accountSearchGridView.setAdapter(userAdapter);
                top_results_view.setText(String.format(getString(R.string.TopResultsOther), customFieldSelection == null ? "" : customFieldSelection));

                customFieldSelection = null; //Clear customFieldSelect
            }
        }); //End Item clicker listener

        customFieldSelectorList.requestFocus();
        // Check if there's a resize marker
        if (view.findViewById(R.id.resizeMarker) != null) {
            // Make the dialog fill the window
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(customFieldsDialog.getWindow().getAttributes());
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            customFieldsDialog.show();
            customFieldsDialog.getWindow().setAttributes(wmlp);
        } else {
            customFieldsDialog.show();
        }
    }

    public void updateList() {

        // Relies on accountListFrag having already been looked up in onResumeFragments.
        this.accountListFrag.updateDetailView();

    }

    public void setListLength(int listLength) {

        this.accountListLength = listLength;

    }

    /**
     * Finds the splash view once and caches it; visibility is only changed when it is currently
     * shown.
     */
    private void hideSplashView() {
        if (this.splashView == null) {
            this.splashView = findViewById(R.id.accountSplashImageFragment);
        }

        if (splashView.getVisibility() == View.VISIBLE) {
            splashView.setVisibility(View.GONE);
        }
    }

    /**
     * Same cached lookup as hideSplashView; the splash is shown only when it is currently gone.
     */
    private void showSplashView() {
        if (this.splashView == null) {
            this.splashView = findViewById(R.id.accountSplashImageFragment);
        }

        if (splashView.getVisibility() == View.GONE) {
            splashView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop(){

        super.onStop();
        // The splash comes back on stop, so the next resume starts with it shown and hides it
        // again only if the user has accounts.
        showSplashView();

    }

    public void showCreateAccountView() {
        // Start activity to create a new account
        Intent createNewAccount = new Intent(this, AccountActivity.class); //New intent
        createNewAccount.putExtra("mode", 0); //Insert mode
        startActivity(createNewAccount);
    }

    @Override
    public void onBackPressed(){
        // While the list is not visible, back does nothing because super is not called; otherwise
        // backCatalogue is set on the shared AppRestart and the activity finishes.
        if (accountListVisible) {
            AppRestart.getInstance().backCatalogue = true;
            finish();
        }
    }
}

/*
 * Shows the signed-in user's orders in a grid, with drafts first and the rest grouped under
 * date-range headers such as Today, Yesterday, This week, Last week, This month and Older, plus a
 * spinner that narrows the grid to one group. On each resume the orders are loaded on a background
 * thread, sorted newest first and given computed totals. The header list and adapter are then
 * built on the UI thread. Tapping an item opens a draft for editing or any other order for
 * viewing, first asking before a non-empty shopping cart is cleared. While the screen is resumed,
 * an "order-modified-event" local broadcast recomputes one order and passes it to the adapter.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.DocumentLine;
import mivoro.onsight.models.GridDateRangeHeader;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

public class OrderListActivity extends BaseFragmentActivity {
    Context currentContext;
    Subscriber currentSubscriber;
    private String selectedAccountUniqueId;
    OrderListAdapter listAdapter;

    SubscriberAccount subscriberAccount;

    GridView grid;
    /**
     * Full list from the repository, sorted newest first. Filtering by a range other than All
     * reorders it drafts-first in place.
     */
    List<Document> orderList;

    /**
     * List backing the grid. The item click listener indexes it by grid position, so it must stay
     * the same list the adapter shows.
     */
    List<Document> dateFilteredList;
    /**
     * Headers for the current filtered list. The adapter holds this same list object, and
     * getAdapterList clears and refills it in place.
     */
    List<GridDateRangeHeader> dateFilteredHeaderList;
    /**
     * Snapshot of the headers for the full list, taken once after loading. filterDocListDateRange
     * turns its section counts into offsets into orderList.
     */
    List<GridDateRangeHeader> headerList;
    ProgressDialog progressD;
    /**
     * Setting the spinner adapter fires onItemSelected once for the initial "All" entry. This flag
     * swallows that first call so the list is not filtered again.
     */
    boolean firstSelect = false;
    /**
     * Its orderListVisible flag is true from onResumeFragments until onPause.
     */
    AppRestart setFlag;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        currentContext = this;
        // requestFeature has to run before setContentView, or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.order_list_view);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setFlag= AppRestart.getInstance();
        // Runs after setContentView because it looks up the grid view from the inflated layout.
        SetColumnWidth();

    }

    @Override
    public void onPause(){
        // Pairs with the registration in onResumeFragments, so order updates stop while the screen
        // is not in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOrderModifiedReceiver);
        // The dialog is created in onResumeFragments or filterDocListDateRange, both of which run
        // before any pause.
        progressD.dismiss();
        super.onPause();
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setFlag.orderListVisible=false;
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOrderModifiedReceiver);
        super.onStop();
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResumeFragments() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onResumeFragments();
        XAppTrackLogger.getInstance().logEvent("orders.browse", "");
        setFlag.orderListVisible=true;
        // Registered before the load starts, so a modification broadcast during loading is still
        // delivered to the adapter once it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOrderModifiedReceiver, new IntentFilter("order-modified-event"));
        progressD = new ProgressDialog(OrderListActivity.this);
        progressD.setMessage(getString(R.string.retrieving_data));
        progressD.setIndeterminate(true);
        progressD.show();
        // Database reads and per-order line lookups run off the UI thread. processDocument posts
        // all view work back through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                // Customer logins and other users are served by different repository queries.
                if(AppSession.getInstance().getCurrentUser().IsCustomerLogin()) {
                    orderList = OnSightDbRepository.getInstance().ordersOnlyListBySubscriberAndCustomerUser(AppSession.getInstance().getCurrentUser());
                }else{
                    orderList = OnSightDbRepository.getInstance().ordersOnlyListBySubscriberAndUser(AppSession.getInstance().getCurrentUser());

                }
                processDocument(orderList);
            }
        }).start();
    }

    /**
     * Runs on the loader thread. Sorting and totals are computed here, and every view change is
     * posted to the UI thread.
     */
    public void processDocument(List<Document> orderList) {
        final FrameLayout splashImage;
        splashImage = (FrameLayout) findViewById(R.id.splashFrameLayout);
        // With no orders, an empty-state fragment is shown in the splash frame. The method then
        // returns without building the adapter, the spinner or the click listener.
        if (orderList.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splashImage.setVisibility(View.VISIBLE);
                    OrderEmptyFragment fragment = new OrderEmptyFragment();
                    // commitAllowingStateLoss keeps the commit from throwing if the state was
                    // already saved by the time this posted runnable runs.
                    getSupportFragmentManager().beginTransaction().add(R.id.splashFrameLayout, fragment).commitAllowingStateLoss();
                    progressD.dismiss();
                }
            });
            return;
        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splashImage.setVisibility(View.GONE);
                    GridView orderGridView = (GridView) findViewById(R.id.ordersGridView);
                    orderGridView.setVisibility(View.VISIBLE);
                }
            });
            // sort documents based on date newest first
            Collections.sort(orderList, new Comparator<Document>() {
                @Override
                public int compare(Document o1, Document o2) {
                    // The sign is inverted to give descending order. For example, orders dated on
                    // the 1st, 3rd and 2nd sort to 3rd, 2nd, 1st.
                    int compareValue = o1.getDate().compareTo(o2.getDate());
                    if (compareValue > 0) {
                        return -1;
                    } else if (compareValue < 0) {
                        return 1;
                    }

                    return 0;
                }
            });
            // Fills totalUnits, orderValue, unitValue, the local createdAt text and calDate.
            // getAdapterList later needs calDate to place each order in a date window.
            for (Document ordDoc : orderList) {
                updateOrderDocument(ordDoc);
            }

            // Works on a copy, so clearing the filtered list later leaves orderList intact.
            dateFilteredList = new ArrayList<Document>(orderList);
            final  Activity currentActivity = this;
            OrderListActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    progressD.dismiss();
                    OrderListActivity.this.grid = (GridView) OrderListActivity.this.findViewById(R.id.ordersGridView);
                    if(grid!=null){
                        dateFilteredHeaderList = new ArrayList<GridDateRangeHeader>();
                        // Moves drafts to the front. getAdapterList counts drafts first and then
                        // walks the dated orders, so its headers follow this order.
                        dateFilteredList=getArrangedOrders(dateFilteredList);
                        getAdapterList(dateFilteredList);
                        // Copies the headers of the full list before any filter clears
                        // dateFilteredHeaderList.
                        headerList=new ArrayList<GridDateRangeHeader>(dateFilteredHeaderList);
                        listAdapter = new OrderListAdapter((Activity)currentActivity,dateFilteredList, dateFilteredHeaderList);
                        addItemsOnSpinner();
                        final Spinner dateRange = (Spinner) findViewById(R.id.spinnerPaymentMethod);
                        dateRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The first call comes from the spinner's initial selection, not
                                // from the user.
                                if(!firstSelect){
                                    firstSelect=true;
                                }else{
                                    String selectedRange= dateRange.getSelectedItem().toString();
                                    filterDocListDateRange(selectedRange);
                                }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }

                        });

                    }
                    if (listAdapter != null) {
                        grid.setAdapter(listAdapter);
                    }

                    // This listener is set on the grid found above. When grid is null, this line
                    // is reached without it.
                    grid.setOnItemClickListener(new GridView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // The grid position indexes dateFilteredList, which matches the
                            // adapter's list after filtering.
                            final Document selectedDoc = dateFilteredList.get(position);
                            final ShoppingCart cartData = ShoppingCart.getInstance();

                            // The dialog appears only for a draft while the cart holds products.
                            // Other cases open the document straight away.
                            if (cartData.getProducts().size() > 0 &&  selectedDoc.isDraft()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
                                builder.setMessage(getString(R.string.OpeningDraftWillRemoveCartItems));
                                builder.setCancelable(true);
                                builder.setPositiveButton(
                                        getString(R.string.Continue),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The cart is cleared only after the user confirms.
                                                // Cancel leaves both the cart and the screen
                                                // unchanged.
                                                cartData.clearShoppingCart();
                                                if(selectedDoc.isDraft()){
                                                    // The static document type is set before the create
                                                    // screen starts, presumably so it knows what to
                                                    // edit.
                                                    DocumentCreateActivity.documentType ="Order";
                                                    Intent intent = new Intent(currentContext, DocumentCreateActivity.class);
                                                    intent.putExtra("documentUniqueId", selectedDoc.uniqueId);
                                                    intent.putExtra("id", selectedDoc.id);
                                                    startActivity(intent);
                                                }else{
                                                    Intent intent = new Intent(currentContext, DocumentViewActivity.class);
                                                    intent.putExtra("documentUniqueId", selectedDoc.uniqueId);
                                                    intent.putExtra("id", selectedDoc.id);
                                                    startActivity(intent);
                                                }
                                            }
                                        });

                                builder.setNegativeButton(
                                        getString(R.string.Cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                if(selectedDoc.isDraft()){
                                    // Same launch as in the dialog, but used when nothing needs
                                    // clearing first.
                                    DocumentCreateActivity.documentType ="Order";
                                    Intent intent = new Intent(currentContext, DocumentCreateActivity.class);
                                    intent.putExtra("documentUniqueId", selectedDoc.uniqueId);
                                    intent.putExtra("id", selectedDoc.id);
                                    startActivity(intent);
                                }else{
                                    Intent intent = new Intent(currentContext, DocumentViewActivity.class);
                                    intent.putExtra("documentUniqueId", selectedDoc.uniqueId);
                                    intent.putExtra("id", selectedDoc.id);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Stable partition into drafts then the rest, each keeping its input order. For example, [A
     * order, B draft, C order, D draft] becomes [B, D, A, C]. A new list is returned and the input
     * is not modified.
     */
    private List<Document> getArrangedOrders(List<Document> unArrangedList){
       List<Document> arrangedList=new ArrayList<Document>();
        List<Document> draftedList=new ArrayList<Document>();
        for (Document doc :
                unArrangedList) {
            if(doc.isDraft()){
                draftedList.add(doc);
            }else {
                arrangedList.add(doc);
            }
        }
        draftedList.addAll(arrangedList);
        return draftedList;
    }

    /**
     * Only in landscape on screens at least 720 dp wide (converted with
     * AccountsListFragment.pxToDp) is the column width set, to a third of the pixel width minus
     * 20. A 1920 px width gives 620 px, and other layouts keep the XML width.
     */
    private void SetColumnWidth(){
        int res=this.getResources().getConfiguration().orientation;
        GridView ordersGridView = (GridView) findViewById(R.id.ordersGridView);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenWidthDp= AccountsListFragment.pxToDp(screenWidth);;

        if(res== Configuration.ORIENTATION_LANDSCAPE && screenWidthDp>=720){
            ordersGridView.setColumnWidth((screenWidth / 3)-20);
        }
    }
    // region Broadcast Receivers
    private BroadcastReceiver mOrderModifiedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String orderUniqueId = intent.getStringExtra("orderUniqueId");
            Log.d("Event Receivers", "OrderModifiedReceiver - Order modified " + orderUniqueId);
            // goAsync keeps the broadcast pending while the database work runs on another thread.
            // finish is called once that work is done.
            final BroadcastReceiver.PendingResult result = goAsync();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Document orderDoc = OnSightDbRepository.getInstance().getDocumentByUniqueId(orderUniqueId);
                    // Gets the same computed fields as during the initial load, so the adapter
                    // receives a document shaped like the ones it already shows.
                    updateOrderDocument(orderDoc);

                    if (listAdapter != null) {
                        listAdapter.updateOrderIfRequired(orderDoc);
                    }
                    if (result != null) {
                        result.finish();
                    }
                }
            });
            thread.start();
        }
    };
    // endregion
    private void updateOrderDocument(Document ordDoc) {
        // Reset first, so a second call on the same document does not keep adding to earlier sums.
        ordDoc.totalUnits = 0.0;
        ordDoc.unitValue = 0.0;
        ordDoc.orderValue = 0.0;
        List<DocumentLine> ordDocLines;
        // Without an object id (-1) the lines are looked up by the local document id
        if (ordDoc.objectId == -1) {
            ordDocLines = OnSightDbRepository.getInstance().documentLinesByDocumentId(ordDoc.id);
        } else {
            ordDocLines = OnSightDbRepository.getInstance().documentLinesByDocumentObjectId(ordDoc.objectId);
        }
        // For example, lines with quantities 2 and 3.5 give totalUnits 5.5.
        for (DocumentLine documentLine : ordDocLines) {
            ordDoc.totalUnits += documentLine.quantity;
        }
        ordDoc.orderValue = ordDoc.total;
        ordDoc.unitValue = ordDoc.subTotal;
        // The first "T" is replaced with a space before local formatting. calFromString then
        // parses the result with PreferredDateFormat, and if it does not match, calDate falls back
        // to the current time.
        ordDoc.createdAt = Utility.FormatDateTimeLocal(ordDoc.createdAt.replaceFirst("T", " "), true);
        ordDoc.calDate=calFromString(ordDoc.createdAt);
    }
    public void backToCatalogue(){
        Intent i = new Intent(getApplicationContext(), CatalogueActivity.class);
        // CLEAR_TOP brings an existing catalogue instance forward and removes the activities
        // stacked above it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Runs on the UI thread. Orientation is locked while filtering, when rotation is allowed, so a
     * rotation cannot recreate the activity midway. Full sensor is restored at the end.
     */
    public void filterDocListDateRange(String selectedRange){
        progressD = new ProgressDialog(OrderListActivity.this);
        progressD.setMessage(getString(R.string.filtering_data));
        progressD.setIndeterminate(true);
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        progressD.show();
        // Both lists are cleared in place because the adapter holds dateFilteredHeaderList
        // directly.
        dateFilteredList.clear();
        dateFilteredHeaderList.clear();
        // "All" rebuilds the full drafts-first list and its headers.
        if(selectedRange.equals(getString(R.string.All))) {
            for (int j = 0; j < orderList.size(); j++) {
                dateFilteredList.add(orderList.get(j));
            }
            dateFilteredList = getArrangedOrders(dateFilteredList);
            getAdapterList(dateFilteredList);
        }else{
            // j sums the section counts of the headers before the chosen one, and n is j plus that
            // header's count. For example, with Drafts 2, Today 3 and Yesterday 4, choosing
            // Yesterday gives j=5 and n=9, so orders 5 to 8 are copied. With no matching label, n
            // stays 0 and nothing is added.
            int i;
            int j=0;
            int n=j;
            GridDateRangeHeader headerObj=headerList.get(0);
            for(i=0;i<headerList.size();i++){
                headerObj=headerList.get(i);
                if(headerObj.dateRange.equals(selectedRange)) {
                    n=j+headerObj.sectionCount;
                    break;
                }
                j+=headerObj.sectionCount;
            }
            // Reordered drafts-first so the offsets line up with headerList, which was built from
            // the arranged list.
            orderList = getArrangedOrders(orderList);
            for(int m=j;m<n;m++) {
                dateFilteredList.add(orderList.get(m));
            }
            getAdapterList(dateFilteredList);
        }
        // Reassigned because the All branch replaces dateFilteredList with a new list object.
        listAdapter.orderList=dateFilteredList;
        listAdapter.notifyDataSetChanged();
        progressD.dismiss();
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * On a parse failure the stack trace is printed and the returned Calendar keeps the current
     * time.
     */
    public Calendar calFromString(String dateString){
        Calendar cal=Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredDateFormat );
        try {
            cal.setTime(dateFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal;
    }

    /**
     * Rebuilds dateFilteredHeaderList from a drafts-first list, newest first within the
     * non-drafts. It makes one Drafts header counting all drafts, then one header per date window
     * in the order first reached. The windows only move backwards in time, so the input must
     * already be sorted.
     */
    public void getAdapterList(List<Document> orderList){
        dateFilteredHeaderList.clear();

        // Starts at the current time, before any cut-off has been passed.
        Calendar nextWindowDate=Calendar.getInstance();//cutOff date for calculation
        Calendar today=Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredDateFormat );
        String todays=sdf.format(today.getTime());

        Calendar yesterday=Calendar.getInstance();
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        yesterday.add(Calendar.DATE, -1);
        String yesterdays=sdf.format(yesterday.getTime());

        Calendar thisWeek=Calendar.getInstance();
        thisWeek.set(Calendar.HOUR_OF_DAY, 0);
        thisWeek.set(Calendar.MINUTE, 0);
        thisWeek.set(Calendar.SECOND, 0);
        thisWeek.set(Calendar.MILLISECOND, 0);
        // Moves to the locale's first day of the current week at midnight.
        thisWeek.set(Calendar.DAY_OF_WEEK, thisWeek.getFirstDayOfWeek());
        String firstDayThisWeek=sdf.format(thisWeek.getTime());

        Calendar lastWeek=Calendar.getInstance();
        lastWeek.set(Calendar.HOUR_OF_DAY, 0);
        lastWeek.set(Calendar.MINUTE, 0);
        lastWeek.set(Calendar.SECOND, 0);
        lastWeek.set(Calendar.MILLISECOND, 0);
        // Uses thisWeek's first-day setting, then steps back 7 days to the start of the previous
        // week.
        lastWeek.set(Calendar.DAY_OF_WEEK, thisWeek.getFirstDayOfWeek());
        lastWeek.add(Calendar.DATE,-7);
        String firstDayLastWeek=sdf.format(lastWeek.getTime());

        Calendar thisMonth=Calendar.getInstance();
        thisMonth.set(Calendar.HOUR_OF_DAY, 0);
        thisMonth.set(Calendar.MINUTE, 0);
        thisMonth.set(Calendar.SECOND, 0);
        thisMonth.set(Calendar.MILLISECOND, 0);
        thisMonth.set(Calendar.DATE, 1);
        String firstDayThisMonth=sdf.format(thisMonth.getTime());

        // Counts the cut-offs passed. The label for a document is at index currentWindow - 1.
        int currentWindow=0;
        Map<Integer, String> datRangeLabel=new HashMap<>();
        datRangeLabel.put(new Integer(0),getString(R.string.Today));
        datRangeLabel.put(new Integer(1),getString(R.string.Yesterday));
        datRangeLabel.put(new Integer(2),getString(R.string.ThisWeek));
        datRangeLabel.put(new Integer(3),getString(R.string.LastWeek));
        datRangeLabel.put(new Integer(4),getString(R.string.ThisMonth));
        datRangeLabel.put(new Integer(5),getString(R.string.Older));

        Map<String, GridDateRangeHeader> cHeaders = new HashMap<String, GridDateRangeHeader>();
        GridDateRangeHeader cHeader;
        int index = -1;
        for(Document doc: orderList){
            if(doc.isDraft()){
                cHeader = cHeaders.get(getString(R.string.Drafts));
                if (cHeader == null) {
                    cHeader = new GridDateRangeHeader();
                    cHeader.dateRange = getString(R.string.Drafts);
                    cHeader.sectionCount = 1;
                    dateFilteredHeaderList.add(cHeader);
                    cHeaders.put(getString(R.string.Drafts),cHeader);
                    index += 1;
                } else {
                    // Drafts make up a single header, so the header found in the map is the one at
                    // index.
                    cHeader = dateFilteredHeaderList.get(index);
                    cHeader.sectionCount += 1;
                }
            }

        }
        for (Document doc : orderList) {
            if(doc.isDraft()){
                continue;
            }
            // Once all six windows are used, every remaining document is added to the last header,
            // Older.
            if (currentWindow < 6) {
                int n;

                if(doc.calDate!=null) {
                    n=doc.calDate.compareTo(nextWindowDate);
                }else{
                    // A document with no parsed date is treated as today. n=0 keeps it in the
                    // current window.
                    doc.calDate=today;
                    n=0;
                }

                // move the cut-off back until the document date is not before it
                while (n < 0 && currentWindow < 6) {
                    switch (currentWindow){
                        case 0:
                            nextWindowDate=today;
                            break;
                        case 1:
                            nextWindowDate=yesterday;
                            break;
                        case 2:
                            nextWindowDate=thisWeek;
                            break;
                        case 3:
                            nextWindowDate=lastWeek;
                            break;
                        case 4:
                            nextWindowDate=thisMonth;
                            break;
                        case 5:
                            // Step five resets the cut-off to now, which any older order precedes.
                            // currentWindow then becomes 6 and selects Older.
                            nextWindowDate=Calendar.getInstance();
                            break;
                    }
                    n = doc.calDate.compareTo(nextWindowDate);
                    currentWindow += 1;
                }
                String key=datRangeLabel.get(currentWindow - 1);
                cHeader = cHeaders.get(key);
                if (cHeader == null) {
                    cHeader = new GridDateRangeHeader();
                    cHeader.dateRange = key;
                    cHeader.sectionCount = 1;
                    dateFilteredHeaderList.add(cHeader);
                    cHeaders.put(key,cHeader);
                    index += 1;
                } else {
                    // With sorted input, a label seen before belongs to the last header added,
                    // which index points at.
                    cHeader = dateFilteredHeaderList.get(index);
                    cHeader.sectionCount += 1;
                }
            } else {
                cHeader = dateFilteredHeaderList.get(index);
                cHeader.sectionCount += 1;
            }
        }
    }

    /**
     * "All" comes first, then each header label in grid order. filterDocListDateRange matches the
     * chosen text against these labels.
     */
    public void addItemsOnSpinner() {
        Spinner dropdown = (Spinner) findViewById(R.id.spinnerPaymentMethod);
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.All));
        for(int i=0;i<dateFilteredHeaderList.size();i++){
            list.add(dateFilteredHeaderList.get(i).dateRange);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(dataAdapter);
    }


}

/*
 * Shows the current user's documents in a grid grouped into sections, with drafts first and then
 * Today, Yesterday, This week, Last week, This month and Older, labelled from string resources. A
 * customer login uses a different repository query. Each resume shows a progress dialog and loads
 * the list on a worker thread; processDocument sorts it newest first and fills each document's
 * unit total and local date, then on the UI thread getArrangedOrders and getAdapterList build the
 * ordered list and its headers for OrderListAdapter. A spinner of section labels calls
 * filterDocListDateRange, which slices the full list using the header counts. A local broadcast
 * re-totals one modified document, and tapping a cell opens a draft for editing or any other
 * document for viewing.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.DocumentLine;
import mivoro.onsight.models.GridDateRangeHeader;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

public class QuoteListActivity extends BaseFragmentActivity {

    Context currentContext;
    GridView grid;
    /**
     * headerList keeps the headers of the full list and is what filterDocListDateRange walks to
     * find a section's offset; dateFilteredHeaderList holds the headers of whatever is shown and
     * is rebuilt by getAdapterList.
     */
    List<GridDateRangeHeader> headerList, dateFilteredHeaderList;
    /**
     * quoteList is the full list, sorted newest first in place by processDocument;
     * dateFilteredList is what the grid shows, so grid positions index into it.
     */
    List<Document> quoteList, dateFilteredList;
    OrderListAdapter listAdapter;
    ProgressDialog progressD;
    /**
     * Lets the spinner listener skip the first onItemSelected call, which Spinner delivers for its
     * initial selection once the adapter is set, so setting up the list does not start a refilter.
     */
    boolean firstSelect = false;
    /**
     * Shared object whose orderListVisible is set true in onResumeFragments and false in onPause.
     */
    AppRestart setFlag;

    /**
     * Handles the local "order-modified-event" broadcast while registered; it reloads the named
     * document and refreshes its totals in the adapter.
     */
    private BroadcastReceiver mOrderModifiedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            final String orderUniqueId = intent.getStringExtra("orderUniqueId");
            Log.d("Event Receivers", "OrderModifiedReceiver - Order modified " + orderUniqueId);
            // Goasync to allow enough time to process receiver
            final BroadcastReceiver.PendingResult pendingResult = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The database read and the line totals run off the main thread; the fresh
                    // copy goes through updateOrderDocument so its totals and date are built the
                    // same way as in processDocument.
                    Document recordDocument = OnSightDbRepository.getInstance().getDocumentByUniqueId(orderUniqueId);
                    updateOrderDocument(recordDocument);
                    // The adapter only exists once the first load has finished, so a broadcast
                    // that arrives earlier only re-reads the document.
                    if (listAdapter != null) {
                        listAdapter.updateOrderIfRequired(recordDocument);
                    }
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            }).start();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.currentContext = this;
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.order_list_view);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        setFlag = AppRestart.getInstance();
        // Widens the grid columns only on wide landscape screens, using the orientation at
        // creation time.
        SetColumnWidth();


    }

    @Override
    public void onPause() {
        // Unregister since the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOrderModifiedReceiver);
        super.onPause();
        // When the portrait_only resource is true, the activity stays held in portrait, the same
        // rule onResumeFragments applies.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setFlag.orderListVisible = false;
        // The dialog is dismissed on pause, stop and destroy, so it is not left attached to a
        // window that is going away.
        if (progressD != null && progressD.isShowing()) {
            progressD.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // Unregister since the activity is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOrderModifiedReceiver);

        if (progressD != null && progressD.isShowing()) {
            progressD.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onResumeFragments() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onResumeFragments();
        XAppTrackLogger.getInstance().logEvent("quotes.browse", "");
        setFlag.orderListVisible = true;
        // Registered here and unregistered in onPause and onStop, so modification broadcasts are
        // only handled while this list is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOrderModifiedReceiver, new IntentFilter("order-modified-event"));

        // A new dialog is made on each resume; processDocument dismisses it once the list or the
        // empty screen is ready.
        progressD = new ProgressDialog(this);
        progressD.setMessage(getString(R.string.retrieving_data));
        progressD.setIndeterminate(true);
        progressD.show();

        // The queries run on a worker thread; processDocument moves every view change back with
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (AppSession.getInstance().getCurrentUser().IsCustomerLogin()) {
                    quoteList = OnSightDbRepository.getInstance().ordersOnlyListBySubscriberAndCustomerUser(AppSession.getInstance().getCurrentUser());
                } else {
                    quoteList = OnSightDbRepository.getInstance().quotesOnlyListBySubscriberAndUser(AppSession.getInstance().getCurrentUser());
                }
                processDocument(quoteList);
            }
        }).start();
    }

    /**
     * Runs on the worker thread. An empty list shows the splash frame with QuoteEmptyFragment and
     * stops; otherwise the grid is shown and the list is sorted and totalled, then handed to the
     * UI thread for sectioning.
     */
    public void processDocument(List<Document> docList) {

        final FrameLayout splashImage = (FrameLayout) findViewById(R.id.splashFrameLayout);
        if (docList.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splashImage.setVisibility(View.VISIBLE);
                    QuoteEmptyFragment docEmptyFragment = new QuoteEmptyFragment();
                    // commitAllowingStateLoss is used because this runnable may run after the
                    // activity state was saved, when a plain commit would throw.
                    getSupportFragmentManager().beginTransaction().add(R.id.splashFrameLayout, docEmptyFragment).commitAllowingStateLoss();
                    progressD.dismiss();
                }
            });

            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splashImage.setVisibility(View.GONE);
                    GridView gridView = (GridView) findViewById(R.id.ordersGridView);
                    gridView.setVisibility(View.VISIBLE);
                }
            });
        }

        // Sorts newest first by reversing getDate's natural order; this sorts the caller's list in
        // place, so quoteList itself ends up newest first, which getAdapterList and
        // filterDocListDateRange rely on.
        Collections.sort(docList, new Comparator<Document>() {
            @Override
            public int compare(Document lhs, Document rhs) {
                int r = lhs.getDate().compareTo(rhs.getDate());
                if (r > 0)
                    return -1;
                else if (r < 0)
                    return 1;
                else
                    return 0;
            }
        });

        // Each document gets the unit total, local createdAt and calDate that getAdapterList uses
        // for bucketing.
        for (Document doc : docList) {
            updateOrderDocument(doc);
        }

        // A copy, so clearing dateFilteredList during filtering leaves quoteList intact.
        dateFilteredList = new ArrayList<>(docList);
        final QuoteListActivity currentActivity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressD.dismiss();

                grid = (GridView) QuoteListActivity.this.findViewById(R.id.ordersGridView);
                if (grid != null) {
                    // getArrangedOrders puts drafts first, then getAdapterList fills
                    // dateFilteredHeaderList with one header per run of documents; the headers
                    // follow the list order, which keeps the adapter sections and the filter
                    // offsets lined up.
                    dateFilteredHeaderList = new ArrayList<>();
                    dateFilteredList = getArrangedOrders(dateFilteredList);
                    getAdapterList(dateFilteredList);
                    // Snapshot of the full-list headers; filtering later clears
                    // dateFilteredHeaderList, and filterDocListDateRange computes its offsets from
                    // this copy.
                    headerList = new ArrayList<>(dateFilteredHeaderList);
                    listAdapter = new OrderListAdapter((Activity) currentActivity, dateFilteredList, dateFilteredHeaderList);
                    addItemsOnSpinner();

                    final Spinner dateRange = (Spinner) findViewById(R.id.spinnerPaymentMethod);
                    dateRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (!firstSelect) {
                                firstSelect = true;
                            } else {
                                // The label is either All or one of the header labels, which is
                                // what filterDocListDateRange matches against.
                                String dateRangeSelected = dateRange.getSelectedItem().toString();
                                filterDocListDateRange(dateRangeSelected);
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

                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // position indexes dateFilteredList, the list the adapter is given at
                        // creation and after each filter.
                        final Document selectedDoc = dateFilteredList.get(position);
                        final ShoppingCart cartData = ShoppingCart.getInstance();

                        // Opening a draft while the cart has products needs confirmation, because
                        // Continue empties the shared ShoppingCart before the draft is loaded;
                        // with an empty cart, or for a non-draft, the document opens straight
                        // away.
                        if (cartData.getProducts().size() > 0 && selectedDoc.isDraft()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
                            builder.setMessage(getString(R.string.OpeningDraftWillRemoveCartItems));
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    getString(R.string.Continue),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            cartData.clearShoppingCart();

                                            if (selectedDoc.isDraft()) {
                                                // The type is passed through a static field on
                                                // DocumentCreateActivity rather than as an intent
                                                // extra.
                                                DocumentCreateActivity.documentType = "Quote";
                                                Intent editIntent = new Intent(currentContext, DocumentCreateActivity.class);
                                                editIntent.putExtra("documentUniqueId", selectedDoc.uniqueId);
                                                editIntent.putExtra("id", selectedDoc.id);
                                                startActivity(editIntent);
                                            } else {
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
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            // Drafts open in DocumentCreateActivity and other documents in
                            // DocumentViewActivity; both receive the document's uniqueId and id as
                            // extras.
                            if (selectedDoc.isDraft()) {
                                DocumentCreateActivity.documentType = "Quote";
                                Intent editIntent = new Intent(currentContext, DocumentCreateActivity.class);
                                editIntent.putExtra("documentUniqueId", selectedDoc.uniqueId);
                                editIntent.putExtra("id", selectedDoc.id);
                                startActivity(editIntent);
                            } else {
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

    // Returns a new list with drafts first, followed by the other documents.
    private List<Document> getArrangedOrders(List<Document> inputDates) {

        List<Document> draftDocs = new ArrayList<>();
        List<Document> regularDocs = new ArrayList<>();
        // The split is stable, so the newest-first order from processDocument holds inside each
        // group: drafts A and C with regular B, given as [A, B, C], become [A, C, B].
        for (Document doc : inputDates) {
            if (doc.isDraft())
                draftDocs.add(doc);
            else
                regularDocs.add(doc);
        }

        draftDocs.addAll(regularDocs);

        return draftDocs;

    }

    /**
     * Only in landscape on screens at least 720 dp wide does this set the column width to a third
     * of the pixel width less 20, e.g. 2400 px gives 780; otherwise the layout's width is kept.
     */
    private void SetColumnWidth() {

        int orientation = getResources().getConfiguration().orientation;
        GridView myGrid = (GridView) findViewById(R.id.ordersGridView);

        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int widthDP = AccountsListFragment.pxToDp(width);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // code for landscape mode
            if (widthDP >= 720) {
                myGrid.setColumnWidth((width / 3) - 20);
            }
        }
    }

    /**
     * Recomputes the display fields of one document from its stored lines; it is called on the
     * worker thread in processDocument and on the receiver's thread, so it queries the database
     * directly.
     */
    private void updateOrderDocument(Document orderDocument) {

        // Totals are zeroed first; unitValue stays 0, and orderValue is copied from total rather
        // than summed.
        orderDocument.totalUnits = 0.0;
        orderDocument.unitValue = 0;
        orderDocument.orderValue = 0;

        List<DocumentLine> orderDocumentLines;
        // An objectId of -1 makes the lines be read by the local id; any other value reads them by
        // objectId.
        if (orderDocument.objectId == -1) {
            orderDocumentLines = OnSightDbRepository.getInstance().documentLinesByDocumentId(orderDocument.id);
        } else {
            orderDocumentLines = OnSightDbRepository.getInstance().documentLinesByDocumentObjectId(orderDocument.objectId);
        }

        double totalUnits = 0;
        // Sums quantities over all lines, e.g. lines of 2, 3.5 and 1 give totalUnits 6.5; a
        // document with no lines gets 0.
        for (DocumentLine line : orderDocumentLines) {
            totalUnits += line.quantity;
        }

        orderDocument.totalUnits = totalUnits;
        orderDocument.orderValue = orderDocument.total;

        // Converting the order text to local time.
        orderDocument.createdAt = orderDocument.createdAt.replaceFirst("T", " ");
        orderDocument.createdAt = Utility.FormatDateTimeLocal(orderDocument.createdAt, true);

        orderDocument.calDate = calFromString(orderDocument.createdAt);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing CatalogueActivity in the
     * task instead of stacking another one on top.
     */
    public void backToCatalogue() {
        Intent intent = new Intent(getApplicationContext(), CatalogueActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Called on the UI thread by the spinner. Orientation is locked while the list and headers are
     * rebuilt so a rotation cannot recreate the activity mid-filter, then released to full sensor
     * at the end.
     */
    public void filterDocListDateRange(String dateRange) {
        progressD = new ProgressDialog(this);
        progressD.setMessage(getString(R.string.filtering_data));
        progressD.setIndeterminate(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        progressD.show();

        // Both shown lists are cleared and refilled; quoteList and headerList keep the full data.
        dateFilteredList.clear();
        dateFilteredHeaderList.clear();

        // All copies the whole of quoteList back, re-arranges it and rebuilds every header.
        if (dateRange.equals(getString(R.string.All))) {
            for (int i = 0; i < quoteList.size(); i++) {
                dateFilteredList.add(quoteList.get(i));
            }
            dateFilteredList = getArrangedOrders(dateFilteredList);
            getAdapterList(dateFilteredList);
        } else {
            // For one section, the start offset is the sum of the sectionCount of every header
            // before it in headerList, and the slice ends sectionCount later. Example: headers
            // Drafts 2, Today 3, Older 5 with Today chosen give start 2 and end 5, so quoteList
            // items 2 to 4 are copied. The spinner only offers labels taken from these headers, so
            // the walk finds a match.
            GridDateRangeHeader tempHeaderFromTop = headerList.get(0);
            int currentListPosition = 0;
            int dateSectionCount = 0;

            while (!tempHeaderFromTop.dateRange.equals(dateRange)) {
                currentListPosition += tempHeaderFromTop.sectionCount;
                dateSectionCount++;
                tempHeaderFromTop = headerList.get(dateSectionCount);
            }

            int endDateRange = currentListPosition + tempHeaderFromTop.sectionCount;
            // quoteList is put into drafts-first order, the order headerList was built from, so
            // the offsets point at the right documents.
            quoteList = getArrangedOrders(quoteList);
            while (currentListPosition < endDateRange) {
                dateFilteredList.add(quoteList.get(currentListPosition));
                currentListPosition++;
            }
            // Headers are rebuilt for the slice only, so the grid shows just that section's
            // header.
            getAdapterList(dateFilteredList);
        }

        // The adapter is pointed at the current list object, because the All branch replaces
        // dateFilteredList with the new list from getArrangedOrders.
        listAdapter.orderList = dateFilteredList;
        listAdapter.notifyDataSetChanged();

        progressD.dismiss();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Parses with AppConfiguration.PreferredDateFormat; if parsing fails the stack trace is
     * printed and the calendar keeps the current time it started with from Calendar.getInstance().
     */
    public Calendar calFromString(String datext) {
        Calendar calSet = Calendar.getInstance();
        SimpleDateFormat theDate1 = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);

        try {
            calSet.setTime(theDate1.parse(datext));
        } catch (ParseException exp) {
            exp.printStackTrace();
        }
        return calSet;
    }

    /**
     * Builds dateFilteredHeaderList for a list that holds drafts first and then non-drafts newest
     * first; each header holds a label and how many consecutive documents fall under it, and these
     * counts must match list positions for the adapter and filterDocListDateRange.
     */
    public void getAdapterList(List<Document> allDocs) {
        dateFilteredHeaderList.clear();

        Iterator order = allDocs.iterator();

        //Set up the calendar(s)
        Calendar cal = Calendar.getInstance();
        // Every section boundary is at midnight: today, yesterday, the first day of this week,
        // seven days before that, and the first of this month.
        final Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
        today.set(Calendar.MINUTE, 0); // set minute in hour
        today.set(Calendar.SECOND, 0); // set second in minute
        today.set(Calendar.MILLISECOND, 0); // set millisecond in second
        SimpleDateFormat theDate = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);
        String todayDate = theDate.format(today.getTime());

        final Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
        yesterday.set(Calendar.MINUTE, 0); // set minute in hour
        yesterday.set(Calendar.SECOND, 0); // set second in minute
        yesterday.set(Calendar.MILLISECOND, 0); // set millisecond in second
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String yesterdayDate = theDate.format(yesterday.getTime());

        final Calendar thisWeek = Calendar.getInstance();
        thisWeek.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
        thisWeek.set(Calendar.MINUTE, 0); // set minute in hour
        thisWeek.set(Calendar.SECOND, 0); // set second in minute
        thisWeek.set(Calendar.MILLISECOND, 0); // set millisecond in second
        thisWeek.set(Calendar.DAY_OF_WEEK, thisWeek.getFirstDayOfWeek());
        String thisWeekDate = theDate.format(thisWeek.getTime());

        final Calendar lastWeek = Calendar.getInstance();
        lastWeek.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
        lastWeek.set(Calendar.MINUTE, 0); // set minute in hour
        lastWeek.set(Calendar.SECOND, 0); // set second in minute
        lastWeek.set(Calendar.MILLISECOND, 0); // set millisecond in second
        lastWeek.set(Calendar.DAY_OF_WEEK, thisWeek.getFirstDayOfWeek());
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
        String lastWeekDate = theDate.format(lastWeek.getTime());

        final Calendar Month = Calendar.getInstance();
        Month.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
        Month.set(Calendar.MINUTE, 0); // set minute in hour
        Month.set(Calendar.SECOND, 0); // set second in minute
        Month.set(Calendar.MILLISECOND, 0); // set millisecond in second
        Month.set(Calendar.DAY_OF_MONTH, 1); // set first day of month
        String monthDate = theDate.format(Month.getTime());

        // The bucket key is one less than the number of boundaries stepped through: on or after
        // today's midnight is 0, on or after yesterday's is 1, and so on, with 5 for anything
        // before the first of the month.
        Map<Integer, String> dateBuckets = new HashMap<Integer, String>();

        dateBuckets.put(0, getString(R.string.Today));
        dateBuckets.put(1, getString(R.string.Yesterday));
        dateBuckets.put(2, getString(R.string.ThisWeek));
        dateBuckets.put(3, getString(R.string.LastWeek));
        dateBuckets.put(4, getString(R.string.ThisMonth));
        dateBuckets.put(5, getString(R.string.Older));


        // Draft section comes first
        Map<String, GridDateRangeHeader> drafts = new HashMap<>();
        // Index of the last header added; counts go to it, which works because documents of one
        // section are consecutive.
        int currentHeader = -1;
        // Draft counts come from the whole list; because drafts lead the list, a Drafts header
        // with count n covers positions 0 to n-1.
        for (Document order1 : allDocs) {
            if (order1.isDraft()) {
                if (drafts.get(getString(R.string.Drafts)) == null) {
                    GridDateRangeHeader newHeader = new GridDateRangeHeader();
                    newHeader.dateRange = getString(R.string.Drafts);
                    newHeader.sectionCount = 1;
                    dateFilteredHeaderList.add(newHeader);
                    drafts.put(getString(R.string.Drafts), newHeader);
                    currentHeader++;
                } else {
                    dateFilteredHeaderList.get(currentHeader).sectionCount += 1;
                }
            }
        }

        // position only grows and cal only steps back to earlier boundaries, which relies on the
        // newest-first order.
        int position = 0;
        while (order.hasNext()) {
            Document order1 = (Document) order.next();
            if (order1.isDraft()) {
                continue;
            }

            // Below 6 the document still has to be placed; once position reaches 6, every
            // remaining document is older than all boundaries and joins the last header.
            if (position < 6) {// = the amount of headers we need.
                int orderDateStat = order1.calDate.compareTo(cal);
                String fdate = theDate.format(cal.getTime());
                String fdate1 = theDate.format(order1.calDate.getTime());

                // Steps cal back through the boundaries until the document is not before it.
                // Example at 15:00: a document from 10:00 today is before now, so cal becomes
                // today's midnight, position 1, key 0 Today; a next one from 18:00 yesterday moves
                // cal to yesterday's midnight, position 2, key 1 Yesterday.
                while (orderDateStat < 0 && position < 6) {
                    switch (position) {
                        case 0:
                            cal = today;
                            break;

                        case 1:
                            cal = yesterday;
                            break;

                        case 2:
                            cal = thisWeek;
                            break;
                        case 3:
                            cal = lastWeek;
                            break;
                        case 4:
                            cal = Month;
                            break;
                        case 5:
                            // Compares against the present moment, which every document older than
                            // the first of the month is before, so position reaches 6 and the key
                            // is 5, Older.
                            cal = Calendar.getInstance();
                            break;
                    }
                    orderDateStat = order1.calDate.compareTo(cal);

                    fdate = theDate.format(cal.getTime());
                    fdate1 = theDate.format(order1.calDate.getTime());

                    position++;
                }

                // position - 1 is the last boundary reached, which is the bucket key.
                String dateRange = dateBuckets.get(position - 1);

                if (drafts.get(dateRange) == null) {
                    GridDateRangeHeader newHeader = new GridDateRangeHeader();
                    newHeader.dateRange = dateRange;
                    newHeader.sectionCount = 1;
                    dateFilteredHeaderList.add(newHeader);
                    drafts.put(dateRange, newHeader);
                    currentHeader++;
                } else {
                    dateFilteredHeaderList.get(currentHeader).sectionCount += 1;
                }
            } else {
                // All these documents fall in the Older bucket and extend the current header.
                dateFilteredHeaderList.get(currentHeader).sectionCount += 1;
            }
        }
    }

    /**
     * Entries are All followed by the current header labels in list order, so every entry after
     * the first names a section that filterDocListDateRange can find in headerList.
     */
    public void addItemsOnSpinner() {

        Spinner dateRange = (Spinner) findViewById(R.id.spinnerPaymentMethod);
        List<String> list = new ArrayList<String>();

        list.add(getString(R.string.All));
        for (int i = 0; i < dateFilteredHeaderList.size(); i++) {
            list.add(dateFilteredHeaderList.get(i).dateRange);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateRange.setAdapter(dataAdapter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressD != null && progressD.isShowing()) {
            progressD.dismiss();
        }
    }

}

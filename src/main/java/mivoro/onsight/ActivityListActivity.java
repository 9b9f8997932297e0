/*
 * Shows the current user's scheduled activities in a GridView, backed by a
 * ScheduledActivityInstancesListViewAdapter with one header per due date. loadActivities runs the
 * repository queries on a worker thread under loadLock. The first call builds the list, headers
 * and adapter; later calls add a page at the front or back and give the adapter new lists on the
 * UI thread. A next-week load that adds nothing keeps advancing week by week through begin and end
 * until something is found. getAdapterHeaderList also records the instance scrollToToday scrolls
 * to, and form results stored by onActivityResult are applied to the adapter on the next
 * onResumeFragments.
 */
package mivoro.onsight;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ScheduleActivityListHeader;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppSession;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class ActivityListActivity extends BaseFragmentActivity {

    // Used for storing the start date of activities
    private DateTime initialStartDate;

    // Used for storing the end date of activities
    private DateTime initialEndDate;
    /**
     * Days added to a range's start to get its inclusive end, seven days in all.
     */
    private static final int MAX_DAY_PERIOD = 6;
    DateFormat startDateFormatter = null;
    DateFormat endDateFormatter = null;

    /**
     * All loaded instances in due-date order; each later load replaces it with a fresh copy, so
     * the adapter's current list is not changed under it.
     */
    private List<ScheduledActivityInstance> matchingScheduledActivityInstances;
    public ProgressDialog progressDialog;
    public ProgressDialog loadingProgressDialog;

    private ScheduledActivityInstancesListViewAdapter activitiesListViewAdapter;
    private List<ScheduleActivityListHeader> dueDateHeaders;
    private GridView activityGrid;
    /**
     * Instance key of the last listed instance that has already started, or of the first instance
     * when none has; set by getAdapterHeaderList and read by scrollToToday.
     */
    private String closestScheduledActivityInstanceKey;
    /**
     * Serialises loads, so two quick button presses cannot interleave their list updates and
     * header rebuilds.
     */
    private final Object loadLock = new Object();
    /**
     * Kept from onActivityResult until the next onResumeFragments consumes it; a result code of 0
     * means nothing is pending.
     */
    private Intent lastIntent;
    private int lastResultCode;

    /**
     * Result code of a completed form, handled in onResumeFragments.
     */
    public static final int FormCompleted = 1342;

    public static final int FormInitiated = 1339;

    /**
     * Range of the last week searched by the look-ahead in loadActivities; null until the first
     * next-week load, after which the next button continues from end.
     */
    private DateTime begin;
    private DateTime end;
    /**
     * List size recorded when a look-ahead stops because the list grew or because the load was not
     * a next-week load; it stays 0 until then, and a later load that leaves the size equal to it
     * counts as finding nothing.
     */
    private int  currentScheduleActivitySize;

    //save date values while screen orientation change
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("START_DATE", initialStartDate.toString());
        bundle.putString("END_DATE", initialEndDate.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        progressDialog = new ProgressDialog(this);
        loadingProgressDialog = new ProgressDialog(this);
        lastResultCode = 0;
        lastIntent = null;

        // Check Go To Today button
        final Button todayButton = (Button) findViewById(R.id.activity_go_to_today);
        todayButton.setBackgroundResource(R.drawable.button_style);
        todayButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        todayButton.setTextColor(getResources().getColor(R.color.white));

        todayButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToToday();
            }
        });

        // Check Load Previous button
        final Button previousButton = (Button) findViewById(R.id.activity_load_previous);
        previousButton.setBackgroundResource(R.drawable.button_style);
        previousButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        previousButton.setTextColor(getResources().getColor(R.color.white));

        previousButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The new range ends the day before the loaded start and begins six days before
                // that, covering the previous seven days; addTop inserts them at the front.
                DateTime endDate = initialStartDate.minusDays(1);
                initialStartDate = endDate.minusDays(MAX_DAY_PERIOD);
                loadActivities(initialStartDate, endDate, true,false);
            }
        });

        // Check Load Next button
        final Button nextButton = (Button) findViewById(R.id.activity_load_next);
        nextButton.setBackgroundResource(R.drawable.button_style);
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        nextButton.setTextColor(getResources().getColor(R.color.white));

        nextButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // initialEndDate advances one week on every press, but once begin is set the load
                // continues from the day after end instead, because the look-ahead may have moved
                // past initialEndDate; for example, after two empty weeks were skipped, end lies
                // two weeks beyond it.
                DateTime startDate = initialEndDate.plusDays(1);
                initialEndDate = startDate.plusDays(MAX_DAY_PERIOD);
                if(begin == null) {
                    loadActivities(startDate, initialEndDate, false,true);
                }else{
                    begin = end.plusDays(1);
                    end = begin.plusDays(MAX_DAY_PERIOD);
                    loadActivities(begin, end, false,true);
                }
            }

        });

        activityGrid = (GridView)findViewById(R.id.activityGrid);

        startDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        endDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

        DateTime tempStartDate = null;
        DateTime tempEndDate = null;

        // Restores the range saved in onSaveInstanceState; the list itself is not saved, so
        // onResumeFragments reloads the restored range.
        if (savedInstanceState != null) {
            tempStartDate = DateTime.parse(savedInstanceState.getString("START_DATE"));
            tempEndDate = DateTime.parse(savedInstanceState.getString("END_DATE"));
        }
        if (tempStartDate != null && tempEndDate != null) {
            initialStartDate = tempStartDate;
            initialEndDate = tempEndDate;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Loads only while nothing is held, so returning from a form keeps the pages already
        // loaded.
        if (matchingScheduledActivityInstances == null || matchingScheduledActivityInstances.size() == 0) {

            if (initialStartDate == null) {
                // Joda weeks run Monday to Sunday, so the defaults span the current week, each at
                // the start of its day.
                initialStartDate = DateTime.now().withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay();
            }

            if (initialEndDate == null) {
                initialEndDate = DateTime.now().withDayOfWeek(DateTimeConstants.SUNDAY).withTimeAtStartOfDay();
            }

            loadActivities(initialStartDate, initialEndDate, true,false);
        }


        if (lastResultCode != 0) {
            if (lastResultCode == FormCompleted) {
                long id = lastIntent.getExtras().getLong("formId", 0);
                String instanceKey = lastIntent.getExtras().getString("scheduledActivityInstanceKey");

                // Any failure, including an adapter that the first load has not created yet, is
                // logged and the resume goes on.
                try {
                    activitiesListViewAdapter.updateInstance(instanceKey, id);
                } catch (Exception exp) {
                    Log.e(TAG, "Error updating instance by key ");
                    exp.printStackTrace();
                }
            }
        }

        // Cleared on every resume so one result is applied only once.
        lastResultCode = 0;
        lastIntent = null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d("ActivityLandingActivity", "onActivityResult code: " + requestCode);
        lastResultCode = resultCode;
        lastIntent = data;
    }


    /**
     * Groups a list sorted by due date into headers with an item count each and, as a side effect,
     * sets closestScheduledActivityInstanceKey.
     */
    public List<ScheduleActivityListHeader> getAdapterHeaderList(List<ScheduledActivityInstance> objects) {
        // expects the list to be sorted by dueDate
        Iterator<ScheduledActivityInstance> it = objects.iterator();
        ScheduledActivityInstance closest = null;
        List<ScheduleActivityListHeader> orderListUi = new ArrayList<ScheduleActivityListHeader>();
        if(it.hasNext()) {
           ScheduledActivityInstance  first = it.next();
            // Each later match overwrites closest, so the last instance in the list whose start is
            // before now wins.
            if(first.getStartDateAsDateTime().isBeforeNow()) {
                closest = first;
            }
            String currentHeader = first.dueDate;
            ScheduleActivityListHeader header = new ScheduleActivityListHeader();
            header.headerLabel = currentHeader;
            header.sectionCount = 1;
            orderListUi.add(header);
            int headerIndex = 0;
           while(it.hasNext()){
               ScheduledActivityInstance item = it.next();
               if(item.getStartDateAsDateTime().isBeforeNow()) {
                   closest = item;
               }
              // A later due date starts a new header with count 1, and an equal one adds to the
              // current header: due dates A, A, B give A with 2 and B with 1. An item that sorts
              // before the current header matches neither branch and is counted nowhere.
              if(currentHeader.compareTo(item.dueDate) < 0){
                  currentHeader = item.dueDate;
                   header = new ScheduleActivityListHeader();
                   header.headerLabel = currentHeader;
                   header.sectionCount = 1;
                  headerIndex++;
                  orderListUi.add(header);
              }else if(currentHeader.compareTo(item.dueDate) == 0){
                   header = orderListUi.get(headerIndex);
                  header.sectionCount = header.sectionCount + 1;
              }
        }
        }
        // When nothing has started yet, the first instance becomes the scroll target; an empty
        // list leaves the previous key in place.
        if(closest == null && objects.size() > 0){
            closest = objects.get(0);
        }
        if(closest != null) {
            closestScheduledActivityInstanceKey = closest.instanceKey;
        }
        return orderListUi;
    }

    // Method to load activities into the linear layout based on period selected
    private void loadActivities(DateTime startDate, DateTime endDate, final Boolean addTop, final Boolean isNext) {
        // The first call creates the list and adapter. Later calls add to a copy of the list, so
        // headers and the scroll target cover every loaded page.
        Log.d("Activities", String.format("Loading scheduled activities for period %s to %s", startDate, endDate));
        // Read on the calling thread before the worker starts.
        final User currentUser = AppSession.getInstance().getCurrentUser();
        final ActivityListActivity thisContext = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage(getString(R.string.Loading));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                });
                try {
                    // Held for the whole load, look-ahead queries included, so a second load waits
                    // until this one's lists are built.
                    synchronized (loadLock) {
                    // First load: the adapter is built around this list and only then set on the
                    // grid on the UI thread.
                    if (matchingScheduledActivityInstances == null) {
                        matchingScheduledActivityInstances = new ArrayList<ScheduledActivityInstance>();
                        matchingScheduledActivityInstances.addAll(OnSightDbRepository.getInstance().getScheduledActivitiesByUserForCurrentWeek(currentUser, startDate, endDate));
                        dueDateHeaders = getAdapterHeaderList(matchingScheduledActivityInstances);
                        activitiesListViewAdapter = new ScheduledActivityInstancesListViewAdapter(thisContext,  matchingScheduledActivityInstances, dueDateHeaders);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activityGrid.setAdapter(activitiesListViewAdapter);

                            }
                        });
                    } else {
                        // Previous pages go in front and next pages at the end, keeping the list
                        // in the date order getAdapterHeaderList needs. The adapter keeps its own
                        // list until the UI thread hands it this copy.
                        matchingScheduledActivityInstances = new ArrayList<ScheduledActivityInstance>(matchingScheduledActivityInstances);
                        // With addTop the page is inserted at index 0; otherwise it is appended at
                        // the current size.
                        matchingScheduledActivityInstances.addAll(addTop ? 0 : matchingScheduledActivityInstances.size(),OnSightDbRepository.getInstance().getScheduledActivitiesByUserForCurrentWeek(currentUser, startDate, endDate));
                        // The look-ahead starts when the list is still empty, when the size equals
                        // the last recorded size, or on the first next-week load.
                        if (matchingScheduledActivityInstances.size() == 0 || (currentScheduleActivitySize == matchingScheduledActivityInstances.size()) || (begin == null && isNext)) {
                            // First time only: begin becomes the day after this range and end
                            // becomes startDate plus six, which for a seven-day range equals
                            // endDate, so the loop's first step searches the week right after this
                            // range.
                            if (begin == null) {
                                begin = endDate.plusDays(1);
                                end = startDate.plusDays(MAX_DAY_PERIOD);
                            }
                            // keep loading following weeks until new activities are found
                            for(int i = 0; i <= 100; i++){
                                if ((matchingScheduledActivityInstances.size() == 0 || (currentScheduleActivitySize == matchingScheduledActivityInstances.size())) && isNext) {
                                        begin = end.plusDays(1);
                                        end = begin.plusDays(6);
                                        matchingScheduledActivityInstances.addAll(OnSightDbRepository.getInstance().getScheduledActivitiesByUserForCurrentWeek(currentUser, begin, end));

                                }else{
                                    currentScheduleActivitySize = matchingScheduledActivityInstances.size();
                                    break;
                                }
                            }

                        }

                        // Headers and the scroll target are rebuilt from the whole list, and these
                        // final locals hand the UI thread this exact pair of lists.
                        dueDateHeaders = getAdapterHeaderList(matchingScheduledActivityInstances);
                        final List<ScheduleActivityListHeader> headers = dueDateHeaders;
                        final List<ScheduledActivityInstance> instances = matchingScheduledActivityInstances;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Headers and instances are swapped and notified in one UI
                                // runnable, so the grid redraws with both at once.
                                activitiesListViewAdapter.setHeaderList(headers);
                                activitiesListViewAdapter.setScheduledActivityInstances(instances);
                                activitiesListViewAdapter.notifyDataSetChanged();

                            }
                        });
                    }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Runs after a failed load as well, so the dialog never stays open.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    private void scrollToToday() {
        // Does nothing until a load has set the key; a negative position means the adapter did not
        // find the instance.
        if(closestScheduledActivityInstanceKey != null && !closestScheduledActivityInstanceKey.isEmpty() ){
            int index = activitiesListViewAdapter.getPositionOfInstance(closestScheduledActivityInstanceKey);
            if (index >= 0) {
            activityGrid.smoothScrollToPosition(index);
            }
        }
    }
}

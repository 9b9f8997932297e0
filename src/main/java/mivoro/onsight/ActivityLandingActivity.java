/*
 * Shows the current user's scheduled activities as a vertical table of day sections, loaded one
 * seven-day range at a time. onResumeFragments loads the current Monday-to-Sunday week while
 * nothing is held. The previous and next buttons then widen the loaded range by a week at either
 * end, tracked in initialStartDate and initialEndDate. loadActivities queries the repository on a
 * worker thread, groups each page by due date and hands every day to the UI thread as an
 * ActivityDayFragment inside its own LinearLayout. A form result is stored by onActivityResult and
 * applied in the next onResumeFragments to the ActivityFragment tagged with the instance key.
 */
package mivoro.onsight;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppSession;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class ActivityLandingActivity extends BaseFragmentActivity {

    // Used for storing the start date of activities
    private DateTime initialStartDate;

    // Used for storing the end date of activities
    private DateTime initialEndDate;
    /**
     * Added to a range's first day to get its last, so each loaded range spans seven days
     * inclusive; for example, Monday plus 6 is Sunday.
     */
    private static final int MAX_DAY_PERIOD = 6;
    DateFormat startDateFormatter = null;
    DateFormat endDateFormatter = null;
    /**
     * Not assigned in this class; scrollToToday scrolls to the parent of this fragment's view when
     * it is set and does nothing while it is null.
     */
    public ActivityDayFragment today;

    /**
     * Every page the loader returned, appended as loaded; onResumeFragments treats null or empty
     * as nothing shown yet and loads again.
     */
    private List<ScheduledActivityInstance> matchingScheduledActivityInstances;
    public ProgressDialog progressDialog;
    public ProgressDialog loadingProgressDialog;

    /**
     * Result code and intent kept from onActivityResult until the next onResumeFragments consumes
     * them; 0 means nothing is pending.
     */
    private int lastResultCode;
    private Intent lastIntent;
    /**
     * Result code of a completed form; onResumeFragments then refreshes the matching
     * ActivityFragment with the formId extra.
     */
    public static final int FormCompleted = 1342;

    //save date values while screen orientation change
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // DateTime.toString writes ISO-8601 text that DateTime.parse in onCreate reads back, so a
        // recreated activity loads the same range instead of the current week.
        bundle.putString("START_DATE", initialStartDate.toString());
        bundle.putString("END_DATE", initialEndDate.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Day fragments are not restored; onResumeFragments rebuilds them together with their containers.
        super.onCreate(null);
        setContentView(R.layout.activity_landing);

        progressDialog = new ProgressDialog(this);
        loadingProgressDialog = new ProgressDialog(this);
        // Nothing is pending until onActivityResult stores a result.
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
                // Steps back one week: the new range ends the day before the loaded start and
                // begins six days earlier, so a range starting on a Monday gains the whole
                // preceding Monday to Sunday, and addTop puts those days above the current ones.
                DateTime endDate = initialStartDate.minusDays(1);
                initialStartDate = endDate.plusDays(MAX_DAY_PERIOD * -1);
                loadActivities(initialStartDate, endDate, true);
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
                // Steps forward one week: the range starts the day after the loaded end and ends
                // six days later; only the end moves, so initialStartDate still marks the earliest
                // loaded day.
                DateTime startDate = initialEndDate.plusDays(1);
                initialEndDate = startDate.plusDays(MAX_DAY_PERIOD);
                loadActivities(startDate, initialEndDate, false);
            }
        });

        // Check scrollview height
        final LinearLayout activityScrollContainer = (LinearLayout) findViewById(R.id.activityScrollContainer);
        final TableLayout topTable = (TableLayout) findViewById(R.id.main_table_view);

        // Posted so it runs after layout, when the scroll container has a measured height; the
        // table is then kept at least one pixel taller than the container.
        topTable.post(new Runnable() {
            @Override
            public void run() {
                topTable.setMinimumHeight(activityScrollContainer.getMeasuredHeight() + 1);
            }
        });

        startDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        endDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

        DateTime tempStartDate = null;
        DateTime tempEndDate = null;

        // The bundle given to super was null, but it is still read here, so only the date range
        // survives recreation; onResumeFragments then reloads that range because the new instance
        // holds no instances.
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

        // Loads only while nothing is held, so returning from a form does not add the same days
        // twice. While every loaded page was empty nothing is held, so the range is loaded again
        // on every resume.
        if (matchingScheduledActivityInstances == null || matchingScheduledActivityInstances.size() == 0) {

            // Joda weeks run Monday to Sunday, so these defaults span the current week, each taken
            // at the start of its day.
            if (initialStartDate == null) {
                initialStartDate = DateTime.now().withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay();
            }

            if (initialEndDate == null) {
                initialEndDate = DateTime.now().withDayOfWeek(DateTimeConstants.SUNDAY).withTimeAtStartOfDay();
            }

            // addTop is true here, so the due dates are reversed and each day goes in at the top.
            loadActivities(initialStartDate, initialEndDate, true);
        }

        if (lastResultCode != 0) {
            if (lastResultCode == FormCompleted) {
                // formId defaults to 0 when the extra is missing; the instance key is looked up as
                // a fragment tag.
                long id = lastIntent.getExtras().getLong("formId", 0);
                String instanceKey = lastIntent.getExtras().getString("scheduledActivityInstanceKey");

                FragmentManager fm = getFragmentManager();
                ActivityFragment myFragment = (ActivityFragment) fm.findFragmentByTag(instanceKey);

                // A tag with no matching fragment leaves myFragment null, so the update throws and
                // is logged here instead of stopping the resume.
                try {
                    myFragment.updateFragment(id);
                } catch (Exception exp) {
                    Log.e("Activities", String.format("Exception updating activities fragment after form completion with instance key %s and for id %d", instanceKey, id));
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
        // onActivityResult runs before the activity resumes, so the result is only stored here and
        // onResumeFragments applies it afterwards.
        lastResultCode = resultCode;
        lastIntent = data;
    }

    // Method to load activities into the linear layout based on period selected
    private void loadActivities(DateTime startDate, DateTime endDate, Boolean addTop) {
        Log.d("Activities", String.format("Loading scheduled activities for period %s to %s", startDate, endDate));
        // The user is read from the session on the calling thread, before the worker starts.
        final User currentUser = AppSession.getInstance().getCurrentUser();
        final ActivityLandingActivity thisContext = this;

        // The repository query runs on this worker thread; every change to a view or dialog goes
        // back through runOnUiThread.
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
                    List<ScheduledActivityInstance> pageInstances = OnSightDbRepository.getInstance().getScheduledActivitiesByUserForCurrentWeek(currentUser, startDate, endDate);
                    // Every page loaded is held, so a resume reloads only while the table has no day
                    if (matchingScheduledActivityInstances == null) {
                        matchingScheduledActivityInstances = new ArrayList<ScheduledActivityInstance>();
                    }
                    matchingScheduledActivityInstances.addAll(pageInstances);
                    List<String> dueDates = new ArrayList<String>();
                    // Run through once to extract the due dates that have records for period
                    for (ScheduledActivityInstance scheduledActivityInstance : pageInstances) {
                        // Collects the distinct due dates of this page only, in the order they are
                        // first seen.
                        if (!dueDates.contains(scheduledActivityInstance.dueDate)) {
                            dueDates.add(scheduledActivityInstance.dueDate);
                        }
                    }
                    if (addTop) {
                        // Each day is later inserted at index 0, which reverses the processing
                        // order, so reversing here first keeps the days in their first-seen order
                        // on screen.
                        Collections.reverse(dueDates);
                    }
                    // For each due date, create a linear layout based on activities in matches
                    for (String dueDate : dueDates) {
                        final List<ScheduledActivityInstance> scheduledActivityInstances = new ArrayList<ScheduledActivityInstance>();
                        // Find all activities that match the current due date
                        String temp = String.valueOf(dueDate).replace("-", "");

                        final Integer dayKey = Integer.parseInt(temp);
                        for (ScheduledActivityInstance scheduledActivityInstance : pageInstances) {
                            if (temp.equals(scheduledActivityInstance.getDayKeyAsString())) {
                                scheduledActivityInstances.add(scheduledActivityInstance);
                            }
                        }

                        // The view and the fragment are built on the worker thread but are
                        // attached only in the UI runnable below.
                        final LinearLayout dayLayout = new LinearLayout(thisContext);
                        dayLayout.setId(dayKey);
                        dayLayout.setOrientation(LinearLayout.VERTICAL);

                        final ActivityDayFragment activityDayFragment = new ActivityDayFragment();
                        activityDayFragment.setData(dueDate, scheduledActivityInstances);
                        dayLayout.setId(dayKey);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentManager manager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                                // The fragment goes into the container whose id is dayKey; commit
                                // only schedules the transaction, so adding dayLayout to the table
                                // afterwards in the same runnable still puts that container in the
                                // layout before the fragment attaches.
                                fragmentTransaction.add(dayKey, activityDayFragment);
                                fragmentTransaction.commit();
                                TableLayout table = (TableLayout) findViewById(R.id.main_table_view);
                                if (addTop) {
                                    table.addView(dayLayout, 0);
                                } else {
                                    table.addView(dayLayout);
                                }
                            }
                        });
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Posted after all the day runnables of this page, so it runs behind them and
                // dismisses the dialog once they are added.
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
        View activityScrollView = findViewById(R.id.mainScrollView);
        // Posted so the offset is read after pending layout; the parent of the day fragment's view
        // is its day container, whose top within the table is the scroll target.
        activityScrollView.post(new Runnable() {
            public void run() {

                if (today != null) {
                    View parent = (View) today.view.getParent();
                    int offsetTop = parent.getTop();

                    InteractiveScrollView sv = (InteractiveScrollView) findViewById(R.id.mainScrollView);
                    sv.smoothScrollTo(0, offsetTop);
                }
            }
        });
    }
}

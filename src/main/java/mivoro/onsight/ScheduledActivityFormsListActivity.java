/*
 * Shows the forms attached to one scheduled activity instance, found by the
 * "scheduledActivityInstanceKey" intent extra, and lets the user complete that instance. onCreate
 * loads the instance from the local repository and wires the complete button. Completion runs on a
 * background thread: when the subscriber is not the demo one and the device is online, it stamps
 * the instance, saves it locally and publishes it. It then checks the session and subscription
 * status before calling startScheduledActivityActivity. Picking a form in the list fragment opens
 * FormActivity for that form and instance. The shared AppRestart singleton carries the flags this
 * screen reads and writes on resume and pause.
 */
package mivoro.onsight;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Date;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.WebApiCallResult;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.WebApiSynchronizationService;
import mivoro.onsight.services.XAppTrackLogger;

public class ScheduledActivityFormsListActivity extends BaseFragmentActivity implements  ScheduledActivityFormListFragment.OnFormSelectedListener{

    /**
     * Written through setListLength by whoever fills the list.
     */
    public int formsListLength = 0;
    /**
     * Key read from the launching intent; it is used to load selectedInstance and is logged on
     * each resume.
     */
    public String selectedActivityInstanceId;
    Context context;
    ScheduledActivityFormListFragment formsListFragment;
    FormsSplashFragment  formsSplashFrag;
    AppSession currentUser;
    /**
     * Loaded once in onCreate; CompleteActivity changes and saves this same object.
     */
    ScheduledActivityInstance selectedInstance;
    private ProgressDialog progressDialog;
    private Button completeActivityButton;
    View splashView;
    /**
     * Process-wide AppRestart singleton: formsListVisible tracks whether this screen is showing,
     * restartFlag closes it on resume, and refreshFormsList asks for a list refresh.
     */
    AppRestart setFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        progressDialog = new ProgressDialog(this);
        currentUser = AppSession.getInstance();
        // request the action bar before the content is set
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // The action bar feature must be requested before any content is added, and getActionBar
        // on the next line returns the bar requested here.
        setContentView(R.layout.activity_scheduled_activity_forms_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setFlag = AppRestart.getInstance();
        // The same extra key is passed on to FormActivity and read again by the list adapter.
        selectedActivityInstanceId = getIntent().getStringExtra("scheduledActivityInstanceKey");
        try {
            // Lookup failures are printed and swallowed, so the screen still opens without an
            // instance.
            selectedInstance = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(selectedActivityInstanceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        completeActivityButton = (Button) findViewById(R.id.saveFormButton);

        completeActivityButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CompleteActivity();
            }

        });

    }

    private void CompleteActivity() {
        // Runs the save and the network call off the main thread; every progress dialog change is
        // posted back with runOnUiThread.
        Thread uiThread = new Thread(new Runnable() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.setMessage(getString(R.string.CompletingActivity));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                });

                // Stays null for the demo subscriber or when offline. That skips both status
                // checks and goes straight to dismissing the dialog and moving on, with the
                // instance left unsaved.
                WebApiCallResult res = null;
                if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                    if (DeviceConnectivityHelper.getInstance().isInternetOn()) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.setMessage(getString(R.string.CompletingActivity));
                            }
                        });
                        selectedInstance.complete = true;
                        // One timestamp, formatted with PreferredRecordDateFormat, is shared by
                        // startedAt, completedAt and modifiedAt so the three values match.
                        String timestamp = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat).format(new Date());
                        // An instance never started on this device is started when it is completed.
                        selectedInstance.startedAt = (selectedInstance.startedAt == null || selectedInstance.startedAt.equals("")) ? timestamp : selectedInstance.startedAt;
                        selectedInstance.completedAt = timestamp;
                        selectedInstance.completedLocation = XAppTrackLogger.getInstance().getGpsCoordinates();
                        selectedInstance.modifiedAt = timestamp;

                        // The completion is stored locally before it is published by its local id.
                        OnSightDbRepository.getInstance().saveOrUpdateScheduledActivityInstance(selectedInstance);

                        // Publishes by local id with the flag true; the result carries the
                        // SessionStatus and SubscriptionStatus checked below.
                        res = WebApiSynchronizationService.getInstance().publishScheduledActivityInstance(selectedInstance.id, true);
                        res.isSuccess();
                    }
                }


                if (res != null) {
                    // The session is checked before the subscription. An invalid session dismisses
                    // the dialog and returns without leaving the screen.
                    ValidateSession(res.SessionStatus);
                    if (res.SessionStatus.IsValid == false) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                        return;
                    }
                }

                // The subscription is only checked when the publish succeeded. A failed call with
                // a valid session still falls through to navigation.
                if (res != null && res.isSuccess()) {
                    ValidateSubscription(res.SubscriptionStatus);
                    if (res.SubscriptionStatus.AllowContinue == false) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                        return;
                    }
                }

                // Reached when offline, for the demo subscriber, or when both checks pass.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        startScheduledActivityActivity();
                    }
                });

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
        uiThread.start();
    }

    @Override
    public void onFormSelected(ScheduledActivityInstance instance, SubscriberForm form) {

        Intent formActivityIntent = new Intent(this, FormActivity.class);
        formActivityIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        formActivityIntent.putExtra("mode", 1);
        formActivityIntent.putExtra("formId", form.objectId);
        formActivityIntent.putExtra("scheduledActivityInstanceKey", instance.instanceKey);
        //get the account in context
        if (instance.accountId != 0) {
            formActivityIntent.putExtra("accountId", OnSightDbRepository.getInstance().getSubscriberAccountByObjectId(instance.accountId).uniqueId);
            startActivity(formActivityIntent);
        } else {
            formActivityIntent.putExtra("accountId", "");
            startActivity(formActivityIntent);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so other code can tell that the list is no longer on screen.
        setFlag.formsListVisible = false;
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        XAppTrackLogger.getInstance().logEvent("scheduledactivityforms.browse", "");

        setFlag.formsListVisible = true;
        Log.v("selectedActivityInstanceId", String.valueOf(selectedActivityInstanceId));


        // Counts the current user's forms. The splash is hidden only when the count is above zero;
        // with zero forms it stays visible.
        long formCount = OnSightDbRepository.getInstance().getNumberOfFormsByUser(currentUser.getCurrentUser());

        formsListFragment = (ScheduledActivityFormListFragment) getSupportFragmentManager().findFragmentById(
                R.id.scheduledActivityListFragment);
        formsSplashFrag = (FormsSplashFragment) getSupportFragmentManager().findFragmentById(
                R.id.formsSplashImageFragment);


        if (formCount > 0) {
            hideSplashView();
        }

        // A set restartFlag closes the screen, but the refresh check below still runs.
        if (setFlag.restartFlag) {
            finish();
        } else {
            invalidateOptionsMenu();
        }

        // The flag is read but not reset here. Refresh errors are printed and ignored so resume
        // continues.
        if (setFlag.refreshFormsList) {
            try {
                updateList();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void updateList() throws Exception {
        // Delegates to the list fragment, so onResumeFragments must already have set
        // formsListFragment.
        formsListFragment.updateDetailView();
    }

    public void setListLength(int formListLength) {
        formsListLength = formListLength;
    }

    /**
     * Caches the view hosting the splash fragment on first use and only switches it from VISIBLE
     * to GONE.
     */
    private void hideSplashView() {
        if (splashView == null) {
            splashView = (View) findViewById(R.id.formsSplashImageFragment);
        }

        if (splashView.getVisibility() == View.VISIBLE) {
            splashView.setVisibility(View.GONE);
        }
    }

    /**
     * Counterpart of hideSplashView; it only switches GONE back to VISIBLE.
     */
    private void showSplashView() {
        if (splashView == null) {
            splashView = (View) findViewById(R.id.formsSplashImageFragment);
        }

        if (splashView.getVisibility() == View.GONE) {
            splashView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The splash is restored on stop so that the next resume decides again from the current
        // form count.
        showSplashView();
    }
}

package mivoro.onsight;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.SyncQueue;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.WebApiSynchronizationService;
import mivoro.onsight.services.XAppTrackLogger;

/**
 * Hosts the forms list fragment and the splash fragment. It implements both fragment listener
 * interfaces, which FormsListFragment.onAttach casts to and requires.
 */
public class FormsListActivity extends BaseFragmentActivity implements FormsListFragment.OnFormSelectedListener, FormsListFragment.OnSubscriberFormResponseSelectedListener
{
    public int formsListLength = 0; // number of forms shown in the list
    FormsSplashFragment formsSplashFrag;
    FormsListFragment formsListFragment; // fragment holding the forms and completed forms grids
    AppSession currentUser; // current session, used to look up the user's forms
    View splashView; // cached splash view, looked up once
    private static final int VIEW_FORM_MODE = 2; // form activity mode for viewing an existing form response
    private ProgressDialog progressDialog;
    AppRestart setFlag;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;

        // Subscriber forms/form response data for user:
        currentUser = AppSession.getInstance();

        // User interface building
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_forms_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Shared flag holder. This screen writes formsListVisible, and reads restartFlag and
        // refreshFormsList on every resume.
        setFlag = AppRestart.getInstance();
        progressDialog = new ProgressDialog(this);

        // The receiver is registered once, until onDestroy. It listens for the broadcast that
        // saveForm sends after a successful upload, also while a form is open over this list.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFormResponseUploadedReceiver, new IntentFilter("form-response-upload-event"));
    }

    // Callback mechanism for user selecting form for collect form screen:
    public void onFormSelected(final SubscriberForm form)
    {
        // Mode 1 opens the form screen to collect a new response. Existing responses are opened
        // with VIEW_FORM_MODE (2) instead.
        final Intent intent = new Intent(this, FormActivity.class);
        // Keeps the form screen out of the recent apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("mode", 1);
        // Passing subscriber form id to form collect activity
        intent.putExtra("formId", form.objectId);

        //If need an account execute the OnCustomerSelected event to store the selected account to the session
        if (form.requiresCustomer)
        {
            // The form screen is started from inside the selection callback, so it opens only
            // after an account has been chosen.
            showAccountSelectDialog(new OnCustomerSelectedListener() {
                @Override
                public void OnCustomerSelected(SubscriberAccount subscriberAccount) {
                    // The chosen account id goes both into the session and into the intent extras.
                    AppSession.getInstance().accountToFormId = subscriberAccount.uniqueId;
                    intent.putExtra("accountId", subscriberAccount.uniqueId);
                    startActivity(intent);
                }
            });
        }
        else
        { // A form that does not need an account
            // An empty account id marks a form that is collected without a customer.
            intent.putExtra("accountId", "");
            startActivity(intent);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cleared here and set again on resume, so the flag is true only while this list is in the
        // foreground.
        setFlag.formsListVisible = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFormResponseUploadedReceiver);
    }

    @Override
    protected void onResumeFragments()
    {
        // This runs after the fragments have resumed, so the findFragmentById lookups below find
        // the layout's fragments.
        super.onResumeFragments();

        // Log the view:
        XAppTrackLogger.getInstance().logEvent("forms.browse", "");

        // Update flags:
        setFlag.formsListVisible = true;

        // Get number of forms for user:
        long formCount = OnSightDbRepository.getInstance().getNumberOfFormsByUser(currentUser.getCurrentUser());

        // Dynamic Forms List View and Completed Forms Grid Setup:
        formsListFragment = (FormsListFragment)(getSupportFragmentManager().findFragmentById(R.id.formListFragment));
        formsSplashFrag = (FormsSplashFragment)(getSupportFragmentManager().findFragmentById(R.id.formsSplashImageFragment));
        // The splash stays up when the user has no forms. onStop shows it again, so it is hidden
        // afresh on each resume.
        if (formCount > 0)
        {
            hideSplashView();
        }

        // Close the activity if an app restart is flagged:
        if (setFlag.restartFlag)
        {
            this.finish();
        }
        else
        {
            // Rebuilds the options menu only when the activity is not being closed for a restart.
            invalidateOptionsMenu();
        }

        // Update List view if required:
        if (setFlag.refreshFormsList)
        {
            updateList();
        }
    }

    // Updates ListView (tells adapter connected to dynamic forms list view that the underlying info changed):
    public void updateList() { formsListFragment.updateDetailView(); }

    // Sets the number of forms shown in the list:
    public void setListLength(int length)
    {
        this.formsListLength = length;
    }

    // Hides the splash screen (called when the user has forms):
    private void hideSplashView()
    {
        if (splashView == null)
        {
            splashView = findViewById(R.id.formsSplashImageFragment);
        }
        // The visibility checks only avoid redundant setVisibility calls. Both helpers share the
        // cached view.
        if (splashView.getVisibility() == View.VISIBLE)
        {
            splashView.setVisibility(View.GONE);
        }
    }

    // Shows the splash screen:
    private void showSplashView()
    {
        if (splashView == null)
        {
            splashView = findViewById(R.id.formsSplashImageFragment);
        }
        if (splashView.getVisibility() == View.GONE)
        {
            splashView.setVisibility(View.VISIBLE);
        }
    }

    // Reset UI to splash screen mode when the activity stops:
    @Override protected void onStop() { super.onStop(); showSplashView(); }

    /**
     * Uploads or queues one form response on a background thread, because network and database
     * work happens here. Every dialog and toast change is posted to the UI thread.
     */
    private void saveForm (final SubscriberFormResponse formResponse)
    {
        final Context context = this;

        // Start dialog:
        final Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Start loading dialog:
                        progressDialog.setMessage(getString(R.string.saving_form));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                });
                // DEMO ACCESS CHECK:
                if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId)
                {
                    // INTERNET CONNECTION CHECK:
                    boolean online = DeviceConnectivityHelper.getInstance().isInternetOn();

                    boolean uploadSuccess = false;

                    // If internet is available then attempt the save to the web service:
                    if (online)
                    {
                        // Show uploading dialog:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Start loading dialog:
                                progressDialog.setMessage(getString(R.string.uploading_captured_form));
                            }
                        });

                        // Upload form response:
                        uploadSuccess = WebApiSynchronizationService.getInstance().publishNewFormResponse(formResponse, true, false).isSuccess();
                        // Photos are attempted only after the response itself is on the server. A
                        // failed response upload leaves its photos unattempted.
                        if (uploadSuccess)
                        {
                            // See if photos need uploading (a failed photo upload is queued for later):
                            for (SubscriberFormQuestionResponse formQuestionResponse : formResponse.getFormQuestionResponses())
                            {
                                // See if form question, form question option is photo question - and there is a path required to find the photo on the phones file system:
                                if ((formQuestionResponse.getFormQuestion().questionType.equals("Photo") || formQuestionResponse.getFormQuestion().questionType.equals("Draw") || formQuestionResponse.getFormQuestionOption().questionOptionType.equals("Photo")) &&
                                        formQuestionResponse.isValidPhotoUrl())
                                {
                                    // Start loading dialog:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.setMessage(getString(R.string.uploading_photos));
                                        }
                                    });

                                    // Upload photo for form:
                                    boolean photoUploadSuccess = WebApiSynchronizationService.getInstance().publishFormPhoto(formQuestionResponse.id);

                                    if (!photoUploadSuccess)
                                    {
                                        // A failed photo is queued on its own. The response itself
                                        // is not re-queued, because uploadSuccess is already true.
                                        formResponse.createPhotoUploadSyncQueueItem(formQuestionResponse);
                                    }
                                }
                            }
                        }
                        else
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(context, getString(R.string.errorUploadQueuedRetry), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    else
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String errorMessage = getString(R.string.errorNoInternetConnectionFormQueuedForUpload);
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    // uploadSuccess is false both when offline and when the upload failed. In
                    // either case the response is queued as "New", with the current time as both
                    // dates, once.
                    if (!uploadSuccess)
                    {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
                        String modifiedDate = dateFormat.format(new Date());
                        // Add a new sync queue record for this form response, unless one is queued already:
                        boolean queued = false;
                        for (SyncQueue queueItem : OnSightDbRepository.getInstance().getSyncQueueData())
                        {
                            queued = queued || (queueItem.type == SyncRecordType.FormResponse.getValue() && queueItem.objectId == formResponse.id);
                        }
                        if (!queued)
                        {
                            OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(formResponse.id, "New", 0, SyncRecordType.FormResponse.getValue(), modifiedDate, modifiedDate);
                        }
                    }
                    else
                    {
                        // Publish message to broadcast manager - about new form response completed and uploaded:
                        Intent intentMessage = new Intent("form-response-upload-event");
                        // The uniqueId lets the receiver below find the response and refresh its
                        // tile in the completed forms grid.
                        intentMessage.putExtra("uniqueId", formResponse.uniqueId);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentMessage);
                    }
                }

                // Dismiss upload dialog:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both dismiss steps check isShowing, so the second one does nothing once
                        // the first has run.
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                });

                // Dismiss progress dialog:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    // Callback mechanism for user selecting completed form for view/edit existing form screen:
    public void OnFormResponseSelectedListener(SubscriberFormResponse formResponse)
    {
        final Intent intent = new Intent(this, FormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("mode", VIEW_FORM_MODE);
        intent.putExtra("formResponseId", formResponse.objectId);
        intent.putExtra("formResponseUniqueId", formResponse.uniqueId);
        intent.putExtra("formId", formResponse.formId);
        startActivity(intent);
    }

    /**
     * A resubmit goes through the same upload or queue path as saveForm, including the demo check.
     */
    public void OnFormResponseResubmitListener(SubscriberFormResponse formResponse)
    {
        this.saveForm(formResponse);
    }

    /**
     * Refreshes one completed form tile when a form-response-upload-event arrives.
     */
    private BroadcastReceiver mFormResponseUploadedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Extract data included in the Intent
            final String formResponseUniqueId = intent.getStringExtra("uniqueId");
            Log.d("Event Receivers", "FormResponseUploadedReceiver - " + formResponseUniqueId);

            // Find the form response and if needed, update the status in the completed forms flow layout view
            if (formResponseUniqueId != null && !formResponseUniqueId.equals(""))
            {
                // The database lookup runs off the main thread. goAsync yields null for a
                // broadcast with no pending result, which is why it is null-checked before
                // finish().
                final PendingResult pendingResult = goAsync();
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SubscriberFormResponse formResponse = OnSightDbRepository.getInstance().getFormResponseByUniqueId(formResponseUniqueId);

                        if (formResponse != null)
                        {
                            // The adapter decides whether the tile actually needs to change.
                            formsListFragment.updateFormResponseIfRequired(formResponse);
                        }

                        if (pendingResult != null)
                        {
                            pendingResult.finish();
                        }
                    }
                });
                thread.start();
            }
        }
    };
}

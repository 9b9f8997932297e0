/*
 * Checks the subscription, then downloads every entity type named in
 * AppConfiguration.EntitiesToSynchronize from the web API page by page and writes the records into
 * the local database, finishing with a result intent. onResumeFragments starts the work once;
 * checkSubscription runs on a worker thread and either goes straight to startSynchronization or
 * shows SubscriptionExpiredDialog, whose answer comes back through onDialogPositiveClick.
 * startSynchronization walks the entities in array order on its own thread, handing each
 * ScheduledCall to synchronizeEntity, which builds URLs with constructCallUrl and imports each
 * page through processJsonRecords. Work runs off the UI thread, so every view update goes through
 * runOnUiThread. The synchronizationRequested flag and AppSession.databaseUpdateInProgress are
 * shared across these steps.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Brochure;
import mivoro.onsight.models.BrochurePage;
import mivoro.onsight.models.BrochurePageHotSpot;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.DeletedEntity;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.DocumentLine;
import mivoro.onsight.models.Icon;
import mivoro.onsight.models.Menu;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductAccountGroup;
import mivoro.onsight.models.ProductAssociation;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.ProductCustomField;
import mivoro.onsight.models.ProductImage;
import mivoro.onsight.models.ProductTimedSetting;
import mivoro.onsight.models.ScheduledActivity;
import mivoro.onsight.models.ScheduledActivityForm;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberAccountCustomField;
import mivoro.onsight.models.SubscriberAccountGroup;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormQuestionOptionChoice;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormQuestionRow;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.SubscriberFormScreen;
import mivoro.onsight.models.TaxType;
import mivoro.onsight.models.User;
import mivoro.onsight.models.WebApiCallResult;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.OnSightApiBroker;
import mivoro.onsight.services.XAppTrackLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog listener so the subscription dialog's answer returns to
 * onDialogPositiveClick.
 */
public class DatabaseUpdateActivity extends FragmentActivity implements SubscriptionExpiredDialog.SubscriptionExpiredDialogListener {

    /**
     * Set to this in onCreate; worker threads use it for logout, for ProductCustomField import and
     * to look up the status text again.
     */
    Context currentContext;
    /**
     * Download bar counts entities; the import bar below counts records in the page being
     * imported.
     */
    ProgressBar progressDownloadDisplay;
    ProgressBar progressImportDisplay;
    /**
     * Created in onCreate, so it is bound to the main thread's looper.
     */
    Handler progressDownloadHandler;
    Handler progressImportHandler;

    TextView updateText;

    /**
     * Makes a resume start the work only once; only an IOException during the subscription check
     * resets it, so a later resume can retry.
     */
    boolean synchronizationRequested;

    /**
     * Safe to call from a worker thread; the value is set through a second post, so it lands after
     * any visibility and max change queued before it.
     */
    public void showDownloadProgress(int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDownloadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDownloadDisplay.setProgress(progress);
                    }
                });
            }
        });
    }

    /**
     * Shows the bar and sets its range before the position; startSynchronization calls it with 0
     * and the entity count.
     */
    public void showDownloadProgress(int progress, int maxProgress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDownloadDisplay.setVisibility(View.VISIBLE);
                progressDownloadDisplay.setMax(maxProgress);
                progressDownloadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDownloadDisplay.setProgress(progress);
                    }
                });
            }
        });
    }

    /**
     * Posts through the bar itself rather than through a handler, with the same queuing effect.
     */
    public void showImportProgress(int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressImportDisplay.post(new Runnable() {
                    @Override
                    public void run() {
                        progressImportDisplay.setProgress(progress);
                    }
                });
            }
        });
    }

    /**
     * synchronizeEntity calls this with 0 and the page's record count, or with 0 and 1 for an
     * empty page.
     */
    public void showImportProgress(int progress, int maxProgress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressImportDisplay.setVisibility(View.VISIBLE);
                progressImportDisplay.setMax(maxProgress);
                progressImportDisplay.post(new Runnable() {
                    @Override
                    public void run() {
                        progressImportDisplay.setProgress(progress);
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentContext = this;
        // The layout must supply progressBar1, progressBar2 and updateText, which are looked up
        // next.
        setContentView(R.layout.database_update_page);

        progressDownloadDisplay = (ProgressBar) findViewById(R.id.progressBar1);
        progressImportDisplay = (ProgressBar) findViewById(R.id.progressBar2);

        // Both bars stay hidden until their two-argument progress method first runs.
        progressDownloadDisplay.setVisibility(View.INVISIBLE);
        progressImportDisplay.setVisibility(View.INVISIBLE);

        progressDownloadHandler = new Handler();
        progressImportHandler = new Handler();

        updateText = (TextView) findViewById(R.id.updateText);
        updateText.setText("");

        // Keeps the screen on during the download; the final UI step of startSynchronization turns
        // it off.
        getWindow().getDecorView().findViewById(android.R.id.content).setKeepScreenOn(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // onResumeFragments runs on every resume, such as after the dialog closes, so without this
        // guard a second sync thread could start.
        if (synchronizationRequested)
            return;
        synchronizationRequested = true;

        XAppTrackLogger.getInstance().logEvent("user.refresh", "");

        Log.d("Synchronization", "Update Activity Triggered");

        // coming from login skips the subscription check
        if (getIntent().hasExtra("FROM_LOGIN") && getIntent().getBooleanExtra("FROM_LOGIN", false))
        {
            // Only a FROM_LOGIN extra set to true comes here; a missing or false extra runs the
            // subscription check.
            startSynchronization();
        }
        else
            checkSubscription();
    }

    /**
     * Passes the server's description and whether continuing is allowed to the dialog; the dialog
     * reports back through onDialogPositiveClick.
     */
    private void ShowSubscriptionDialog(String strDescription, boolean allowContinue) {
        SubscriptionExpiredDialog subscriptionExpiredDialogMessageDialog = new SubscriptionExpiredDialog();
        Bundle args = new Bundle();
        args.putString("DESCRIPTION", strDescription);
        args.putBoolean("ALLOW_CONTINUE", allowContinue);
        subscriptionExpiredDialogMessageDialog.setArguments(args);
        subscriptionExpiredDialogMessageDialog.show(getFragmentManager(), "SubscriptionExpiredDialogMessage");
    }


    /**
     * Also called directly by checkSubscription on its worker thread with a null dialog, so the
     * dialog argument must not be used here.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, boolean continueWithProgram) {
        if (continueWithProgram)
        {
            startSynchronization();
        }
        else {
            // Leaves without calling setResult, so the caller gets the default canceled result.
            BaseFragmentActivity.triggerLogoutProcess(this, false);
            finish();
        }
    }

    /**
     * Outcomes: a null result or no JSON body goes on to sync; an invalid session logs out;
     * isValid false shows the dialog and stops; a JSON error is swallowed and sync goes ahead; an
     * IOException stops without syncing and leaves the activity open.
     */
    public void checkSubscription() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebApiCallResult apiCallResult = OnSightApiBroker.getInstance().executeGetSubscriptionStatus();
                    if (apiCallResult != null && apiCallResult.JsonObject != null) {
                        try {
                            // The session is only checked when a JSON body came back.
                            if (!apiCallResult.SessionStatus.IsValid)
                            {
                                BaseFragmentActivity.triggerLogoutProcess(currentContext, true);
                                return;
                            }

                            // Each of the three keys must be present; a missing one throws
                            // JSONException, which falls through to start the sync.
                            final boolean isValid = apiCallResult.JsonObject.getBoolean("isValid");
                            final boolean allowContinue = apiCallResult.JsonObject.getBoolean("allowContinue");
                            final String description = apiCallResult.JsonObject.getString("desc");
                            if (!isValid) {
                                // The dialog has to be shown on the UI thread, so it is posted
                                // there from the worker.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShowSubscriptionDialog(description, allowContinue);
                                    }
                                });

                                return;
                            }
                        } catch (JSONException ex) {
                            //nothing
                        }
                    }
                    // Reached when the subscription is valid, the body was empty or parsing
                    // failed; it takes the same path as pressing continue.
                    onDialogPositiveClick(null, true);
                } catch (IOException ex) {
                    Log.e("Synchronization", ex.getMessage());
                    // Clearing the flag lets the next resume retry the check.
                    synchronizationRequested = false;
                }
            }
        }).start();
    }

    /**
     * Entities are processed in array order and the loop stops at the first one that fails; the
     * result intent carries whether all of them succeeded.
     */
    public void startSynchronization() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                OnSightDbRepository.getInstance().refreshCategoryCounts();

                // Stays true for the whole download and is cleared on the UI thread just before
                // finish.
                AppSession.getInstance().databaseUpdateInProgress = true;

                //need to know exactly if this is the first sync or not.
                AppSession.getInstance().firstTimeSync = AppSession.getInstance().firstSync();

                boolean completeSynchronization = true;
                showNotification(getString(R.string.notifyPrepDataDownload));
                // The bar shows the index of the entity in progress: with 30 entities it moves
                // from 0 to 29.
                showDownloadProgress(0, AppConfiguration.EntitiesToSynchronize.length);

                User currentUser = AppSession.getInstance().getCurrentUser();

                for (int i = 0; i < AppConfiguration.EntitiesToSynchronize.length; ++i) {
                    showDownloadProgress(i);
                    String entityToSync = AppConfiguration.EntitiesToSynchronize[i];
                    // EntitiesToDisplay must line up with EntitiesToSynchronize by index and be at
                    // least as long.
                    String entityToDisplay = AppConfiguration.EntitiesToDisplay[i];

                    // The oldest stored last-modified time for this subscriber and entity is the
                    // lower bound of the download; null or empty means nothing is stored, so the
                    // default date fetches everything.
                    String lastModified = OnSightDbRepository.getInstance().getOldestLastModifiedForEntity(AppSession.getInstance().subscriberId, entityToSync);
                    if (lastModified == null || lastModified.equals(""))
                        lastModified = Variables.defaultDate;

                    ScheduledCall scheduledCall = new ScheduledCall();
                    scheduledCall.entityToSynchronize = entityToSync;
                    scheduledCall.entityToDisplay = entityToDisplay;
                    if (currentUser != null) {
                        // For users with accessType 0, Documents are always fetched in full from
                        // the default date after the table is prepared; every other entity and
                        // access type downloads incrementally.
                        if (currentUser.accessType == 0) {
                            if (AppConfiguration.EntitiesToSynchronize[i].equals("Document")) {
                                scheduledCall.lastModified = Variables.defaultDate;
                                OnSightDbRepository.getInstance().prepareDocumentTableForUsers();
                            }
                            else
                                scheduledCall.lastModified = lastModified;
                        } else
                            scheduledCall.lastModified = lastModified;
                    } else
                        scheduledCall.lastModified = lastModified;

                    // Page 0 with a total of 1 makes the paging loop run at least once; the
                    // server's count replaces the total after the first answer.
                    scheduledCall.page = 0;
                    scheduledCall.totalPages = 1;

                    // A failure skips every later entity and the result reports false.
                    if (!synchronizeEntity(scheduledCall)) {
                        completeSynchronization = false;
                        break;
                    }
                }
                final boolean finalStatus = completeSynchronization;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().getDecorView().findViewById(android.R.id.content).setKeepScreenOn(false);

                        Intent intent = new Intent();
                        intent.putExtra("result", 1);
                        intent.putExtra("state", finalStatus);
                        // -1 is the value of Activity.RESULT_OK; "result" is always 1 and "state"
                        // tells whether every entity synchronized.
                        setResult(-1, intent);
                        // A complete download lets the same user log in later without a connection.
                        if (finalStatus)
                            getSharedPreferences(Variables.USER_FILENAME, MODE_PRIVATE).edit().putBoolean(Variables.DB_UPDATE_SUCCESS, true).apply();
                        AppSession.getInstance().databaseUpdateInProgress = false;
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns false for an invalid download, a JSON parse error or an IOException, which is
     * logged first.
     */
    public Boolean synchronizeEntity(ScheduledCall scheduledCall) {
        // Pages are requested until the local page reaches the server's last page index. Trace: a
        // first answer with page count 3 and current page 0 leads to requests for pages 1, 2 and
        // 3, and the loop ends once the current page is 3.
        Log.d("Synchronization", String.format("Starting sync of entity %s with last modified date of %s", scheduledCall.entityToSynchronize, scheduledCall.lastModified));
        String url;
        // On the first pass the page stays as given; after that the request is for the page after
        // the one the server last reported.
        Boolean firstCall = true;
        Boolean processOk = false;
        while (scheduledCall.page < scheduledCall.totalPages) {
            //call the service with paging

            scheduledCall.page = (firstCall ? scheduledCall.page : scheduledCall.page + 1);
            // The shown page is one-based. The server's page count is the index of its last page,
            // so the shown total adds one to it: page 1 with a count of 4 reads "2 of 5". Before the
            // first answer the count is unknown and the first page reads "1 of 1".
            showNotification(String.format(getString(R.string.DownloadingDataPages), scheduledCall.entityToDisplay, scheduledCall.page + 1, firstCall ? 1 : scheduledCall.totalPages + 1));
            url = constructCallUrl(scheduledCall);

            try {
                // The result carries a validity flag, the body text and the paging values as
                // strings, which may be null.
                DownloadResult downResult = OnSightApiBroker.getInstance().executeGet(url);
                // Pages imported before this one are already committed; only this page is lost.
                if (!downResult.valid) {
                    return processOk;
                }
                String jsResult = downResult.content;

                // Here the total comes from this answer's page count, and a null count reads "of
                // 1".
                showNotification(String.format(getString(R.string.ProcessingDataPages), scheduledCall.entityToDisplay, scheduledCall.page + 1, downResult.pageCount == null ? 1 : Long.parseLong(downResult.pageCount) + 1));

                // A body of three characters or fewer, such as "[]", counts as no records: the
                // import bar is shown full and the entity counts as done.
                if (jsResult.length() <= 3) {
                    showImportProgress(0, 1);
                    showImportProgress(1);
                    break;
                }

                // A body that is not a JSON array throws JSONException, which fails the entity.
                JSONArray entityList = new JSONArray(jsResult);
                showImportProgress(0, entityList.length());
                // The page is imported before the paging values are checked, so a single answer
                // without paging is still stored.
                processJsonRecords(scheduledCall, entityList);

                // Without paging values the answer is taken as the only page and the entity counts
                // as done.
                if (downResult.pageCount == null) {
                    break;
                }

                if (downResult.currentPage == null) {
                    break;
                }

                firstCall = false;
                // The server's current page replaces the local one, so the next pass asks for the
                // page after it.
                scheduledCall.page = Long.parseLong(downResult.currentPage);
                scheduledCall.totalPages = Long.parseLong(downResult.pageCount);


            } catch (JSONException e1) {
                Log.e("Synchronization", e1.toString());
                return processOk;
            } catch (IOException e) {
                Log.e("Synchronization", e.getMessage());
                return processOk;
            }
        }
        // Reached only by leaving the loop or breaking out of it, not by the early returns.
        processOk = true;
        return processOk;
    }

    /**
     * Builds the GET URL from the API base, subscriber, user, modifiedAfter time and page, then
     * replaces the endpoint placeholder with the entity's path.
     */
    private String constructCallUrl (ScheduledCall scheduledCall) {

        String url = AppConfiguration.ApiEndpointUrl + "entityEndPoint?subscriberId=" +
                AppSession.getInstance().subscriberId + "&userId=" + AppSession.getInstance().userId + "&modifiedAfter=" +
                scheduledCall.lastModified + "&page=" + scheduledCall.page;
        // The three account entities map to names with a "subscriber" prefix and every other
        // entity is lowercased: "ProductImage" becomes "productimage" and "Account" becomes
        // "subscriberaccount".
        url = url.replace("entityEndPoint", scheduledCall.entityToSynchronize.equals("Account") ? "subscriberaccount" :
                scheduledCall.entityToSynchronize.equals("AccountGroup") ? "subscriberaccountgroup" :
                        scheduledCall.entityToSynchronize.equals("AccountCustomField") ? "subscriberaccountcustomfield" : scheduledCall.entityToSynchronize.toLowerCase());
        if (scheduledCall.entityToSynchronize.equals("Document") || scheduledCall.entityToSynchronize.equals("DocumentLine"))
        {
            // Document and DocumentLine downloads are capped by the subscriber's
            // numberOfItemsToDownload, so a current subscriber must be set.
            int numberOfItemsToDownload = AppSession.getInstance().getCurrentSubscriber().numberOfItemsToDownload;
            url = url + "&maxResults=" + numberOfItemsToDownload;
        }

        // The DeletedEntity request also carries supported=true.
        if (scheduledCall.entityToSynchronize.equals("DeletedEntity"))
            url = url + "&supported=true";

        return url;
    }

    /**
     * Imports one page of records inside one database transaction, handing each record to the
     * model class named by the entity's syncFromJson. A record that fails to parse is logged and
     * skipped, and the transaction is still committed for the rest of the page.
     */
    private void processJsonRecords(ScheduledCall scheduledCall, JSONArray entityList) {
        Boolean processOk;
        OnSightDbRepository.getInstance().startTransaction();
        for (int k = 0; k < entityList.length(); ++k) {
            try {
                JSONObject jsonObject = entityList.getJSONObject(k);
                // Reset for each record, so an entity name that matches no branch logs false and
                // stores nothing.
                processOk = false;
                if (scheduledCall.entityToSynchronize.equals("TaxType")) {
                    processOk = TaxType.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("Subscriber")) {
                    processOk = Subscriber.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("Icon")) {
                    processOk = Icon.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("User")) {
                    processOk = User.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("ProductCategory")) {
                    processOk = ProductCategory.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("Product")) {
                    processOk = Product.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("ProductImage")) {
                    processOk = ProductImage.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("Account")) {
                    processOk = SubscriberAccount.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("Contact")) {
                    processOk = Contact.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("Brochure")) {
                    processOk = Brochure.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("BrochurePage")) {
                    processOk = BrochurePage.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("BrochurePageHotSpot")) {
                    processOk = BrochurePageHotSpot.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("Document")) {
                    processOk = Document.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("DocumentLine")) {
                    processOk = DocumentLine.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("AccountGroup")) {
                    processOk = SubscriberAccountGroup.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("Form")) {
                    processOk = SubscriberForm.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("FormScreen")) {
                    processOk = SubscriberFormScreen.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("FormQuestion")) {
                    processOk = SubscriberFormQuestion.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("FormQuestionOption")) {
                    processOk = SubscriberFormQuestionOption.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("FormResponse")) {
                    processOk = SubscriberFormResponse.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("FormQuestionResponse")) {
                    processOk = SubscriberFormQuestionResponse.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("Menu")) {
                    processOk = Menu.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("ScheduledActivity")) {
                    processOk = ScheduledActivity.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("ScheduledActivityForm")) {
                    processOk = ScheduledActivityForm.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("ScheduledActivityInstance")) {
                    processOk = ScheduledActivityInstance.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("ProductAccountGroup")) {
                    processOk = ProductAccountGroup.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("FormQuestionRow")) {
                    processOk = SubscriberFormQuestionRow.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("ProductTimedSetting")) {
                    processOk = ProductTimedSetting.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("FormQuestionOptionChoice")) {
                    processOk = SubscriberFormQuestionOptionChoice.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("AccountCustomField")) {
                    processOk = SubscriberAccountCustomField.syncFromJson(jsonObject);
                } else if (scheduledCall.entityToSynchronize.equals("DeletedEntity")) {
                    // After storing the record, the local entity it names is looked up by objectId
                    // and deleted; any failure, such as a missing objectId or a failed lookup, is
                    // only logged and does not change processOk.
                    processOk = DeletedEntity.syncFromJson(jsonObject);

                    try {
                        // getInt reads the id as an int before it widens to long.
                        long objectId = jsonObject.getInt("objectId");
                        DeletedEntity deletedEntity = OnSightDbRepository.getInstance().getDeletedEntityByObjectId(objectId);

                        OnSightDbRepository.getInstance().deleteEntity(deletedEntity);
                        Log.d("Synchronization", String.format("Deleted entity %s with id %d", deletedEntity.entityType, Long.valueOf(deletedEntity.entityId)));
                    } catch (Exception ex) {
                        Log.d("Synchronization", String.format("Error deleting entity"));
                    }

                } else if (scheduledCall.entityToSynchronize.equals("ProductAssociation")) {
                    // ProductAssociation records run the same deleted-entity lookup by objectId
                    // after they are stored.
                    processOk = ProductAssociation.syncFromJson(jsonObject);

                    try {
                        long objectId = jsonObject.getInt("objectId");
                        DeletedEntity deletedEntity = OnSightDbRepository.getInstance().getDeletedEntityByObjectId(objectId);

                        OnSightDbRepository.getInstance().deleteEntity(deletedEntity);
                        Log.d("Synchronization", String.format("Deleted entity %s with id %d", deletedEntity.entityType, Long.valueOf(deletedEntity.entityId)));
                    } catch (Exception ex) {
                        Log.d("Synchronization", String.format("Error deleting entity"));
                    }

                } else if (scheduledCall.entityToSynchronize.equals("ProductCustomField")) {
                    // This model's import is the only one here that needs the context.
                    processOk = ProductCustomField.syncFromJson(jsonObject, currentContext);

                    try {
                        long objectId = jsonObject.getInt("objectId");
                        DeletedEntity deletedEntity = OnSightDbRepository.getInstance().getDeletedEntityByObjectId(objectId);

                        OnSightDbRepository.getInstance().deleteEntity(deletedEntity);
                        Log.d("Synchronization", String.format("Deleted entity %s with id %d", deletedEntity.entityType, Long.valueOf(deletedEntity.entityId)));
                    } catch (Exception ex) {
                        Log.d("Synchronization", String.format("Error deleting entity"));
                    }

                }
                // A false status is only logged; it neither stops the page nor fails the entity.
                Log.d("Synchronization", String.format("Synchronize of page %d of entity %s complete with status %s", scheduledCall.page, scheduledCall.entityToSynchronize, processOk.toString()));
                // Using k + 1 means the bar reaches the record count set as its max once the last
                // record is done.
                showImportProgress(k + 1);
            } catch (JSONException e1) {
                Log.e("Synchronization", e1.toString());
            }
        }
        // The page's writes are committed here even when some records were skipped.
        OnSightDbRepository.getInstance().setTransactionSuccessful();
        OnSightDbRepository.getInstance().endTransaction();
    }

    /**
     * Can be called from any thread; the text change is posted to the UI thread.
     */
    public void showNotification(final String notification) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //look the text view up again if the reference has been lost
                if (updateText == null) {
                    // The cast relies on currentContext being this activity, as onCreate sets it.
                    updateText = (TextView) ((Activity) currentContext).findViewById(R.id.updateText);
                }

                updateText.setText(notification);
            }
        });
    }

}

/*
 * Runs a repeating background loop in an Android service that, while the device is online and the
 * session is valid, checks the subscription, pulls changed records for each configured entity type
 * page by page from the web API into the local database, and periodically looks for a newer app
 * build to download. An AsyncTask started from onCreate sleeps, checks these preconditions and the
 * subscription, then hands the entity pass to a separate thread through startSynchronization. That
 * pass builds a ScheduledCall per entity, and synchronizeEntity walks its pages through
 * constructCallUrl, httpGetResponse and processJsonRecords. The session flag
 * databaseUpdateInProgress is set for the whole pass and keeps the loop from starting another pass
 * until it ends. An invalid session, or a subscription that may not continue, ends the task, which
 * stops the service.
 */
package mivoro.onsight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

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
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.OnSightApiBroker;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityBackgroundSyncService extends Service {

    private final IBinder mBinder = new SyncBinder();

    /**
     * Set only around one pass of the loop body. Because the pass itself runs on another thread,
     * this is cleared almost at once, and databaseUpdateInProgress is what holds off the next
     * pass.
     */
    private boolean synchronizationInProgress;
    /**
     * Loop condition of checkForEntriesTask, checked at the top of each pass and again after the
     * sleep. Clearing it ends the loop only once the current sleep or pass finishes, without
     * interrupting a running entity pass.
     */
    private boolean continueSynchronizationProcess;

    /**
     * The single loop task. startLoop launches one only while this is null, and nothing in this
     * class sets it back to null, so later calls only reset the flags.
     */
    private checkForEntriesTask syncTask;

    /**
     * Static, so it is shared by every instance and kept across service restarts in the same
     * process. It starts at 0, so with a positive sleepInterval the first pass that reaches the
     * countdown also runs the version check.
     */
    static long versionCheckWaitCountDown;

    /**
     * Milliseconds passed to Thread.sleep between passes; the same value is subtracted from the
     * version countdown, so both use the same unit.
     */
    long sleepInterval = AppConfiguration.DefaultBackgroundSyncSleepInterval;

    int count = 0;

    /**
     * Returned to every bound client so it can reach this instance and call startLoop, endLoop or
     * startSynchronization directly.
     */
    public class SyncBinder extends Binder {
        public EntityBackgroundSyncService getService() {
            return EntityBackgroundSyncService.this;
        }
    }

    public EntityBackgroundSyncService() {}

    /**
     * The loop starts as soon as the service is created, whether it was started or bound.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startLoop();
    }

    /**
     * Android calls onCreate, which creates syncTask, before onBind, so this branch only sets the
     * flag if that creation did not happen; it never starts a task itself.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (syncTask == null)
            continueSynchronizationProcess = true;

        return mBinder;
    }

    /**
     * Stops the loop cooperatively: the task sees the cleared flag after its sleep and returns,
     * and onPostExecute then calls endAll.
     */
    public void endLoop() {
        continueSynchronizationProcess = false;
        synchronizationInProgress = false;
    }

    public void startLoop() {
        continueSynchronizationProcess = true;
        synchronizationInProgress = false;

        if (syncTask == null) {
            syncTask = new checkForEntriesTask();

            // The thread pool keeps this endless loop off the default serial AsyncTask executor,
            // where it would block every later task queued there; older platforms only offer
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            else
                syncTask.execute((Void[]) null);
        }
    }

    /**
     * Called from onPostExecute once the loop task has returned.
     */
    public void endAll() {
        this.stopSelf();
    }

    /**
     * Runs on its own thread and returns at once, so the loop task's finally block clears
     * synchronizationInProgress while this pass is still running.
     */
    public void startSynchronization() {
        new Thread(new Runnable() {
            public void run() {
                // Set before the first request so the loop skips its passes until this one ends.
                // It is cleared after both a completed and a failed run.
                AppSession.getInstance().databaseUpdateInProgress = true;

                boolean success = true;

                // Both configuration arrays are read with the same index, so the display array
                // must be at least as long and in the same order. Entities are processed in array
                // order.
                for (int n = 0; n < AppConfiguration.EntitiesToSynchronize.length; n++) {
                    String entityName = AppConfiguration.EntitiesToSynchronize[n];
                    String entityFriendlyName = AppConfiguration.EntitiesToDisplay[n];

                    OnSightDbRepository dbRepository = OnSightDbRepository.getInstance();
                    // The oldest stored last-modified value for this subscriber and entity becomes
                    // the modifiedAfter filter, so records changed since then are requested again.
                    String lastModified = dbRepository.getOldestLastModifiedForEntity(AppSession.getInstance().subscriberId, entityName);

                    // With nothing stored yet, Variables.defaultDate is sent instead, so a first
                    // sync still sends a modifiedAfter value.
                    if (lastModified == null || lastModified.equals(""))
                        lastModified = Variables.defaultDate;

                    ScheduledCall call = new ScheduledCall();
                    call.entityToSynchronize = entityName;
                    call.entityToDisplay = entityFriendlyName;
                    call.lastModified = lastModified;
                    // Page 0 with totalPages 1 makes synchronizeEntity request the first page
                    // once; the response headers then set the real page count.
                    call.page = 0;
                    call.totalPages = 1;

                    success = synchronizeEntity(call);

                    // The first entity that fails stops the pass, and later entities wait for the
                    // next pass.
                    if (!success)
                        break;
                }

                if (success) {
                    // Only a pass in which every entity succeeded records this time.
                    OnSightDbRepository.getInstance().setProductTimedSettingLastUpdated(new Date());
                    Log.d("EntityBackgroundSync", "Run complete");
                } else {
                    Log.e("EntityBackgroundSync", "Run failed.");
                }

                AppSession.getInstance().databaseUpdateInProgress = false;
            }
        }).start();
    }

    /**
     * doInBackground runs on a pool thread. Returning from it, whether through the cleared flag or
     * a session or subscription stop, leads to onPostExecute and stopSelf.
     */
    private class checkForEntriesTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void ... response) {
            while (continueSynchronizationProcess) {
                // This outer catch logs any exception from a pass, and the loop carries on with
                // the next sleep.
                try {
                    // sleep first
                    try { Thread.sleep(sleepInterval); }
                    catch (InterruptedException e) { Log.e("EntityBackgroundSync", "Thread sleep interrupted"); }

                    // Re-checked after the sleep so that endLoop during the sleep ends the loop
                    // without one more pass.
                    if (!continueSynchronizationProcess)
                        break;

                    Log.d("EntityBackgroundSync", "Starting background entity sync process");

                    // A skipped pass adds nothing to the version countdown, because the
                    // subtraction happens only after startSynchronization.
                    if (!DeviceConnectivityHelper.getInstance().isInternetOn() || !AppSession.getInstance().isValid()
                            || AppSession.getInstance().databaseUpdateInProgress) {
                        // cannot synchronize now
                        Log.d("EntityBackgroundSync", "Background entity sync process cannot run now");
                        continue;
                    }

                    if (synchronizationInProgress)
                        continue;

                    try {
                        synchronizationInProgress = true;

                        WebApiCallResult result = OnSightApiBroker.getInstance().executeGetSubscriptionStatus();
                        boolean canContinue = false;

                        // A null result skips both checks, and the pass still synchronizes.
                        if (result != null && result.SessionStatus.IsValid) {
                            try {
                                // getBoolean and getString throw JSONException when a key is
                                // missing. The empty catch below then drops the prompt check, and
                                // the pass continues.
                                boolean isValid = result.JsonObject.getBoolean("isValid");
                                canContinue = result.JsonObject.getBoolean("allowContinue");
                                String description = result.JsonObject.getString("desc");

                                // notify the user that the subscription is no longer valid
                                if (!isValid && (!canContinue || AppSession.getInstance().subscriptionFailedCountTime == null
                                        || Minutes.minutesBetween(AppSession.getInstance().subscriptionFailedCountTime, DateTime.now()).getMinutes() > AppConfiguration.NoSubscriptionPromptInterval)) {
                                    // Reached when the subscription is invalid and the server
                                    // forbids continuing, no earlier prompt time is recorded, or
                                    // more than NoSubscriptionPromptInterval whole minutes have
                                    // passed since it. Example: with an interval of 60 and a
                                    // prompt at minute 0, passes up to minute 60 stay silent and
                                    // one at minute 61 prompts again.
                                    Intent intentx = new Intent("subscription-expired-event");
                                    intentx.putExtra("CAN_CONTINUE", canContinue);
                                    intentx.putExtra("DESCRIPTION", description);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentx);

                                    // Recording the time throttles repeat prompts while use may
                                    // continue. When it may not, returning ends the loop after the
                                    // finally clears the flag, and onPostExecute then stops the
                                    // service.
                                    if (canContinue)
                                        AppSession.getInstance().subscriptionFailedCountTime = DateTime.now();
                                    else
                                        return null;

                                }
                            } catch (JSONException e) {}
                        } else if (result != null && !result.SessionStatus.IsValid) {
                            // A session the server rejects is announced to local listeners, and
                            // returning ends the loop and the service in the same way.
                            Intent intentx = new Intent("user-invalid-session-event");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentx);

                            return null;
                        }

                        // The pass starts even if a prompt was just sent with continuing allowed.
                        startSynchronization();

                        // reduce since we slept before
                        versionCheckWaitCountDown -= sleepInterval;
                        Log.d("EntityBackgroundSync", "versionCheckWaitCountDown: " + versionCheckWaitCountDown);

                        // Example: a countdown of 300000 with a sleepInterval of 60000 reaches
                        // zero on the fifth pass that gets here. Each check starts the countdown
                        // again from VersionCheckDelay.
                        if (versionCheckWaitCountDown <= 0) {
                            // Reset before the check, so a check that throws, for example on a
                            // non-numeric version code, still waits the full delay before the next
                            // one.
                            versionCheckWaitCountDown = AppConfiguration.VersionCheckDelay;
                            checkForNewApplicationVersion();
                        }
                    } finally {
                        synchronizationInProgress = false;
                    }
                } catch (Exception e) {
                    Log.e("EntityBackgroundSync", String.format("Background synchronization error has occurred %s", e.getMessage()));
                }
            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        protected void onPostExecute(Void response) {
            endAll();
        }
    }

    /**
     * Returns early while appUpdateTask.downloadInProgress is set; otherwise it compares the
     * refreshed subscriber's Android version code with the running platformVersion.
     */
    public void checkForNewApplicationVersion() {
        Log.d("EntityBackgroundSync", "DownloadInProgress: " + appUpdateTask.downloadInProgress);

        if (appUpdateTask.downloadInProgress)
            return;

        Subscriber subscriber = AppSession.getInstance().getRefreshedCurrentSubscriber();

        String newDownloadVersionCode = subscriber.androidVersionCode;

        Log.d("EntityBackgroundSync", "newVersionCode: " + newDownloadVersionCode);

        // An empty version code means no build is offered, and nothing is compared.
        if (newDownloadVersionCode.equals(""))
            return;


        // Integer.parseInt throws NumberFormatException on a non-numeric code, which reaches the
        // loop's outer catch. Example: code "57" against platformVersion 56 downloads the
        // subscriber's download URL followed by onsight_57.apk.
        if (Integer.parseInt(newDownloadVersionCode) > AppSession.getInstance().platformVersion) {
            Log.d("EntityBackgroundSync", "there is a new version for download");

            appUpdateTask appUpdate = new appUpdateTask();
            appUpdate.setContext(this.getApplicationContext());
            String subscriberDownloadLink = AppSession.getInstance().getRefreshedCurrentSubscriber().androidApkDownloadUrl;
            appUpdate.execute(subscriberDownloadLink + "onsight_" + newDownloadVersionCode + ".apk");
        }
    }

    /**
     * Fills the entity path into a fixed template. Example: entity "ProductCategory" at page 2
     * gives the endpoint URL plus productcategory?subscriberId=…&userId=…&modifiedAfter=…&page=2.
     * Three entity names are mapped to different paths below.
     */
    private String constructCallUrl(ScheduledCall item) {
        String queryUrl = AppConfiguration.ApiEndpointUrl + "entityEndPoint?subscriberId=" + AppSession.getInstance().subscriberId + "&userId=" + AppSession.getInstance().userId
                + "&modifiedAfter=" + item.lastModified
                + "&page=" + item.page;

        String entityEndPointVal = item.entityToSynchronize.toLowerCase();

        if (item.entityToSynchronize.equals("Account"))
            entityEndPointVal = "subscriberaccount";

        if (item.entityToSynchronize.equals("AccountGroup"))
            entityEndPointVal = "subscriberaccountgroup";

        if (item.entityToSynchronize.equals("AccountCustomField"))
            entityEndPointVal = "subscriberaccountcustomfield";

        // String.replace swaps every occurrence of the placeholder in the whole URL, including any
        // inside ApiEndpointUrl.
        queryUrl = queryUrl.replace("entityEndPoint", entityEndPointVal);

        // Documents and their lines are capped at the subscriber's numberOfItemsToDownload,
        // starting from index 0 on every page request.
        if (item.entityToSynchronize.equals("Document")) {
            queryUrl += "&beginIndex=0&maxResults=" + AppSession.getInstance().getCurrentSubscriber().numberOfItemsToDownload;
        }

        if (item.entityToSynchronize.equals("DocumentLine")) {
            queryUrl += "&beginIndex=0&maxResults=" + AppSession.getInstance().getCurrentSubscriber().numberOfItemsToDownload;
        }

        if (item.entityToSynchronize.equals("DeletedEntity")) {
            queryUrl += "&supported=true";
        }

        return queryUrl;
    }

    /**
     * Returns false on the first invalid download, malformed JSON array or IOException, with item
     * left at the failing page. Records already stored from earlier pages stay in the database.
     */
    public Boolean synchronizeEntity(ScheduledCall item) {
        Log.d("EntityBackgroundSync", String.format("Starting sync of entity %s with last modified date of %s", item.entityToSynchronize, item.lastModified));

        boolean firstLoop = true;

        while (item.page < item.totalPages) {
            // The first request keeps the starting page. Each later request asks for one past the
            // page the previous response reported, and the loop ends once that value reaches the
            // reported page count.
            item.page = firstLoop ? item.page : item.page + 1;

            String queryUrl = constructCallUrl(item);

            try {
                DownloadResult downloadResult = httpGetResponse(queryUrl);

                if (!downloadResult.valid)
                    return false;

                String jsonOutput = downloadResult.content;

                // A body of three characters or fewer, such as "[]", is taken as no more data and
                // ends this entity successfully.
                if (jsonOutput.length() > 3) {
                    JSONArray jsonOutputArray = new JSONArray(jsonOutput);

                    processJsonRecords(item, jsonOutputArray);

                    // Without both paging headers, the single page is taken as the whole result.
                    // Long.parseLong throws NumberFormatException on a non-numeric header, and
                    // this method does not catch it.
                    if (downloadResult.pageCount != null && downloadResult.currentPage != null) {
                        item.page = Long.parseLong(downloadResult.currentPage);
                        item.totalPages = Long.parseLong(downloadResult.pageCount);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } catch (JSONException e) {
                Log.e("EntityBackgroundSync", e.toString());
                return false;
            } catch (IOException e) {
                Log.e("EntityBackgroundSync", e.toString());
                return false;
            }

            firstLoop = false;
        }

        return true;
    }

    /**
     * Records are handled one at a time and independently. A JSONException on one is logged and
     * the rest continue, and a false syncFromJson result is only logged, so neither fails the
     * entity. An entity name not listed here leaves succeeded false for every record.
     */
    private void processJsonRecords(ScheduledCall item, JSONArray jsonOutputArray) {
        Context context = OnSightApp.getAppContext();
        for (int i = 0; i < jsonOutputArray.length(); i++) {
            try {
                JSONObject obj = jsonOutputArray.getJSONObject(i);
                Boolean succeeded = false;

                if (item.entityToSynchronize.equals("TaxType"))
                    succeeded = TaxType.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("Subscriber"))
                    succeeded = Subscriber.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("Icon"))
                    succeeded = Icon.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("User"))
                    succeeded = User.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("ProductCategory"))
                    succeeded = ProductCategory.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("Product"))
                    succeeded = Product.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("ProductImage"))
                    succeeded = ProductImage.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("Account"))
                    succeeded = SubscriberAccount.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("Contact"))
                    succeeded = Contact.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("Brochure"))
                    succeeded = Brochure.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("BrochurePage"))
                    succeeded = BrochurePage.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("BrochurePageHotSpot"))
                    succeeded = BrochurePageHotSpot.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("Document"))
                    succeeded = Document.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("DocumentLine"))
                    succeeded = DocumentLine.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("AccountGroup"))
                    succeeded = SubscriberAccountGroup.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("Form"))
                    succeeded = SubscriberForm.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("FormScreen"))
                    succeeded = SubscriberFormScreen.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("FormQuestion"))
                    succeeded = SubscriberFormQuestion.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("FormQuestionOption"))
                    succeeded = SubscriberFormQuestionOption.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("FormResponse"))
                    succeeded = SubscriberFormResponse.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("FormQuestionResponse"))
                    succeeded = SubscriberFormQuestionResponse.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("Menu"))
                    succeeded = Menu.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("ScheduledActivity"))
                    succeeded = ScheduledActivity.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("ScheduledActivityForm"))
                    succeeded = ScheduledActivityForm.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("ScheduledActivityInstance"))
                    succeeded = ScheduledActivityInstance.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("ProductAccountGroup"))
                    succeeded = ProductAccountGroup.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("FormQuestionRow"))
                    succeeded = SubscriberFormQuestionRow.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("ProductTimedSetting"))
                    succeeded = ProductTimedSetting.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("FormQuestionOptionChoice"))
                    succeeded = SubscriberFormQuestionOptionChoice.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("AccountCustomField"))
                    succeeded = SubscriberAccountCustomField.syncFromJson(obj);
                else if (item.entityToSynchronize.equals("DeletedEntity")) {
                    succeeded = DeletedEntity.syncFromJson(obj);

                    try {
                        // As in the first download, the entity that the record names is removed.
                        DeletedEntity deletedEntity = OnSightDbRepository.getInstance().getDeletedEntityByObjectId(obj.getInt("objectId"));
                        OnSightDbRepository.getInstance().deleteEntity(deletedEntity);
                    } catch (Exception ex) {
                        Log.d("EntityBackgroundSync", String.format("Error deleting entity"));
                    }
                }

                else if (item.entityToSynchronize.equals("ProductAssociation")) {
                    succeeded = ProductAssociation.syncFromJson(obj);

                    // After the record is stored, the DeletedEntity with the same objectId is
                    // looked up and removed. Any failure, including a missing objectId or no
                    // match, is caught, logged and leaves the record counted as handled.
                    try {
                        long objectId = obj.getInt("objectId");
                        DeletedEntity deletedEntity = OnSightDbRepository.getInstance().getDeletedEntityByObjectId(objectId);
                        OnSightDbRepository.getInstance().deleteEntity(deletedEntity);
                        Log.d("EntityBackgroundSync", String.format("Deleted entity %s with id %d", deletedEntity.entityType, deletedEntity.entityId));
                    } catch (Exception ex) {
                        Log.d("EntityBackgroundSync", String.format("Error deleting entity"));
                    }
                } else if (item.entityToSynchronize.equals("ProductCustomField")) {
                    // The only sync call here that takes a Context; it receives the application
                    // context read at the top of the method.
                    succeeded = ProductCustomField.syncFromJson(obj, context);

                    try {
                        long objectId = obj.getInt("objectId");
                        DeletedEntity deletedEntity = OnSightDbRepository.getInstance().getDeletedEntityByObjectId(objectId);
                        OnSightDbRepository.getInstance().deleteEntity(deletedEntity);
                        Log.d("EntityBackgroundSync", String.format("Deleted entity %s with id %d", deletedEntity.entityType, deletedEntity.entityId));
                    } catch (Exception ex) {
                        Log.d("EntityBackgroundSync", String.format("Error deleting entity"));
                    }
                }

                // item.page still holds the page that was requested, because synchronizeEntity
                // updates it from the headers only after this method returns.
                Log.d("EntityBackgroundSync", String.format("Synchronize of page %d of entity %s complete with status %s", item.page, item.entityToSynchronize, succeeded.toString()));
            } catch (JSONException e) {
                Log.e("EntityBackgroundSync", e.toString());
            }
        }
    }

    /**
     * Request and read failures are caught and mark the result invalid rather than throwing. The
     * declared IOException therefore comes only from building the URL or opening the connection,
     * and a non-HTTPS URL fails the cast with ClassCastException.
     */
    public DownloadResult httpGetResponse(String url) throws IOException {
        DownloadResult result = new DownloadResult();

        String requestUrl = url;
        URL httpUrl;

        httpUrl = new URL(requestUrl);
        HttpsURLConnection httpConnection = (HttpsURLConnection) httpUrl.openConnection();
        httpConnection.setDefaultUseCaches(false);
        httpConnection.setDoInput(true);
        httpConnection.setDoOutput(false);

        httpConnection.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
        httpConnection.setRequestProperty(Variables.XSessionId, AppSession.getInstance().sessionKey);
        httpConnection.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
        httpConnection.setRequestProperty(Variables.XPlatformId, AppSession.getInstance().platformId);
        httpConnection.setRequestProperty(Variables.XPlatformVersion, AppSession.getInstance().platformVersionLabel);
        httpConnection.setRequestProperty("Content-Type", "application/json");
        httpConnection.setConnectTimeout(AppConfiguration.DefaultConnectionTimeout);
        httpConnection.setReadTimeout(AppConfiguration.DefaultSocketTimeout);

        try {
            // getContent sends the request. An HTTP error status makes it throw, and the catch
            // below turns that into an invalid result. A null return fills in nothing.
            Object completed = httpConnection.getContent();

            if (completed != null) {
                InputStream inputStream = httpConnection.getInputStream();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder responseString = new StringBuilder();
                // Starts as "" so the first append adds nothing, and the loop runs until readLine
                // returns null at the end of the stream.
                String inputLine = "";

                // readLine strips line terminators, so a multi-line body is joined without
                // newlines. A read timeout marks the download invalid.
                while (inputLine != null) {
                    responseString.append(inputLine);
                    inputLine = null;

                    // a read timeout fails the download
                    try {
                        inputLine = streamReader.readLine();
                    } catch (SocketTimeoutException e) { throw e; }
                }

                String httpResponseBody = responseString.toString();
                result.valid = true;
                result.content = httpResponseBody;

                // The paging headers are read after the whole body. A missing header yields null,
                // which synchronizeEntity treats as a single-page result.
                result.entityCount = httpConnection.getHeaderField("X-Onsight-Entity-Count");
                result.pageSize = httpConnection.getHeaderField("X-Onsight-Entity-Page-Size");
                result.currentPage = httpConnection.getHeaderField("X-Onsight-Current-Entity-Page");
                result.pageCount = httpConnection.getHeaderField("X-Onsight-Entity-Page-Count");

                // close the stream
                inputStream.close();
                httpConnection.disconnect();
            }
        } catch (Exception ex) {
            result.valid = false;
            Log.e("EntityBackgroundSync", ex.toString());
        }

        return result;
    }
}

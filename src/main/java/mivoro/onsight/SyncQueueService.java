/*
 * Runs a background loop that, while a flag stays set, sleeps, reads the local sync queue and,
 * when the device is online, the session is valid and the queue is non-empty, checks the
 * subscription status and then sends the first queued item to the web API through
 * processSynchronizationRequest. Success deletes that item from the queue, and failure stores an
 * incremented retry count. The service starts the loop from onCreate, and clients reach it through
 * SyncBinder to call startLoop or endLoop. When the loop exits, the task stops the service. The
 * loop flags and the sleep interval are fields shared between caller threads and the worker task.
 */
package mivoro.onsight;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.SyncQueue;
import mivoro.onsight.models.WebApiCallResult;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.OnSightApiBroker;
import mivoro.onsight.services.WebApiSynchronizationService;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONException;

/**
 * Service class that controls the background synchronization loop
 */
public class SyncQueueService extends Service {
    // Instance variables
    private final IBinder mBinder = new SyncBinder();
    /**
     * Loop condition the worker reads before and after each sleep; clearing it lets the worker
     * finish its current pass and exit, which in turn stops the service.
     */
    private boolean continueSynchronizationProcess;
    /**
     * Assigned by startLoop and never cleared here, so each service instance creates at most one
     * worker task; later startLoop calls only reset the flags.
     */
    private checkForEntriesTask syncTask;
    /**
     * Guards the processing block of a pass; it is set inside try and cleared in finally, so an
     * exception cannot leave it set.
     */
    private boolean synchronizationInProgress;
    /**
     * Delay before each pass, in milliseconds as passed to Thread.sleep; it falls back to the
     * default on the idle paths and is shortened when more than one item is queued.
     */
    long sleepInterval = AppConfiguration.DefaultSyncQueueServiceSleepInterval;
    /**
     * Holds the last retry count written for a failed item; it is only assigned inside the worker
     * loop.
     */
    int count = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Starting here means the worker runs as soon as the service is created, before any client
        // binds.
        this.startLoop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind and has already created the task, so this branch only
        // matters if syncTask is still null.
        if (syncTask == null)
            continueSynchronizationProcess = true;
        return mBinder;
    }

    /**
     * Local binder that hands bound clients the service instance so they can call startLoop,
     * endLoop or endAll directly.
     */
    public class SyncBinder extends Binder {
        public SyncQueueService getService() {
            return SyncQueueService.this;
        }
    }

    /**
     * Only clears flags; the worker sees this on its next check, up to one sleep interval later,
     * then returns, and onPostExecute stops the service.
     */
    public void endLoop() {
        continueSynchronizationProcess = false;
        synchronizationInProgress = false;
    }

    /**
     * Resets both flags and launches the worker only if none exists; calling it while the worker
     * runs simply keeps it looping.
     */
    public void startLoop() {
        continueSynchronizationProcess = true;
        synchronizationInProgress = false;

        if (syncTask == null) {
            syncTask = new checkForEntriesTask();
            // From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared serial
            // executor, so the thread pool keeps this endless loop from holding up other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            else syncTask.execute((Void[]) null);
        }
    }

    public void endAll() {
        // Reached from onPostExecute once the worker loop has ended.
        this.stopSelf();
    }

    /**
     * Main background synchronization logic
     */
    private class checkForEntriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... urls) {
            while (continueSynchronizationProcess) {
                try {
                    try {
                        // The sleep comes first, so the first pass happens one interval after
                        // start; an interrupt is only logged and the pass continues.
                        Thread.sleep(sleepInterval);
                    } catch (InterruptedException ex) {
                        Log.e("QueueSynchronization", "Thread sleep interrupted");
                    }
                    // Check again in case the loop was stopped while sleeping
                    if (continueSynchronizationProcess) {
                        // If both conditions are true - internet is active and user has valid session then do sync

                        Log.d("QueueSynchronization", "Sync Queue Service Triggered");
                        Log.d("QueueSynchronization", "Getting list of items to synchronize");
                        // The queue is read before the connectivity and session checks, so the
                        // size log below reports the queue on every pass.
                        List<SyncQueue> syncQueueList = OnSightDbRepository.getInstance().getSyncQueueData();

                        Log.d("QueueSynchronization", String.format("Found %d item to synchronize", syncQueueList.size()));


                        // Each failed precondition falls to an else that restores the default
                        // interval, so polling stays at the slower rate while offline or signed
                        // out.
                        if (DeviceConnectivityHelper.getInstance().isInternetOn()) {
                            if (AppSession.getInstance().isValid()) {
                                if (!syncQueueList.isEmpty()) {

                                    Log.d("QueueSynchronization","Checking subscription status...");
                                    // A null result skips all subscription checks and syncing
                                    // proceeds.
                                    WebApiCallResult res = OnSightApiBroker.getInstance().executeGetSubscriptionStatus();
                                    if (res != null) {
                                        try {
                                            // An invalid session broadcasts an event and returns,
                                            // which ends the worker; onPostExecute then stops the
                                            // service.
                                            if (!res.SessionStatus.IsValid) {
                                                //  Send LocalBroadcast Message
                                                Intent intent = new Intent("user-invalid-session-event");
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                return null;
                                            }

                                            boolean isValid = res.JsonObject.getBoolean("isValid");
                                            boolean allowContinue = res.JsonObject.getBoolean("allowContinue");
                                            String desc = res.JsonObject.getString("desc");

                                            if (!isValid) {
                                                // The expiry broadcast is sent when continuing is
                                                // not allowed, when no prompt time is recorded yet,
                                                // or when more than NoSubscriptionPromptInterval
                                                // minutes have passed since the last prompt; with an
                                                // interval of 60, a prompt at minute 0 suppresses
                                                // repeats until minute 61 while allowContinue stays
                                                // true.
                                                if (!allowContinue
                                                        || AppSession.getInstance().subscriptionFailedCountTime == null
                                                        || Minutes.minutesBetween(AppSession.getInstance().subscriptionFailedCountTime, DateTime.now()).getMinutes() > AppConfiguration.NoSubscriptionPromptInterval) {
                                                    // Send Broadcast Message
                                                    Intent intent = new Intent("subscription-expired-event");
                                                    intent.putExtra("CAN_CONTINUE", allowContinue);
                                                    intent.putExtra("DESCRIPTION", desc);
                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                                    if (!allowContinue)
                                                        return null;

                                                    // The prompt time is recorded only when continuing
                                                    // is allowed, which starts the throttle window;
                                                    // otherwise the worker has already returned.
                                                    AppSession.getInstance().subscriptionFailedCountTime = DateTime.now();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // A malformed subscription status is ignored and synchronization continues
                                        }

                                    }
                                    // The interval below becomes the default for exactly one
                                    // queued item and the short interval for two or more, so a
                                    // backlog is polled faster.
                                    Log.d("QueueSynchronization","Conditions for synchronize OK. Continuing...");

                                    // Adjust sleep times depending on the number of items in the queue
                                    if (syncQueueList.size() == 1)
                                        sleepInterval = AppConfiguration.DefaultSyncQueueServiceSleepInterval;
                                    else
                                        sleepInterval = AppConfiguration.DefaultSyncQueueServiceShortSleepInterval;

                                    // Skips processing while the flag is set; startLoop and
                                    // endLoop also reset this flag from other threads.
                                    if (!synchronizationInProgress) {

                                        Log.d("QueueSynchronization", "Synchronize not in progress. Continuing...");

                                        try {
                                            synchronizationInProgress = true;

                                            // Take the first item in the list
                                            SyncQueue syncItem = syncQueueList.get(0);

                                            // Only the first item of the list is handled per pass,
                                            // so with three items queued the third is sent after
                                            // the third sleep at the earliest.
                                            Log.d("QueueSynchronization", String.format("Processing record %d of type %d with action %s", syncItem.objectId, syncItem.type, syncItem.action));

                                            // Only process items that are still within the retry limit
                                            if (syncItem.retryCount <= AppConfiguration.MaximumSyncQueueRetryAttempts) {
                                                // Reached when retryCount is at most
                                                // MaximumSyncQueueRetryAttempts, so with a maximum
                                                // of 3 an item is tried at counts 0, 1, 2 and 3,
                                                // which is four attempts.
                                                Log.d("QueueSynchronization", String.format("Record %d of type %d with action %s is still valid", syncItem.objectId, syncItem.type, syncItem.action));

                                                // Synchronize and if successful then delete it from the local synchronization queue
                                                if (processSynchronizationRequest(syncItem)) {
                                                    Log.d("QueueSynchronization", String.format("Record %d of type %d with action %s has synchronized successfully", syncItem.objectId, syncItem.type, syncItem.action));
                                                    // The queue row is removed by its own Id, not by
                                                    // objectId, which identifies the synchronized
                                                    // record.
                                                    OnSightDbRepository.getInstance().deleteFromSyncQueueTable(syncItem.Id);
                                                } else {
                                                    Log.d("QueueSynchronization", String.format("Record %d of type %d with action %s has failed. Incrementing failure count to %d", syncItem.objectId, syncItem.type, syncItem.action, syncItem.retryCount + 1));
                                                    // The new count comes from the list read at the
                                                    // start of this pass and is written back, so a row
                                                    // at 2 becomes 3.
                                                    count = syncItem.retryCount + 1;
                                                    OnSightDbRepository.getInstance().incrementSyncRetryCount(syncItem.Id, count);
                                                }
                                            } else {
                                                // Items past the limit are only logged in this
                                                // branch; nothing here deletes them.
                                                Log.d("QueueSynchronization", String.format("Record ID:%d of type %d with action %s is no longer valid", syncItem.Id, syncItem.type, syncItem.action));
                                            }
                                        } finally {
                                            synchronizationInProgress = false;
                                        }
                                    }
                                }
                                // No need to look into sync queue until there is at least one item in it
                                else {
                                    // An empty queue also resets the interval to the default.
                                    sleepInterval = AppConfiguration.DefaultSyncQueueServiceSleepInterval;
                                }
                            }
                            else
                                sleepInterval = AppConfiguration.DefaultSyncQueueServiceSleepInterval;
                        }
                        else
                            sleepInterval = AppConfiguration.DefaultSyncQueueServiceSleepInterval;
                    }
                } catch (Exception ex) {
                    // Any exception in a pass is logged and the loop continues, so one failing
                    // item or lookup does not end the worker.
                    Log.e("QueueSynchronization", String.format("Background synchronization error has occurred %s", ex.getMessage()));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground returns, whether because the flag was
            // cleared or because the session or subscription checks ended the loop.
            endAll();
        }
    }

    /**
     * Synchronization method which calls appropriate method to actually synchronize a specific change from the local synchronization queue
     */
    public boolean processSynchronizationRequest(SyncQueue queue) {
        // Dispatches on the item's numeric type, and for some types on its action text, to the
        // matching publish call; it returns true only when that call reports success.
        boolean result = false;
        try {
            // Types without a case reach default and return false, so the loop counts them as
            // failures and increments their retry count.
            switch (queue.type) {
                case 5:
                    result = WebApiSynchronizationService.getInstance().publishXAppTrackEvent(queue.objectId);
                    break;

                case 4:
                    result = WebApiSynchronizationService.getInstance().publishOrderSignature(queue.objectId, false, false);
                    break;

                case 11:
                    result = WebApiSynchronizationService.getInstance().publishAccountPhoto(queue.objectId, true);
                    break;

                case 6:
                    // Actions other than New or Update, compared without regard to case, only log
                    // and leave the result false; types 7, 0, 1 and 10 behave the same.
                    if (queue.action.equalsIgnoreCase("New"))
                        result = WebApiSynchronizationService.getInstance().publishNewFormResponse(queue.objectId, true, true).isSuccess();
                    else if (queue.action.equalsIgnoreCase("Update"))
                        result = WebApiSynchronizationService.getInstance().publishExistingFormResponse(queue.objectId, false).isSuccess();
                    else
                        Log.v("Delete::", "HttpDelete");
                    break;

                case 8:
                    result = WebApiSynchronizationService.getInstance().publishFormPhoto(queue.objectId);
                    break;

                case 7:
                    if (queue.action.equalsIgnoreCase("New"))
                        result = WebApiSynchronizationService.getInstance().publishNewFormQuestionResponse(queue.objectId, true).isSuccess();
                    else if (queue.action.equalsIgnoreCase("Update"))
                        result = WebApiSynchronizationService.getInstance().publishExistingFormQuestionResponse(queue.objectId).isSuccess();
                    else
                        Log.v("Delete::", "HttpDelete");
                    break;

                case 2:
                    // The document's lines are loaded and attached before publishing, and their
                    // count is passed along with the application context.
                    Document doc = OnSightDbRepository.getInstance().getDocumentByPrimaryKey(queue.objectId);

                    doc.docLines = OnSightDbRepository.getInstance().documentLinesByDocumentObjectId(doc.id);

                    result = WebApiSynchronizationService.getInstance().publishNewOrder(queue.objectId, true, true, getApplicationContext(),  doc.docLines.size()).isSuccess();
                    break;

                case 0:
                    if (queue.action.equalsIgnoreCase("New"))
                        result = WebApiSynchronizationService.getInstance().publishNewAccount(queue.objectId, true).isSuccess();
                    else if (queue.action.equalsIgnoreCase("Update"))
                        result = WebApiSynchronizationService.getInstance().publishExistingAccount(queue.objectId, false).isSuccess();
                    else
                        Log.v("Delete::", "HttpDelete");
                    break;

                case 1:
                    if (queue.action.equalsIgnoreCase("New"))
                        result = WebApiSynchronizationService.getInstance().publishNewContact(queue.objectId, true).isSuccess();
                    else if (queue.action.equalsIgnoreCase("Update"))
                        result = WebApiSynchronizationService.getInstance().publishExistingContact(queue.objectId, false).isSuccess();
                    else
                        Log.v("Delete::", "HttpDelete");
                    break;

                case 10:
                    if (queue.action.equalsIgnoreCase("New"))
                        result = WebApiSynchronizationService.getInstance().publishNewCheckIn(queue.objectId).isSuccess();
                    else if (queue.action.equalsIgnoreCase("Update"))
                        result = WebApiSynchronizationService.getInstance().publishExistingCheckIn(queue.objectId).isSuccess();
                    else
                        Log.v("Delete::", "HttpDelete");
                    break;
                case 9:
                    result = WebApiSynchronizationService.getInstance().publishScheduledActivityInstance(queue.objectId, true).isSuccess();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Exceptions from lookups or publish calls are logged with the queue row Id and
            // produce a false result, which the loop handles as a failed attempt.
            Log.e("QueueSynchronization", String.format("An error occurred processing a sync request for record with id %d with error %s", queue.Id, ex.getMessage()));
        }
        return result;
    }
}

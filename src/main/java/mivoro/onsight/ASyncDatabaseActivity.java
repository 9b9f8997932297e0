/*
 * Downloads every configured entity from the web API as paged JSON files, then imports those files
 * into the local database, showing progress on screen, and finally closes with a result for the
 * caller. onResumeFragments starts startSynchronization once; it builds one ScheduledCall per
 * entry of AppConfiguration.EntitiesToSynchronize, and downloadDataFiles calls downloadAsync for
 * each, which saves a page and chains itself for the next one. When every chain has ended,
 * importEntityData reads each entity's saved pages in order and hands the records to
 * processJsonRecords, which passes them to the model classes. The three Capture counters and
 * AppSession.databaseUpdateInProgress are shared across these steps, and every screen update goes
 * through runOnUiThread.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import bolts.AggregateException;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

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
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be started for a result: the last step sets RESULT_OK with the extras "result" (always
 * 1) and "state" (true only when the downloads and the import finished without a fault).
 */
public class ASyncDatabaseActivity extends FragmentActivity {

    TextView updateText;
    Context currentContext;
    ProgressBar progressDownloadDisplay;
    ProgressBar progressImportDisplay;
    /**
     * Both handlers are created in onCreate on the main thread, so anything posted through them
     * runs on the main looper.
     */
    Handler progressDownloadHandler;
    Handler progressImportHandler;

    /**
     * Filled by the worker thread with one first-page call per configured entity before any
     * download starts; downloadAsync later changes each call's page and totalPages as it moves
     * through the pages.
     */
    List<ScheduledCall> pendingRequests = new ArrayList<ScheduledCall>();

    /**
     * Expected page count, used as the download bar maximum. It starts at one per entity and grows
     * by each entity's page-count header, e.g. two entities whose first responses report 3 and 0
     * pages give 2 + 3 + 0 = 5.
     */
    final Capture<Integer> totalPages = new Capture<Integer>(0);
    /**
     * Pages saved so far across all entities, shown in the download text and as the download bar
     * value.
     */
    final Capture<Integer> totalDownloaded = new Capture<Integer>(0);
    /**
     * Page files imported and deleted so far; it appears only in the import status text.
     */
    final Capture<Integer> totalImported = new Capture<Integer>(0);

    /**
     * Set once the synchronization thread has been started for this activity.
     */
    private boolean synchronizationStarted = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentContext = this;

        // The views looked up below must exist in this layout, since later setVisibility and
        // setText calls use them directly.
        setContentView(R.layout.database_update_page);
        //Set Progress Bars
        progressDownloadDisplay = (ProgressBar)findViewById(R.id.progressBar1);
        progressImportDisplay = (ProgressBar)findViewById(R.id.progressBar2);
        // The bars stay hidden until the first call that also sets their maximum.
        progressDownloadDisplay.setVisibility(View.INVISIBLE);
        progressImportDisplay.setVisibility(View.INVISIBLE);
        progressDownloadHandler = new Handler();
        progressImportHandler = new Handler();

        //Set Text Field
        updateText = (TextView)findViewById(R.id.updateText);
        updateText.setText("");

        //Keep screen from sleeping
        getWindow().getDecorView().findViewById(android.R.id.content).setKeepScreenOn(true);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onResumeFragments(){
        super.onResumeFragments();

        // Logged on every resume, even while a synchronization is already running.
        XAppTrackLogger.getInstance().logEvent("user.refresh", "");
        Log.d("Synchronization", "Update Activity Triggered");
        //Start the synchronization once per activity
        if (!synchronizationStarted) {
            synchronizationStarted = true;
            startSynchronization();
        }


    }

    /**
     * All network and database work runs on this new thread, away from the UI thread. The
     * AppSession flag marks the update as running until the final UI step clears it.
     */
    public void startSynchronization()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                AppSession.getInstance().databaseUpdateInProgress = true;
                showNotification(String.format(getString(R.string.notifyPrepDataDownload)));

                //Loop all our expected entities and schedule a call for each
                for (int i = 0; i < AppConfiguration.EntitiesToSynchronize.length; i++) {
                    //Determine what entity we are working against
                    String destination = AppConfiguration.EntitiesToSynchronize[i];
                    // EntitiesToDisplay is read with the same index, so it must be at least as
                    // long as EntitiesToSynchronize.
                    String displayName = AppConfiguration.EntitiesToDisplay[i];

                    //Get the oldest modification date stored for the entity
                    String lastModifiedAt = OnSightDbRepository.getInstance().getOldestLastModifiedForEntity(AppSession.getInstance().subscriberId, destination);

                    //Fall back to the default date when nothing is stored
                    if (lastModifiedAt == null || lastModifiedAt.equals("")) {
                        // An entity with no stored modification date asks the server for
                        // everything modified after Variables.defaultDate.
                        lastModifiedAt = Variables.defaultDate;
                    }

                    //Create a call structure to send to our downloader.
                    ScheduledCall currentCall = new ScheduledCall();
                    currentCall.entityToSynchronize = destination;
                    currentCall.entityToDisplay = displayName;
                    currentCall.lastModified = lastModifiedAt;
                    // Page numbers start at zero; the header-driven chain in downloadAsync raises
                    // page and totalPages later.
                    currentCall.page = 0;
                    currentCall.totalPages = 1;
                    // The URL uses only the entity name, the date and the session ids, so it can
                    // be built before destinationFileName is set.
                    currentCall.requestUrl = constructCallUrl(currentCall);
                    // Saved pages are named after this value plus the page number, e.g.
                    // "Product0.json", and importEntityData rebuilds the same names from
                    // entityToSynchronize.
                    currentCall.destinationFileName = destination;
                    //Queue the call.
                    pendingRequests.add(currentCall);
                    // Counts the first page of each entity; downloadAsync adds the rest once page
                    // counts are known.
                    totalPages.set(totalPages.get() + 1);
                }

                showDownloadProgress(0, totalPages.get());

                // Task.whenAll completes only after every entity's page chain has ended, so
                // importing begins with all downloads either finished or failed.
                Task downloadTask = downloadDataFiles(pendingRequests).continueWithTask(new Continuation<Void, Task<Boolean>>(){

                    @Override
                    public Task<Boolean> then(Task<Void> task) throws Exception {
                        // True when no download faulted. This value is returned at the end and
                        // becomes the "state" extra.
                        Boolean gotError = !task.isFaulted();
                        List<Exception> errors = new ArrayList<Exception>();
                        if (task.isFaulted()) {
                            showNotification(String.format(getString(R.string.notifyDataDownloadFailed)));
                            Exception exception = task.getError();
                            // Bolts whenAll reports one failure as that exception and several
                            // failures wrapped in an AggregateException, so both shapes are
                            // gathered into one list.
                            if(exception instanceof DownloadError){
                                errors.add((DownloadError)exception);
                            }else{
                                errors.addAll(((AggregateException)exception).getErrors());
                            }
                        }

                        showNotification(String.format(getString(R.string.notifyDataDownloadComplete)));
                        //After our scheduled downloads have been completed start importing.
                        showDownloadProgress(0, AppConfiguration.EntitiesToSynchronize.length);
                        for (int i = 0; i < AppConfiguration.EntitiesToSynchronize.length; i++) {
                            //Determine what entity we are working against
                            String targetEntity = AppConfiguration.EntitiesToSynchronize[i];
                            String displayName = AppConfiguration.EntitiesToDisplay[i];
                            ScheduledCall call = new ScheduledCall();
                            call.entityToSynchronize = targetEntity;
                            call.entityToDisplay = displayName;
                            call.page = 0;
                            // The probe DownloadError carries only this entity's names and page 0,
                            // and whether it matches a recorded failure is decided by
                            // DownloadError's equality, which contains relies on. At the first
                            // entity it matches, the loop stops, so that entity and every later
                            // one in the list go unimported.
                            if(!errors.contains(new DownloadError(null, call))) {
                                //Import the downloaded pages for this entity.
                                importEntityData(call);
                                showDownloadProgress(i + 1);
                            }else{
                                break;
                            }
                            showNotification(String.format(getString(R.string.notifyImportingComplete)));
                        }

                        // Wrapped in a task so the next continuation receives it as its result; an
                        // exception thrown while importing leaves that task faulted instead.
                        return Task.forResult(gotError);
                    }
                });


                // Runs whether or not the previous step faulted; the success flag is false when it
                // faulted or when its result is not TRUE.
                downloadTask.continueWith(new Continuation<Boolean, Void>(){
                    public Void then(Task<Boolean> task) throws Exception {
                        if (task.isFaulted()) {
                            Log.e("Synchronization", task.getError().toString());
                        }
                        final boolean finalRunSuccessful = !task.isFaulted() && Boolean.TRUE.equals(task.getResult());
                        //Report the result and close on the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                getWindow().getDecorView().findViewById(android.R.id.content).setKeepScreenOn(false);
                                Intent i = new Intent();
                                i.putExtra("result", 1);
                                i.putExtra("state", finalRunSuccessful);
                                setResult(RESULT_OK, i);
                                // Cleared just before finish; this is the only place in this class
                                // that resets it.
                                AppSession.getInstance().databaseUpdateInProgress = false;
                                finish();

                            }
                        });

                        return null;
                    }
                });

            }
        }).start();
    }

    /**
     * Imports every saved page of one entity, starting at callInfo.page and counting up until the
     * first missing number, all inside one database transaction. For example, files Product0 to
     * Product3 are read in order and the loop ends when Product4.json is absent; a gap at Product2
     * would end it after Product1.
     */
    private void importEntityData(ScheduledCall callInfo) {
        File currentFile;
        long currentPage;
        currentPage = callInfo.page;
        // The boxed page number is only concatenated into the name, giving a path such as
        // AssetDestinationPath + "/Product0.json".
        currentFile = new File(AppConfiguration.getInstance().AssetDestinationPath + "/" + callInfo.entityToSynchronize + (Long)currentPage + ".json");
        // The transaction is marked successful after the loop even when some pages raised read or
        // JSON errors, because those are caught per page.
        OnSightDbRepository.getInstance().startTransaction();
        while(currentFile.exists()) {
            showNotification(String.format(getString(R.string.notifyImportPageData), totalImported.get(), totalPages.get(), callInfo.entityToDisplay));
            StringBuilder trueContents  = new StringBuilder();
            try {
                if(currentFile.exists()){
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(currentFile));
                    String line;
                    // readLine drops line breaks, and the downloader also wrote lines without
                    // breaks, so the JSON text is rebuilt as one string.
                    while ((line = bufferedReader.readLine()) != null) {
                        trueContents.append(line);
                    }

                    // Contents of three characters or fewer are taken as holding no records (an
                    // empty array "[]" is two), and the import bar is simply shown as full.
                    if(trueContents.length() > 3) {
                        JSONArray contentsAsArray = new JSONArray(trueContents.toString());
                        showImportProgress(0, contentsAsArray.length());
                        processJsonRecords(callInfo, contentsAsArray);
                    }else{
                        showImportProgress(0, 1);
                        showImportProgress(1);
                    }
                    // Deleting the file after import keeps a later run from importing the same
                    // page again. A page whose read or parse throws is left on disk and not
                    // counted, but the loop still moves on to the next number.
                    currentFile.delete();
                    totalImported.set(totalImported.get() + 1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            currentPage = currentPage + 1;
            // Kept in callInfo so the page number logged by processJsonRecords matches the file
            // being imported on the next pass.
            callInfo.page = currentPage;
            currentFile = new File(AppConfiguration.getInstance().AssetDestinationPath + "/" + callInfo.entityToSynchronize + (Long)currentPage + ".json");
        }
        OnSightDbRepository.getInstance().setTransactionSuccessful();
        OnSightDbRepository.getInstance().endTransaction();
    }

    /**
     * Calls downloadAsync for each scheduled call in list order; each call performs its first
     * request before returning its task. The combined task completes after all chains end and
     * fails if any of them failed.
     */
    public Task<Void> downloadDataFiles(List<ScheduledCall> scheduledDownloads){
        List<Task<DownloadResult>> downloadTasks = new ArrayList<Task<DownloadResult>>();
        for (ScheduledCall callInfo : scheduledDownloads){
            downloadTasks.add(downloadAsync(callInfo));
        }

       return Task.whenAll(downloadTasks);
    }


    /**
     * Fetches one page for callInfo, saves it to a private file and returns a task that, on
     * success, continues with the next page by calling itself again, so one entity's pages are
     * fetched one after another. The first request runs on the calling thread before the task is
     * returned. Failures are recorded as a DownloadError carrying the call, which the import step
     * uses to find the entity.
     */
    public Task<DownloadResult> downloadAsync(final ScheduledCall callInfo){

        // The completion source is settled by hand below: a result after a page is saved, an error
        // when an exception is caught.
        final Task<DownloadResult>.TaskCompletionSource downloadTaskSource = Task.create();
        final DownloadResult nextResult = new DownloadResult();

        try{
            String urlString;

            //Construct Url
            urlString = callInfo.requestUrl;
            // The page is appended on every request, so requestUrl itself must not carry a page
            // parameter.
            urlString += "&page=" + callInfo.page;
            Log.d("Downloader", "Start downloading resource " + urlString);

            showNotification(String.format(getString(R.string.notifyDownloadData), totalDownloaded.get(), totalPages.get()));
            //-------------------------------------------------------------------------------------------------
            // Setting connection properties and adding headers.
            //-------------------------------------------------------------------------------------------------
            HttpsURLConnection openConnection = (HttpsURLConnection) new URL(urlString)
                    .openConnection();
            openConnection.setDefaultUseCaches(false);
            openConnection.setDoInput(true);
            openConnection.setDoOutput(false);
            // The device key is sent under the header name held in Variables.XClientId on every
            // request.
            openConnection.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
            openConnection.setRequestProperty("Content-Type", "application/json");

            // Both timeouts come from AppConfiguration; one that expires throws and fails this
            // page through the catch below.
            openConnection.setConnectTimeout(AppConfiguration.DefaultConnectionTimeout);
            openConnection.setReadTimeout(AppConfiguration.DefaultSocketTimeout);

            try {
                // Only a response with non-null content is saved and counted.
                if(openConnection.getContent() != null) {
                    InputStream inputStream = openConnection.getInputStream();
                    BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));
                    String nextLine;
                    // openFileOutput accepts a bare name only, so getName() keeps just the last
                    // part, e.g. "Product0.json", and the file goes to the app's private files
                    // directory, MODE_PRIVATE replacing any earlier file of that name.
                    FileOutputStream local = openFileOutput(new File(AppConfiguration.getInstance().AssetDestinationPath + "/" + callInfo.destinationFileName + (Long)callInfo.page + ".json").getName(), Context.MODE_PRIVATE);
                    nextLine = inputReader.readLine();
                    while (nextLine != null){
                        // Lines are written without separators, using the platform default charset
                        // for getBytes.
                        local.write(nextLine.getBytes());
                        nextLine = inputReader.readLine();
                    }
                    nextResult.valid = true;
                    nextResult.content = "";
                    // Paging data comes only from these response headers, kept as strings; each is
                    // null when the server leaves it out.
                    nextResult.entityCount = openConnection.getHeaderField("X-Onsight-Entity-Count");
                    nextResult.pageSize = openConnection.getHeaderField("X-Onsight-Entity-Page-Size");
                    nextResult.currentPage = openConnection.getHeaderField("X-Onsight-Current-Entity-Page");
                    nextResult.pageCount = openConnection.getHeaderField("X-Onsight-Entity-Page-Count");
                    nextResult.callInfo = callInfo;
                    local.close();
                    inputReader.close();
                    openConnection.disconnect();

                    int totalNumberOfPages = 0;

                    // Only the first page adds the entity's page count to the total, so later
                    // pages of the same entity don't add it again; a header of "3" on page 0 adds
                    // 3.
                    if(callInfo.page == 0 && nextResult.pageCount != null){
                        try {
                            totalNumberOfPages = Integer.parseInt(nextResult.pageCount);
                        }catch(NumberFormatException nfe){
                            // An unreadable page count adds no pages
                            totalNumberOfPages = 0;
                        }
                        totalPages.set(totalPages.get() + totalNumberOfPages);
                    }

                    // Incremented before the result is set, so the progress bar already counts
                    // this page when the next one starts.
                    totalDownloaded.set(totalDownloaded.get() + 1);
                    showDownloadProgress(totalDownloaded.get(), totalPages.get());
                    // Setting the result here is what lets the onSuccessTask continuation below
                    // run for the next page.
                    downloadTaskSource.setResult(nextResult);
                    Log.d("Downloader", "End downloading resource " + urlString);
                    Log.d("Downloader", "Downloaded " + nextResult.currentPage);
                }
            }
            catch (Exception e) {
                nextResult.valid = false;
                // Wrapping the cause with callInfo lets the import step tell which entity failed.
                downloadTaskSource.setError(new DownloadError(e, callInfo));
                Log.e("Synchronization", e.toString());
            }
        }
        catch (Exception ex) {
            // Reached when building the URL or opening the connection throws, before the inner try
            // is entered.
            nextResult.valid = false;
            downloadTaskSource.setError(new DownloadError(ex, callInfo));
        }

        Task downloadTask = downloadTaskSource.getTask();

        // Runs only when this page succeeded. With headers currentPage "0" and pageCount "3", page
        // becomes 1 and another request is made; this repeats for 2 and 3, and at current 3 the
        // check fails, so pages 0 to 3 are fetched.
        return downloadTask.onSuccessTask(new Continuation<DownloadResult, Task<DownloadResult>>(){

            public Task<DownloadResult> then(Task<DownloadResult> task) throws Exception {
                DownloadResult previousResult = task.getResult();
                if(previousResult.pageCount != null && previousResult.currentPage != null) {
                    //Check if new page exists.
                    previousResult.callInfo.page = Long.parseLong(previousResult.currentPage);
                    previousResult.callInfo.totalPages = Long.parseLong(previousResult.pageCount);
                    if(((Long) previousResult.callInfo.page).longValue() < ((Long) previousResult.callInfo.totalPages).longValue()){
                        previousResult.callInfo.page = previousResult.callInfo.page + 1;
                        //More pages remain, so perform the request on the next page.
                        return downloadAsync(previousResult.callInfo);
                    }
                }
                // Reached when the paging headers are missing or the last page has been fetched,
                // ending the chain for this entity.
                return null;
            }
        });
    }

    /**
     * Builds the request for one entity without the page parameter, which downloadAsync appends.
     * The result looks like ApiEndpointUrl + "product?subscriberId=..&userId=..&modifiedAfter=..",
     * with extra parameters for a few entities.
     */
    private String constructCallUrl(ScheduledCall callInfo){
        String nextUrl;

        // "entityEndPoint" is a placeholder that is swapped for the real resource name further
        // down.
        nextUrl = AppConfiguration.ApiEndpointUrl + "entityEndPoint?subscriberId=" + AppSession.getInstance().subscriberId
                + "&userId=" + AppSession.getInstance().userId;

        //Set queryString to get results modified after this LastModified date
        nextUrl = nextUrl + "&modifiedAfter=" + callInfo.lastModified;

        //Limit scheduled activity instances to six days either side of today
        if (callInfo.entityToSynchronize.equals("ScheduledActivityInstance"))
        {
            String startDate;
            String endDate;
            SimpleDateFormat dateFormat;


            // Dates are formatted in the device's default time zone; the window runs from midnight
            // six days ago to the last second six days ahead, thirteen calendar days in all.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, -6 );
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            startDate = dateFormat.format(cal.getTime());
            // The time part is literal text, so only the day comes from the calendar.
            startDate += "T00:00:00";

            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, 6);
            endDate = dateFormat.format(calendar.getTime());
            endDate += "T23:59:59";


            nextUrl += "&startDate=" + startDate + "&endDate=" + endDate;
        }

        //Replace entityEndPoint with the proper name
        nextUrl = nextUrl.replace("entityEndPoint",
                callInfo.entityToSynchronize.equals("Account") ? "subscriberaccount" :
                        callInfo.entityToSynchronize.equals("AccountGroup") ? "subscriberaccountgroup" :
                                callInfo.entityToSynchronize.equals("AccountCustomField") ? "subscriberaccountcustomfield"
                                        : callInfo.entityToSynchronize.toLowerCase());

        //Limit documents to the first 100 results
        if (callInfo.entityToSynchronize.equals("Document")) {
            // Only the first 100 documents are requested; the paging headers still decide whether
            // further pages are fetched.
            nextUrl += "&beginIndex=0&maxResults=100";
        }

        if (callInfo.entityToSynchronize.equals("DeletedEntity")) {
            // This extra parameter is sent only for DeletedEntity requests.
            nextUrl += "&supported=true";
        }
        //Return the constructed URL
        return nextUrl;
    }

    /**
     * Hands each JSON object to the syncFromJson of the model class matching the entity name and
     * advances the import bar once per record. Names differ in places: "Account" goes to
     * SubscriberAccount and the Form names to the SubscriberForm types. A name with no branch
     * leaves result false and the record is only logged.
     */
    private void processJsonRecords(ScheduledCall returnCall, JSONArray records) {
        for(int k = 0; k < records.length(); k++){
            try{
                // A non-object element throws JSONException, which skips just this record, logs it
                // and leaves the import bar where it was.
                JSONObject jObject = records.getJSONObject(k);
                Boolean result = false;
                /* Process the record.  */
                if (returnCall.entityToSynchronize.equals("TaxType")) // Tax
                {
                    result = TaxType.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("Subscriber")) // Subscriber
                {
                    result = Subscriber.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("Icon")) // Icon
                {
                    result = Icon.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("User")) // User
                {
                    result = User.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("ProductCategory")) // ProductCategory
                {
                    result = ProductCategory.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("Product")) // Product
                {
                    result = Product.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("ProductImage")) // ProductImage
                {
                    result = ProductImage.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("Account")) // Account
                {
                    result = SubscriberAccount.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("Contact")) // Contact
                {
                    result = Contact.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("Brochure")) // Brochure
                {
                    result = Brochure.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("BrochurePage")) // BrochurePage
                {
                    result = BrochurePage.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("BrochurePageHotSpot")) // BrochurePageHotSpot
                {
                    result = BrochurePageHotSpot.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("Document"))  // Document (Order)
                {
                    result = Document.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("DocumentLine")) // Document line (order line)
                {
                    result = DocumentLine.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("AccountGroup")) // Account Group
                {
                    result = SubscriberAccountGroup.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("Form"))  // Forms
                {
                    result = SubscriberForm.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("FormScreen")) // Form Screens
                {
                    result = SubscriberFormScreen.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("FormQuestion"))  // Form Questions
                {
                    result = SubscriberFormQuestion.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("FormQuestionOption"))  // Form Question Options
                {
                    result = SubscriberFormQuestionOption.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("FormResponse"))  // Form Responses
                {
                    result = SubscriberFormResponse.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("FormQuestionResponse"))  // Form Question Responses
                {
                    result = SubscriberFormQuestionResponse.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("Menu"))  // Menu
                {
                    result = Menu.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("ScheduledActivity"))  // Scheduled Activity
                {
                    result = ScheduledActivity.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("ScheduledActivityForm"))  // Schedule Activity Form
                {
                    result = ScheduledActivityForm.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("ScheduledActivityInstance"))  // Schedule Activity Instance
                {
                    result = ScheduledActivityInstance.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("ProductAccountGroup"))  // Product Account Groups
                {
                    result = ProductAccountGroup.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("FormQuestionRow"))  // FormQuestionRows
                {
                    result = SubscriberFormQuestionRow.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("ProductTimedSetting"))  // ProductTimedSetting
                {
                    result = ProductTimedSetting.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("FormQuestionOptionChoice"))  // FormQuestionOptionChoice
                {
                    result = SubscriberFormQuestionOptionChoice.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("AccountCustomField"))  // Account Custom Field
                {
                    result = SubscriberAccountCustomField.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("DeletedEntity")) // DeletedEntity
                {
                    result = DeletedEntity.syncFromJson(jObject);
                }
                else if (returnCall.entityToSynchronize.equals("ProductAssociation")) // ProductAssociation
                {
                    // After saving, a DeletedEntity with this objectId is looked up and the entity
                    // it names is deleted. Any exception there, including a missing objectId or
                    // record, is caught and only logged, so the sync result still stands.
                    result = ProductAssociation.syncFromJson(jObject);

                    // Handle if it is marked for deletion
                    try
                    {
                        long id = jObject.getInt("objectId");

                        DeletedEntity toDelete = OnSightDbRepository.getInstance().getDeletedEntityByObjectId(id);
                        OnSightDbRepository.getInstance().deleteEntity(toDelete);
                        Log.d("Synchronization", String.format("Deleted entity %s with id %d", toDelete.entityType, toDelete.entityId));
                    }
                    catch (Exception ex)
                    {
                        Log.d("Synchronization", String.format("Error deleting entity"));
                    }
                }
                else if (returnCall.entityToSynchronize.equals("ProductCustomField")) // ProductCustomField
                {
                    // Unlike the other models, this one also receives the activity's context;
                    // deletion is then handled as for ProductAssociation.
                    result = ProductCustomField.syncFromJson(jObject, currentContext);

                    // Handle if it is marked for deletion
                    try
                    {
                        long id = jObject.getInt("objectId");

                        DeletedEntity toDelete = OnSightDbRepository.getInstance().getDeletedEntityByObjectId(id);
                        OnSightDbRepository.getInstance().deleteEntity(toDelete);
                        Log.d("Synchronization", String.format("Deleted entity %s with id %d", toDelete.entityType, toDelete.entityId));
                    }
                    catch (Exception ex)
                    {
                        Log.d("Synchronization", String.format("Error deleting entity"));
                    }
                }


                // returnCall.page is the page being imported, kept current by importEntityData.
                Log.d("Synchronization", String.format("Synchronize of page %d of entity %s complete with status %s", returnCall.page, returnCall.entityToSynchronize, result.toString()));
                showImportProgress(k + 1);
            } catch (JSONException e) {
                Log.e("Synchronization", e.toString());
            }
        }
    }

    /**
     * Can be called from worker threads; the text is set later on the UI thread, and the view is
     * looked up again if the field is still null.
     */
    public void showNotification(final String notification)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (updateText == null)
                    updateText = (TextView)((Activity) currentContext).findViewById(R.id.updateText);
                updateText.setText(notification);

            }
        });
    }

    /**
     * Must run on the UI thread; the show methods below post to it rather than calling it
     * directly.
     */
    public void updateProgressDownloadBar(int progressValue)
    {
        progressDownloadDisplay.setProgress(progressValue);
    }

    /**
     * Changes only the value, keeping the maximum set by the two-argument form.
     */
    public void showDownloadProgress(final int progressValue)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Posts once more through the main-thread handler, so this update runs after
                // anything already queued there, such as an earlier call's value.
                progressDownloadHandler.post(new Runnable() {
                    public void run() {
                        updateProgressDownloadBar(progressValue);

                    }
                });
            }
        });
    }

    /**
     * Makes the bar visible and sets its maximum first, then posts the value, so the value is
     * applied against the new maximum.
     */
    public void showDownloadProgress(final int progressValue, final int maxProgressValue)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressDownloadDisplay.setVisibility(View.VISIBLE);
                progressDownloadDisplay.setMax(maxProgressValue);

                progressDownloadHandler.post(new Runnable() {
                    public void run() {
                        updateProgressDownloadBar(progressValue);

                    }
                });
            }
        });
    }

    /**
     * Must run on the UI thread, like updateProgressDownloadBar.
     */
    public void updateProgressImportBar(int progressValue)
    {
        progressImportDisplay.setProgress(progressValue);
    }

    /**
     * Works like showDownloadProgress but posts through the bar view itself instead of a handler;
     * both end up on the main thread.
     */
    public void showImportProgress(final int progressValue)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressImportDisplay.post(new Runnable() {
                    public void run() {
                        updateProgressImportBar(progressValue);

                    }
                });
            }
        });
    }

    /**
     * Used once per page with the page's record count as maximum, so the import bar restarts for
     * every page file.
     */
    public void showImportProgress(final int progressValue, final int maxProgressValue)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressImportDisplay.setVisibility(View.VISIBLE);
                progressImportDisplay.setMax(maxProgressValue);

                progressImportDisplay.post(new Runnable() {
                    public void run() {
                        updateProgressImportBar(progressValue);
                    }
                });
            }
        });
    }


}

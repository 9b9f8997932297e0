/*
 * Each test first builds app state through the AppTestSupport helpers, such as logging in and
 * downloading against the local API, and then drives one background service directly. It shortens
 * the service's sleep intervals through the static AppConfiguration fields, creates the service
 * with Robolectric, polls the database with waitUntil, and ends the service loop in a finally
 * block so a failed wait still stops it. Results are checked in the database, in files under the
 * app's files directory and in the local API's request log. That log is cleared just before the
 * service runs, so only the service's own requests count. The image retry test and the location
 * test skip the loop: one calls downloadImages itself, the other sends the broadcast that
 * LocationReceiver handles.
 */
package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.DownloadQueue;
import mivoro.onsight.models.SyncQueue;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.GPSTracker;
import mivoro.onsight.services.LocationReceiver;
import mivoro.onsight.services.XAppTrackLogger;
import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * The background services: the upload queue, the background download with the app update, the
 * image downloads and their progress on Home, and location fixes.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServicesTest extends AppTestSupport {

    /**
     * Makes the active network a connected Wi-Fi network through the ConnectivityManager shadow,
     * undoing goOffline.
     */
    private static void goOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Logs an event while offline, which the app queues for upload. */
    private static void queueEventOffline(final String code) throws Exception {
        goOffline();
        // The size is read before logging, so the wait is for exactly one new row whatever the
        // login left queued. The wait also means the code does not assume logEvent has written the
        // row by the time it returns.
        final int before = OnSightDbRepository.getInstance().getSyncQueueData().size();
        XAppTrackLogger.getInstance().logEvent(code, "");
        waitUntil("the queued event", () -> OnSightDbRepository.getInstance().getSyncQueueData().size() == before + 1);
        // Back online so the services started afterwards can reach the local API.
        goOnline();
    }

    @Test
    public void aQueuedUploadReachesTheServerAndLeavesTheQueue() throws Exception {
        loginAndDownload();
        queueEventOffline("test.offline");
        // Cleared after the setup so the count at the end sees only the service's requests.
        api.clearRequests();

        // Both intervals drop to 50 so the loop turns quickly; they are static fields and are set
        // before the service is built.
        AppConfiguration.DefaultSyncQueueServiceSleepInterval = 50;
        AppConfiguration.DefaultSyncQueueServiceShortSleepInterval = 50;
        SyncQueueService service = Robolectric.buildService(SyncQueueService.class).create().get();
        try {
            waitUntil("the queue to empty", () -> OnSightDbRepository.getInstance().getSyncQueueData().isEmpty());
        } finally {
            // endLoop sits in finally so the loop stops even when the wait times out.
            service.endLoop();
        }
        assertEquals(1, requests("POST event").size());
    }

    @Test
    public void theQueueSendsLowerTypesFirstAndStopsRetryingAtTheLimit() throws Exception {
        loginAndDownload();
        queueEventOffline("test.first");
        long accountRow = OnSightDbRepository.getInstance().getCustomerByUniqueId("acc-6002-bluesky").id;
        // A second queued row, for the account, with type 0 as checked at the end; the event was
        // queued before it.
        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(accountRow, "Update", 0, 0, Variables.defaultDate, Variables.defaultDate);
        api.clearRequests();
        // The account upload answers 500 once.
        api.failNext("SubscriberAccount", 500);

        // With a limit of 1, one failure puts the row at the limit.
        AppConfiguration.MaximumSyncQueueRetryAttempts = 1;
        AppConfiguration.DefaultSyncQueueServiceSleepInterval = 50;
        AppConfiguration.DefaultSyncQueueServiceShortSleepInterval = 50;
        SyncQueueService service = Robolectric.buildService(SyncQueueService.class).create().get();
        try {
            // The queue reads empty while the failed row is still stored. With limit 1,
            // getSyncQueueData leaves out the row whose retryCount is 1, and after the limit goes
            // to 2 the same call returns it. The 300 ms sleep gives the loop time for any further
            // try before the requests are read.
            waitUntil("both rows handled", () -> OnSightDbRepository.getInstance().getSyncQueueData().isEmpty());
            Thread.sleep(300);
        } finally {
            service.endLoop();
        }

        List<String> uploads = new ArrayList<>();
        for (String request : api.requests()) {
            if (request.startsWith("PUT ") || request.startsWith("POST ")) {
                uploads.add(request);
            }
        }
        // PUT SubscriberAccount comes first although the event was queued first: the lower type is
        // sent first.
        assertTrue(uploads.get(0).startsWith("PUT SubscriberAccount"));
        assertTrue(uploads.get(1).startsWith("POST event"));
        // The failed account stays in the table with its count, past the limit and no longer sent
        AppConfiguration.MaximumSyncQueueRetryAttempts = 2;
        List<SyncQueue> left = OnSightDbRepository.getInstance().getSyncQueueData();
        assertEquals(1, left.size());
        // retryCount 1: the one failed attempt was counted and no further attempt followed.
        assertEquals(1, left.get(0).retryCount);
        assertEquals(0, left.get(0).type);
    }

    @Test
    public void theBackgroundDownloadAppliesChangesAndDeletionsAndOffersANewerApp() throws Exception {
        // Set on the local API before login, so the app sees version code 99 and can fetch the
        // four-byte onsight_99.apk from files/.
        JsonObject subscriber = api.find("Subscriber", OnSightApiStandIn.SUBSCRIBER_ID);
        subscriber.addProperty("androidVersionCode", "99");
        subscriber.addProperty("androidApkDownloadUrl", api.baseUrl() + "files/");
        api.put("Subscriber", subscriber);
        api.putFile("onsight_99.apk", new byte[]{'P', 'K', 3, 4});
        loginAndDownload();
        // Baseline: custom fields exist before the deletion record below is applied.
        assertFalse(OnSightDbRepository.getInstance().getProductCustomFieldsBySubscriberObjectId(OnSightApiStandIn.SUBSCRIBER_ID).isEmpty());
        JsonObject changed = api.find("Product", 2002);
        changed.addProperty("name", "Cola Classic 2L");
        api.put("Product", changed);
        // A DeletedEntity record for ProductAttribute 7301; the wait below expects the
        // subscriber's custom fields to be empty afterwards.
        JsonObject deletion = new JsonObject();
        deletion.addProperty("objectId", 13001);
        deletion.addProperty("subscriberId", OnSightApiStandIn.SUBSCRIBER_ID);
        deletion.addProperty("entityType", "ProductAttribute");
        deletion.addProperty("entityId", 7301);
        api.put("DeletedEntity", deletion);

        // A countdown of 0 makes the version check due at once. The assert at the end expects it
        // set back to VersionCheckDelay, give or take 60000.
        EntityBackgroundSyncService.versionCheckWaitCountDown = 0;
        AppConfiguration.DefaultBackgroundSyncSleepInterval = 50;
        EntityBackgroundSyncService service = Robolectric.buildService(EntityBackgroundSyncService.class).create().get();
        // A one-element array so the lambda can store the intent it finds.
        final Intent[] install = new Intent[1];
        try {
            waitUntil("the changed product", () -> "Cola Classic 2L".equals(OnSightDbRepository.getInstance().getProductByObjectId(2002).name));
            waitUntil("the deletion", () -> OnSightDbRepository.getInstance().getProductCustomFieldsBySubscriberObjectId(OnSightApiStandIn.SUBSCRIBER_ID).isEmpty());
            waitUntil("the installer", () -> {
                // getNextStartedActivity consumes intents, so started activities that are not
                // ACTION_VIEW are dropped while polling; the first VIEW intent is kept.
                Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                    install[0] = started;
                }
                return install[0] != null;
            });
        } finally {
            service.endLoop();
        }
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(AppConfiguration.VersionCheckDelay, EntityBackgroundSyncService.versionCheckWaitCountDown, 60000);
        // The apk is fetched exactly once.
        assertEquals(1, requests("GET files/onsight_99.apk").size());
    }

    @Test
    public void queuedImagesLandAsFilesAndHomeShowsTheProgress() throws Exception {
        LoginActivity login = loginAndDownload();
        // The file expected for product 2001's image, in the app's files directory.
        final File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "product-2001.png");
        assertFalse(OnSightDbRepository.getInstance().getDownloadQueueData().isEmpty());

        AppConfiguration.DefaultImageDownloadServiceSleep = 50;
        AppConfiguration.DefaultImageDownloadServiceShortSleep = 50;
        ImageDownloadQueueService service = Robolectric.buildService(ImageDownloadQueueService.class,
                new Intent(ImageDownloadQueueService.class.getName())).create().get();
        // Home is opened before the wait so it is showing while the images come in.
        HomeActivity home = openHome(login, service);
        try {
            waitUntil("the images", () -> OnSightDbRepository.getInstance().getDownloadQueueData().isEmpty());
        } finally {
            service.endLoop();
        }
        assertTrue(image.exists());
        assertTrue(image.length() > 0);
        TextView progress = (TextView) home.findViewById(R.id.imageProgressText);
        // The progress text must contain at least one digit.
        assertTrue(progress.getText().toString().matches(".*\\d+.*"));
        assertEquals(View.GONE, home.getProgressBarVisibility());
    }

    @Test
    public void anImageIsTriedWithTheQueryStringThenPlainThenDropped() throws Exception {
        loginAndDownload();
        OnSightDbRepository repository = OnSightDbRepository.getInstance();
        DownloadQueue item = null;
        for (DownloadQueue queued : repository.getDownloadQueueData()) {
            if (queued.url.endsWith("/product-2001.png")) {
                item = queued;
            }
        }
        // The request path relative to the API base URL, in the form failNext and the request log
        // use.
        String path = item.url.substring(api.baseUrl().length());
        // Two failures: one for the try with the query string, one for the plain try.
        api.failNext(path, 500);
        api.failNext(path, 500);
        api.clearRequests();

        // No create(): the loop never starts, and the two rounds are driven by hand through
        // downloadImages.
        ImageDownloadQueueService service = Robolectric.buildService(ImageDownloadQueueService.class).get();
        List<DownloadQueue> one = new ArrayList<>();
        one.add(item);
        service.downloadImages(one);
        // Reread from the database to pick up the retryCount that the first round stored.
        one.set(0, findQueued(item.id));
        assertEquals(1, one.get(0).retryCount);
        service.downloadImages(one);

        // After the second failure the item is gone from the queue and no file was written.
        assertNull(findQueued(item.id));
        List<String> tries = requests("GET " + path);
        assertEquals(2, tries.size());
        // The first try carries the resize query; the second asks for the plain path.
        assertTrue(tries.get(0).contains("?format=jpg&width=1024&quality=90&ignoreicc=true"));
        assertEquals("GET " + path, tries.get(1));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "product-2001.png").exists());
    }

    /**
     * Linear scan of the queue; returns null once the item has been removed.
     */
    private static DownloadQueue findQueued(long id) {
        for (DownloadQueue queued : OnSightDbRepository.getInstance().getDownloadQueueData()) {
            if (queued.id == id) {
                return queued;
            }
        }
        return null;
    }

    @Test
    public void aLocationFixReachesTheTracker() {
        Location fix = new Location("fused");
        fix.setLatitude(-33.9249);
        fix.setLongitude(18.4241);
        Intent delivery = new Intent(RuntimeEnvironment.getApplication(), LocationReceiver.class);
        // The fix travels in the intent under this extra key, and the explicit component sends the
        // intent straight to LocationReceiver.
        delivery.putExtra("com.google.android.location.LOCATION", fix);

        RuntimeEnvironment.getApplication().sendBroadcast(delivery);
        // Robolectric hands the broadcast to the receiver when the main looper idles, so the
        // tracker is checked only after this.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(GPSTracker.getInstance().canGetLocation());
        // Coordinates are compared within 1e-6 degrees.
        assertEquals(-33.9249, GPSTracker.getInstance().getLatitude(), 1e-6);
        assertEquals(18.4241, GPSTracker.getInstance().getLongitude(), 1e-6);
    }
}

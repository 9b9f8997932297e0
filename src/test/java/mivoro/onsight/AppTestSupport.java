package mivoro.onsight;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mivoro.onsight.db.OnSightDatabaseHelper;
import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.SyncQueue;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.GPSTracker;
import mivoro.onsight.services.OnSightApiBroker;
import mivoro.onsight.services.XAppTrackLogger;
import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * Base of the tests that drive the app as a user would: each test gets the web API stand-in on
 * this machine, the app pointed at it, a fresh application (Robolectric) with fresh app-wide
 * singletons, and the permissions the app asks for granted.
 */
public abstract class AppTestSupport {

    protected OnSightApiStandIn api;

    /** The login screen of loginAndDownload, which goes to the background when Home opens. */
    private ActivityController<LoginActivity> loginController;

    /** The app's process-wide singletons, which outlive one test's application otherwise. */
    private static final Class<?>[] SINGLETONS = {AppSession.class, AppRestart.class, AppConfiguration.class,
            OnSightDbRepository.class, OnSightDatabaseHelper.class, ShoppingCart.class, DeviceConnectivityHelper.class,
            GPSTracker.class, OnSightApiBroker.class, XAppTrackLogger.class, LocalBroadcastManager.class};

    /** AppConfiguration's settings as the app ships them; tests change some of them. */
    private static final Map<Field, Object> SETTINGS = new HashMap<>();

    /**
     * SETTINGS is static, so it outlives every test: the first test records the shipped values,
     * and every later test writes them back, undoing whatever the previous test changed.
     */
    @Before
    public void startApp() throws Exception {
        for (Field setting : AppConfiguration.class.getDeclaredFields()) {
            // Final fields cannot be written back and are skipped; a field of AppConfiguration's
            // own type is its instance, which the singleton loop below nulls instead.
            if (Modifier.isStatic(setting.getModifiers()) && !Modifier.isFinal(setting.getModifiers()) && setting.getType() != AppConfiguration.class) {
                setting.setAccessible(true);
                // Recorded only the first time a field is seen, so a value a test has changed is
                // never taken for the shipped one.
                if (!SETTINGS.containsKey(setting)) {
                    SETTINGS.put(setting, setting.get(null));
                }
                setting.set(null, SETTINGS.get(setting));
            }
        }
        // Only static fields whose declared type is exactly the class itself are nulled, so no
        // instance built for an earlier test's application reaches this one; other static fields
        // of these classes keep their values.
        for (Class<?> singleton : SINGLETONS) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // These two statics of BaseFragmentActivity are not of its own type, so the loop above
        // leaves them alone and they are reset here by hand.
        BaseFragmentActivity.hasShownUpdateMessage = false;
        BaseFragmentActivity.cartTracker = 0.0;
        api = OnSightApiStandIn.start();
        api.pointAppAt();
        // The device has room for the downloads
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000000, 500000, 500000);
        // With these already granted, the app's permission checks pass; any permission request it
        // still starts is skipped by nextScreen.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Takes the device's network away. */
    protected static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info set, getActiveNetworkInfo returns null, which is how the
        // device looks with no network.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // A 30-second deadline, checked every 50 ms. The main looper is idled before each check so
        // that work posted to it (say, a result a background thread hands over) has run when the
        // condition is read; background threads move on during the sleep. An exception thrown by
        // the condition ends the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The next screen the activity started, skipping the system's permission prompts. */
    protected static Intent nextScreen(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call uses it up; a second
        // nextScreen call returns the screen started after it, or null when none is left.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        // The intent needs an explicit component, whose class name picks the activity; setup()
        // takes it through create, start, post-create, resume and visible.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The dialog shown last, when it is showing and not a progress dialog. */
    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null for a dismissed dialog or a progress dialog, so a wait for shownDialog() != null
        // skips loading spinners and stops only at a real prompt.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** Types the credentials on the login screen, taps the login button and waits for the answer. */
    protected static void typeAndLogin(final LoginActivity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.emailText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        // The click hands the login to a thread, so the flag cannot be checked at once.
        login.findViewById(R.id.loginButton).performClick();
        // The login thread raises the flag at its start; the main looper lowers it with the answer.
        long end = System.currentTimeMillis() + 30000;
        // The first wait, which does not idle the looper, holds off until the thread has raised
        // the flag; without it, the second wait could see the flag still low from before the
        // thread started and return at once. If the flag never rises within 30 s, this loop ends
        // and the second wait passes right away.
        while (!AppRestart.getInstance().loginAttempted && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        waitUntil("the login answer", new Callable<Boolean>() {
            public Boolean call() {
                return !AppRestart.getInstance().loginAttempted;
            }
        });
    }

    /**
     * Runs the download screen that the activity started, as the app does, until it finishes, and
     * hands its result back. Returns the result intent.
     */
    protected static Intent runDownload(Activity from) throws Exception {
        Intent download = nextScreen(from);
        assertNotNull("the download screen is started", download);
        // The screen the activity started must be the download screen; the login and the refresh
        // button both start it.
        assertTrue(download.getComponent().getClassName().endsWith("DatabaseUpdateActivity"));
        final ActivityController<DatabaseUpdateActivity> controller = open(download);
        waitUntil("the download to finish", new Callable<Boolean>() {
            public Boolean call() {
                // isFinishing turns true once the screen has called finish(), after setting its
                // result.
                return controller.get().isFinishing();
            }
        });
        Intent result = Shadows.shadowOf(controller.get()).getResultIntent();
        // Robolectric does not hand results back by itself; receiveResult matches the download
        // intent to the caller's pending request and calls its onActivityResult with the code and
        // data.
        Shadows.shadowOf(from).receiveResult(download, Shadows.shadowOf(controller.get()).getResultCode(), result);
        // Lets whatever the result handler posted run before the caller reads the screen's state.
        ShadowLooper.idleMainLooper();
        return result;
    }

    /**
     * Logs the rep in with a paid subscription and downloads the subscriber's data, as a
     * completed login leaves the app. Returns the login screen; the Home screen is its next one.
     */
    protected LoginActivity loginAndDownload() throws Exception {
        api.setSubscription(OnSightApiStandIn.SUBSCRIBER_ID, true, true);
        // Kept in a field so openHome can move this login screen to the background the way
        // starting Home would.
        loginController = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginController.get();
        typeAndLogin(login, OnSightApiStandIn.REP_EMAIL, OnSightApiStandIn.REP_PASSWORD);
        runDownload(login);
        return login;
    }

    /**
     * After loginAndDownload: opens the Home screen the login started. Home binds to the image
     * download service, which the system would hand the service's binder for.
     */
    protected HomeActivity openHome(LoginActivity login) throws Exception {
        // A new service instance for each Home opened; its binder is what Home's binding receives.
        return openHome(login, Robolectric.buildService(ImageDownloadQueueService.class).get());
    }

    /** As openHome(login), with the given image download service behind Home's binding. */
    protected HomeActivity openHome(LoginActivity login, ImageDownloadQueueService images) throws Exception {
        // Home's bindService is answered only for an intent equal to this one (the action is the
        // service's class name, the package is set), and then with this service's binder and
        // component name.
        Intent bind = new Intent(ImageDownloadQueueService.class.getName()).setPackage("mivoro.onsight");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RuntimeEnvironment.getApplication(), ImageDownloadQueueService.class), images.onBind(bind));
        Intent home = nextScreen(login);
        assertNotNull("Home is started", home);
        // Only the login screen built by loginAndDownload is paused and stopped; a login screen a
        // test built itself stays resumed.
        if (loginController != null && loginController.get() == login) {
            loginController.pause().stop();
        }
        return (HomeActivity) open(home).get();
    }

    /** The requests the web API received that start with the prefix, e.g. "POST event". */
    protected List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        for (String request : api.requests()) {
            if (request.startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The screen the app starts next, once its own threads have started it. */
    protected static Intent awaitNextScreen(final Activity from) throws Exception {
        // A one-element array, because the lambda cannot assign a local; each poll uses up the
        // intents it pops, so the first non-permission screen is returned.
        final Intent[] next = new Intent[1];
        waitUntil("the next screen", () -> (next[0] = nextScreen(from)) != null);
        return next[0];
    }

    /**
     * T comes from what the caller assigns the result to; a wrong type fails only with a
     * ClassCastException at the call site.
     */
    protected static <T extends Activity> T openNext(Activity from) throws Exception {
        return AppTestSupport.<T>open(awaitNextScreen(from)).get();
    }

    /** The queued uploads of a type. */
    protected static List<SyncQueue> queued(SyncRecordType type) {
        List<SyncQueue> rows = new ArrayList<>();
        for (SyncQueue row : OnSightDbRepository.getInstance().getSyncQueueData()) {
            // Rows store the type as its numeric value, so the enum is compared through getValue.
            if (row.type == type.getValue()) {
                rows.add(row);
            }
        }
        return rows;
    }

    protected static GridView grid(Activity activity, int id) {
        return (GridView) activity.findViewById(id);
    }

    protected static View cell(GridView grid, int position) {
        // A null convertView makes the adapter build a new view on every call, so the returned
        // cell is not the one the grid shows; taps on it run the listeners the adapter set on that
        // new view.
        return grid.getAdapter().getView(position, null, grid);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }
}

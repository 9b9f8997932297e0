/*
 * Runs the sign-in screen: it prepares a persistent device key, may skip straight to the home
 * screen when a kept session is still valid, asks for location and storage permissions, and turns
 * a sign-in attempt into a numeric result code. onLoginRequest shows a progress dialog, then
 * checks the credentials on a worker thread. Online, it posts them to the API and stores the
 * returned identity plus a salted password hash. Offline, it compares the typed password against
 * that stored hash. The outcome goes back to processResult on the UI thread through the shared
 * fields loginResult, loginResultMessage and startSynchronizationProcess and the AppSession
 * singleton. Success leads to DatabaseUpdateActivity when a sync is due, or otherwise to
 * HomeActivity.
 */
package mivoro.onsight;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.HttpsURLConnection;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.DeviceUuidFactory;
import mivoro.onsight.services.Localize;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Implements the subscription dialog's listener so that the dialog's positive button comes back
 * through onDialogPositiveClick.
 */
public class LoginActivity extends BaseFragmentActivity implements SubscriptionExpiredDialog.SubscriptionExpiredDialogListener {

    Context context;
    /**
     * Request code given to the Play services error dialog; onActivityResult handles it in the
     * same branch as LOCATION_PERMISSIONS_REQUEST.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    ImageView netStatus;
    TextView netStatusText;

    public static final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 0;
    /**
     * Besides the permission request, this code is also the request code for
     * DatabaseUpdateActivity in startDatabaseActivity, so onActivityResult receives that
     * activity's result under it.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 1;
    public static final int STORAGE_PERMISSIONS_REQUEST = 2;
    public Button loginButton;
    TextView forgotPasswordButton;
    TextView demoButton;
    private Button signUpButton;
    public EditText passwordEditText;
    public EditText usernameEditText;
    TextView appVersionCodeText;

    Subscriber currentSubscriber;
    User currentUser;

    /**
     * Result codes shared between the worker thread and processResult: 0 is an offline credential
     * mismatch (no-connection dialog), 1 is a failed or non-200 request, 2 is a server rejection,
     * 3 is an invalid subscription the user may continue with, 4 is one they may not, and 100 is
     * success.
     */
    int loginResult = 0;
    /**
     * Filled only for result 2, from the server's "desc" field.
     */
    String loginResultMessage = "";
    private ProgressDialog progressDialog;
    /**
     * Set to true only after a successful online verification, and nothing here sets it back. Once
     * that happens, later logins in the same activity instance also go through the database
     * update.
     */
    private boolean startSynchronizationProcess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Constructed for its side effect only; the instance is not kept.
        new OnSightDbRepository(getApplicationContext());
        context = this;
        // Applied before setContentView so the inflated layout and getString calls use the stored
        // locale.
        Localize.setLocale(Localize.getLocale(context), context);
        // Must run after context is assigned, because DeviceUuidFactory receives it. It must also
        // run before checkCurrentUser and onLoginRequest read DEVICE_KEY.
        configureDeviceKey();
        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_log_in);
        usernameEditText = (EditText) findViewById(R.id.emailText);
        passwordEditText = (EditText) findViewById(R.id.passwordText);

        // Each time the password field gains focus it is emptied, so the user retypes the password
        // instead of editing it.
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordEditText.setText("");
                }
            }
        });

        loginButton = (Button) findViewById(R.id.loginButton);
        appVersionCodeText = (TextView) findViewById(R.id.app_version_code);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // The version label gets a " - PPD" suffix only when the endpoint equals this exact
            // hard-coded string.
            if (!AppConfiguration.ApiEndpointUrl.equals("https://staging-api.example/api/"))
                appVersionCodeText.setText("v" + packageInfo.versionName);
            else
                appVersionCodeText.setText("v" + packageInfo.versionName + " - PPD");

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label is blanked and disabled rather than showing a
            // partial version.
            appVersionCodeText.setText("");
            appVersionCodeText.setEnabled(false);
        }

        demoButton = (TextView) findViewById(R.id.textDemo);
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                demoLogin();
            }
        });

        signUpButton = (Button) findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        forgotPasswordButton = (TextView) findViewById(R.id.textForgotPassword);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });

        // May start HomeActivity right away for a kept session; the rest of onCreate still runs,
        // including the permission requests below.
        checkCurrentUser();
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login button always asks to stay signed in; demoLogin passes false instead.
                onLoginRequest(usernameEditText.getText().toString(), passwordEditText.getText().toString(), true);
            }
        });

        Intent intent = getIntent();
        // A caller that ends a session passes this extra so that the reason shows in the error
        // line.
        if (intent.hasExtra("sessionExpired")) {
            TextView loginErrorTextView = (TextView) findViewById(R.id.loginErrorText);
            loginErrorTextView.setText(getText(R.string.CurrentSessionExpired));
        }

        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission_group.STORAGE);

        // Each of these three checks is independent. When both permissions are denied, all three
        // requests are issued: the combined one, then location alone, then storage alone.
        if (locationPermission == PackageManager.PERMISSION_DENIED && storagePermission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
        }

        if (locationPermission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
        }

        if (storagePermission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Runs on every onResumeFragments. If Play services are unavailable, the library's error
     * dialog is wrapped in ErrorDialogFragment; when the library returns no dialog for that code,
     * nothing is shown.
     */
    private void configureLocationAwareness(){
        // Check that Google Play services are available for location updates
        int googlePlayServicesErrorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (googlePlayServicesErrorCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesErrorCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getSupportFragmentManager(), "Location Updates Required");
            }
        }
    }

    /**
     * Restores AppSession from the user preferences only when KEEP_SIGNED_IN was saved as true.
     * The password restored here is the stored "salt:hash" string, not the typed password.
     */
    private void checkCurrentUser() {
        SharedPreferences devicePreferences = getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
        String currentDeviceKey = devicePreferences.getString(Variables.DEVICE_KEY, "");
        SharedPreferences preferences = getSharedPreferences(Variables.USER_FILENAME, Context.MODE_PRIVATE);
        boolean keepSignedIn = preferences.getBoolean(Variables.KEEP_SIGNED_IN, false);
        if (keepSignedIn) {

            AppSession currentSession = AppSession.getInstance();
            currentSession.deviceKey = currentDeviceKey;
            currentSession.emailAddress = preferences.getString(Variables.USER_EMAIL, "");
            currentSession.password = preferences.getString(Variables.USER_PASSWORD, "");
            currentSession.sessionKey = preferences.getString(Variables.SESSION_KEY, "");
            currentSession.userId = preferences.getLong(Variables.USER_ID, 0);
            currentSession.subscriberId = preferences.getLong(Variables.SUBSCRIBER_ID, 0);

            // sessionValidation returns true when the session is NOT usable, so the negation means
            // "the session is valid and has a user and a subscriber", and only then does the home
            // screen open.
            if (!sessionValidation()) {
                startHomeActivity();
            }
        }
    }

    /**
     * Creates the device key once and persists it, e.g. "AND|" followed by the device UUID. Later
     * launches find a non-empty value and reuse it unchanged.
     */
    private void configureDeviceKey() {
        SharedPreferences prefs = getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);

        String currentDeviceKey = prefs.getString(Variables.DEVICE_KEY, "");
        if (currentDeviceKey.equals("")) {
            currentDeviceKey = "AND|" + new DeviceUuidFactory(context).getDeviceUuid();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(Variables.DEVICE_KEY, currentDeviceKey);
            editor.apply();
        }
    }

    /**
     * The whole check runs on a new thread so that network and PBKDF2 work stay off the UI thread.
     * The UI work is posted with runOnUiThread: first the progress dialog, and at the end the
     * result handling.
     */
    public void onLoginRequest(final String emailAddress, final String password, final boolean keepSignedIn) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(getString(R.string.verifyingUserCredentials));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                    }
                });
                try {
                    // Marks that a login is in progress; the final UI runnable clears it after
                    // processResult.
                    AppRestart.getInstance().loginAttempted = true;
                    // Reset so that a code from an earlier attempt cannot leak into this one.
                    loginResult = 0;
                    AppSession auth = AppSession.getInstance();
                    SharedPreferences prefs = getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
                    auth.deviceKey = prefs.getString(Variables.DEVICE_KEY, "");
                    String verifyEmailAddressUrl = AppConfiguration.ApiEndpointUrl + "auth/VerifyByPost";
                    auth.emailAddress = emailAddress;
                    auth.password = password;

                    // This is the only branch point between the server check and the offline
                    // check. The status indicator uses isOnline() instead.
                    boolean isOnline = DeviceConnectivityHelper.getInstance().isInternetOn();

                    if (isOnline) {
                        URL url = new URL(verifyEmailAddressUrl);
                        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDefaultUseCaches(false);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestProperty(Variables.XClientId, AppSession.getInstance().deviceKey);
                        conn.setRequestProperty("Content-Type", "application/json");

                        conn.setConnectTimeout(AppConfiguration.DefaultConnectionTimeout);
                        conn.setReadTimeout(AppConfiguration.DefaultSocketTimeout);

                        try {
                            // The body is whatever AppSession.toJSON() produces. At this point the
                            // session holds the device key and the typed email and password.
                            StringEntity sEntity = new StringEntity(auth.toJSON(), "UTF-8");
                            OutputStream os = conn.getOutputStream();
                            sEntity.writeTo(os);
                            os.flush();
                            int responseCode = conn.getResponseCode();
                            // Only an HTTP 200 with content is parsed; any other response becomes
                            // result 1.
                            if (conn.getContent() != null && responseCode == 200) {
                                InputStream is = conn.getInputStream();
                                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                                StringBuilder total = new StringBuilder();
                                for (String line; (line = r.readLine()) != null; ) {
                                    total.append(line);
                                }
                                String resultJson = total.toString();
                                is.close();
                                conn.disconnect();
                                JSONObject vr = new JSONObject(resultJson);
                                // The server's values replace the typed ones in the shared
                                // session.
                                auth.emailAddress = vr.getString("emailAddress");
                                auth.password = vr.getString("password");
                                auth.sessionKey = vr.getString("sessionKey");
                                auth.userId = vr.getLong("userId");
                                auth.subscriberId = vr.getLong("subscriberId");
                                // Both ids being 0 is the server's rejection signal; its "desc"
                                // text is shown under the form as result 2.
                                if (auth.userId == 0 && auth.subscriberId == 0) {
                                    loginResult = 2;
                                    loginResultMessage = vr.getString("desc");
                                } else {
                                    // The status object decides the subscription case. For
                                    // example, isValid=false with allowContinue=true gives 3 and
                                    // still saves the login, while allowContinue=false gives 4 and
                                    // saves nothing.
                                    JSONObject status = vr.getJSONObject("status");
                                    boolean validSubscription = true;
                                    if (status != null) {
                                        boolean isValid = status.getBoolean("isValid");
                                        if (!isValid) {
                                            loginResult = 3;
                                            boolean allowContinue = status.getBoolean("allowContinue");
                                            if (!allowContinue) {
                                                loginResult = 4;
                                                validSubscription = false;
                                            }
                                        }
                                        auth.lastLoginMessage = status.getString("desc");
                                    }
                                    if (validSubscription) {
                                        // A 3 from the status check is kept so the expiry dialog
                                        // still appears; otherwise the result becomes 100.
                                        loginResult = (loginResult == 3 || loginResult == 4) ? loginResult : 100;
                                        startSynchronizationProcess = true;
                                        SharedPreferences preferences = getSharedPreferences(Variables.USER_FILENAME, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        // Compares against the value saved under the
                                        // R.string.subscriber_id key, which is 0 on a first login.
                                        // When the subscriber changes, the cache directory and the
                                        // download queue are cleared so no data from the previous
                                        // subscriber remains.
                                        if (auth.subscriberId != preferences.getLong(getString(R.string.subscriber_id), 0)) {
                                            deleteCache(context);
                                            OnSightDbRepository db = OnSightDbRepository.getInstance();
                                            db.deleteAllFromDownloadQueueTable();
                                        }
                                        editor.putLong(getString(R.string.user_id), auth.userId);
                                        editor.putLong(getString(R.string.subscriber_id), auth.subscriberId);
                                        editor.putString(Variables.USER_EMAIL, emailAddress);
                                        // Each online login draws a fresh 16-byte salt, so the
                                        // stored "salt:hash" changes every time even for the same
                                        // password.
                                        byte[] salt = new byte[16];
                                        new SecureRandom().nextBytes(salt);
                                        editor.putString(Variables.USER_PASSWORD, hashPassword(password, salt));
                                        editor.putBoolean(Variables.DEMO_MODE, false);
                                        // Reset to false here. The offline path at 342 requires it
                                        // to be true, so offline login is refused until the flag
                                        // is set true again.
                                        editor.putBoolean(Variables.DB_UPDATE_SUCCESS, false);
                                        editor.putBoolean(Variables.KEEP_SIGNED_IN, keepSignedIn);
                                        editor.putString(Variables.SESSION_KEY, auth.sessionKey);
                                        editor.putLong(Variables.USER_ID, auth.userId);
                                        editor.putLong(Variables.SUBSCRIBER_ID, auth.subscriberId);
                                        // apply() writes asynchronously; the values are visible to
                                        // this process's SharedPreferences immediately.
                                        editor.apply();
                                    }
                                }
                            } else {
                                loginResult = 1;
                            }
                        } catch (Exception ex) {
                            Log.d("Authentication", "Exception occurred " + ex.getMessage());
                            // Any failure while sending, reading or parsing, such as a missing
                            // JSON field, is reported as an authentication error.
                            loginResult = 1;
                        }
                    }
                    else {
                        SharedPreferences preferences = getSharedPreferences(Variables.USER_FILENAME, Context.MODE_PRIVATE);
                        String currentEmail = preferences.getString(Variables.USER_EMAIL, "");
                        String currentPassword = preferences.getString(Variables.USER_PASSWORD, "");
                        boolean dbUpdateSuccess = preferences.getBoolean(Variables.DB_UPDATE_SUCCESS, false);
                        // Takes the Base64 salt before the first ':' of the stored value, hashes
                        // the typed password with it and compares the full strings. A stored "S:H"
                        // matches only when PBKDF2(typed, S) encodes to H. A mismatched email
                        // short-circuits before any hashing.
                        if (currentEmail.equals(emailAddress) && currentPassword.equals(hashPassword(password, Base64.decode(currentPassword.split(":")[0], Base64.NO_WRAP))) && dbUpdateSuccess) {
                            auth.sessionKey = preferences.getString(Variables.SESSION_KEY, "");
                            auth.userId = preferences.getLong(Variables.USER_ID, 0);
                            auth.subscriberId = preferences.getLong(Variables.SUBSCRIBER_ID, 0);
                            // An offline match restores the saved session key and ids.
                            // startSynchronizationProcess is not set here, so processResult goes
                            // straight to home unless an earlier online login in this instance set
                            // it.
                            loginResult = 100;
                        } else loginResult = 0;
                    }
                } catch (Exception ex) {
                    // Errors outside the inner request, such as a malformed endpoint URL or a
                    // hashing failure on the offline path, also become result 1.
                    Log.d("Authentication", "Exception occurred " + ex.getMessage());
                    loginResult = 1;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checks isShowing because onPause may already have dismissed the dialog.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        processResult(loginResult);
                        AppRestart.getInstance().loginAttempted = false;
                    }
                });
            }
        }).start();
    }

    /**
     * The stored form of a password, for the offline login: the salt and the PBKDF2 hash of the
     * password with it, both in Base64 and joined by ':'.
     */
    private static String hashPassword(String password, byte[] salt) throws Exception {
        // 10000 iterations with a 256-bit key length give a 32-byte hash. NO_WRAP keeps line
        // breaks out, and the Base64 alphabet has no ':', so splitting on ':' recovers the salt
        // exactly.
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    /**
     * Failures are swallowed and deleteDir's result is ignored, so a partial delete does not stop
     * the login.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, leaving the
     * remaining entries and the directory itself. It returns false for null and for a path that is
     * neither a file nor a directory.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles both the Play services resolution and the DatabaseUpdateActivity result, since
        // the latter is started with LOCATION_PERMISSIONS_REQUEST.
        if (requestCode == LOCATION_PERMISSIONS_REQUEST || requestCode == CONNECTION_FAILURE_RESOLUTION_REQUEST) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Only a result carrying the "result" extra moves on. A failed update (state
                    // false) shows a toast but still opens the home screen.
                    if (intent.hasExtra("result")) {
                        int progress = intent.getExtras().getInt("result");
                        boolean state = intent.getExtras().getBoolean("state");
                        if (!state)
                            Toast.makeText(this, getString(R.string.errorDownloadingSubscriberData), Toast.LENGTH_LONG).show();
                        startHomeActivity();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    break;
            }
        }
    }

    private void startDatabaseActivity() {
        Intent intent = new Intent(this, DatabaseUpdateActivity.class);
        // Tells DatabaseUpdateActivity that it was opened from the login screen.
        intent.putExtra("FROM_LOGIN", true);
        startActivityForResult(intent, LOCATION_PERMISSIONS_REQUEST);
    }

    @Override
    protected void startHomeActivity() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        startActivity(homeIntent);
    }

    /**
     * Maps each code to its screen: 0 and 1 open dialogs, 2 shows the server text, 3 and 4 show
     * the expiry text and dialog, and any other value, in practice 100, continues the login.
     */
    public void processResult(int result) {

        if (result == 0) {
            DialogFragment dialog = new NoConnectionDialogMessage();
            dialog.show(getFragmentManager(), "NoConnectionDialogMessage");
        } else if (result == 1) {
            DialogFragment dialog = new AuthenticationErrorDialogMessage();
            dialog.show(getFragmentManager(), "AuthenticationErrorDialogMessage");
        } else if (result == 2) {
            TextView loginErrorTextView = (TextView) findViewById(R.id.loginErrorText);
            loginErrorTextView.setText(loginResultMessage);
        } else if (result == 3) {
            TextView loginErrorTextView = (TextView) findViewById(R.id.loginErrorText);
            loginErrorTextView.setText(getString(R.string.alertSubscriptionExpired));
            AppSession currentSession = AppSession.getInstance();
            // Result 3 lets the dialog offer continuing; result 4 passes false, so its positive
            // button does not proceed.
            ShowSubscriptionDialog(currentSession.lastLoginMessage, true);
        } else if (result == 4) {
            TextView loginErrorTextView = (TextView) findViewById(R.id.loginErrorText);
            loginErrorTextView.setText(getString(R.string.alertSubscriptionExpired));
            AppSession currentSession = AppSession.getInstance();
            ShowSubscriptionDialog(currentSession.lastLoginMessage, false);
        } else
            StartPostLoginProcess();
    }

    private void StartPostLoginProcess() {
        // Marks the session as logged in before leaving, both for the sync route and the direct
        // route.
        AppSession.getInstance().logIn();
        if (startSynchronizationProcess) {
            startDatabaseActivity();
        } else
            startHomeActivity();
    }

    /**
     * The dialog reads these two argument keys and later reports ALLOW_CONTINUE back through
     * onDialogPositiveClick.
     */
    private void ShowSubscriptionDialog(String message, boolean allowContinue) {
        SubscriptionExpiredDialog dialog = new SubscriptionExpiredDialog();
        Bundle args = new Bundle();
        args.putString("DESCRIPTION", message);
        args.putBoolean("ALLOW_CONTINUE", allowContinue);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "SubscriptionExpiredDialogMessage");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, boolean allowContinue) {
        // User touched the dialog's positive button
        if (allowContinue) {
            // Only the continuable case (result 3) proceeds; otherwise the user stays on the login
            // screen.
            StartPostLoginProcess();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // A one-shot flag: it is cleared before finish() so that the next resume does not close
        // the screen again. configureLocationAwareness still runs after finish().
        if (AppRestart.getInstance().backCatalogue) {
            AppRestart.getInstance().backCatalogue = false;
            finish();
        }
        configureLocationAwareness();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed so the dialog window is not left attached while the activity is paused.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Fills the form with the demo credentials so the user sees them, then logs in without keeping
     * the session.
     */
    public void demoLogin() {
        EditText emailEditText = (EditText) findViewById(R.id.emailText);
        EditText passwordEditText = (EditText) findViewById(R.id.passwordText);
        passwordEditText.setText(Variables.demoPass);
        emailEditText.setText(Variables.demoEmail);
        onLoginRequest(Variables.demoEmail, Variables.demoPass, false);
    }

    public void signUp () {
        // Opens the configured URL in whichever app handles ACTION_VIEW, normally a browser.
        Uri uri = Uri.parse(AppConfiguration.SignUpUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void forgotPassword() {
        Uri uri = Uri.parse(AppConfiguration.ForgotPasswordUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * A touch that no child view consumes hides the keyboard. The event counts as consumed only
     * when some view had focus.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v!=null){
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
        else return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("Startup", "Start in login");
        netStatus = (ImageView) findViewById(R.id.network_status_display);
        netStatusText = (TextView) findViewById(R.id.network_status);
        setOnlineStatus();
    }

    public void setOnlineStatus() {
        if (DeviceConnectivityHelper.getInstance().isOnline()) {
            netStatus.setImageResource(R.drawable.online_icon);
            netStatusText.setText(getString(R.string.online));
        } else {
            netStatus.setImageResource(R.drawable.offline);
            netStatusText.setText(getString(R.string.offline));
        }
    }

    /**
     * Also caches the session's user and subscriber in fields. It returns true when the session is
     * invalid or either object is null, and false when the session is usable.
     */
    private boolean sessionValidation() {
        currentUser = AppSession.getInstance().getCurrentUser();
        currentSubscriber = AppSession.getInstance().getCurrentSubscriber();
        if (!AppSession.getInstance().isValid()) {
            return true;
        } else {
            if (currentUser == null || currentSubscriber == null)
                return true;
            else return false;
        }
    }

    public static class ErrorDialogFragment extends androidx.fragment.app.DialogFragment {
        // Global field to contain the error dialog
        private Dialog mDialog;
        // Default constructor. Sets the dialog field to null
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }
        // Set the dialog to display
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }
        // Return a Dialog to the DialogFragment.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // With no dialog to show, the fragment is switched to non-dialog mode, so returning
            // null here does not make DialogFragment try to display a dialog.
            if (mDialog == null)
                super.setShowsDialog(false);
            return mDialog;
        }
    }

}

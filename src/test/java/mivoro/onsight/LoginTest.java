/*
 * Drives the login screen under Robolectric through online, offline, demo and kept sign-in paths.
 * Each test checks which screen is started next, which error text or dialog appears, and what
 * reaches the session, the local database and the user preferences. A test opens a fresh
 * LoginActivity and types credentials through shared helpers. Before the screen opens, the `api`
 * server can be told to fail a call, stop, change a subscription or report a newer version.
 * Conscrypt is switched off for the whole class.
 */
package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * Logging in against the web API and the first download of the subscriber's data.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginTest extends AppTestSupport {

    /**
     * setup() runs create, start and resume, so whatever the screen does synchronously on opening,
     * such as sending a kept sign-in straight on, has already happened when the activity is
     * returned.
     */
    private LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The label is empty when no error is shown, so tests compare its text rather than its
     * visibility.
     */
    private static String errorText(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.loginErrorText)).getText().toString();
    }

    @Test
    public void loginDownloadsTheSubscribersDataAndOpensHome() throws Exception {
        LoginActivity login = loginAndDownload();
        HomeActivity home = openHome(login);

        // The session must hold the subscriber, and a sample of the downloaded rows must be
        // stored: the subscriber, product 2001 and the Acme customer.
        assertEquals(OnSightApiStandIn.SUBSCRIBER_ID, AppSession.getInstance().subscriberId);
        assertNotNull(OnSightDbRepository.getInstance().getSubscriberByObjectId(OnSightApiStandIn.SUBSCRIBER_ID));
        assertNotNull(OnSightDbRepository.getInstance().getProductByObjectId(2001));
        assertNotNull(OnSightDbRepository.getInstance().getCustomerByUniqueId("acc-6001-acme"));
        // getBoolean defaults to false, so this fails both when the flag was never written and
        // when the download stored false.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(Variables.USER_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(Variables.DB_UPDATE_SUCCESS, false));
        assertEquals("Riley Rep", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = openLogin();
        typeAndLogin(login, OnSightApiStandIn.REP_EMAIL, "wrong");
        assertFalse(errorText(login).isEmpty());
        // The server's refusal text is captured rather than fixed, and an empty password must
        // leave exactly that text in place and start no screen.
        String refused = errorText(login);

        typeAndLogin(login, OnSightApiStandIn.REP_EMAIL, "");
        assertEquals(refused, errorText(login));
        assertNull(nextScreen(login));
    }

    @Test
    public void unreachableServerAndServerErrorsShowTheAuthenticationError() throws Exception {
        LoginActivity login = openLogin();
        // Only the next call to the verify endpoint fails with HTTP 500; the server is then
        // stopped, so the second attempt fails on the connection instead.
        api.failNext("auth/VerifyByPost", 500);
        typeAndLogin(login, OnSightApiStandIn.REP_EMAIL, OnSightApiStandIn.REP_PASSWORD);
        assertNotNull(login.getFragmentManager().findFragmentByTag("AuthenticationErrorDialogMessage"));

        // A new activity is opened for the second attempt, so the dialog found afterwards comes
        // from that attempt and not from the first one.
        login.getFragmentManager().findFragmentByTag("AuthenticationErrorDialogMessage").onDestroy();
        api.stop();
        LoginActivity again = openLogin();
        typeAndLogin(again, OnSightApiStandIn.REP_EMAIL, OnSightApiStandIn.REP_PASSWORD);
        assertNotNull(again.getFragmentManager().findFragmentByTag("AuthenticationErrorDialogMessage"));
        assertNull(nextScreen(again));
    }

    @Test
    public void offlineLoginNeedsAnEarlierCompleteDownloadOfTheSameUser() throws Exception {
        // Offline, with no earlier download for the demo user, the password cannot be checked
        // locally, so only the no-connection dialog appears.
        goOffline();
        LoginActivity login = openLogin();
        typeAndLogin(login, OnSightApiStandIn.DEMO_EMAIL, OnSightApiStandIn.DEMO_PASSWORD);
        assertNotNull(login.getFragmentManager().findFragmentByTag("NoConnectionDialogMessage"));
        assertNull(nextScreen(login));
    }

    @Test
    public void demoLoginThenOfflineLoginWithTheSameCredentials() throws Exception {
        // The demo subscriber gets both subscription flags set to true before the screen opens;
        // unpaidSubscriptionIsRefused keeps the server's default instead.
        api.setSubscription(OnSightApiStandIn.DEMO_SUBSCRIBER_ID, true, true);
        LoginActivity login = openLogin();
        login.findViewById(R.id.textDemo).performClick();
        // The demo login counts as done only when the session holds the demo subscriber and
        // loginAttempted has been cleared.
        waitUntil("the demo login", new Callable<Boolean>() {
            public Boolean call() {
                return AppSession.getInstance().subscriberId == OnSightApiStandIn.DEMO_SUBSCRIBER_ID && !AppRestart.getInstance().loginAttempted;
            }
        });
        assertEquals(Variables.demoEmail, OnSightApiStandIn.DEMO_EMAIL);
        // The download's result intent reports success through its boolean "state" extra.
        Intent result = runDownload(login);
        assertTrue(result.getBooleanExtra("state", false));
        assertEquals(HomeActivity.class.getName(), nextScreen(login).getComponent().getClassName());

        // The demo does not keep the user signed in: the next start shows the form again.
        goOffline();
        // The request count is taken before the offline screen opens, so the last assertion proves
        // the offline login made no network call.
        int requests = api.requests().size();
        LoginActivity offline = openLogin();
        assertNull(nextScreen(offline));
        // Only a salted hash of the password is kept, and a wrong password is refused
        String kept = RuntimeEnvironment.getApplication().getSharedPreferences(Variables.USER_FILENAME, Context.MODE_PRIVATE)
                .getString(Variables.USER_PASSWORD, "");
        // This proves only that the plain password is not stored as text; the hashing itself is
        // not checked.
        assertFalse(kept.contains(OnSightApiStandIn.DEMO_PASSWORD));
        typeAndLogin(offline, OnSightApiStandIn.DEMO_EMAIL, "wrong");
        assertNull(nextScreen(offline));
        typeAndLogin(offline, OnSightApiStandIn.DEMO_EMAIL, OnSightApiStandIn.DEMO_PASSWORD);
        assertEquals(HomeActivity.class.getName(), nextScreen(offline).getComponent().getClassName());
        assertEquals(requests, api.requests().size());
    }

    @Test
    public void unpaidSubscriptionIsRefused() throws Exception {
        LoginActivity login = openLogin();
        typeAndLogin(login, OnSightApiStandIn.REP_EMAIL, OnSightApiStandIn.REP_PASSWORD);

        assertEquals(login.getString(R.string.alertSubscriptionExpired), errorText(login));
        // The refusal shows in two places: the inline label and an alert titled with the
        // expired-subscription string.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.SubscriptionExpired), Shadows.shadowOf(dialog).getTitle().toString());
        // Idling the main looper runs whatever the button click posted; after that, the login
        // screen must still be open and no screen has started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(nextScreen(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void expiredSubscriptionThatMayContinueGoesOnAfterTheDialog() throws Exception {
        // The subscriber gets the flags false and true, which lets the login go on after the
        // expiry dialog; nothing starts until the dialog is confirmed.
        api.setSubscription(OnSightApiStandIn.SUBSCRIBER_ID, false, true);
        LoginActivity login = openLogin();
        typeAndLogin(login, OnSightApiStandIn.REP_EMAIL, OnSightApiStandIn.REP_PASSWORD);
        assertNull(nextScreen(login));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        runDownload(login);
        assertEquals(HomeActivity.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void keptSignInGoesStraightToHome() throws Exception {
        // After a full login and download, a freshly opened login screen starts Home by itself
        // without any typing.
        loginAndDownload();
        LoginActivity next = openLogin();
        assertEquals(HomeActivity.class.getName(), nextScreen(next).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordAndSignUpOpenTheirWebPages() {
        LoginActivity login = openLogin();
        // Both links start ACTION_VIEW intents on the configured URLs; the second nextScreen call
        // reads the sign-up intent.
        login.findViewById(R.id.textForgotPassword).performClick();
        Intent forgot = nextScreen(login);
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals(AppConfiguration.ForgotPasswordUrl, forgot.getDataString());

        login.findViewById(R.id.signUpButton).performClick();
        assertEquals(AppConfiguration.SignUpUrl, nextScreen(login).getDataString());
    }

    @Test
    public void newerVersionOnTheServerOffersTheUpdate() throws Exception {
        // The server reports a version above the app's own, and the check finishes asynchronously,
        // so the test polls the latest alert until its title is the update string.
        api.setCurrentVersion("99.0.0");
        final LoginActivity login = openLogin();
        waitUntil("the update dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // String.valueOf turns a null title into the text "null" instead of throwing, so a
                // dialog without a title simply fails the comparison.
                return dialog != null && login.getString(R.string.UpdateAvailable).equals(
                        String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getTitle()));
            }
        });
    }
}
